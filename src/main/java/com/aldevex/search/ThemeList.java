/*
 * Holds theme items in a map keyed by each item's value and looks up their colors and labels by
 * that key. A missing key gives white for a color and null for a label. The whole map is written
 * to an Android Parcel, and CREATOR rebuilds the list from it through the Parcel constructor.
 */
package com.aldevex.search;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class ThemeList implements Parcelable, Cloneable {
	
	// --DATA MEMBERS--
	protected Map<String, ThemeItem> mThemeItemList;
	
	public static final String DEFAULT_ITEM = "Default";
	
	// --METHODS--
	public ThemeList() {
		mThemeItemList = new HashMap<String, ThemeItem>();
	}
	
	protected ThemeList(Parcel source) {
		this();
		// This replaces the empty map made by this(), and the map's values are loaded with this
		// class's class loader.
		this.mThemeItemList = source.readHashMap(ThemeList.class.getClassLoader());
	}
	
	public Map<String, ThemeItem> getThemeItems() {
		return mThemeItemList;
	}
	
	public void addItem(ThemeItem item) {
		// Adding an item whose value is already present replaces the earlier item.
		mThemeItemList.put(item.getValue(), item);
	}
	
	public int getCount() {
		return mThemeItemList.size();
	}
	
	public int getColor(String name) {
		return getColor(name, ThemeItem.ColorType.DEFAULT);
	}
	
	public int getColor(String name, ThemeItem.ColorType type) {
		int color = Color.WHITE;
		ThemeItem item = mThemeItemList.get(name);
		if (item != null) {
			// The type picks which of the item's colors is returned; DEFAULT and any other case
			// give the item's main color.
			switch (type) {
			case TEXT:
				color = item.getTextColor();
				break;
			case RIBBON:
				color = item.getRibbonColor();
				break;
			case DEFAULT:
			default:
				color = item.getColor();
				break;
			}
		}
		return color;
	}
	
	public String getLabel(String name) {
		String label = null;
		ThemeItem item = mThemeItemList.get(name);
		if (item != null) {
			label = item.getLabel();
		}
		return label;
	}
	
	// --IMPLEMENT PARCELABLE--	
	public static final Parcelable.Creator<ThemeList> CREATOR =
		new Parcelable.Creator<ThemeList> () {
			public ThemeList createFromParcel(Parcel source) {
				return new ThemeList(source);
			}
			
			public ThemeList[] newArray(int size) {
				return new ThemeList[size];
			}
		};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeMap(mThemeItemList);
	}

}
