// Stand-in for com.baoyz.swipemenulistview.SwipeMenuListView (SwipeMenuListView library, served by
// no registry), written from its callers PlayMusic and SettingFragment and from SwipeMenuLayout.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose rows are SwipeMenuLayouts: the adapter's row plus a menu built by the
 * SwipeMenuCreator. A horizontal drag on a row moves it (menu on the right); a drag that a child
 * (a SeekBar, a button) takes stays with that child.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_X = 1;
    private static final int TOUCH_Y = 2;

    private SwipeMenuCreator menuCreator;
    OnMenuItemClickListener menuItemClickListener;
    private OnSwipeListener swipeListener;
    private final int touchSlop;
    private float downX;
    private float downY;
    private int touchState;
    private boolean closeOnly;
    private int touchPosition;
    private SwipeMenuLayout touchView;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        this.swipeListener = listener;
    }

    @Override
    public void setAdapter(final ListAdapter adapter) {
        super.setAdapter(new ListAdapter() {
            public View getView(int position, View convertView, ViewGroup parent) {
                SwipeMenuLayout layout = (SwipeMenuLayout) convertView;
                View content = adapter.getView(position, layout == null ? null : layout.getContentView(), parent);
                if (layout == null || content != layout.getContentView()) {
                    SwipeMenu menu = new SwipeMenu();
                    menu.viewType = adapter.getItemViewType(position);
                    if (menuCreator != null) {
                        menuCreator.create(menu);
                    }
                    layout = new SwipeMenuLayout(content, new SwipeMenuView(menu, SwipeMenuListView.this), null, null);
                    // The direction is fixed at 1, with the menu on the right; the real list lets
                    // its own setSwipeDirection change this for every row.
                    layout.setSwipeDirection(1);
                } else {
                    layout.closeMenu();
                }
                layout.setPosition(position);
                return layout;
            }

            public int getCount() {
                return adapter.getCount();
            }

            public Object getItem(int position) {
                return adapter.getItem(position);
            }

            public long getItemId(int position) {
                return adapter.getItemId(position);
            }

            public boolean hasStableIds() {
                return adapter.hasStableIds();
            }

            public int getItemViewType(int position) {
                return adapter.getItemViewType(position);
            }

            public int getViewTypeCount() {
                return adapter.getViewTypeCount();
            }

            public boolean isEmpty() {
                return adapter.isEmpty();
            }

            public boolean areAllItemsEnabled() {
                return adapter.areAllItemsEnabled();
            }

            public boolean isEnabled(int position) {
                return adapter.isEnabled(position);
            }

            public void registerDataSetObserver(DataSetObserver observer) {
                adapter.registerDataSetObserver(observer);
            }

            public void unregisterDataSetObserver(DataSetObserver observer) {
                adapter.unregisterDataSetObserver(observer);
            }
        });
    }

    /** Opens the menu of the row at position (if it is on screen), closing any other open row. */
    public void smoothOpenMenu(int position) {
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row instanceof SwipeMenuLayout) {
            smoothCloseMenu();
            touchPosition = position;
            touchView = (SwipeMenuLayout) row;
            touchView.smoothOpenMenu();
        }
    }

    public void smoothCloseMenu() {
        if (touchView != null && touchView.isOpen()) {
            touchView.smoothCloseMenu();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                touchState = TOUCH_NONE;
                closeOnly = false;
                int position = pointToPosition((int) downX, (int) downY);
                View row = getChildAt(position - getFirstVisiblePosition());
                if (touchView != null && touchView.isOpen() && row != touchView) {
                    // A touch elsewhere only closes the open row.
                    touchView.smoothCloseMenu();
                    touchView = null;
                    closeOnly = true;
                    return true;
                }
                touchPosition = position;
                touchView = row instanceof SwipeMenuLayout ? (SwipeMenuLayout) row : null;
                if (touchView != null) {
                    touchView.handleTouch(ev);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchState == TOUCH_NONE && !closeOnly) {
                    if (Math.abs(ev.getY() - downY) > touchSlop) {
                        touchState = TOUCH_Y;
                    } else if (Math.abs(ev.getX() - downX) > touchSlop && touchView != null) {
                        touchState = TOUCH_X;
                        if (swipeListener != null) {
                            swipeListener.onSwipeStart(touchPosition);
                        }
                        // The list itself neither scrolls nor clicks for this gesture.
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(cancel);
                        cancel.recycle();
                    }
                }
                if (touchState == TOUCH_X) {
                    touchView.handleTouch(ev);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touchState == TOUCH_X) {
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        touchView.handleTouch(ev);
                    } else {
                        touchView.smoothCloseMenu();
                    }
                    if (swipeListener != null) {
                        swipeListener.onSwipeEnd(touchPosition);
                    }
                    return true;
                }
                break;
        }
        if (closeOnly) {
            return true;
        }
        return super.onTouchEvent(ev);
    }
}
