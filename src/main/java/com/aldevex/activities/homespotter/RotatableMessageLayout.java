/*
 * A LinearLayout that measures itself as a square and draws its children rotated about its centre
 * by a stored angle. setScreenRotationAngle stores the angle and asks for a redraw, and
 * dispatchDraw applies the angle on each pass. showRotatedMessage puts text into a child TextView
 * and triggers that redraw.
 */
package com.aldevex.activities.homespotter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevex.R;

public class RotatableMessageLayout extends LinearLayout {
	Context context;
	private int screenRotationAngle;
	protected Paint paint = new Paint();
	
	public RotatableMessageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setWillNotDraw(false);
	}
	
	public RotatableMessageLayout(Context context) {
		super(context);
		this.context = context;
		setWillNotDraw(false);
	}
	
	public void setScreenRotationAngle(int rotation) {
        	screenRotationAngle = rotation;
        	// postInvalidate can be called from any thread, unlike invalidate, which must run on
        	// the UI thread.
        	postInvalidate();
	}
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	 // Our UI container is a square.
    	 int width = 0;
    	 // When one side is unconstrained, the other side's size is used; otherwise the smaller of
    	 // the two wins, e.g. at most 1080 by 1920 gives a 1080 by 1080 square.
    	 if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
    	    width = MeasureSpec.getSize(heightMeasureSpec);
    	 } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
    	    width = MeasureSpec.getSize(widthMeasureSpec);
    	 } else {
    	    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    	    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    	    width = Math.min(widthSize, heightSize);
    	 }
    	 int widthAndHeight = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
    	 super.onMeasure(widthAndHeight, widthAndHeight);
	}
    
    @Override
    protected void dispatchDraw(Canvas canvas) {

		// Saving and restoring the canvas limits the rotation to the children, so later drawing on
		// the same canvas is not rotated.
		canvas.save();
    	// Rotate our view. The anchor point for the rotation is the
        // center of our square view.
        canvas.rotate(screenRotationAngle, getWidth()/2, getHeight()/2);
        
        
        
        super.dispatchDraw(canvas);
        canvas.restore();
    }

	
	public void showRotatedMessage(String message, int screenWidth, int screenHeight) {
    	// The layout must contain a TextView with id alert_message for this lookup to find it.
    	TextView alertMessage = (TextView) findViewById(R.id.alert_message);
		alertMessage.setText(message);
		// Setting the current angle again changes nothing except scheduling a redraw for the new
		// text.
		setScreenRotationAngle(screenRotationAngle);
    }

}
