package com.aldevex.apis;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A key-value pair that also carries a cart count.
 */
public class MraCartInfo extends MraKeyValue {
	private int mCartCount;
	
	public MraCartInfo(String id, String value, int cartCount) {
		mId = id;
		mValue = value;
		mCartCount = cartCount;
	}
	
	/**
	 * The count is written after the inherited id and value, so it comes back through a Parcel.
	 */
	public int getCartCount() { return mCartCount; }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(mCartCount);
	}

	public static final Parcelable.Creator<MraCartInfo> CREATOR = new Parcelable.Creator<MraCartInfo>() {
		public MraCartInfo createFromParcel(Parcel in) {
			// Argument evaluation is left to right: id, value, then the count.
			return new MraCartInfo(in.readString(), in.readString(), in.readInt());
		}

		public MraCartInfo[] newArray(int size) {
			return new MraCartInfo[size];
		}
	};
}
