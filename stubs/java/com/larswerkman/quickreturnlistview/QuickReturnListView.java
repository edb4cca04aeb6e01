/*
 * Replacement for the QuickReturnListView library (not served by the registry): a ListView that
 * can add up its items' heights.
 */
package com.larswerkman.quickreturnlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class QuickReturnListView extends ListView {

    private int mHeight;

    public QuickReturnListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Measures every item at this list's width and keeps the sum of their heights.
     */
    public int computeScrollY() {
        mHeight = 0;
        ListAdapter adapter = getAdapter();
        if (adapter == null) {
            return 0;
        }
        int widthSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST);
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, this);
            item.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            mHeight += item.getMeasuredHeight();
        }
        return mHeight;
    }
}
