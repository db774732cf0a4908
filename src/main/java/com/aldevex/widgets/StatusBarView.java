package com.aldevex.widgets;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.aldevex.R;

/**
 * Status Bar widget, which consists of left and right TextViews to provide status information, and a title TextView in the center.
 * The right TextView doubles as a button to provide Reset or Clear actions via a ClearResetListener.
 * Additionally, the entire view can be temporarily hidden by showing a fading message.
 */
public class StatusBarView extends RelativeLayout
{
	private static final String TAG = StatusBarView.class.getSimpleName();
	
	private ViewSwitcher viewSwitcher;
	private TextView propertyCountText;
	private TextView titleText;
	private TextView rightText;
	private TextView fadingMessageText;
	
	private ClearResetListener listener;
	
	private Runnable hideMessageRunnable; 
	private boolean messageShowing;
	private boolean isUpdating;
	private boolean clearMode;
	
	public StatusBarView(Context context)
	{
		super(context);
		initViews(context);
	}
	
	public StatusBarView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initViews(context);
	}
	
	public StatusBarView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initViews(context);
	}
	
	private void initViews(Context context)
	{		
		inflate(context, R.layout.widget_status_bar, this);
		
		// Child 0 is the normal status bar and child 1 the fading message; hideMessage and
		// showMessage rely on that order.
		viewSwitcher = (ViewSwitcher)findViewById(R.id.view_switcher);
		
		viewSwitcher.setInAnimation(context, android.R.anim.fade_in);
		viewSwitcher.setOutAnimation(context, android.R.anim.fade_out);

		propertyCountText = (TextView)findViewById(R.id.left_text);
		titleText = (TextView)findViewById(R.id.title_text);
		rightText = (TextView)findViewById(R.id.right_text);
		fadingMessageText = (TextView)findViewById(R.id.fading_message_text);
		
		// One shared Runnable instance, so removeCallbacks can cancel an earlier scheduled hide
		// before a new one is posted.
		hideMessageRunnable = new Runnable()
		{
			public void run()
			{
				hideMessage();
			}
		};
		
		rightText.setOnClickListener(new OnClickListener() {
				// Reset or Clear depending on what mode is set
				public void onClick(View v)
				{
					if (listener != null)
					{
						if (clearMode)
							listener.onClearButtonClicked();
						else
							listener.onResetButtonClicked();
					}
				}
		});
	}
	
	/**
	 * Hide the fading message, if visible, and reveal the main StatusBar view.
	 */
	public void hideMessage()
	{
		// Cancel any pending hide requests so the view isn't left in an unintended state
		viewSwitcher.removeCallbacks(hideMessageRunnable);
		viewSwitcher.setDisplayedChild(0);
		messageShowing = false;
	}
	
	private void setButtonMode(boolean clear)
	{
		rightText.setText(clear ? "Clear" : "Reset");
		clearMode = clear;
	}
	
	/**
	 * If the activity does not implement ClearResetListener the cast fails, the error is logged
	 * and any earlier listener is kept, so taps may do nothing.
	 */
	public void setViewListener(Activity caller)
	{
		try
   		{
			listener = (ClearResetListener)caller;
   		}
   		catch (ClassCastException cce)
   		{
   			Log.e(TAG, "Parent activity MUST implement StatusBarViewListener, unable to attach StatusBarViewListener listener to activity.");
   		}
	}
	
	/**
	 * @param text Text replaces existing; non-empty text switches the right-hand button to "Clear". 
	 */
	public void setTitleText(CharSequence text)
	{
		// Setting the mode before the text keeps label and click action matching the title: empty
		// or null title gives "Reset", anything else "Clear".
		setButtonMode(!TextUtils.isEmpty(text));
		titleText.setText(text);
	}
	
	public void setPropertyCount(CharSequence text)
	{
		propertyCountText.setText(text);
	}
	
	/**
	 * Replaces the status bar's LHS text with an alternative message (optionally fading out after 2.5s).
	 * Recalling the method before this has elapsed will reset this duration.
	 * Set text to null to simply "reset" this timer (optionally displaying RHS text between calls).
	 * 
	 * @param text Alternative message to display, null to continue displaying last status text
	 */
	public synchronized void showMessage(CharSequence text, boolean useRightText)
	{
		// This passes useRightText as fade and always passes hide as true, so the switcher
		// advances whenever the status bar itself is displayed.
		showMessage(text, useRightText, true);
	}

	/**
	 * Replaces the status bar's LHS text with an alternative message (optionally fading out after 2.5s).
	 * Recalling the method before this has elapsed will reset this duration.
	 * Set text to null to simply "reset" this timer (optionally displaying RHS text between calls).
	 * 
	 * @param text Alternative message to display, null to continue displaying last status text
	 * @param hide Whether or not the status bar is hidden and this message persists until otherwise handled
	 * @param fade Whether or not the status bar fades back in after 2.5s 
	 */
	public synchronized void showMessage(CharSequence text, boolean fade, boolean hide)
	{
		// Null or empty text keeps the previous message, which lets a call simply restart the
		// timer.
		if (!TextUtils.isEmpty(text))
			fadingMessageText.setText(text);
		
		if (messageShowing) // Message is already being displayed, either cancel hide or fade the transition (avoids flashing)
		{
			viewSwitcher.removeCallbacks(hideMessageRunnable); // Effectively cancels any scheduled fade (eg. user tapped a pin before 2.5s elapsed)
			viewSwitcher.clearAnimation();
		}
		else if ((hide && viewSwitcher.getDisplayedChild() == 0) || viewSwitcher.getNextView() == viewSwitcher.getChildAt(1)) // For invisible message condition check ensures we aren't fading in a view that isn't already ready
		{
			// Without hide, showNext runs only when child 1 is next, so a call never flips back to
			// the status bar by accident.
			viewSwitcher.showNext();
		}
		
		// messageShowing is set only when a fade is scheduled; a persistent message leaves it
		// false, so a later call may switch views again.
		if (fade)
		{
			// Schedule automatic fade
			viewSwitcher.postDelayed(hideMessageRunnable, 2500);
			messageShowing = true;
		}
	}
	
	public void setUpdating(boolean updating)
	{
		// Ignored while a timed message is showing, and isUpdating stays unchanged so the same
		// request can be repeated later.
		if (isUpdating != updating && !messageShowing)
    	{
    		if (updating)
        		showMessage("Updating...", false);
        	else
        		hideMessage();
    		
    		isUpdating = updating;
    	}
	}
	
	/**
	 * Must be implemented by containing activity to handle onClick event for right-hand "clear" text.
	 */
	public interface ClearResetListener
	{
		public void onClearButtonClicked();
		public void onResetButtonClicked();
	}
}
