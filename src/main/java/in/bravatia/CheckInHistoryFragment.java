/*
 * Lists check-ins from the database in a RecyclerView, as a single column or as a grid. The
 * adapter also receives the attaching activity as its click listener. The column count travels
 * through the arguments bundle, so it survives recreation. The listener is taken in onAttach,
 * which runs before onCreateView builds the adapter, and it is cleared in onDetach.
 */
package in.bravatia;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.bravatia.db.CheckIn;
import in.bravatia.db.CheckinDBKt;

/**
 * The check-ins of the last 24 hours, newest first. Tapping one reaches the activity through
 * {@link OnListFragmentInteractionListener}.
 */
public class CheckInHistoryFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;

    /**
     * Because the count is passed as an argument rather than through a constructor, the framework
     * can rebuild the fragment with it.
     */
    public static CheckInHistoryFragment newInstance(int columnCount) {
        CheckInHistoryFragment fragment = new CheckInHistoryFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_checkin_list, container, false);
        Context context = recyclerView.getContext();
        // A count of 1 or less, including 0 or a negative value, gives a single-column list, and a
        // larger count gives a grid with that many columns. The default of 1 applies when no
        // arguments were set.
        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
        }
        // The database is queried once each time the view is created, so the list shows the
        // check-ins as they were when the view was built.
        recyclerView.setAdapter(new MyCheckInRecyclerViewAdapter(CheckinDBKt.getCheckinDB(context).allCheckIns(), mListener));
        return recyclerView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting activity must implement the listener, or this cast throws ClassCastException
        // when the fragment attaches.
        mListener = (OnListFragmentInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(CheckIn item);
    }
}
