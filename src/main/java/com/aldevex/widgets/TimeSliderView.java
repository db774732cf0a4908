/*
 * A seek bar paired with a time label that tracks its thumb: the slider's maximum comes from the
 * maxIntervals XML attribute (48 if absent), and the label shows CommuteTimeStore.formatTime12h of
 * the current progress. Every progress change, whether from the user or setProgress, refreshes the
 * label text and position. Only releasing the thumb reports the final value to the listener, keyed
 * by the property id ViewTags holds for this view. When isTablet() is true the label is drawn in a
 * compact two-line form and is never moved.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.commutehelpers.ViewTags;
import com.aldevex.favorites.CommuteTimeStore;

public class TimeSliderView extends RelativeLayout implements SeekBar.OnSeekBarChangeListener
{
	public static final String TAG = TimeSliderView.class.getSimpleName();
	
	private final SeekBar seekBar;
	private final TextView thumbLabel;

	/**
	 * One params object is reused for every reposition; only its leftMargin changes.
	 */
	private RelativeLayout.LayoutParams labelLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	private boolean firstLayout = true;
	private boolean useCompactLabel = BaseApplication.getInstance().isTablet();
	
	private TimeSliderChangedListener listener;
	
	public interface TimeSliderChangedListener
	{
		public void onTimeSliderChanged(int propertyId, int value);
	}
	
	public TimeSliderView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TimeSliderView, 0, 0);
		int maxIntervals = a.getInteger(R.styleable.TimeSliderView_maxIntervals, 48);
		a.recycle();
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.time_slider_view, null);
		addView(v);
		
		seekBar = (SeekBar) findViewById(R.id.skb_time);
		thumbLabel = (TextView) findViewById(R.id.lbl_skb_time_thumb_text);
		seekBar.setMax(maxIntervals);
		seekBar.setOnSeekBarChangeListener(this);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Positioning needs the seek bar's laid-out width, which is zero before the first layout,
		// so the label is set up once here.
		if(firstLayout) {
			firstLayout = false;
			updateLabel();
			updateLabelPosition();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		updateLabel();
		updateLabelPosition();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Reports only on release, so a drag yields one callback, not one per step; setProgress
		// never reaches the listener.
		if (listener == null)
			Log.w(TAG, "NO SLIDER CHANGED LISTENER SET");
		else
			listener.onTimeSliderChanged(ViewTags.getPropertyId(this), seekBar.getProgress());
	}
	
	public void setTimeSliderChangedListener(TimeSliderChangedListener listener){
		this.listener = listener;
	}
	
	/**
	 * @return Returns the time offset value.
	 */
	public int getProgress()
	{
		return seekBar.getProgress();
	}
	
	/**
	 * @param value Sets the time offset to the specified value (not a date value).
	 */
	public void setProgress(int value)
	{
		seekBar.setProgress(value);
	}
	
	private void updateLabel()
	{
		String progressAsString = CommuteTimeStore.formatTime12h(seekBar.getProgress());
		if(useCompactLabel){
			RelativeSizeSpan periodSizeSpan = new RelativeSizeSpan(0.75f);
			// Swaps the space for a line break and shrinks the last two characters to 75%; for
			// text shaped like "7:30 PM" that gives "7:30" over a smaller "pm".
			String periodLineFeed = progressAsString.replace(" ", "\n").toLowerCase();
			SpannableString progressSpannable = new SpannableString(periodLineFeed);
			progressSpannable.setSpan(periodSizeSpan, progressSpannable.length()-2, progressSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			thumbLabel.setText(progressSpannable);
		} else {
			thumbLabel.setText(progressAsString);
		}
	}
	
	private void updateLabelPosition() {
		if(!useCompactLabel){
			// The float division keeps the fraction from truncating to zero; e.g. progress 12 of
			// max 48 over 400 px of usable width gives a margin of 100 px, before the thumb offset
			// is added.
			int labelLeftMargin = (int) (((float)seekBar.getProgress() / (float)seekBar.getMax()) * getSeekBarWidthNoPadding());
			labelLeftMargin += (int) getContext().getResources().getDimension(R.dimen.commute_time_thumb_offset);
			labelLayoutParams.leftMargin = labelLeftMargin;
			thumbLabel.setLayoutParams(labelLayoutParams);
		}
	}
	
	/**
	 * Width of the track alone, with the seek bar's left and right padding removed.
	 */
	private int getSeekBarWidthNoPadding() {
		return seekBar.getWidth()-seekBar.getPaddingLeft()-seekBar.getPaddingRight();
	}
}
