/*
 * A TextView whose shadow color follows its drawable state. The three-argument constructor reads a
 * shadow color state list and the offsets and radius from attributes. Each drawable state change
 * then re-applies the shadow layer with the color for the current state. The one-argument
 * constructor reads nothing, so shadowColors stays null and no shadow is applied.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.aldevex.R;

/**
 * ShadowTextView
 * Custom android.widget.TextView allowing customizable shadow attributes via
 * xml attribute.
 * Attributes:
 * 	<code>
 * 	<declare-styleable name="ShadowTextView">
        <attr name="shadowColors" format="color"/>
     </declare-styleable>
 * </code>
 */
public class ShadowTextView extends TextView {

	protected ColorStateList shadowColors;
	protected float shadowRadius;
	protected float shadowDx;
	protected float shadowDy;
	
	public ShadowTextView(final Context context) {
		super(context);
	}

	public ShadowTextView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ShadowTextView(final Context context, final AttributeSet attrs, 
			final int styleAttr) {
		super(context, attrs, styleAttr);
		this.readShadowAttributes(context, attrs, styleAttr);
	}

	protected void readShadowAttributes(final Context context, final AttributeSet attrs, 
			final int styleAttr) {
		// Attributes come from the ShadowTextView styleable with styleAttr as the default style;
		// the attributes are read only when the array is non-null, and it is recycled afterwards.
		TypedArray a = context.obtainStyledAttributes(attrs, 
				R.styleable.ShadowTextView,
        		styleAttr, 
        		0);
        if(a != null) {
        	// read stored attribute value: if defined, vals will be 
        	// saved / stored on the object
            shadowColors = a.getColorStateList(R.styleable.ShadowTextView_shadowColors);
            // The offsets and radius default to 0 when unset.
            shadowDx = a.getFloat(R.styleable.ShadowTextView_android_shadowDx, 0);
            shadowDy = a.getFloat(R.styleable.ShadowTextView_android_shadowDy, 0);
            shadowRadius = a.getFloat(R.styleable.ShadowTextView_android_shadowRadius, 0);
            a.recycle();
        }
	}
	
	protected void applyShadow() {
		if (shadowColors != null) {
			final int[] stateSet = this.getDrawableState();
			// 0 is the fallback color when no state in the list matches the current state set.
			final int curShadowColor = shadowColors.getColorForState(stateSet, 0);
			this.setShadowLayer(shadowRadius, shadowDx, shadowDy, curShadowColor);
			this.invalidate();
		}
	}
	
	@Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Runs after super so getDrawableState already holds the new state.
        this.applyShadow();
    }
}
