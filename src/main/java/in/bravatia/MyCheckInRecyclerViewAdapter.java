/*
 * Binds a list of CheckIn records to RecyclerView rows, each showing the place name, the formatted
 * time, an optional comment and a sent/unsent marker, and passes row taps to the fragment's
 * listener. ViewHolder looks up the row's views once when it is created. onBindViewHolder refills
 * them for each position and stores the item, so the click handler reports the row's current
 * CheckIn.
 */
package in.bravatia;

import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.bravatia.db.CheckIn;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * {@link RecyclerView.Adapter} that can display a {@link CheckIn} and makes a call to the
 * specified {@link CheckInHistoryFragment.OnListFragmentInteractionListener}.
 */
class MyCheckInRecyclerViewAdapter extends RecyclerView.Adapter<MyCheckInRecyclerViewAdapter.ViewHolder> {

    /**
     * Keeps the caller's list reference; getItemCount and binding read it directly.
     */
    private final ArrayList<CheckIn> mValues;
    private final CheckInHistoryFragment.OnListFragmentInteractionListener mListener;

    MyCheckInRecyclerViewAdapter(ArrayList<CheckIn> items, CheckInHistoryFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public MyCheckInRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_checkin, parent, false);
        return new MyCheckInRecyclerViewAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyCheckInRecyclerViewAdapter.ViewHolder holder, int position) {
        CheckIn checkIn = mValues.get(position);

        holder.mItem = checkIn;

        holder.mIdView.setText(checkIn.getPlaceName());
        // getTimestamp is read as epoch milliseconds and shown as 12-hour time with an AM/PM
        // marker, followed by day/month/year in the device locale.
        String dateTitle = new SimpleDateFormat("hh:mm a - dd/MM/yyyy", Locale.getDefault()).format(new Date(checkIn.getTimestamp()));
        holder.mDateTimeView.setText(dateTitle);

        // getComment must not return null here; an empty comment hides the view.
        if (!checkIn.getComment().isEmpty()) {
            holder.mCommentView.setVisibility(View.VISIBLE);
            holder.mCommentView.setText(checkIn.getComment());
        } else {
            holder.mCommentView.setVisibility(View.GONE);
        }

        // Both branches set the icon and the notice's visibility, because a recycled holder may
        // still carry the other state.
        if (checkIn.getStoredInServer()) {
            holder.mCheckIcon.setImageResource(R.drawable.ic_check_green);
            holder.mNotSent.setVisibility(View.GONE);
        } else {
            holder.mCheckIcon.setImageResource(R.drawable.ic_check_orange);
            holder.mNotSent.setVisibility(View.VISIBLE);
        }

        // Reads holder.mItem at click time rather than capturing checkIn, so a rebound holder
        // reports its newest item.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView mIdView;
        final TextView mDateTimeView;
        private final TextView mCommentView;
        private final AppCompatImageView mCheckIcon;
        private final AppCompatTextView mNotSent;
        CheckIn mItem;

        ViewHolder(View view) {
            super(view);
            mView = view;
            mIdView = (TextView) view.findViewById(R.id.txtName);
            mDateTimeView = (TextView) view.findViewById(R.id.txtDateAndTime);
            mCommentView = (TextView) view.findViewById(R.id.txtComment);
            mCheckIcon = (AppCompatImageView) view.findViewById(R.id.icon);
            mNotSent = (AppCompatTextView) view.findViewById(R.id.txtCheckInNotSent);
        }

        @Override
        public String toString() {
            // Adds the displayed date text to the default holder description.
            return super.toString() + " '" + mDateTimeView.getText() + "'";
        }
    }
}
