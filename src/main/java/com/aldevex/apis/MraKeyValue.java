/*
 * Holds an id and a value string that travel through Android Parcels, and offers helpers that pull
 * the ids out of arrays or lists of these pairs. writeToParcel writes the id and then the value,
 * and CREATOR reads them back in that same order. A subclass that adds fields, such as the cart
 * info class, writes them after calling this one.
 */
package com.aldevex.apis;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class MraKeyValue implements Parcelable {
	protected String mId;
	protected String mValue;
	
	public MraKeyValue() {
		mId = mValue = null;
	}
	
	public MraKeyValue(String id, String value) {
		mId = id;
		mValue = value;
	}

	public String getId() { return mId; }
	public String getValue() { return mValue; }
	public void setId(String id) { mId = id; }
	public void setValue(String value) { mValue = value; }
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mId);
		dest.writeString(mValue);
	}
	
    /**
     * Needs a non-null array with non-null elements, and the result keeps the input order.
     */
    public static String[] getIdValues(MraKeyValue[] items) {
    	String[] ids = new String[items.length];
    	
    	for(int i = 0; i < items.length; i++) {
    		ids[i] = items[i].mId;
    	}
    	
    	return ids;
    }
    
    public static ArrayList<String> getIdValues(ArrayList<? extends MraKeyValue> items) {
    	ArrayList<String> ret = null;
    	
    	// A null list gives null, not an empty list.
    	if( items != null ) {
    		ret = new ArrayList<String>(items.size());
    		
    		for(MraKeyValue item : items) {
    			ret.add(item.mId);
    		}
    	}
    	
    	return ret;
    }
    
    public static final Parcelable.Creator<MraKeyValue> CREATOR = new Parcelable.Creator<MraKeyValue>() {
    	public MraKeyValue createFromParcel(Parcel in) {
    		return readFromParcel(in);
    	}
    	
    	public MraKeyValue[] newArray(int size) {
    		return new MraKeyValue[size];
    	}
    	
		public MraKeyValue readFromParcel(Parcel in) {
			// Arguments are read left to right, so the first string becomes the id, matching the
			// write order.
			return new MraKeyValue(in.readString(), in.readString());
		}			
    };
}
