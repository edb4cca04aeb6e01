/*
 * Builds a left-edge SlidingMenu around the given activity, fills its list with five screen labels
 * and icons through a DrawerListAdapter, and routes taps to MainActivity.changeUI. setup must run
 * before toggleMenu, isVisible or setEnabled, all of which use the slidingMenu field it creates. A
 * list tap marks the row selected, switches the screen, redraws the list, and then closes the menu
 * after a delay.
 */
package in.bravatia.ui;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import in.bravatia.MainActivity;
import in.bravatia.R;

public class KipoLegacySlidingMenu {
	
	private Activity activity;
	
	public KipoLegacySlidingMenu(Activity activity) {
		this.activity = activity;
	}
	
	SlidingMenu slidingMenu;
	
	public void setup() {
		slidingMenu = new SlidingMenu(activity);
		slidingMenu.setMode(SlidingMenu.LEFT);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		if(!activity.getResources().getBoolean(R.bool.isTablet)) {
			slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		}
		slidingMenu.setShadowWidthRes(R.dimen.slidingmenu_shadow_width);
		slidingMenu.attachToActivity(activity, SlidingMenu.SLIDING_CONTENT);
		// The list and exit button below are looked up through the activity, so they are expected
		// to come from this menu layout once it is attached.
		slidingMenu.setMenu(R.layout.slidingmenu);
		ImageView openButton = (ImageView) activity.findViewById(R.id.drawer_button);
		if(openButton != null) {
			openButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					slidingMenu.toggle();
				}
			});
		}
		
		// The order here fixes the row order, and the icons must follow the same order because the
		// adapter pairs labels and icons by index.
		String[] values = new String[] {
				this.activity.getString(R.string.menu_home_label),
				this.activity.getString(R.string.menu_places_label),
				this.activity.getString(R.string.menu_check_in_history_label),
				this.activity.getString(R.string.menu_config_label),
				this.activity.getString(R.string.menu_info_label)
		};

		final int[] icons = new int[] {
				in.bravatia.R.drawable.home,
				in.bravatia.R.drawable.places,
				in.bravatia.R.drawable.ic_playlist_add_check_white_24dp,
				in.bravatia.R.drawable.settings,
				in.bravatia.R.drawable.info
		};

		ListView menu = (ListView) activity.findViewById(R.id.left_drawer_list);
		final DrawerListAdapter adapter = new DrawerListAdapter(activity, values, icons);
		menu.setAdapter(adapter);
		menu.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				adapter.setSelected(position);
				
				// Routing compares the tapped row's label text, not its position, so the row order
				// can change without touching these branches; a label matching none of them only
				// marks the row selected.
				ViewHolder holder = (ViewHolder) view.getTag();
				if(holder != null) {
					// Keeps the soft keyboard hidden for the window before the screen switches.
					activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					if(holder.label.equals(activity.getString(R.string.menu_places_label))) {
						((MainActivity)activity).changeUI(MainActivity.FRAGMENT_PLACES);
					} else if(holder.label.equals(activity.getString(R.string.menu_home_label))) {
						((MainActivity)activity).changeUI(MainActivity.FRAGMENT_MAIN);
					} else if(holder.label.equals(activity.getString(R.string.menu_check_in_history_label))) {
						((MainActivity)activity).changeUI(MainActivity.FRAGMENT_CHECK_IN_HISTORY);
					} else if(holder.label.equals(activity.getString(R.string.menu_info_label))) {
						((MainActivity)activity).changeUI(MainActivity.FRAGMENT_ABOUT);
					} else if(holder.label.equals(activity.getString(R.string.menu_config_label))) {
						((MainActivity)activity).changeUI(MainActivity.FRAGMENT_CONFIG);
					}
				}
				// Redraws the rows so the highlight moves to the newly selected position.
				adapter.notifyDataSetChanged();
				Handler handler = new Handler();
				// toggle() flips the state, so it runs only if the menu is still open when the
				// 600 ms delay ends.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						// close the menu once the new screen is shown
						if (slidingMenu.isMenuShowing()) {
							slidingMenu.toggle();
						}
						setEnabled(true);
					}
				}, 600);
			}
		});

		Button exitButton = (Button) activity.findViewById(R.id.exit_button);
		exitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The caller receives RESULT_EXIT when the user exits from the menu.
				activity.setResult(MainActivity.RESULT_EXIT);
				// setResult comes before finish so the code reaches the activity that started this
				// one.
				activity.finish();
			}
		});
	}
	
	/**
	 * This method, isVisible and setEnabled throw a NullPointerException if setup has not run,
	 * because slidingMenu is still null.
	 */
	public void toggleMenu() {
		slidingMenu.toggle();
	}

	public boolean isVisible() {
		return slidingMenu.isMenuShowing();
	}

	public void setEnabled(boolean enabled) {
		slidingMenu.setEnabled(enabled);
	}
}
