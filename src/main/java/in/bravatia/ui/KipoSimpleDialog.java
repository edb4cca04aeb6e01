/*
 * Shows a small popup message centred over an activity's content, built from the simple_dialog
 * layout with the given text, and can close it on its own after a delay. buildDialog converts the
 * size from dp to pixels and inflates the layout, and the private constructor sets the text. show,
 * showTimedModal and closeDelayed then display and dismiss the popup, each first checking that the
 * activity is not finishing.
 */
package in.bravatia.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import in.bravatia.R;

public class KipoSimpleDialog extends PopupWindow {

	public static final int SUCCESS_WINK = 0;
	public static final int SUCCESS_SURPRISED = 1;
	public static final int SUCCESS = 2;
	public static final int ERROR = 3;

	private int dialogType;

	ImageView icon;
	TextView text;

	private Activity parentActivity;
	private View parentView;

	private KipoSimpleDialog(int dialogType, String content, Activity parentActivity, View parentView, int width, int height) {
		super(parentView, width, height);
		this.parentActivity = parentActivity;
		this.parentView = parentView;
		this.dialogType = dialogType;
		icon = (ImageView) this.parentView.findViewById(R.id.dialog_icon);
		text = (TextView) this.parentView.findViewById(R.id.dialog_text);
		text.setText(content);
		this.setOutsideTouchable(true);
	}

	public static KipoSimpleDialog buildDialog(int dialogType, String content, Activity parentActivity, int width, int height) {
		Resources r = parentActivity.getResources();
		// For example, a height of 100 dp on a screen with density 2.0 gives 200 px; the cast
		// truncates the float result.
		int pxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, r.getDisplayMetrics());
		int pxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, r.getDisplayMetrics());

		LayoutInflater layoutInflater = (LayoutInflater) parentActivity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.simple_dialog, null);

		return new KipoSimpleDialog(dialogType, content, parentActivity, popupView, pxWidth, pxHeight);
	}

	public void showTimedModal(int timeMilliseconds) {
		// show does nothing while the activity is finishing, but the delayed close is still
		// scheduled; its own check stops it from dismissing in that case.
		this.show();
		closeDelayed(timeMilliseconds);
	}

	public void show() {
		if(parentActivity != null && !parentActivity.isFinishing()) {
			// The popup is anchored to the first child of the window content, which is the
			// activity's own root view, and centred with no offset.
			ViewGroup vp = (ViewGroup) parentActivity.findViewById(android.R.id.content);
			View root = vp.getChildAt(0);
			this.showAtLocation(root, Gravity.CENTER, 0, 0);
		}
	}

	public void close() {
		this.dismiss();
	}

	public void closeDelayed(int waitTime) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// it's possible for the dialog to attempt to close after the
				// activity has been destroyed,
				// in which case we can't do anything but let it go.
				if(parentActivity != null && !parentActivity.isFinishing()) {
					KipoSimpleDialog.this.dismiss();
				}
			}
		}, waitTime);
	}
}
