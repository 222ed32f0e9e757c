/*
 * Stand-in for the SwipeMenuListView library's adapter base, which no registry here serves: the
 * abstract member the app's adapters implement.
 */
package com.baoyz.swipemenulistview;

import android.widget.BaseAdapter;

public abstract class BaseSwipListAdapter extends BaseAdapter {
    /** Whether the row at position may open a swipe menu. */
    public abstract boolean getSwipEnableByPosition(int position);
}
