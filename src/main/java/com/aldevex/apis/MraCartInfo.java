package com.aldevex.apis;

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
	 * The count is not written by the inherited writeToParcel, so it is lost through a Parcel.
	 */
	public int getCartCount() { return mCartCount; }
}
