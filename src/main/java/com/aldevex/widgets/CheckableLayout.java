/*
 * Lets a LinearLayout row act as a Checkable by keeping its own checked flag and copying every
 * change onto a CheckedTextView found among its direct children. onFinishInflate must run before
 * setChecked or toggle, because both write to that child.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

public class CheckableLayout extends LinearLayout implements Checkable {

	/**
	 * Source of truth for isChecked; the child's state is only written here, never read back.
	 */
	private boolean checked;
	private CheckedTextView checkedTextView;
	
	public CheckableLayout(Context context) {
		super(context);
	}

	public CheckableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// Checkable needs a CheckedTextView child view
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			if (v instanceof CheckedTextView)
				checkedTextView = (CheckedTextView)v;
		}
		if (checkedTextView == null)
			throw new IllegalStateException("CheckableLayout requires a Checkbox child view!");
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		checkedTextView.setChecked(checked);
	}

	public boolean isChecked() {
		return checked;
	}

	public void toggle() {
		checked = !checked;
		checkedTextView.setChecked(checked);
	}
}
