/*
 * Keeps a scroll view from taking horizontal gestures. Both touch entry points ask
 * isHorizontalGesture, and once horizontal movement since the last ACTION_DOWN exceeds vertical
 * movement they return false instead of scrolling. The running totals are shared fields, reset on
 * each ACTION_DOWN.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView which prevents horizontal movement of nested content on touch.
 * Useful for containing views which observe touch events to change direction (ascyncscrollviews and viewflippers, etc).
 */
public class VerticalOnlyScrollView extends ScrollView
{
	private float lastX;
	private float lastY;
	private float totalDeltaX;
	private float totalDeltaY;
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// Declining to intercept leaves the horizontal gesture with the child views.
		if (isHorizontalGesture(ev))
			return false;
		else
			return super.onInterceptTouchEvent(ev);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (isHorizontalGesture(event))
			return false;
		else
			return super.onTouchEvent(event);
	}
	
	private boolean isHorizontalGesture(MotionEvent event)
	{	
		boolean isHorizontal = false;
		
		switch (MotionEventCompat.getActionMasked(event))
		{
		    case MotionEvent.ACTION_DOWN:
		        totalDeltaY = totalDeltaX = 0;
		        lastX = event.getX();
		        lastY = event.getY();
		        break;
		    case MotionEvent.ACTION_MOVE:
		    	final float x = event.getX();
		        final float y = event.getY();
		        
		        // Absolute steps are summed, so back-and-forth motion adds up instead of
		        // cancelling; moves of (+5, +2) then (-5, +2) give totals of 10 and 4, which
		        // counts as horizontal.
		        totalDeltaX += Math.abs(x - lastX);
		        totalDeltaY += Math.abs(y - lastY);
		        
		        lastX = x;
		        lastY = y;
		        
		        if (totalDeltaX > totalDeltaY)
		            isHorizontal = true;
		        
		        break;
		}	
		
		return isHorizontal;
	}
	
	protected VerticalOnlyScrollView()
	{
		super(null);
	}
	
	public VerticalOnlyScrollView(Context context)
	{
		super(context);
	}
	
	public VerticalOnlyScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
