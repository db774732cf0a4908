package com.aldevex.widgets;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * PropertyListImageView extends ImageView with a View.onMeasure() override
 * that sizes the view to the aspect ratio of its drawable.
 */
public class PropertyListImageView extends ImageView {

	/**
	 * The null Context passed to ImageView means this constructor cannot be used to make a working
	 * view.
	 */
	protected PropertyListImageView() {
		super(null);
	}
	
	/**
	 * Replacement for superclass method, to additionally force a new measured
	 * layout which the Android View hierarchy doesn't provide by default
	 */
	@Override
	public void setImageDrawable(Drawable drawable) {
		// A new drawable may have a different aspect ratio, so measurement must run again.
		super.setImageDrawable(drawable);
		
		// force view hierarchy layout event
		this.requestLayout();
	}
	
	/**
	 * Override of the superclass method to perform custom layout
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		Drawable d = this.getDrawable();
	    
	    // A zero intrinsic width also excludes color drawables, which report -1, so the default
	    // measurement is used for them.
	    if(d != null  && d.getIntrinsicWidth() > 0) {
	        int intrinsicWidth = d.getIntrinsicWidth();
	        int intrinsicHeight = d.getIntrinsicHeight();
	        
	        // setup minimum constraints
	        intrinsicWidth = Math.max(intrinsicWidth, this.getSuggestedMinimumWidth());
	        intrinsicHeight = Math.max(intrinsicHeight, this.getSuggestedMinimumHeight());
	        
	        // Example: a 400x300 drawable gives ratio 1.333; inside a 200x200 box the width
	        // limits, giving 200x150.
	        double ratio = (double)intrinsicWidth / (double)intrinsicHeight;

	        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
	        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

	        int widthSpec = MeasureSpec.getMode(widthMeasureSpec);
	        int heightSpec = MeasureSpec.getMode(heightMeasureSpec);
	        
	        if(widthSpec != MeasureSpec.UNSPECIFIED && heightSpec != MeasureSpec.UNSPECIFIED) {
	            
	        	// respect the more limiting constraint
	            double measuredRatio = (double)measuredWidth / (double)measuredHeight; // aspect ratio of allocated space
	            if(ratio < measuredRatio) {
	                // height is the limiting dimension
	                // scale the width to respect it with proper aspect ratio
	                measuredWidth = (int)(measuredHeight * ratio);	     
	            } else {
	                // width is the limiting dimension, scale the height accordingly
	                measuredHeight = (int)(measuredWidth / ratio);
	            }
	        } else if  (widthSpec == MeasureSpec.UNSPECIFIED && heightSpec != MeasureSpec.UNSPECIFIED) {
	            // width is unspecified, scale the width from the height
	            measuredWidth = (int)( measuredHeight * ratio );
	        } else if  (heightSpec == MeasureSpec.UNSPECIFIED && widthSpec != MeasureSpec.UNSPECIFIED) {
	            // height is unspecified, scale the height from the width
	            measuredHeight = (int)(measuredWidth / ratio); 
	        } else {
	            // Reached only when both modes are UNSPECIFIED; the intrinsic size, raised to the
	            // suggested minimum, is used.
	            measuredWidth = intrinsicWidth;
	            measuredHeight = intrinsicHeight;
	        }
	        
	        this.setMeasuredDimension(measuredWidth, measuredHeight);
	    } else {
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    }

	}

}
