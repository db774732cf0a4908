/*
 * A clickable RelativeLayout that shows a text label next to a progress spinner. The text, size
 * and color come from XML attributes, and the spinner is tinted to match the text color.
 * setIsLoading and updateLoading show or hide the spinner, reset the label and block clicks while
 * loading.
 */
package com.aldevex.widgets;

import com.aldevex.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;


public class ProgressTextView extends RelativeLayout {
	
	private ProgressBar progressSpinner;
	private TextView buttonText;
	private CharSequence text;
	private float textSize;
	private int textColor;
	
	public ProgressTextView(Context context) {
		this(context, null, 0);
	}

	public ProgressTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ProgressTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// In the layout editor the constructor returns before reading attributes or inflating, so
		// buttonText and progressSpinner stay null; setText and updateLoading check for that.
		if (isInEditMode()) {
			return;
		}
		
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ProgressTextView, defStyle, 0);
        text = ta.getText(R.styleable.ProgressTextView_text);
        // getDimension yields pixels, which is why the size is later applied with COMPLEX_UNIT_PX
        // rather than sp.
        textSize = ta.getDimension(R.styleable.ProgressTextView_textSize, getResources().getDimension(R.dimen.normal_text_size));
        textColor = ta.getColor(R.styleable.ProgressTextView_textColor, getResources().getColor(R.color.default_text));
        ta.recycle();
		
		setupViews(context);
	}

	private void setupViews(Context context) {
		inflate(context, R.layout.widget_progress_text_view, this);

		buttonText = (TextView) findViewById(R.id.button_text);
		progressSpinner = (ProgressBar) findViewById(R.id.progress_spinner);
        Drawable spinnerDrawable = progressSpinner.getIndeterminateDrawable();
        if (spinnerDrawable != null) {
            // Alpha 195 of 255 keeps the text color's RGB but makes the spinner partly
            // transparent; SRC_IN replaces the drawable's colors while keeping its shape.
            spinnerDrawable.setColorFilter(Color.argb(195, Color.red(textColor), Color.green(textColor), Color.blue(textColor)),
                    PorterDuff.Mode.SRC_IN);
        }
		
		buttonText.setText(text);
		buttonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        buttonText.setTextColor(textColor);

		setClickable(true);
	}
	
	public void setText(CharSequence text) {
		if (buttonText != null) {
			buttonText.setText(text);
		}
		
		invalidate();
	}
	
	public void setIsLoading(boolean loading) {
		// setText never writes the text field, so this passes the label captured from XML, not the
		// last value given to setText.
		updateLoading(loading, text);
	}
	
	public void updateLoading(boolean loading, CharSequence text) {
		if (progressSpinner != null) {
			progressSpinner.setVisibility((loading) ? View.VISIBLE : View.GONE);
		}
		
		setText(text);
		// While loading is true the view ignores clicks; passing false makes it clickable again.
		setClickable(!loading);
		invalidate();
	}
}
