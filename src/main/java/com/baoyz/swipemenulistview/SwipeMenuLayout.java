/*
 * Lets a list row slide sideways to reveal a menu that sits just beyond its left or right edge.
 * Touch events fed to handleTouch shift the content by a clamped offset in layoutContent. On
 * release, the row animates open or closed through one of two scrollers that computeScroll steps
 * each frame. The state field links these parts: it records whether the menu is open, picks the
 * scroller computeScroll reads, and makes a new drag start from the open offset. setSwipeDirection
 * must set the side before dragging does anything.
 */
package com.baoyz.swipemenulistview;

import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.ScrollerCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.FrameLayout;

public class SwipeMenuLayout extends FrameLayout {

    /**
     * Fallback ids: the content view gets 1 only when it has no positive id of its own, while the
     * menu always gets 2.
     */
    private static final int CONTENT_VIEW_ID = 1;
    private static final int MENU_VIEW_ID = 2;

    private View contentView;
    private SwipeMenuView menuView;
    private int mDownX;
    /**
     * 0 means closed and 1 means open; computeScroll uses it to pick which scroller drives the
     * animation, and handleTouch uses it to start a drag from the open offset.
     */
    private int state = 0;
    private GestureDetectorCompat gestureDetector;
    private GestureDetector.OnGestureListener mGestureListener;
    private boolean isFling;
    /**
     * Field initializers run after the super constructor has received the content view's context,
     * so dp2px can read display metrics here. The velocity threshold is negative because a
     * leftward fling has negative X velocity; on a density-2 screen it is -1000 px/s.
     */
    private int MIN_FLING = dp2px(15);
    private int MIN_FLING_VELOCITY = -dp2px(500);
    private Interpolator mCloseInterpolator;
    private Interpolator mOpenInterpolator;

    private ScrollerCompat mOpenScroller;
    private ScrollerCompat mCloseScroller;
    /**
     * Offset the close animation starts from, as a positive distance; computeScroll subtracts the
     * scroller's progress from it.
     */
    private int mBaseX;

    private int position;
    /**
     * 1 puts the menu past the right edge and reveals it by dragging left; other values put it
     * past the left edge. Offsets are multiplied by it, and layoutContent moves the content only
     * when the direction is 1 or -1.
     */
    private int swipeDirection;

    public SwipeMenuLayout(View contentView, SwipeMenuView menuView,
                           Interpolator closeInterpolator, Interpolator openInterpolator) {
        super(contentView.getContext());

        mCloseInterpolator = closeInterpolator;
        mOpenInterpolator = openInterpolator;
        this.contentView = contentView;
        this.menuView = menuView;

        this.menuView.setLayout(this);

        init();
    }

    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext()
                .getResources().getDisplayMetrics());
    }

    private void init() {
        // Sized as a list row: full width, with the height taken from the content.
        setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mGestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                isFling = false;
                return true;
            }

            // A fling counts only when it travels far enough and moves fast enough to the left.
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
                float dX = e2.getX() - e1.getX();
                if (Math.abs(dX) > MIN_FLING && velocityX < MIN_FLING_VELOCITY){
                    isFling = true;
                }

                return super.onFling(e1, e2, velocityX, velocityY);
            }
        };

        gestureDetector = new GestureDetectorCompat(getContext(), mGestureListener);

        if (mCloseInterpolator != null) {
            mCloseScroller = ScrollerCompat.create(getContext(), mCloseInterpolator);
        } else {
            mCloseScroller = ScrollerCompat.create(getContext());
        }
        if (mOpenInterpolator != null) {
            mOpenScroller = ScrollerCompat.create(getContext(), mOpenInterpolator);
        } else {
            mOpenScroller = ScrollerCompat.create(getContext());
        }
        LayoutParams contentParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        contentView.setLayoutParams(contentParams);
        if (contentView.getId() < 1) {
            contentView.setId(CONTENT_VIEW_ID);
        }

        menuView.setId(MENU_VIEW_ID);
        menuView.setLayoutParams(new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));

        // Content is added first, so the menu is drawn above it where they overlap.
        addView(contentView);
        addView(menuView);
    }

    public boolean isOpen() {
        return state == 1;
    }

    /**
     * Takes touch events for the row and returns false when the gesture ends by closing the menu,
     * true otherwise.
     */
    public boolean handleTouch(MotionEvent ev) {
        int dis;
        // The detector sees each event first, so on ACTION_UP its onFling has already set isFling
        // before the checks below read it.
        gestureDetector.onTouchEvent(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = (int) ev.getX();
                isFling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger has moved left of where it went down.
                dis = (int) (mDownX - ev.getX());

                if (state == 1) {
                    // An open menu starts the drag from its full offset. Example: direction 1,
                    // menu 200 px, finger moved 50 px right: dis = -50 + 200 = 150, so the content
                    // sits 150 px left of its rest place.
                    dis += menuView.getWidth() * swipeDirection;
                }
                layoutContent(dis);
                break;
            case MotionEvent.ACTION_UP:
                // isFling 愈 fling gesture 出現
                // 即是在 onFling(MotionEvent e1...)
                // e1 和 e2 的 X 距離較大和 倒數第二至 倒數第一的速度高於一個值 就會 set True
                // 否則 False
                if (isFling || Math.abs(mDownX - ev.getX()) > (menuView.getWidth() / 2)) {
                    // Passing the threshold against the swipe direction closes instead, for
                    // example a long rightward drag when the menu lies to the right.
                    if (Math.signum(mDownX - ev.getX()) != swipeDirection) {
                        smoothCloseMenu();
                        return false;
                    } else {
                        // When swiping past some point the menuView should open
                        smoothOpenMenu();
                    }
                } else {
                    // The swipe was too short, so the menu moves back to closed
                    smoothCloseMenu();
                    return false;
                }
                break;
        }
        return true;
    }

    /**
     * Sets mBaseX to the current offset size. For direction 1 that is minus the content's left
     * edge; for the other side it is the menu's right edge, which layoutContent keeps equal to it.
     * The scroller runs from 0 to the menu width over 350 ms, and computeScroll lays out mBaseX
     * minus that progress, clamped at 0. From 120 px open with a 200 px menu, the content reaches
     * rest after 120 of the 200 px.
     */
    public void smoothCloseMenu() {
        state = 0;
        if (swipeDirection == 1) {
            mBaseX = -contentView.getLeft();
            mCloseScroller.startScroll(0, 0, menuView.getWidth(), 0, 350);
        } else {
            mBaseX = menuView.getRight();
            mCloseScroller.startScroll(0, 0, menuView.getWidth(), 0, 350);
        }
        postInvalidate();
    }

    /**
     * Starts from the current offset size and scrolls one menu width further over 350 ms;
     * layoutContent caps the result at the menu width, so a half-open menu arrives early and then
     * holds.
     */
    public void smoothOpenMenu() {
        state = 1;
        if (swipeDirection == 1) {
            mOpenScroller.startScroll(-contentView.getLeft(), 0, menuView.getWidth(), 0, 350);
        } else {
            mOpenScroller.startScroll(contentView.getLeft(), 0, menuView.getWidth(), 0, 350);
        }
        postInvalidate();
    }

    @Override
    public void computeScroll() {
        // Each frame reapplies the scroller position, with its sign restored by swipeDirection,
        // and posts another invalidate until the active scroller finishes.
        if (state == 1) {
            if (mOpenScroller.computeScrollOffset()) {
                int offset = mOpenScroller.getCurrX();
                layoutContent(offset*swipeDirection);
                postInvalidate();
            }
        } else {
            if (mCloseScroller.computeScrollOffset()) {

                int offset = mBaseX - mCloseScroller.getCurrX();
                layoutContent(offset*swipeDirection);
                postInvalidate();
            }
        }
    }

    /**
     * Closes at once without animation, stopping a running close animation so computeScroll does
     * not move the content afterwards.
     */
    public void closeMenu() {
        if (mCloseScroller.computeScrollOffset()) {
            mCloseScroller.abortAnimation();
        }
        if (state == 1) {
            state = 0;
            layoutContent(0);
        }
    }

    public View getContentView() {
        return contentView;
    }

    public SwipeMenuView getMenuView() {
        return menuView;
    }

    public void setMenuHeight(int pxHeight) {
        Log.i("swipemenu", "pos = " + position + ", height = " + pxHeight);
        // Layout params are written only when the height differs; passing them back to
        // setLayoutParams makes the menu request a new layout.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) menuView.getLayoutParams();
        if (params.height != pxHeight) {
            params.height = pxHeight;
            menuView.setLayoutParams(menuView.getLayoutParams());
        }
    }

    public void setPosition(int position) {
        this.position = position;
        menuView.setPosition(position);
    }

    public int getPosition() {
        return position;
    }

    public void setSwipeDirection(int swipeDirection) {
        this.swipeDirection = swipeDirection;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Rest layout: content at the origin, and the menu just outside the right edge for
        // direction 1 or the left edge otherwise, matching the content's height.
        contentView.layout(0, 0, getMeasuredWidth(), contentView.getMeasuredHeight());
        if (swipeDirection == 1) {
            menuView.layout(getMeasuredWidth(), 0,
                    getMeasuredWidth() + menuView.getMeasuredWidth(),
                    contentView.getMeasuredHeight());
        } else {
            menuView.layout(-menuView.getMeasuredWidth(), 0,
                    0, contentView.getMeasuredHeight());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The menu takes its natural width and exactly this layout's height, so its measured width
        // is the farthest the content can move.
        menuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    private void layoutContent(int offset) {
        // Offsets against the swipe direction, and 0, leave the content at rest; larger ones stop
        // at the menu width. Example: direction 1, menu 200 px, offset 250 is cut to 200, so the
        // content spans -200 to width-200 and the menu fills the last 200 px.
        if (Math.signum(offset) != swipeDirection) {
            offset = 0;
        } else if (Math.abs(offset) > menuView.getWidth()) {
            offset = menuView.getWidth() * swipeDirection;
        }
        contentView.layout(-offset, contentView.getTop(),
                contentView.getWidth() - offset,
                getMeasuredHeight());
        if (swipeDirection == 1) {
            menuView.layout(contentView.getWidth() - offset, menuView.getTop(),
                    contentView.getWidth() + menuView.getWidth() - offset,
                    menuView.getBottom());
        } else {
            menuView.layout(-menuView.getWidth() - offset, menuView.getTop(),
                    -offset, menuView.getBottom());
        }
    }

}
