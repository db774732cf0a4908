/*
 * Extends the base commute row with in-row editing: a duration stepper, commute-type radio
 * buttons, an arrival-time slider and a rush-hour toggle. createItemView inflates a row, collects
 * its child views into a CommuteTimeRowHolder stored as a keyed tag, and attaches listeners.
 * bindView then refreshes the holder's position, the row-index tags and the shown values each time
 * a row is displayed or recycled. Every edit reads the CommuteTime at that index, changes one
 * field, writes it back to the shared store and calls notifyDataSetChanged, so the list rebinds
 * from stored data. Two brand flags, read once in the constructor, decide which type buttons and
 * which of slider or rush-hour toggle appear.
 */
package com.aldevex.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.aldevex.R;
import com.aldevex.commutehelpers.CommuteUrls;
import com.aldevex.commutehelpers.ViewTags;
import com.aldevex.commutehelpers.WalkScoreUrls;
import com.aldevex.config.BrandConfig;
import com.aldevex.constants.CommuteType;
import com.aldevex.models.CommuteTime;
import com.aldevex.views.TriStateToggleButton;
import com.aldevex.widgets.TimeSliderView;

public class CommuteTimeDetailedListAdapter extends CommuteTimeListAdapter {
	public static final String LOG_TAG = CommuteTimeDetailedListAdapter.class.getSimpleName();
	/**
	 * Fixed at construction; with walkScoreEnabled it decides which type buttons
	 * setupCommuteTypeListeners reveals and which control updateCommuteTypeState shows.
	 */
	private final boolean inrixEnabled;
	private final boolean walkScoreEnabled;

	/**
	 * Same layout resource as the parent's ITEM_LAYOUT, used here only as the key for the holder
	 * tag; View.setTag(int, Object) needs a resource id as key.
	 */
	public static final int ITEM_LAYOUT2 = R.layout.commute_time_list_item;
	
    public CommuteTimeDetailedListAdapter(Context context) {
		super(context);

    	BrandConfig config = BrandConfig.getInstance();
    	inrixEnabled = config.getBoolean("mraEnableCommuteTimeInrix");
    	walkScoreEnabled = config.getBoolean("mraEnableCommuteTimeWalkScore");
    }
    
    @Override
    protected View createItemView(ViewGroup parent) {
		// Does not call super.createItemView; the remove and overlay listeners are attached below
		// through the holder instead.
		View retval = inflater.inflate(ITEM_LAYOUT, parent, false);
		
    	CommuteTimeRowHolder viewHolder = findRowViews(retval);
    	// Keyed tag read back in bindView with the same key, so findViewById runs once per
    	// inflated row rather than on every bind.
    	retval.setTag(ITEM_LAYOUT2, viewHolder);
    	
    	// Element Events
    	viewHolder.overlayToggle.setOnClickListener(overlayClickListener);
    	// These listener instances are shared by all rows; they learn which row was touched from
    	// the index bindView stores on each view.
    	viewHolder.minusButton.setOnClickListener(stepClickListener);
    	viewHolder.plusButton.setOnClickListener(stepClickListener);
    	// The commute-type listeners instead capture this holder and read holder.position when
    	// clicked.
    	setupCommuteTypeListeners(viewHolder);
    	viewHolder.arrivalSlider.setTimeSliderChangedListener(arrivalTimeListener);
    	viewHolder.rushHourToggle.setOnClickListener(rushHourClickListener);
    	viewHolder.removeButton.setOnClickListener(removeClickListener);
		   	
    	return retval;
    }
    
    @Override
    protected void bindView(int idx, View v) {
    	CommuteTime item = getTime(idx);
    	CommuteTimeRowHolder viewHolder = (CommuteTimeRowHolder) v.getTag(ITEM_LAYOUT2);
    	
    	// Refreshed on every bind because a recycled row can move to another index; the
    	// commute-type listeners depend on it.
    	viewHolder.position = idx;
    	
		// store position update
    	ViewTags.setPropertyId(viewHolder.overlayToggle, idx);
    	ViewTags.setPropertyId(viewHolder.minusButton, idx);
    	ViewTags.setPropertyId(viewHolder.plusButton, idx);
    	ViewTags.setPropertyId(viewHolder.arrivalSlider, idx);
    	ViewTags.setPropertyId(viewHolder.rushHourToggle, idx);
    	ViewTags.setPropertyId(viewHolder.removeButton, idx);
    	viewHolder.overlayToggle.setStateIndex(idx);
    	viewHolder.rushHourToggle.setStateIndex(idx);
    	
    	// bind UI fields
    	viewHolder.overlayToggle.setChecked(item.isActive());  	
    	viewHolder.nameLabel.setText(item.getName());
    	viewHolder.durationLabel.setText(formatDuration(item.getDuration()));
    	
    	// Chooses which of slider and rush-hour control is visible and checks the matching type
    	// button before their values are set.
    	updateCommuteTypeState(viewHolder, item.getCommuteType());
    	viewHolder.arrivalSlider.setProgress(item.getArrivalTime());
    	viewHolder.rushHourToggle.setChecked(item.isRushHour());
    }
    
	private OnClickListener stepClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
        	// Both stepper buttons share this listener: the view id picks the direction and the
        	// stored tag picks the row.
        	int id = v.getId();
        	int idx = ViewTags.getPropertyId(v);
        	
        	if(R.id.btn_minus == id)
        		decreaseDuration(idx);
        	else if(R.id.btn_plus == id)
        		increaseDuration(idx);
		}
	};
	
	private TimeSliderView.TimeSliderChangedListener arrivalTimeListener = new TimeSliderView.TimeSliderChangedListener() {
		@Override
		public void onTimeSliderChanged(int position, int value) {
			// position is passed on unchanged as the row index to update.
			setArrivalTime(position, value);
		}
	};
	
	private OnClickListener rushHourClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = ViewTags.getPropertyId(v);
			// The click has already flipped the toggle, so this stores the new state for that row.
			boolean on = ((ToggleButton) v).isChecked();
			setRushHour(position, on);
		}
	};
	
	/**
	 * Builds four click listeners bound to this row's holder, then reveals and wires only the
	 * buttons the brand flags allow; called once per inflated row.
	 */
	public void setupCommuteTypeListeners(final CommuteTimeRowHolder holder) {
		OnClickListener onDriveClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// holder.position is read at click time, not at setup, so the listener follows the
				// row after it is recycled.
				setCommuteType(holder.position, CommuteType.DRIVE);
				
				// The other three buttons are only revealed when walkScoreEnabled, so they only
				// need clearing then.
				if(walkScoreEnabled) {
					holder.transitButton.setChecked(false);
			    	holder.bikeButton.setChecked(false);
			    	holder.walkButton.setChecked(false);
				}
			}
		};
		
		OnClickListener onTransitClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				setCommuteType(holder.position, CommuteType.TRANSIT);
				
				// The other buttons are unchecked by hand to keep one type checked; the rebind
				// from setCommuteType sets them again in updateCommuteTypeState when the type
				// passes its checks.
				holder.driveButton.setChecked(false);
		    	holder.bikeButton.setChecked(false);
		    	holder.walkButton.setChecked(false);
			}
		};
		
		OnClickListener onBikeClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				setCommuteType(holder.position, CommuteType.BIKE);
				
				holder.driveButton.setChecked(false);
		    	holder.transitButton.setChecked(false);
		    	holder.walkButton.setChecked(false);
			}
		};
		
		OnClickListener onWalkClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				setCommuteType(holder.position, CommuteType.WALK);
				
				holder.driveButton.setChecked(false);
		    	holder.transitButton.setChecked(false);
		    	holder.bikeButton.setChecked(false);
			}
		};
		
		// Buttons are only made visible and wired here, never hidden, so with both flags off they
		// keep the layout's visibility. Example: inrix alone reveals just drive; walkScore reveals
		// all four.
		if(walkScoreEnabled || inrixEnabled) {
			holder.driveButton.setVisibility(View.VISIBLE);
	    	holder.driveButton.setOnClickListener(onDriveClickListener);
		}
		
		if(walkScoreEnabled) {
	    	holder.transitButton.setVisibility(View.VISIBLE);
	    	holder.transitButton.setOnClickListener(onTransitClickListener);
	    	holder.bikeButton.setVisibility(View.VISIBLE);
	    	holder.bikeButton.setOnClickListener(onBikeClickListener);
	    	holder.walkButton.setVisibility(View.VISIBLE);
	    	holder.walkButton.setOnClickListener(onWalkClickListener);
		}
	}
	
	private void updateCommuteTypeState(CommuteTimeRowHolder viewHolder, CommuteType commuteType) {
		// The inrix branch is tested first, so a type in both sets gets the arrival slider while
		// inrix is on.
		if(inrixEnabled && CommuteUrls.DRIVE_ONLY.contains(commuteType)) {
			showArrivalSlider(viewHolder);
		}else if(walkScoreEnabled && WalkScoreUrls.ALL_MODES.contains(commuteType)){
			showRushHourToggle(viewHolder);
		}else{
			// Returning early leaves the radio buttons and the slider or toggle visibility as the
			// recycled row last had them.
			Log.e(LOG_TAG, "UNKNOWN COMMUTE TYPE");
			return;
		}

		// For any of the four types exactly one button ends up checked.
		viewHolder.driveButton.setChecked(CommuteType.DRIVE.equals(commuteType));
    	viewHolder.transitButton.setChecked(CommuteType.TRANSIT.equals(commuteType));
    	viewHolder.bikeButton.setChecked(CommuteType.BIKE.equals(commuteType));
    	viewHolder.walkButton.setChecked(CommuteType.WALK.equals(commuteType));
	}
	
	private void showArrivalSlider(CommuteTimeRowHolder viewHolder) {
		viewHolder.arrivalSlider.setVisibility(View.VISIBLE);
		// INVISIBLE rather than GONE keeps the hidden control's space, so the row does not change
		// size when switching.
		viewHolder.rushHourLayout.setVisibility(View.INVISIBLE);
    }
	
	private void showRushHourToggle(CommuteTimeRowHolder viewHolder) {
		viewHolder.arrivalSlider.setVisibility(View.INVISIBLE);
		viewHolder.rushHourLayout.setVisibility(View.VISIBLE);
    }
	
	private CommuteTimeRowHolder findRowViews(View convertView) {
		// Each cast assumes the layout declares that id with that view type; a mismatch throws
		// ClassCastException when the row is inflated.
		CommuteTimeRowHolder viewHolder = new CommuteTimeRowHolder();
		viewHolder.overlayToggle = (TriStateToggleButton) convertView.findViewById(R.id.tgl_commute_time_overlay);
		viewHolder.nameLabel = (TextView) convertView.findViewById(R.id.lbl_name);
		viewHolder.minusButton = convertView.findViewById(R.id.btn_minus);
		viewHolder.durationLabel = (TextView) convertView.findViewById(R.id.txt_commute_time_duration);
		viewHolder.plusButton = convertView.findViewById(R.id.btn_plus);
		viewHolder.driveButton = (RadioButton) convertView.findViewById(R.id.btn_commute_type_drive);
		viewHolder.transitButton = (RadioButton) convertView.findViewById(R.id.btn_commute_type_transit);
		viewHolder.bikeButton = (RadioButton) convertView.findViewById(R.id.btn_commute_type_bike);
		viewHolder.walkButton = (RadioButton) convertView.findViewById(R.id.btn_commute_type_walk);
		viewHolder.arrivalSlider = (TimeSliderView) convertView.findViewById(R.id.sld_arrival_time);
		viewHolder.rushHourToggle = (TriStateToggleButton) convertView.findViewById(R.id.tgl_rush_hour);
		viewHolder.rushHourLayout = convertView.findViewById(R.id.lyt_rush_hour);
		viewHolder.removeButton = convertView.findViewById(R.id.btn_remove);
		
		return viewHolder;
	}
	
	private Spanned formatDuration(int minutes) {
		// For 25 minutes the text is "25 m", length 4, and the span covers index 3 to 4, graying
		// only the trailing "m".
		SpannableString retval = new SpannableString(String.format("%d m", minutes));
		int len = retval.length();
		retval.setSpan(new ForegroundColorSpan(Color.GRAY), len - 1, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return retval;
	}
	
	
	private void decreaseDuration(int position) {
		CommuteTime ct = getTime(position);
		int duration = ct.getDuration();
		// Steps of 5 with a floor: 10 becomes 5 but 5 stays, so from a multiple of 5 the value
		// never goes below 5.
		if(duration > 5) {
			ct.setDuration(duration - 5);
			// The changed object is written back to the store, then the rebind shows the new
			// label.
			commuteTimeStore.setCommuteTime(position, ct);
			notifyDataSetChanged();
		}
	}
	
	private void increaseDuration(int position) {
		CommuteTime ct = getTime(position);
		int duration = ct.getDuration();
		// The check is on the value before the step: 85 becomes 90 and 90 stays, while 88 would
		// become 93.
		if(duration < 90) {
			ct.setDuration(duration + 5);
			commuteTimeStore.setCommuteTime(position, ct);
			notifyDataSetChanged();
		}
	}
	
	private void setCommuteType(int idx, CommuteType commuteType) {
		CommuteTime ct = getTime(idx);
		ct.setCommuteType(commuteType);
		commuteTimeStore.setCommuteTime(idx, ct);
		notifyDataSetChanged();
	}
	
	private void setArrivalTime(int idx, int arrivalTime) {
		// Reads the store directly, the same call getTime makes.
		CommuteTime ct = commuteTimeStore.getCommuteTime(idx);
		ct.setArrivalTime(arrivalTime);
		commuteTimeStore.setCommuteTime(idx, ct);
		notifyDataSetChanged();
	}
	
	private void setRushHour(int idx, boolean rushHourOn) {
		CommuteTime ct = commuteTimeStore.getCommuteTime(idx);
		ct.setRushHour(rushHourOn);
		commuteTimeStore.setCommuteTime(idx, ct);
		notifyDataSetChanged();
	}
	
	private static class CommuteTimeRowHolder {
		/**
		 * Row index from the last bind, read by the commute-type listeners.
		 */
		public int position;
		public TriStateToggleButton overlayToggle;
		public TextView nameLabel;
	    public View minusButton;
	    public TextView durationLabel;
	    public View plusButton;
	    public RadioButton driveButton;
	    public RadioButton transitButton;
	    public RadioButton bikeButton;
	    public RadioButton walkButton;
	    public TimeSliderView arrivalSlider;
	    public TriStateToggleButton rushHourToggle;
	    /**
	     * Swapped with arrivalSlider by showArrivalSlider and showRushHourToggle.
	     */
	    public View rushHourLayout;
	    public View removeButton;
	}
}
