// Stand-in for com.baoyz.swipemenulistview.SwipeMenuView (SwipeMenuListView library, served by no
// registry), written from its callers SwipeMenuLayout and SwipeMenuListView.
package com.baoyz.swipemenulistview;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The menu beside one row: a button per SwipeMenuItem. A tap reports (row position, menu, item
 * index) to the list's OnMenuItemClickListener and closes the row when that returns false.
 */
public class SwipeMenuView extends LinearLayout {

    private SwipeMenuLayout layout;
    private int position;

    public SwipeMenuView(final SwipeMenu menu, final SwipeMenuListView listView) {
        super(listView.getContext());
        for (int i = 0; i < menu.items.size(); i++) {
            SwipeMenuItem item = menu.items.get(i);
            TextView button = new TextView(getContext());
            button.setLayoutParams(new LayoutParams(item.width, LayoutParams.MATCH_PARENT));
            button.setBackground(item.background);
            button.setGravity(Gravity.CENTER);
            button.setText(item.title);
            button.setTextSize(item.titleSize);
            button.setTextColor(item.titleColor);
            final int index = i;
            button.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    SwipeMenuListView.OnMenuItemClickListener listener = listView.menuItemClickListener;
                    if (listener == null || !listener.onMenuItemClick(position, menu, index)) {
                        layout.smoothCloseMenu();
                    }
                }
            });
            addView(button);
        }
    }

    public void setLayout(SwipeMenuLayout layout) {
        this.layout = layout;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
