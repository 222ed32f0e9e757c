/*
 * Stand-in for the SwipeMenuListView library, which no registry here serves: a plain ListView that the
 * list layouts inflate. The app sets no swipe menus, so none are drawn.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class SwipeMenuListView extends ListView {
    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
