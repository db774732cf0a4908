/*
 * A toggle button that adds one of three custom drawable states, stateOne, stateTwo or stateThree,
 * so a state-list drawable can show three looks instead of two, with setStateIndex choosing which
 * state applies.
 */
package com.aldevex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.aldevex.R;

public class TriStateToggleButton extends ToggleButton {

	@SuppressWarnings("hiding")
	public static final String TAG = TriStateToggleButton.class.getSimpleName();
	private static final int[] stateOneDrawableStates = { R.attr.stateOne };
	private static final int[] stateTwoDrawableStates = { R.attr.stateTwo };
	private static final int[] stateThreeDrawableStates = { R.attr.stateThree };

	private int stateIndex;

	public TriStateToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// Asks for one extra slot so the chosen custom state can be merged in: index 0 gives
		// stateOne, 1 gives stateTwo, 2 gives stateThree, and any other value adds none.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		switch (stateIndex) {
		case 0:
			mergeDrawableStates(drawableState, stateOneDrawableStates);
			break;
		case 1:
			mergeDrawableStates(drawableState, stateTwoDrawableStates);
			break;
		case 2:
			mergeDrawableStates(drawableState, stateThreeDrawableStates);
			break;
		}

		return drawableState;
	}

	public void setStateIndex(int index) {
		stateIndex = index;
		// Refreshing makes the framework call onCreateDrawableState again, so the new index takes
		// effect at once.
		refreshDrawableState();
	}
}
