/*
 * TextView that applies the typeface named by the fontName XML attribute through FontLoader and
 * renders text containing anything tag-like through Html.fromHtml.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.util.FontLoader;

public class CustomFontTextView extends TextView {

	private static final String TAG = CustomFontTextView.class.getSimpleName();
	
	public CustomFontTextView(Context context) {
		super(context);
		applyFont(context, null);
	}

	public CustomFontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFont(context, attrs);
	}

	public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyFont(context, attrs);
	}

	private void applyFont(Context context, AttributeSet attrs) {
		// No font is read in the layout editor or without attributes.
		if (isInEditMode() || attrs == null)
			return;
		
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CustomFontTextView);
		String fontName = a.getString(R.styleable.CustomFontTextView_fontName);
		Typeface typeface = FontLoader.loadAssetTypeface(context, fontName);
		if (typeface != null)
			setTypeface(typeface);
		a.recycle();
	}
	
	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		// The pattern needs '<', then at least one character other than '>', then '>'. So "1 < 2"
		// stays plain, while "1 < 2 > 0" is parsed as HTML.
		String str = text == null ? "" : text.toString();
		// Text such as "a <i>b</i>" goes through Html.fromHtml; null becomes empty text.
		if (str.matches(".*\\<[^>]+>.*"))
			text = Html.fromHtml(str);
		else if (text == null)
			text = str;
		// Text without a tag reaches the superclass as the original CharSequence, so spans already
		// on it are kept. Only null was replaced.
		super.setText(text, type);
	}

}
