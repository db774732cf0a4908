/*
 * Holds one choice in a selectable option list: a display label, a string value used for matching,
 * an optional subtitle, type and number, selected and hidden flags, and a group with a match type.
 * Equality and hashing go by the value alone, so items with different labels but the same value
 * count as equal. Instances can be passed through an Android Parcel, where writeToParcel writes
 * the fields and the CREATOR reads them back in the same order.
 */
package com.aldevex.search;

import android.os.Parcel;
import android.os.Parcelable;

public class OptionItem implements Parcelable {

	/* ****************************************************************************************** */
	/*  TYPES																					  */
	/* ****************************************************************************************** */
	
	public enum MatchType { ANY, ALL }
	
	
	
	/* ****************************************************************************************** */
	/*  FIELDS																					  */
	/* ****************************************************************************************** */
	
	private String mLabel;
	private String mValue;
	private String mSubtitle;
	/**
	 * Set by every constructor, and the two-argument form stores -1; getIntValue falls back to it
	 * when the value is not an integer.
	 */
	private int mNumber = 0;
	private boolean mIsSelected;
	private boolean mIsHidden;
	private String mType;
	
	private String mGroup;
	private MatchType mMatchType;
	
	public final static String DEFAULT_GROUP = "";
	
	
	
	/* ****************************************************************************************** */
	/*  CREATORS                                                                                  */
	/* ****************************************************************************************** */

	public OptionItem(String label, String value) {
		this(label, value, -1, null, null);
	}
	
	public OptionItem(String label, String value, int number) {
		this(label, value, number, null, null);
	}
	
	public OptionItem(String label, String value, int number, String type, String subtitle) {
		mLabel = label;
		mValue = value;
		// A null value takes the label, so new OptionItem("Any", null) matches on "Any".
		if (mValue == null)
			mValue = mLabel;
		mSubtitle = subtitle;
		mNumber = number;
		mType = type;
		mGroup = DEFAULT_GROUP;
		mMatchType = MatchType.ANY;
	}

	
	
	/* ****************************************************************************************** */
	/*  ATTRIBUTES                                                                                */
	/* ****************************************************************************************** */

	public String getLabel() { return mLabel; }
	public String getValue() { return mValue; }
	public String getSubtitle() { return mSubtitle; }
	
	/**
	 * Parses the value as an int, and if that throws, the number is returned instead: a value of
	 * "Both" with number -1 gives -1.
	 */
	public int getIntValue() {
		int v = 0;
		try {
			v = Integer.parseInt(mValue);
		} catch (Exception e) {
			v = mNumber;
		}
		return v;
	}
	
	/**
	 * Unlike getIntValue, there is no fallback to the number, so a value that fails to parse
	 * yields 0.
	 */
	public double getDoubleValue() {
		double v = 0;
		try {
			v = Double.parseDouble(mValue);
		} catch (Exception e) {}
		return v;
		
	}
	
	public boolean isSelected() { return mIsSelected; }
	public void setSelected(boolean isSelected) { mIsSelected = isSelected; }
	public boolean isHidden() { return mIsHidden; }
	public void setHidden(boolean isHidden) { mIsHidden = isHidden; }
	public int getNumber() { return mNumber; }
	public String getType() { return mType; }
	
	public String getGroup() { return mGroup; }
	public MatchType getMatchType() { return mMatchType; }
	
	public void setGroup(String group, MatchType mt) {
		// A null group is replaced by DEFAULT_GROUP, so getGroup never returns null; the match
		// type is stored as given, null included.
		mGroup = (group == null) ? DEFAULT_GROUP : group;
		mMatchType = mt;
	}
	
	
	
	/* ****************************************************************************************** */
	/*  WORKHORSES																				  */
	/* ****************************************************************************************** */
	
	@Override
	public boolean equals(Object o) {
		boolean eq = false;
		if (this == o) {
			eq = true; 
		} else {
			String v = null;
			// Compares by value only: another OptionItem contributes its value and any other
			// object its toString, so an item whose value is "Public" equals the String "Public".
			if (o instanceof OptionItem) {
				v = ((OptionItem)o).getValue();
			} else if (o != null) {
				v = o.toString();
			}
			if (getValue() != null) {
				eq = getValue().equals(v);
			} else {
				eq = (getValue() == null && v == null);
			}
		}
		return eq;
	}
	
	@Override
	public int hashCode() {
		return mValue.hashCode();
	}

	@Override
	public String toString() {
		return mLabel != null ? mLabel : mValue;
	}
	
	
	
	/* ****************************************************************************************** */
	/*  PARCELABLE																				  */
	/* ****************************************************************************************** */
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mLabel);
		dest.writeString(mValue);
		dest.writeString(mSubtitle);
		dest.writeString(mType);
		dest.writeString(mGroup);
		// The match type travels as its ordinal and is read back through MatchType.values(), so
		// reordering the enum's constants changes how parcels already written are read. The write
		// order here must match the read order in readFromParcel.
		dest.writeInt(mMatchType.ordinal());
		dest.writeInt(mNumber);
		dest.writeByte((byte)(mIsSelected ? 1 : 0));
		dest.writeByte((byte)(mIsHidden ? 1 : 0));
	}
	
	public static final Parcelable.Creator<OptionItem> CREATOR = new Parcelable.Creator<OptionItem>() {
		
		@Override
		public OptionItem[] newArray(int size) {
			return new OptionItem[size];
		}

		@Override
		public OptionItem createFromParcel(Parcel source) {
			return readFromParcel(source);
		}
		
		public OptionItem readFromParcel(Parcel in) {
			String label = in.readString();
			String value = in.readString();
			String subtitle = in.readString();
			String type = in.readString();
			String group = in.readString();
			MatchType matchType = MatchType.values()[in.readInt()];
			int number = in.readInt();
			boolean isSelected = (in.readByte() == 1);
			boolean isHidden = (in.readByte() == 1);
			// Rebuilding through the constructor resets the group and match type to their
			// defaults, so setGroup has to follow to restore them.
			OptionItem oi = new OptionItem(label, value, number, type, subtitle);
			oi.setGroup(group, matchType);
			oi.setSelected(isSelected);
			oi.setHidden(isHidden);
			return oi;
		}
	};

}
