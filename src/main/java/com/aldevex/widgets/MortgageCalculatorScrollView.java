/*
 * Turns vertical drags on a ScrollView into OverScrollListener callbacks while still passing every
 * event to the ScrollView's own scrolling. The constructors compute overScrollRange once, from the
 * screen height minus the graph height dimension. ACTION_DOWN records where the touch began. Each
 * later move beyond the touch slop is reported as a pull from the top, an upward or downward
 * scroll, or a release, and ACTION_UP always reports a release.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

import com.aldevex.R;

public class MortgageCalculatorScrollView extends ScrollView {

    /**
     * Pixels a pull is measured against: a 1920 px screen and a 600 px graph height give 1320, so
     * a 132 px drag reports 0.1.
     */
    private float overScrollRange;
    private float touchStartY;
    private float pullStartY;

    /**
     * Y of the last move that passed the slop check, used to tell scroll direction; it is not
     * reset on ACTION_DOWN.
     */
    private float lastY;

    private OverScrollListener listener;

    public MortgageCalculatorScrollView(Context context) {
        super(context);

        computeOverScrollRange(context);
    }

    public MortgageCalculatorScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        computeOverScrollRange(context);
    }

    private void computeOverScrollRange(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        overScrollRange = metrics.heightPixels - context.getResources().getDimension(R.dimen.mortgage_calculator_graph_height);
    }

    public void setOverScrollListener(OverScrollListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final float deltaThreshold = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        final float deltaY = Math.abs(event.getY() - touchStartY);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.touchStartY = event.getY();
                this.pullStartY = event.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                // Moves within the slop of the down point fire nothing and leave lastY unchanged.
                if (deltaY >= deltaThreshold) {
                    final boolean atTop = (getScrollY() == 0);
                    // A touch that began at Y 0 or less can only report a release, and only while
                    // the view is at the top.
                    if (pullStartY > 0) {
                        float pullValue = (event.getY() - pullStartY) / overScrollRange;

                        // A pull counts only at the top and at least 1% of the range down, such as
                        // 13.2 px of 1320. Otherwise the move is reported by direction, and
                        // nothing fires when Y equals lastY.
                        if (atTop && pullValue >= 0.01) {
                            if (listener != null) {
                                listener.onOverScroll(pullValue);
                            }
                        } else if (event.getY() > lastY) {
                            if (listener != null) {
                                listener.onScrollDown();
                            }
                        } else if (event.getY() < lastY) {
                            if (listener != null) {
                                listener.onScrollUp();
                            }
                        }
                    } else {
                        if (atTop) {
                            if (listener != null) {
                                listener.onRelease();
                            }
                        }
                    }

                    lastY = event.getY();
                }
                break;

            case MotionEvent.ACTION_UP:
                // Every lift reports a release; ACTION_CANCEL reports nothing.
                if (listener != null) {
                    listener.onRelease();
                }
                break;
        }

        return super.onTouchEvent(event);
    }

    public static interface OverScrollListener {
        void onOverScroll(float value);
        void onRelease();
        void onScrollUp();
        void onScrollDown();
    }

}
