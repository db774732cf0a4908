package com.aldevex.widgets;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * PropertyListRowOverlay is a row overlay layout that logs touch-up events
 * and lets every touch pass through.
 */
public class PropertyListRowOverlay extends RelativeLayout implements View.OnTouchListener {

	/**
	 * The null Context passed to RelativeLayout means this constructor cannot be used to make a
	 * working view.
	 */
	protected PropertyListRowOverlay() {
		super(null);
	}
	
	private boolean shown;
	
	/* (non-Javadoc)
	 * @see android.view.View#isShown()
	 */
	@Override
	public boolean isShown() {
		// Replaces View.isShown with this flag, which nothing here sets, so it returns false
		// unless a subclass changes it.
		return shown;
	}
	
	/* (non-Javadoc)
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
	 */
	@Override
	public boolean onTouch(final View view, final MotionEvent event) {

		if (event.getAction()==MotionEvent.ACTION_UP) {
			Log.d("PropertyListRowOverlay", "ACTION_UP on PropertyListRowOverlay..");
		}

		// Returning false means the event is not consumed, so views beneath this one still receive
		// the touch.
		return false; // allow event to pass through 
	}
	

}
