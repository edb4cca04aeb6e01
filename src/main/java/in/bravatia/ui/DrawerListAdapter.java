/*
 * Supplies the side-menu rows, where each position shows the label and icon at that index of two
 * parallel arrays. The row whose position equals the selected index gets a translucent dark
 * background. Views are reused through a ViewHolder stored as the row's tag, so the lookups run
 * only when a row is first inflated.
 */
package in.bravatia.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import in.bravatia.R;

public class DrawerListAdapter extends ArrayAdapter<String> {
	
	private final Activity context;
	private final String[] items;
	private final int[] icons;
	
	/**
	 * Defaults to 0, so the first row is highlighted until setSelected is called; a new value
	 * shows only once the list redraws its rows.
	 */
	private int selected;
	
	public DrawerListAdapter(Activity context, String[] items, int[] icons) {
		super(context, R.layout.drawer_row_layout, items);
		this.context = context;
		this.items = items;
		this.icons = icons;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if(rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.drawer_row_layout, null);
			ViewHolder vh = new ViewHolder();
			vh.text = (TextView) rowView.findViewById(R.id.drawer_row_text);
			vh.image = (ImageView) rowView.findViewById(R.id.drawer_row_icon);
			vh.text.setTextColor(Color.WHITE);
			rowView.setTag(vh);
		}
		String label = items[position];
		if(position == this.selected) {
			rowView.setBackgroundColor(Color.parseColor("#33000000"));
		} else {
			rowView.setBackgroundColor(0);
		}
		
		ViewHolder holder = (ViewHolder) rowView.getTag();
		holder.text.setText(label);
		holder.image.setImageResource(icons[position]);
		holder.label = label;
		return rowView;
	}
	
	public void setSelected(int selected) {
		this.selected = selected;
	}
}
