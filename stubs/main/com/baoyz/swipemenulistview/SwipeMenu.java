// Stand-in for com.baoyz.swipemenulistview.SwipeMenu (SwipeMenuListView library, served by no
// registry), written from its callers PlayMusic and SettingFragment.
package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/** The menu items of one row, and that row's view type (set by SwipeMenuListView). */
public class SwipeMenu {

    final List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();
    int viewType;

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }

    public int getViewType() {
        return viewType;
    }
}
