/*
 * ViewFlipper that can watch touches on their way to its children and report releases that barely
 * moved to an OnTapListener, without ever taking events from the children. Watching stays off
 * until setInterceptEnabled(true) is called.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

public class FixedViewFlipper extends ViewFlipper {
	
	private float downX;
	private float downY;
	private boolean interceptEnabled = false;
	private OnTapListener tapListener;

	
	public FixedViewFlipper(final Context context) {
		super(context);
	}

	/**
	 * For XML inflation
	 */
	public FixedViewFlipper(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDetachedFromWindow() {
		try {
			super.onDetachedFromWindow();
		} catch (Exception e) {
			// If the superclass detach throws, the exception is swallowed and flipping is stopped.
			this.stopFlipping();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent evt) {
		if (interceptEnabled) {
			boolean tapped = false;
			switch (evt.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = evt.getX();
				downY = evt.getY();
				break;
			case MotionEvent.ACTION_UP:
				// A tap is counted when either axis moved under one pixel. For example, down at
				// (10,10) and up at (10.5,40) gives an x change of 0.5, so onTap fires.
				tapped = Math.abs(evt.getX() - downX) < 1 || Math.abs(evt.getY() - downY) < 1;
				if (tapped) {
					if (tapListener != null) {
						tapListener.onTap();
					}
				}
			}
		}
		return false;
	}
	
	public void setInterceptEnabled(boolean enabled) {
		this.interceptEnabled = enabled;
	}
	
	public void setTouchListener(OnTapListener listener) {
		this.tapListener = listener;
	}
	
	public interface OnTapListener {
		void onTap();
	}
}
