/*
 * Draws the monthly payment as a pie of PieSegmentView wedges whose sizes are percentages of the
 * total. setPortions resets the principal and interest wedge, then sets property taxes, HOA, PMI
 * and home insurance in that order. Each wedge is turned to the running sum of its own portion and
 * the earlier ones, and the whole graph can then spin half a turn. initViews looks up the wedges
 * and registers a one-time layout listener. That listener records the width the spin pivots on and
 * widens the view when it is narrower than a dimension resource.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.aldevex.R;

public class MortgageCalculatorGraphView extends FrameLayout {
	 
	/**
	 * Width seen at the first layout with a positive width, before any widening; 0 until then.
	 */
	private float graphWidth;
	
	private PieSegmentView principalInterestWedge;
	private PieSegmentView propertyTaxesWedge;
	private PieSegmentView homeInsuranceWedge;
	private PieSegmentView pmiWedge;
	private PieSegmentView hoaWedge;

	public MortgageCalculatorGraphView(Context context) {
		super(context);
		initViews(context);
	}
	
	public MortgageCalculatorGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}
	
	public void reset(){
		principalInterestWedge.showFull();		
	}
	
	public void setHomeInsurancePortion(double portion){
		homeInsuranceWedge.setPiePortion(portion);
		// Uses the running total of all four portions set so far, so this wedge's angle depends on
		// the other three being current.
		float rotation = computeRotation(propertyTaxesWedge.getPiePortion(),hoaWedge.getPiePortion(),pmiWedge.getPiePortion(),homeInsuranceWedge.getPiePortion());
		homeInsuranceWedge.rotate(rotation);
	}
	
	public void setPmiPortion(double portion){
		pmiWedge.setPiePortion(portion);
		float rotation = computeRotation(propertyTaxesWedge.getPiePortion(),hoaWedge.getPiePortion(),pmiWedge.getPiePortion());
		pmiWedge.rotate(rotation);
	}
	
	public void setHoaPortion(double portion){
		hoaWedge.setPiePortion(portion);
		float rotation = computeRotation(propertyTaxesWedge.getPiePortion(),hoaWedge.getPiePortion());
		hoaWedge.rotate(rotation);
	}
	
	public void setPropertyTaxesPortion(double portion){
		propertyTaxesWedge.setPiePortion(portion);
		float rotation = computeRotation(propertyTaxesWedge.getPiePortion());
		propertyTaxesWedge.rotate(rotation);
	}
	
	public void setPortions(double totalPayment, double propertyTaxes, double homeInsurance,
			double pmi, int hoa, boolean animate){
		// Each setter reads the portions of the wedges set before it, so this order matters: with
		// taxes at 10% and HOA at 5%, HOA turns to 234 degrees.
		reset();
		// Percentages of the total, e.g. 300 in taxes out of 1500 is 20; a zero total gives
		// infinite or NaN portions.
		setPropertyTaxesPortion(propertyTaxes/totalPayment*100d);
		setHoaPortion(hoa/totalPayment*100d);
		setPmiPortion(pmi/totalPayment*100d);
		setHomeInsurancePortion(homeInsurance/totalPayment*100d);
		
		if(animate){
			// Spins only this view's first child, not the FrameLayout itself.
			startRotation(getChildAt(0));
		}
	}
	
	private void initViews(Context context){
		final View graphView = inflate(context, R.layout.view_mortgage_calculator_graph, this);
		
		principalInterestWedge = (PieSegmentView)graphView.findViewById(R.id.mc_principal_interest_wedge);
		propertyTaxesWedge = (PieSegmentView)graphView.findViewById(R.id.mc_property_taxes_wedge);
		homeInsuranceWedge = (PieSegmentView)graphView.findViewById(R.id.mc_home_insurance_wedge);
		pmiWedge = (PieSegmentView)graphView.findViewById(R.id.mc_pmi_wedge);
		hoaWedge = (PieSegmentView)graphView.findViewById(R.id.mc_hoa_wedge);
		
		//render the graph in a software layer
		if(android.os.Build.VERSION.SDK_INT >= 11){
			this.setLayerType(FrameLayout.LAYER_TYPE_SOFTWARE, null);
		}
		
		//once laid out, widen the graph to its designed width and scale the wedges to fit
		this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				
				// Because inflate with this as root returns this view, this is the graph's own
				// width.
				graphWidth = graphView.getWidth();
				
				if(graphWidth > 0){
					// When the view is narrower than the designed width, it is widened and each
					// wedge gets the ratio of the two widths, e.g. 300 over 400 is 0.75.
					float desiredWidth = getResources().getDimension(R.dimen.mortgage_calculator_graph_width);
					if(graphWidth < desiredWidth){
						// The cast requires a LinearLayout parent; any other parent throws
						// ClassCastException here.
						LinearLayout.LayoutParams layoutParameters = (LinearLayout.LayoutParams)getLayoutParams();
						layoutParameters.width = (int)desiredWidth;
						setLayoutParams(layoutParameters);
						
						float drawScale = graphWidth/desiredWidth;
						
						principalInterestWedge.animateRotation(drawScale);
						propertyTaxesWedge.animateRotation(drawScale);
						homeInsuranceWedge.animateRotation(drawScale);
						pmiWedge.animateRotation(drawScale);
						hoaWedge.animateRotation(drawScale);
					}
					
					// Removed only after a positive width was seen, so earlier zero-width passes
					// keep the listener registered; API 16 renamed the removal method.
					if (android.os.Build.VERSION.SDK_INT >= 16) {
						getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else{
						getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				}
			}
		});
	}
	
	private float computeRotation(double... portions){
		float rotation = 0;
		for(double portion : portions){
			rotation+=portion;
		}
		// Converts the sum of percentages to degrees and adds a half turn: 10% gives 36 + 180 =
		// 216.
		rotation = rotation/100 * 360 + 180;
		return rotation;
	}
	
	private void startRotation(View target){
		RotateAnimation rotation;
		// Zero means the layout listener has not yet seen a width.
		if(graphWidth == 0)
		{
			//width unknown, pivot around the view's own center
			rotation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
		} else{
			// Pivots at half the recorded width on x and at the view's vertical center; that width
			// is the one measured before any widening.
			rotation = new RotateAnimation(0, 180, Animation.ABSOLUTE, graphWidth/2, Animation.RELATIVE_TO_SELF, .5f);			
		}
		// Starts after 300 ms, runs for 300 ms and keeps its end state, leaving the graph turned
		// 180 degrees.
		rotation.setStartOffset(300);
		rotation.setDuration(300);
		rotation.setFillAfter(true);
			
		target.startAnimation(rotation);
	}
}
