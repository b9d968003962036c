/*
 * A SeekBar turned a quarter turn, so it runs bottom to top, by swapping width and height in
 * measuring and sizing and rotating the canvas. Touches map to a value clamped to 0 to 30. The bar
 * moves only when that value is close to current, the last accepted position, which callers can
 * set through setCurrent.
 */
package com.landara.smarttraincontroller;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class VerticalSeekBar extends AppCompatSeekBar {

	private int position = 0;
	public int current = 0;
	private boolean moved = false;
	
	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected void onDraw(Canvas c) {
		// Rotating by -90 degrees and then shifting by minus the height makes the superclass draw
		// its horizontal track from the bottom edge upward.
		c.rotate(-90);
		c.translate(-getHeight(), 0);

		super.onDraw(c);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The specs are swapped going in and the measured size is swapped back, so the track
		// length follows the view's height.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}

	// Only follows the finger when the new position is 1 to 4 steps away from the current one
	public boolean onTouchEvent(MotionEvent event) {
		if (isEnabled()) {
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// With max 30 and height 300, a touch at y 60 gives 30 - 6 = 24. From a current of
				// 21 the gap of 3 is accepted, while from 10 the gap of 14 leaves the bar unmoved.
				position = getMax() - (int)(getMax() * event.getY() / getHeight());
				if(position > 30) position = 30;
				else if(position < 0) position = 0;
				if(position > current) {
					if((position - current >= 1) & (position - current < 5)) {
						current = position;
						moved = true;
					}
					else moved = false;
				}
				else {
					if((current - position >= 1) & (current - position < 5)) {
						current = position;
						moved = true;
					}
					else moved = false;
				}
				if(moved) {
					// The progress is recomputed without the 0 to 30 clamp, and SeekBar keeps it
					// within 0 to max. onSizeChanged passes width and height swapped to the
					// superclass.
					setProgress(getMax() - (int)(getMax() * event.getY() / getHeight()));
					onSizeChanged(getWidth(), getHeight(), 0, 0);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				break;
			}
		return true;
		}
		else return false;
	}
	
	public void setCurrent(int c) {
		current = c;
	}
}
