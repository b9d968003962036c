// Stand-in for com.baoyz.swipemenulistview.SwipeMenuCreator (SwipeMenuListView library, served by no
// registry), written from its callers PlayMusic and SettingFragment.
package com.baoyz.swipemenulistview;

/** Fills the swipe menu of one row. */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
