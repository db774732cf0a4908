/*
 * Inflates a fixed breakdown layout into this LinearLayout and exposes setters that write
 * whole-dollar amounts into its text rows. The views are looked up once in initViews, so every
 * setter and show/hide method assumes the layout holds those ids. The HOA and PMI rows can be
 * collapsed, and the top border fades out instead of vanishing at once.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevex.R;

import java.text.DecimalFormat;

public class MortgageCalculatorDetailsView extends LinearLayout {
	
	private TextView principalInterestText;
	private TextView propertyTaxesText;
	private TextView homeInsuranceText;
	private TextView hoaText;
	private TextView pmiText;
	private View topBorder;
	private View hoaView;
	private View pmiView;
	
	/**
	 * Whole dollars with comma grouping, e.g. 1234567 becomes $1,234,567; the format is static and
	 * shared by every instance.
	 */
	private final static DecimalFormat currencyFormat = new DecimalFormat("$###,###");

	public MortgageCalculatorDetailsView(Context context) {
		super(context);
		initViews(context);
	}

	public MortgageCalculatorDetailsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}
	
	private void initViews(Context context){
		// With this view as the root, inflate attaches the layout's children here and returns this
		// view, so the lookups below search this view's own tree.
		View mortgageDetailsView = inflate(context, R.layout.view_mortgage_calculator_details, this);
		
		principalInterestText = (TextView)mortgageDetailsView.findViewById(R.id.principal_interest_text); 
		propertyTaxesText = (TextView)mortgageDetailsView.findViewById(R.id.property_taxes_text); 
		homeInsuranceText = (TextView)mortgageDetailsView.findViewById(R.id.home_insurance_text); 
		hoaText = (TextView)mortgageDetailsView.findViewById(R.id.hoa_text); 
		pmiText = (TextView)mortgageDetailsView.findViewById(R.id.pmi_text);
		hoaView = mortgageDetailsView.findViewById(R.id.hoa);
		pmiView = mortgageDetailsView.findViewById(R.id.pmi);
		topBorder = mortgageDetailsView.findViewById(R.id.top_border);
	}
	
	public void setPrincipalAndInterest(int val){
		principalInterestText.setText(currencyFormat.format(val));
	}
	
	public void setPropertyTaxes(int val){
		propertyTaxesText.setText(currencyFormat.format(val));
	}
	
	public void setHomeInsurance(int val){
		homeInsuranceText.setText(currencyFormat.format(val));
	}
	
	public void setHoa(int val){
		hoaText.setText(currencyFormat.format(val));
	}
	
	public void setPmi(int val){
		pmiText.setText(currencyFormat.format(val));
	}
	
	public void hideTopBorder(){
		// Skipped when the border is already hidden, so repeat calls after a finished fade start
		// no new animation.
		if(topBorder.getVisibility() == View.VISIBLE){
			AlphaAnimation fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
			// A 100 ms fade; the border stays VISIBLE until the fade ends.
			fadeAnimation.setDuration(100);
			fadeAnimation.setAnimationListener(new Animation.AnimationListener() {	
				@Override
				public void onAnimationStart(Animation arg0) {
					//Nothing
				}
				
				@Override
				public void onAnimationRepeat(Animation arg0) {
					//Nothing
				}
				
				@Override
				public void onAnimationEnd(Animation arg0) {
					// INVISIBLE rather than GONE keeps the border's space, so the rows below do
					// not shift.
					MortgageCalculatorDetailsView.this.topBorder.setVisibility(View.INVISIBLE);
				}
			});
			topBorder.startAnimation(fadeAnimation);
		}
		
	}
	
	public void showTopBorder(){
		topBorder.setVisibility(View.VISIBLE);
	}
	
	public void hidePmi(){
		// GONE takes the row out of layout so the remaining rows close up.
		pmiView.setVisibility(View.GONE);
	}
	public void showPmi(){
		pmiView.setVisibility(View.VISIBLE);
	}
	public void hideHoa(){
		hoaView.setVisibility(View.GONE);
	}
	public void showHoa(){
		hoaView.setVisibility(View.VISIBLE);
	}
}
