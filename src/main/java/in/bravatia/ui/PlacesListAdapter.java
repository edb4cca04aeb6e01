/*
 * Lists places with a name filter. places holds the full copy taken at construction, and fitems
 * holds the filtered copy the list actually shows; getCount, getItem and getView all read fitems.
 * PlaceFilter builds a new list off the UI thread and swaps it into fitems in publishResults. Rows
 * of type 2 stand out in green and always survive filtering. Other rows carry a button that opens
 * CheckInActivity with the place's coordinates, name, id and radius.
 */
package in.bravatia.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import in.bravatia.CheckInActivity;
import in.bravatia.R;
import in.bravatia.models.ListPlace;

import java.util.ArrayList;

public class PlacesListAdapter extends ArrayAdapter<ListPlace> {

	@Override
	public int getCount() {
		// Overrides the parent count so the list follows fitems rather than the array passed to
		// super.
		return fitems.size();
	}

	@Override
	public ListPlace getItem(int pos) {
		return fitems.get(pos);
	}
	
	private final Activity context;
	private ArrayList<ListPlace> fitems;
	private ArrayList<ListPlace> places;

	public PlacesListAdapter(Activity context, ArrayList<ListPlace> items) {
		super(context, R.layout.places_row_layout, items);
		this.context = context;
		// Both are shallow copies, so later adds or removes on the caller's list do not reach the
		// adapter.
		this.places =  new ArrayList<ListPlace>(items);
		this.fitems = new ArrayList<ListPlace>(items);
	}

	@NonNull
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final ListPlace rowTag = fitems.get(position);

		View rowView = convertView;
		if(rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.places_row_layout, null);
		}
		// The tag is reset on every call because a recycled row may belong to a different place.
		rowView.setTag(rowTag);
		TextView textLabel = (TextView) rowView.findViewById(R.id.places_row_text);
		// type 2 rows are highlighted and have no check-in button
		if(rowTag.getType() == 2) {
			rowView.setBackgroundColor(context.getResources().getColor(R.color.green));
			textLabel.setTextColor(Color.WHITE);
		} else {
			rowView.setBackgroundColor(Color.WHITE);
			textLabel.setTextColor(Color.GRAY);
		}
		textLabel.setText(rowTag.getName());
		ImageView image = (ImageView) rowView.findViewById(R.id.places_row_button);
		if(rowTag.getType() == 2) {
			image.setVisibility(View.INVISIBLE);
		} else {
			image.setVisibility(View.VISIBLE);
			// A new listener is set each time so a recycled row opens the place it now shows, not
			// the one it was created for.
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(context.getApplicationContext(), CheckInActivity.class);
					i.putExtra("LATITUDE", rowTag.getLatitude());
					i.putExtra("LONGITUDE", rowTag.getLongitude());
					i.putExtra("NAME", rowTag.getName());
					i.putExtra("ID", rowTag.getId());
					i.putExtra("RADIUS", rowTag.getRadius());
					context.startActivity(i);
				}
			});
		}
		return rowView;
	}

	private Filter filter;

	@Override
	public Filter getFilter() {
		if(filter == null) {
			filter = new PlaceFilter();
		}
		return filter;
	}

	private class PlaceFilter extends Filter {

		@SuppressLint("DefaultLocale")
		@Override
		protected FilterResults performFiltering(CharSequence key) {
			FilterResults results = new FilterResults();
			// Matching is a lowercase prefix test on the name; for example, "ca" keeps "Cafe Sol"
			// but not "Big Cafe".
			String filterString = key == null ? null : key.toString().toLowerCase();
			if(filterString == null || filterString.length() == 0) {
				// a new list: the shown one is only swapped on the UI thread, in publishResults
				results.values = new ArrayList<ListPlace>(places);
				results.count = places.size();
			} else {
				ArrayList<ListPlace> list = new ArrayList<ListPlace>();
				ArrayList<ListPlace> filterList = new ArrayList<ListPlace>();
				synchronized(this) {
					list.addAll(places);
				}
				
				int count = list.size();
				for(int i = 0; i < count; i++) {
					ListPlace place = list.get(i);
					String name = place.getName().toLowerCase();
					if(place.getType() == 2 || name.startsWith(filterString)) {
						filterList.add(place);
					}
				}
				results.values = filterList;
				results.count = filterList.size();
			}
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			fitems = (ArrayList<ListPlace>) results.values;
			// An empty result invalidates the list instead of only notifying a change.
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}
}
