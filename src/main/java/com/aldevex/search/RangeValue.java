/*
 * Holds a numeric min-max range with optional display labels, where either bound can be left open
 * through the NO_MIN or NO_MAX sentinels. Bounds come from OptionItems, from raw doubles or from a
 * Parcel. Labels affect only text output, while range checks and equality use the numbers alone.
 * Values and labels are set separately, so a label can outlive a value that was reset.
 */
package com.aldevex.search;

import android.os.Parcel;
import android.os.Parcelable;

public class RangeValue implements Parcelable
{
	/**
	 * These int sentinels are stored in double fields. Every int is exact as a double, so the ==
	 * tests in isEmptyRange and toString match them exactly.
	 */
	public static final int NO_MIN = Integer.MIN_VALUE;
	public static final int NO_MAX = Integer.MAX_VALUE;

	//Data Members
	protected String mMinLabel;
	protected String mMaxLabel;
	protected double mMinValue = NO_MIN;
	protected double mMaxValue = NO_MAX;

	/**
	 * Default Constructor
	 */
	public RangeValue() {}
	
	public RangeValue(OptionItem minItem, OptionItem maxItem)
	{
		this.setMinValue(minItem);
		this.setMaxValue(maxItem);
	}
	
	public RangeValue(String minLabel, double minValue, String maxLabel, double maxValue)
	{
		mMinLabel = minLabel;
		mMinValue = minValue;
		mMaxLabel = maxLabel;
		mMaxValue = maxValue;
	}

	public String getMinLabel()
	{
		// Without a label the raw double is printed, so a min of 100000 shows as "100000.0".
		return mMinLabel != null ? mMinLabel : String.valueOf(mMinValue);
	}
	
	public int getIntMinValue()
	{
		// The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2, and an unset min comes
		// back as Integer.MIN_VALUE.
		return (int) mMinValue;
	}

	public double getMinValue()
	{
		return mMinValue;
	}

	public void setMinValue(OptionItem value)
	{
		if (value != null)
		{
			mMinLabel = value.getLabel();
			mMinValue = value.getDoubleValue();
		}
		else
		{
			// Only the value is reset, so a label from an earlier item stays and getMinLabel still
			// returns it.
			mMinValue = NO_MIN;
		}
	}
	
	/**
	 * Sets the value of the Minimum Label
	 * @param label
	 */
	public void setMinLabel(String label)
	{
		mMinLabel = label;
	}
	
	/**
	 * Sets the value of the Minimum Value
	 * @param value
	 */
	public void setMinValue(double value)
	{
		mMinValue = value;
	}
	
	public String getMaxLabel()
	{
		return mMaxLabel != null ? mMaxLabel : String.valueOf(mMaxValue);
	}
	
	public int getIntMaxValue()
	{
		return (int) mMaxValue;
	}

	public double getMaxValue()
	{
		return mMaxValue;
	}

	public void setMaxValue(OptionItem value)
	{
		if (value != null)
		{
			mMaxLabel = value.getLabel();
			mMaxValue = value.getDoubleValue();
		}
		else
		{
			mMaxValue = NO_MAX;
		}
	}
	
	/**
	 * Sets the value of the Maximum Label
	 * @param label
	 */
	public void setMaxLabel(String label)
	{
		mMaxLabel = label;
	}
	
	/**
	 * Sets the value of the Maximum Value
	 * @param value
	 */
	public void setMaxValue(double value)
	{
		mMaxValue = value;
	}
	
	/**
	 * Returns true if neither min nor max has been set
	 * @return 
	 */
	public boolean isEmptyRange()
	{
		return mMinValue == NO_MIN && mMaxValue == NO_MAX;
	}
	
	public boolean isValueInRange(double value)
	{
		// Both ends are inclusive, and an empty range accepts any value from Integer.MIN_VALUE to
		// Integer.MAX_VALUE but not a double beyond them.
		return value >= mMinValue && value <= mMaxValue;
	}
	
	@Override
	public boolean equals(Object o)
	{
		boolean retVal = true;
		if (this != o)
		{
			if (!(o instanceof RangeValue))
			{
				retVal = false;
			}
			else
			{
				RangeValue other = (RangeValue) o;
				// Labels are ignored, so two ranges with the same numbers but different labels are
				// equal.
				if (mMinValue != other.mMinValue || mMaxValue != other.mMaxValue)
				{
					retVal = false;
				}
			}
		}
		return retVal;
	}
	
	@Override
	public String toString()
	{
		// Open bounds are left out: min 100 alone gives "100.0", both bounds give "100.0 - 200.0"
		// or their labels, and an empty range gives "".
		StringBuilder builder = new StringBuilder();
		if (mMinValue != NO_MIN)
		{
			builder.append(this.getMinLabel());
		}
		if (mMinValue != NO_MIN && mMaxValue != NO_MAX)
		{
			builder.append(" - ");
		}
		if (mMaxValue != NO_MAX)
		{
			builder.append(this.getMaxLabel());
		}
		
		return builder.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {     
		// The fields are written label, value, label, value, and readRangeValue must read them in
		// that same order.
		out.writeString(mMinLabel);
		out.writeDouble(mMinValue);
		out.writeString(mMaxLabel);
		out.writeDouble(mMaxValue);
	}

	/**
	 * Parcelable.Creator Object that deserializes
	 */
	public static final Parcelable.Creator<RangeValue> CREATOR = new Parcelable.Creator<RangeValue>()
	{
		@Override
		public RangeValue createFromParcel(Parcel in)
		{
			return readRangeValue(in);
		}

		@Override
		public RangeValue[] newArray(int size)
		{
			return newRangeValueArray(size);
		}

		public RangeValue readRangeValue(Parcel in)
		{
			String minLabel = in.readString();
			double minValue = in.readDouble();
			String maxLabel = in.readString();
			double maxValue = in.readDouble();
			return new RangeValue(minLabel, minValue, maxLabel, maxValue);
		}

		public RangeValue[] newRangeValueArray(int size)
		{
			return new RangeValue[size];
		}
	};
}
