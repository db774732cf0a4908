package com.aldevex.favorites;

import android.view.MotionEvent;

/**
 * Fires onTapComplete when the required number of taps land within MULTI_TAP_THRESHOLD of the
 * first tap of the series.
 */
public class MultiTapDetector
{
  // 2.1 second window for a series of taps
  private static final long MULTI_TAP_THRESHOLD = 2100L;

  private long lastTapTime = 0;
  private int tapCount = 0;
  private int requiredTaps = 3;
  private int tapThreshold = 4;
  private TapListener listener;

  public MultiTapDetector(TapListener listener)
  {
    this.listener = listener;
  }

  public boolean onTouchEvent(MotionEvent event)
  {
    boolean handled = true;
    switch (event.getActionMasked())
    {
    case MotionEvent.ACTION_DOWN:
      if ((lastTapTime == 0)
          || ((event.getEventTime() - lastTapTime) > MULTI_TAP_THRESHOLD))
      {
        // Start a new series if there is no last tap (first in a series of clicks)
        // or if the current window has exceeded the multi-tap threshold
        this.resetTaps(event.getDownTime());
      }
      tapCount++;
      // At or past the tap threshold
      if ((this.requiredTaps - this.tapCount) <= tapThreshold)
      {
        listener.onTapsRemaining(this.requiredTaps - tapCount);
      }
      break;
    case MotionEvent.ACTION_UP:
      // Ignore tap series that are too slow; unfinished series fall through as unhandled
      if (((requiredTaps) == this.tapCount)
          && ((event.getEventTime() - lastTapTime) < MULTI_TAP_THRESHOLD))
      {
        listener.onTapComplete();
        this.resetTaps(0);
        break;
      }
    // Falls through on purpose so an unfinished ACTION_UP returns false.
    default:
      handled = false;
      break;
    }
    return handled;
  }

  public void setRequiredTaps(int taps)
  {
    this.requiredTaps = taps;
  }

  private void resetTaps(long newLastTap)
  {
    this.lastTapTime = newLastTap;
    this.tapCount = 0;
  }

  public static interface TapListener
  {
    public void onTapsRemaining(int taps);
    public void onTapComplete();
  }
}
