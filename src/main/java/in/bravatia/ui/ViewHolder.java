/*
 * Caches a drawer row's text and icon views and its current label.
 */
package in.bravatia.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {
	View view;
	public TextView text;
	public ImageView image;

	// for the side menu...
	public String label;
}
