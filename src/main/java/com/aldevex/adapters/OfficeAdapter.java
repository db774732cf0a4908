/*
 * Shows offices one row each, with the city and a description built from the office and an
 * optional coordinate. A null list counts as empty; getView reuses convertView when given and
 * otherwise inflates office_list_row.
 */
package com.aldevex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.models.Office;
import com.aldevex.search.Coordinate;

import java.util.List;

public class OfficeAdapter extends BaseAdapter {
	private List<Office> offices;
	private Context context;
	/**
	 * Null until setCoordinate is called; passed as is to Office.getDescription.
	 */
	private Coordinate coordinate;

	public OfficeAdapter(Context context, List<Office> array) {
		offices = array;
		this.context = context;
	}
	@Override
	public int getCount() {
		// A null list reports zero rows, so getItem and getView, which index the list directly,
		// are not asked for any row.
		return offices != null ? offices.size(): 0;
	}

	@Override
	public Object getItem(int position) {
		return offices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View retval = convertView;
		Office office = offices.get(position);
		
		if (null == retval) {
    		LayoutInflater inflater = LayoutInflater.from(context);
    		retval = inflater.inflate(R.layout.office_list_row, parent, false);
		}
		
		TextView tv;
		tv = (TextView) retval.findViewById(R.id.office_name);
		tv.setText(office.getCity());
		tv = (TextView) retval.findViewById(R.id.office_description);
		tv.setText(office.getDescription(coordinate));
		
		
		return retval;
	}
	
	public void setCoordinate(Coordinate coordinate) {
		// Does not call notifyDataSetChanged, so rows already shown keep their old description
		// until rebound.
		this.coordinate = coordinate;
	}

}
