/*
 * Edit field for a mortgage input that is either a dollar amount or a percentage of the property
 * price. The active TextWatcher cleans each edit, checks it against the min and max for its mode,
 * and keeps the last accepted string and number in text and value. It does not rewrite the field
 * itself; it passes both, with a cursor position, to the ChangeListener. setEntryType swaps
 * watchers and converts the stored value between amount and percentage using propertyPrice, and
 * restoreText puts the stored string back into the field.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.aldevex.util.MortgageUtils;

public class MortgageCalculatorEditText extends EditText {
	
	private EntryType entryType;
	
	private double maxAmount;
	private double minAmount;
	private double maxPercentage;
	private double minPercentage;
	
	/**
	 * Last accepted formatted string; the watchers compare each edit with it to skip text that is
	 * already accepted.
	 */
	private String text;
	/**
	 * Number behind text: dollars in Currency mode, percent in Percentage mode.
	 */
	private double value;
	
	private double propertyPrice;
	
	private ChangeListener changeListener;
	
	/**
	 * Term gets no watcher and no conversion in setEntryType.
	 */
	public static enum EntryType {Currency, Percentage, Term};

	public MortgageCalculatorEditText(Context context) {
		super(context);
		setupFocusListener();
	}

	public MortgageCalculatorEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupFocusListener();
	}
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Checks only the key code, not the action, so both the down and the up of one Back press
		// can reach the listener.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
			
			if(changeListener != null){
				changeListener.onDismiss();
				changeListener.onDone();
			}
			// Returning true consumes Back here, so it does not go on to the IME or the window.
			return true;
		}
		return super.onKeyPreIme(keyCode, event);
	} 
	
	public void setChangeListener(ChangeListener changeListener){
		this.changeListener = changeListener;
	}
	
	public void setEntryType(EntryType entryType){
		// Removing both first leaves at most one watcher attached after each call.
		this.removeTextChangedListener(currencyWatcher);
		this.removeTextChangedListener(percentageWatcher);
		
		// Only this stored string is converted; the field's visible text is left unchanged until
		// restoreText.
		text = this.getText().toString();
		
		// Converts only on a real switch; the first call just attaches a watcher.
		if(this.entryType != null && !entryType.equals(this.entryType)){
			switch(entryType){
			case Currency:
				// Percentage to amount: 20% of 300000 is 60000. A parse failure gives -1, so the
				// value turns negative and formatCurrency stores null.
				value = parsePercentage(text)*propertyPrice/100;
				text = formatCurrency(value);
				break;
			case Percentage:
				// Amount to percentage: $60,000 of 300000 is 20.
				value = parseAmount(text)/propertyPrice*100;
				text = formatPercentage(value);
				break;
			}
		}
		
		this.entryType = entryType;
		switch(entryType){
		case Currency:
			this.addTextChangedListener(currencyWatcher);
			break;
		case Percentage:
			this.addTextChangedListener(percentageWatcher);
			break;
		}
	}

	public void setMaxAmount(double maxAmount) {
		this.maxAmount = maxAmount;
	}
	
	@Override
	public void onEditorAction(int actionCode){
		super.onEditorAction(actionCode);
		if (actionCode == EditorInfo.IME_ACTION_DONE){
			if(changeListener != null){
				changeListener.onDone();
			}
		}
	}

	public void setMinAmount(double minAmount) {
		this.minAmount = minAmount;
	}
	
	public void recalculateLimits(){
		// Amount limits follow the percentage limits and the price, e.g. 5 and 100 percent of
		// 300000 give 15000 and 300000. This overwrites setMinAmount and setMaxAmount, so set the
		// percentages and price first.
		maxAmount = maxPercentage*propertyPrice/100;
		minAmount = minPercentage*propertyPrice/100;
	}

	public void setMaxPercentage(double maxPercentage) {
		this.maxPercentage = maxPercentage;
	}

	public void setMinPercentage(double minPercentage) {
		this.minPercentage = minPercentage;
	}

	public void setPropertyPrice(double propertyPrice) {
		this.propertyPrice = propertyPrice;
	}
	
	public void restoreText(){
		this.setText(text);
	}

	private void setupFocusListener() {
		setOnFocusChangeListener(new OnFocusChangeListener() {			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(changeListener != null){
					changeListener.onFocusChanged(hasFocus);
				}
			}
		});
	}
	
	private String formatCurrency(double val){
		return val >= 0 ? MortgageUtils.CURRENCY_FORMAT.format(val) : null;
	}
	
	private String formatPercentage(double val){
		return val >= 0 ? MortgageUtils.PERCENT_FORMAT.format(val) : null;
	}
	
	private int parseAmount(String val){
		// Strips only $ and commas and parses an int, so $1.5, other currency signs or values
		// above Integer.MAX_VALUE all return -1; empty text counts as 0.
		String numericSubstr = val.replaceAll("[$,]", "");
		int parsed = -1;
		try{
			parsed = Integer.parseInt(numericSubstr.length() == 0 ? "0" : numericSubstr);
		} catch(Exception e){
			
		}
		return parsed;
	}
	
	private double parsePercentage(String val){
		String numericSubstr = val.replaceAll("[%]", "");
		double parsed = -1;
		try{
			// Empty text counts as 0; anything Double.parseDouble rejects returns -1.
			parsed = Double.parseDouble(numericSubstr.length() == 0 ? "0" : numericSubstr);
		} catch(Exception e){
			
		}
		return parsed;
	}
	
	private TextWatcher currencyWatcher = new TextWatcher() {		
		@Override
		public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
			// Equal text means the edit is the stored string coming back, e.g. from restoreText,
			// so it is not processed again.
			if(!s.toString().equals(text)){
				int cursorPosition =  MortgageCalculatorEditText.this.getSelectionEnd();
				// Fast path: a currency sign, then plain or correctly grouped digits, without a
				// leading zero followed by more characters; $012 goes to the cleanup branch
				// instead.
				if((s.toString().matches("^\\p{Sc}[0-9]{1,3}(,[0-9]{3})*") || 
						s.toString().matches("^\\p{Sc}[0-9]+")) && !s.toString().matches("^\\p{Sc}0.+")){
					String entered = s.toString();
					double val = parseAmount(entered);
					// Out-of-range input leaves text and value unchanged, so the listener is sent
					// the last accepted pair; the cleanup branch does the same.
					if(val >= minAmount && val <= maxAmount){
						text = MortgageUtils.CURRENCY_FORMAT.format(val);
						value = val;
					}
				}else{
					// Cleanup keeps digits only and drops leading zeros but one, so $01,2a3
					// becomes $123.
					String numericSubstr = s.toString().replaceAll("[^\\d]", "");
					if(numericSubstr.length() > 0){	
						StringBuilder parsed = new StringBuilder(numericSubstr);
						while(parsed.length()>1 && parsed.charAt(0) == '0'){
							parsed.deleteCharAt(0);
						}
						parsed.insert(0, '$');
						String cleaned = parsed.toString();
						double val = parseAmount(cleaned);
						if(val >= minAmount && val <= maxAmount){
							text = MortgageUtils.CURRENCY_FORMAT.format(val);
							value = val;
						}
					}else{
						// With no digits left the field falls back to $0 and value 0, skipping the
						// range check.
						text = "$0";
						value = 0;
					}
				}
				
				if(changeListener != null){
					// The cursor moves by the change in length and is clamped to the text: when
					// the result is one character longer than the edit, the cursor shifts one to
					// the right.
					int endPosition = Math.max(0, Math.min(cursorPosition + (text.length()-s.length()), text.length()));					
					changeListener.onValueChanged(value,text,endPosition); 
				}
			}		
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
			//Do nothing
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			//Do nothing
		}
	};
	
	private TextWatcher percentageWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
			if(!s.toString().equals(text)){
				int cursorPosition =  MortgageCalculatorEditText.this.getSelectionEnd();
				
				// Fast path: digits, up to three decimals and a closing %, with no leading zero
				// before another digit; 7.125% passes, 07% does not.
				if(s.toString().matches("^[0-9]+(\\.[0-9]{0,3})?%$") && !(s.toString().matches("^0[0-9].*"))){
					String entered = s.toString();
					double val = parsePercentage(entered);
					if(val >= minPercentage && val <= maxPercentage){
						text = formatPercentage(val);
						value = val;
					}
				}else{
					String numericSubstr = s.toString().replaceAll("[^\\d\\.]", "");
					
					//only allow for 1 decimal point
					if(numericSubstr.indexOf(".") != numericSubstr.lastIndexOf(".")){
						// A second dot discards the edit by reusing the stored text's digits.
						numericSubstr = text.replaceAll("[^\\d\\.]", "");
					}
					
					if(numericSubstr.length() > 0){
						StringBuilder parsed = new StringBuilder(numericSubstr);				
						
						//no leading zeros
						while(parsed.length() > 0 && parsed.charAt(0) == '0'){
							parsed.deleteCharAt(0);
						}
						if(parsed.length() > 0 && parsed.charAt(0) == '.'){
							// A bare fraction gets its zero back, so .5 becomes 0.5. All-zero
							// input such as 000 ends up empty and parses as 0.
							parsed.insert(0, '0');
						}
						//only 3 decimal positions are allowed
						int decimalIndex = parsed.indexOf(".");
						// Trims from the end: 5.12345 becomes 5.123, because the loop stops once
						// three digits follow the dot.
						while(decimalIndex>=0 && parsed.length()-decimalIndex > 4){
							parsed.deleteCharAt(parsed.length()-1);
						}
						parsed.append('%');
						String cleaned = parsed.toString();
						double val = parsePercentage(cleaned);
						if(val >= minPercentage && val <= maxPercentage){
							text = formatPercentage(val);
							value = val;
						}
					}else{
						// No digits left resets the field to 0.0% and value 0, again skipping the
						// range check.
						text = "0.0%";
						value = 0;
					}
				}
				if(changeListener != null){
					int endPosition = Math.max(0, Math.min(text.length()-s.length()+cursorPosition,text.length()));
					changeListener.onValueChanged(value,text,endPosition);
				}
			}		
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
			//Do nothing
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			//Do nothing
		}
	};
	
	/**
	 * onValueChanged follows every edit that differs from text and carries the accepted value, its
	 * string and a cursor position. onDone comes from the IME done action and from Back, which
	 * sends onDismiss first. onFocusChanged mirrors the focus listener.
	 */
	public static interface ChangeListener{
		public void onValueChanged(double value, String formattedText, int cursorPosition);
		public void onFocusChanged(boolean hasFocus);
		public void onDone();
		public void onDismiss();
	}
}
