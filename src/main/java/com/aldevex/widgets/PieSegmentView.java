/*
 * Shows a colored pie segment by driving a ProgressBar with a maximum of 100. Its progress
 * drawable is a mutated GradientDrawable tinted with the color attribute. toPortionValue halves
 * portion values before they become progress, while showFull sets 100 directly. rotate turns the
 * whole view, and animateRotation applies a zero-length scale-and-shift animation that keeps its
 * result.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

import com.aldevex.R;

public class PieSegmentView extends ProgressBar {

	private int color;
	private int progress;
	
	public PieSegmentView(Context context) {
		super(context);
		
		this.initView();
	}
	
	public PieSegmentView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MortgageCalculatorGraphView, 0, 0);

		try {
			this.color = a.getInteger(R.styleable.MortgageCalculatorGraphView_mc_color, 0x0);
			this.progress = this.toPortionValue(a.getInteger(R.styleable.MortgageCalculatorGraphView_mc_progress, 0));
		} finally {
			a.recycle();	
		}
		
		this.initView();
	}

	@Override
	protected void onDraw(Canvas canvas) {
	    super.onDraw(canvas);	 	  
	}

	public void setPiePortion(double value) {
		this.progress = this.toPortionValue(value);
		setProgress(this.progress);
	}
	
	public int getPiePortion() {
		return progress;
	}
	
	public void rotate(float value) {
		if (android.os.Build.VERSION.SDK_INT < 11) {
			// Before API 11, a fill-after RotateAnimation about the view's center holds the angle.
			// The value is negated, so positive values turn counterclockwise.
			RotateAnimation anim = new RotateAnimation(0, -1.0f * value, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setFillAfter(true);
			startAnimation(anim);
		} else {
			setRotation(-1.0f * value);
		}
	}
	
	/**
	 * Sets full progress directly, skipping the halving.
	 */
	public void showFull() {
		this.progress = 100;
		setProgress(this.progress);
	}
	
	public void animateRotation(float angle) {
		PieRotationAnimation anim = new PieRotationAnimation(angle, this.getWidth());
		anim.setDuration(0);
		anim.setFillAfter(true);
		this.startAnimation(anim);
	}
	
	private void initView() {
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
		
		setIndeterminate(false);		
		setMax(100);
		setProgress(this.progress);

		// The drawable must be a GradientDrawable or the cast throws. The setColor call tints only
		// this view's mutated instance.
		GradientDrawable pie = (GradientDrawable) getResources().getDrawable(R.drawable.mc_pie).mutate();
		pie.setColor(this.color);
		
		setProgressDrawable(pie);
	}
	
	/**
	 * Halves and rounds: 37 gives 18.5, which rounds to 19, and 200 fills the bar.
	 */
	private int toPortionValue(double value) {
		return (int) Math.round(0.5f * value);
	}
	
	private class PieRotationAnimation extends Animation {

		private float scale;
		private float width;
		
		public PieRotationAnimation(float scale, float width) {
			this.scale = scale;
			this.width = width;
		}
		
		@Override
	    public boolean willChangeTransformationMatrix() {
	        return true;
	    }
		
		@Override
		protected void applyTransformation(float time, Transformation transformation) {
			Matrix matrix = transformation.getMatrix();
			// Scales by the factor, then shifts down by (width / factor - width) / 2: a width of
			// 100 px and a factor of 0.5 give a 50 px shift. The width is captured when
			// animateRotation is called, so it is 0 before layout.
			matrix.postScale(this.scale, this.scale);
			matrix.postTranslate(0, ((width / this.scale) - width) / 2.0f);
		}
		
	}
	
}
