/*
 * Describes one themed value: a value, an optional display label and three colours (main, text and
 * ribbon), and carries them across a Parcel. A colour argument of 0 counts as unset, and the
 * constructor fills an unset text or ribbon colour from the main colour. The getters then return
 * these resolved colours.
 */
package com.aldevex.search;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class ThemeItem implements Parcelable
{
	private String mValue;
	private String mLabel;
	private int mColor;
	private int mTextColor;
	private int mRibbonColor;

	public static enum ColorType
	{
		DEFAULT,
		RIBBON,
		TEXT;
	}

	public ThemeItem(String value, int color)
	{
		// 0 asks the main constructor to use the main color for text and ribbon.
		this(value, null, color, 0, 0);
	}

	public ThemeItem(String value, String label, int color, int textColor, int ribbonColor)
	{
		mValue = value;
		mLabel = label;
		mColor = color;
		// For example, color 0xFFFF0000 with textColor 0 and ribbonColor 0 leaves all three at
		// 0xFFFF0000, so a text or ribbon colour of 0 can never be stored.
		mRibbonColor = ribbonColor;
		mTextColor = textColor;
		//If no textColor was specified then copy the primary color
		if (mTextColor == 0)
		{
			mTextColor = color;
		}

		//If no ribbonColor was specified then copy the primary color
		if (mRibbonColor == 0)
		{
		 mRibbonColor = color;
		}
	}

	public String getValue()
	{
		return mValue;
	}

	public String getLabel()
	{
		// TextUtils.isEmpty treats null and "" alike, so both fall back to the value.
		return (!TextUtils.isEmpty(mLabel) ? mLabel : mValue);
	}

	public int getColor()
	{
		return mColor;
	}

	public int getTextColor()
	{
		return mTextColor;
	}
		
	public int getRibbonColor()
	{
		return mRibbonColor;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The resolved colours are written here, and readThemeItem reads the fields back in this
		// same order.
		out.writeString(mValue);
		out.writeString(mLabel);
		out.writeInt(mColor);
		out.writeInt(mTextColor);
		out.writeInt(mRibbonColor);
	}

	/**
	 * Parcelable.Creator Object that deserializes
	 */
	public static final Parcelable.Creator<ThemeItem> CREATOR = new Parcelable.Creator<ThemeItem>()
	{
		@Override
		public ThemeItem createFromParcel(Parcel in)
		{
			return readThemeItem(in);
		}

		@Override
		public ThemeItem[] newArray(int size)
		{
			return newThemeItemArray(size);
		}

		public ThemeItem readThemeItem(Parcel in)
		{
			String value = in.readString();
			String label = in.readString();
			int color = in.readInt();
			int textColor = in.readInt();
			int ribbonColor = in.readInt();
			
			return new ThemeItem(value, label, color, textColor, ribbonColor);
		}

		public ThemeItem[] newThemeItemArray(int size)
		{
			return new ThemeItem[size];
		}
	};	
}
