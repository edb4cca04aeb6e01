/*
 * Drives the app's side drawer, built on a support DrawerLayout. setup finds the drawer and its
 * list in the MainActivity layout, fills the list through a DrawerListAdapter, and wires the
 * drawer button, the exit button and row taps. A row tap disables the drawer and list, switches
 * the screen by matching the row label, and after 600 ms closes the drawer and re-enables both.
 * setup must run before toggleMenu, isVisible or setEnabled.
 */
package in.bravatia.ui;

import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import in.bravatia.MainActivity;
import in.bravatia.R;

public class KipoSlidingMenu {

	private DrawerLayout drawerLayout;
	private ListView sideMenu;
	private View sideView;
	private MainActivity activity;
	
	public KipoSlidingMenu(MainActivity activity) {
		this.activity = activity;
	}
	
	public void setup() {
		drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		sideView = activity.findViewById(R.id.left_drawer);
		// On tablets the drawer's layout params get a 500 dp right margin; at density 2.0 that is
		// 1000 px.
		if (activity.isTablet()) {
			android.support.v4.widget.DrawerLayout.LayoutParams params = (android.support.v4.widget.DrawerLayout.LayoutParams) sideView.getLayoutParams();
			int pxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 500, activity.getResources().getDisplayMetrics());
			params.setMargins(0, 0, pxWidth, 0);
		}

		String[] values = new String[] {
				activity.getString(R.string.menu_home_label),
				activity.getString(R.string.menu_places_label),
				activity.getString(R.string.menu_check_in_history_label),
				activity.getString(R.string.menu_config_label),
				activity.getString(R.string.menu_info_label) 
		};

		final int[] icons = new int[] {
				in.bravatia.R.drawable.home,
				in.bravatia.R.drawable.places,
				in.bravatia.R.drawable.ic_playlist_add_check_white_24dp,
				in.bravatia.R.drawable.settings,
				in.bravatia.R.drawable.info 
		};

		// A list found by an earlier setup call is kept, but a new adapter and a new listener are
		// installed on every call.
		if (sideMenu == null) {
			sideMenu = (ListView) activity.findViewById(R.id.left_drawer_list);
		}
		final DrawerListAdapter adapter = new DrawerListAdapter(activity, values, icons);
		sideMenu.setAdapter(adapter);

		sideMenu.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// disable clicks for a while
				drawerLayout.setEnabled(false);
				sideMenu.setEnabled(false);

				adapter.setSelected(position);

				ViewHolder holder = (ViewHolder) view.getTag();
				if (holder != null) {
					// The label, not the position, decides the screen, so the row order in values
					// can change freely; a label matching none of the branches only marks the row
					// selected.
					activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					if (holder.label.equals(activity.getString(R.string.menu_places_label))) {
						activity.changeUI(MainActivity.FRAGMENT_PLACES);
					} else if (holder.label.equals(activity.getString(R.string.menu_home_label))) {
						activity.changeUI(MainActivity.FRAGMENT_MAIN);
					} else if (holder.label.equals(activity.getString(R.string.menu_check_in_history_label))) {
						activity.changeUI(MainActivity.FRAGMENT_CHECK_IN_HISTORY);
					} else if (holder.label.equals(activity.getString(R.string.menu_info_label))) {
						activity.changeUI(MainActivity.FRAGMENT_ABOUT);
					} else if (holder.label.equals(activity.getString(R.string.menu_config_label))) {
						activity.changeUI(MainActivity.FRAGMENT_CONFIG);
					}
				}
				adapter.notifyDataSetChanged();
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Checked first so that a drawer the user has already closed is left
						// alone.
						if (drawerLayout.isDrawerOpen(sideView)) {
							drawerLayout.closeDrawer(sideView);
						}
						// re-enable button clicks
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
				activity.finish();
				setEnabled(true);
			}
		});

		
		ImageView openButton = (ImageView) activity.findViewById(R.id.drawer_button);
		if (openButton != null) {
			openButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					toggleMenu();
				}
			});
		}
	}

	/**
	 * Opens the drawer when it is not open and closes it otherwise, so repeated taps on the drawer
	 * button alternate.
	 */
	public void toggleMenu() {
		if (!drawerLayout.isDrawerOpen(sideView)) {
			drawerLayout.openDrawer(sideView);
		} else {
			drawerLayout.closeDrawer(sideView);
		}
	}

	/**
	 * Unlike toggleMenu, which uses isDrawerOpen, this reports true whenever any part of the
	 * drawer is on screen, including while it slides.
	 */
	public boolean isVisible() {
		return drawerLayout.isDrawerVisible(sideView);
	}

	/**
	 * Switches the DrawerLayout and the list together; row taps set both to false, and the delayed
	 * close sets them back.
	 */
	public void setEnabled(boolean enabled) {
		drawerLayout.setEnabled(enabled);
		sideMenu.setEnabled(enabled);
	}

}
