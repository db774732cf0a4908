/*
 * Backs a list of saved commute times with a CommuteTimeStore built on the private "APP_PREFS"
 * shared preferences, so rows read from and edits write through that store. getView inflates a row
 * only when no recycled view is given, then always rebinds it; subclasses change rows by
 * overriding createItemView and bindView. Click listeners are single instances shared by all rows
 * and find their item from the index bindView stores with ViewTags. Each change ends in
 * notifyDataSetChanged so rows reflect stored data.
 */
package com.aldevex.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.commutehelpers.ViewTags;
import com.aldevex.constants.CommuteType;
import com.aldevex.favorites.CommuteTimeStore;
import com.aldevex.models.CommuteTime;
import com.aldevex.views.TriStateToggleButton;

public class CommuteTimeListAdapter extends BaseAdapter {
    public static final int ITEM_LAYOUT = R.layout.commute_time_list_item;
    
    protected final CommuteTimeStore commuteTimeStore;
    protected final LayoutInflater inflater;
    
    @Override
	public Object getItem(int idx) {
		return getTime(idx);
	}

	/**
	 * Starts false, so remove buttons are GONE until setShowRemoveButtons(true).
	 */
	private boolean showRemoveButtons = false;
    
    public CommuteTimeListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
    	SharedPreferences prefs = context.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
    	commuteTimeStore = new CommuteTimeStore(prefs);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View retval = convertView;
    	// createItemView runs only for new rows, so listeners are wired once per view while
    	// bindView runs on every reuse.
    	if(retval == null) {
    		retval = createItemView(parent);
    	}
    	
    	bindView(position, retval);
    	
    	return retval;
    }
    
    @Override
	public int getCount() {
		return commuteTimeStore.getCount();
	}

	public CommuteTime getTime(int idx) {
		return commuteTimeStore.getCommuteTime(idx);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id changes when one before it is removed.
		return position;
	}
	
    protected View createItemView(ViewGroup parent) {
    	View retval = inflater.inflate(ITEM_LAYOUT, parent, false);
    	
    	View remove = retval.findViewById(R.id.btn_remove);
    	remove.setOnClickListener(removeClickListener);
    	
    	View visible = retval.findViewById(R.id.tgl_commute_time_overlay);
    	visible.setOnClickListener(overlayClickListener);
    	
    	return retval;
    }
    
    protected void bindView(int idx, View v) {
    	CommuteTime item = getTime(idx);
    	
    	TextView tv = (TextView) v.findViewById(R.id.lbl_name);
    	tv.setText(item.getName());
    	
    	tv = (TextView) v.findViewById(R.id.lbl_address);
    	tv.setText(item.getAddress());
    	
    	tv = (TextView) v.findViewById(R.id.lbl_description);
    	tv.setText(describeCommuteTime(item));
    	    	

    	// Index tags are rewritten on each bind because a recycled view may have shown another
    	// index.
    	ViewTags.setPropertyId(v, idx);
    	
    	ImageView commuteTypeImg = (ImageView) v.findViewById(R.id.img_commute_time_type);
    	commuteTypeImg.setImageResource(getCommuteIcon(item.getCommuteType()));
    	// The color is picked by list index, not by item, so removing an item can recolor those
    	// after it.
    	int color = CommuteTimeStore.getCommuteColor(v.getContext(), idx);
    	commuteTypeImg.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    	
    	TriStateToggleButton visible = (TriStateToggleButton) v.findViewById(R.id.tgl_commute_time_overlay);
    	ViewTags.setPropertyId(visible, idx);
    	visible.setChecked(item.isActive());
    	visible.setStateIndex(idx);
    	
    	
    	Button removeButton = (Button) v.findViewById(R.id.btn_remove);
    	ViewTags.setPropertyId(removeButton, idx);
    	if(isShowRemoveButtons()) {
    		removeButton.setVisibility(View.VISIBLE);
    	}else{
    		removeButton.setVisibility(View.GONE);
    	}
    }
    
    protected OnClickListener removeClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int pos = ViewTags.getPropertyId(v);
			// Positions after pos can change, and the rebind that follows rewrites each visible
			// row's tags from its new position.
			commuteTimeStore.removeCommuteTime(pos);
			notifyDataSetChanged();
		}
	};

	protected OnClickListener overlayClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int pos = ViewTags.getPropertyId(v);
			// The click has already flipped the checked state, so this stores the new value.
			boolean checked = ((CompoundButton) v).isChecked();
			commuteTimeStore.setActive(pos, checked);
			notifyDataSetChanged();
		}
	};

	public boolean isShowRemoveButtons() {
		return showRemoveButtons;
	}

	public void setShowRemoveButtons(boolean showRemoveButtons) {
		this.showRemoveButtons = showRemoveButtons;
		// Rebind needed because bindView reads this flag for every row.
		notifyDataSetChanged();
	}
    
    protected int getCommuteIcon(CommuteType commuteType) {
		// Each of the four types maps to an icon; any other value throws, which aborts binding
		// that row.
		switch(commuteType) {
		case DRIVE:
			return R.drawable.ic_commute_car;
		case TRANSIT:
			return R.drawable.ic_commute_bus;
		case BIKE:
			return R.drawable.ic_commute_bike;
		case WALK:
			return R.drawable.ic_commute_walk;
		default:
			throw new RuntimeException("COULD NOT RESOLVE COMMUTE TYPE");
		
		}
	}
    
    protected String describeCommuteTime(CommuteTime item) {
    	// With a duration of 25 the result is "Arrive at " plus whatever formatTime12h returns for
    	// the stored arrival time, then " in 25 minutes".
    	String label = "Arrive at %s in %d minutes";
    	String arrivalTime = CommuteTimeStore.formatTime12h(item.getArrivalTime());
    	
    	return String.format(label, arrivalTime, item.getDuration());
    }
}
