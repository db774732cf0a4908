/*
 * EditText that takes its typeface from the fontName XML attribute through FontLoader, keeps the
 * keyboard's Enter action available, and renders any text containing a tag-like span as HTML.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Html;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.util.FontLoader;

public class CustomFontEditText extends EditText {

	private static final String TAG = CustomFontEditText.class.getSimpleName();
	
	public CustomFontEditText(Context context) {
		super(context);
		applyFont(context, null);
	}

	public CustomFontEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFont(context, attrs);
	}

	public CustomFontEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyFont(context, attrs);
	}

	private void applyFont(Context context, AttributeSet attrs) {
		// Skipped in the layout preview and when there are no attributes, so the one-argument
		// constructor keeps the default typeface.
		if (isInEditMode() || attrs == null)
			return;
		
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CustomFontTextView);
		String fontName = a.getString(R.styleable.CustomFontTextView_fontName);
		Typeface typeface = FontLoader.loadAssetTypeface(context, fontName);
		// When FontLoader returns null, for example for an absent font name, the inherited
		// typeface stays in place.
		if (typeface != null)
			setTypeface(typeface);
		a.recycle();
	}
	
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnection connection = super.onCreateInputConnection(outAttrs);
		// Multi-line fields set this flag. Clearing it after the superclass call lets the keyboard
		// show the action from imeOptions instead of a plain newline key.
		outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
		return connection;
	}
	
	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		String str = text == null ? "" : String.valueOf(text);
		// Anything like "<b>x</b>" is parsed as HTML; null text becomes an empty string.
		if (str.matches(".*\\<[^>]+>.*"))
			text = Html.fromHtml(str);
		else
			text = str;
		super.setText(text, type);
	}

}
