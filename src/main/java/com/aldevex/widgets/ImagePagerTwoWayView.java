/*
 * A TwoWayView list that checks on each ACTION_DOWN whether the touch lands on a horizontal
 * scroller inside it; if so it does not intercept that gesture, leaving it to the child, and
 * otherwise its own intercept logic runs.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import org.lucasr.twowayview.TwoWayView;

public class ImagePagerTwoWayView extends TwoWayView {

	/**
	 * Decided on each down and kept until the next one.
	 */
	private boolean interceptedByChild;
	
	public ImagePagerTwoWayView(Context context) {
		super(context);
	}

	public ImagePagerTwoWayView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public ImagePagerTwoWayView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
			// Adding getLeft and getTop cancels the first subtraction in hasHorizontalScrollChild,
			// so the search starts in this view's coordinates.
			interceptedByChild = hasHorizontalScrollChild(this, (int) ev.getX() + getLeft(), (int) ev.getY() + getTop());
		}

		return (interceptedByChild ? false : super.onInterceptTouchEvent(ev));
	}

	/**
	 * Walks hit children from the top of the drawing order down, converting the point into each
	 * group's coordinates, and stops at the first hit HorizontalScrollView, ViewPager or
	 * WebImagePager.
	 */
	private boolean hasHorizontalScrollChild(ViewGroup container, int x, int y) {
		int relX = x - container.getLeft();
		int relY = y - container.getTop();
		boolean result = false;
		for (int i = container.getChildCount() - 1; !result && i >= 0; --i) {
			View child = container.getChildAt(i);
			if (child != null && child.isShown()) {
				boolean hitTest = (relX >= child.getLeft() && relX < child.getRight()
						&& relY >= child.getTop() && relY < child.getBottom());
				if (hitTest) {
					if (child instanceof HorizontalScrollView
							|| child instanceof ViewPager
							|| child instanceof WebImagePager) {
						return true;
					}
					if (child instanceof ViewGroup) {
						result = hasHorizontalScrollChild((ViewGroup) child, relX, relY);
					}
				}
			}
		}
		return result;
	}

}
