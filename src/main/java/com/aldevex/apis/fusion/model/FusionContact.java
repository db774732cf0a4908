/*
 * Holds one contact's id, names, phones, emails and address strings, plus four string lists and a
 * list of saved searches, and moves them across Android Parcels. The constructors start every list
 * except the cart list empty. The Parcel constructor and writeToParcel must keep the same field
 * order, because the Parcel stores values by position only. Getters and setters pass list
 * references in and out without copying, so a caller's changes to a returned list show up in the
 * contact.
 */
package com.aldevex.apis.fusion.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.apis.ApiRouter;
import com.aldevex.apis.IMraContact;
import com.aldevex.models.SavedSearch;

import java.util.ArrayList;

public class FusionContact implements Parcelable, IMraContact {

	/**
	 * Rebuilds contacts through the Parcel constructor; newArray returns an array whose slots are
	 * all null.
	 */
	public static final Parcelable.Creator<FusionContact> CREATOR = new Parcelable.Creator<FusionContact>() {
		
		@Override
		public FusionContact createFromParcel(Parcel source) {
			return createContact(source);
		}

		@Override
		public FusionContact[] newArray(int size) {
			return createContactArray(size);
		}

		public FusionContact createContact(Parcel in) {
			return new FusionContact(in);
		}

		public FusionContact[] createContactArray(int size) {
			return new FusionContact[size];
		}
	};
	
	private String mId;
	private String mFirstName;
	private String mLastName;
	private String mEmail;
	private String mEmail2;
	private String mEmail3;
	private String mEmail4;
	/**
	 * Getters come in pairs over these three fields: getPrimaryPhone and getHomePhone read the
	 * home number, getOfficePhone and getWorkPhone the work number, getCellPhone and
	 * getMobilePhone the mobile number.
	 */
	private String mHomePhone;
	private String mWorkPhone;
	private String mMobilePhone;
	private String mAddress;
	private String mCity;
	private String mState;
	private String mZipCode;
	private String mCountry;
	
	private ArrayList<String> mFavorites;
	private ArrayList<String> mPossibilities;
	private ArrayList<String> mRecommended;
	private ArrayList<String> mRejected;
	/**
	 * No constructor creates this list, so it stays null until setCart; it is also never written
	 * to or read from a Parcel.
	 */
	private ArrayList<String> mCart;
	private ArrayList<SavedSearch> mSearches;
	
	/**
	 * Every string starts null and every list but mCart starts empty, so the list getters return
	 * non-null lists until a setter replaces one.
	 */
	public FusionContact() {
		mId = null;
		mFirstName = null;
		mLastName = null;
		mEmail = null;
		mEmail2 = null;
		mEmail3 = null;
		mEmail4 = null;
		mHomePhone = null;
		mWorkPhone = null;
		mMobilePhone = null;
		mAddress = null;
		mCity = null;
		mState = null;
		mZipCode = null;
		mCountry = null;
		
		mFavorites = new ArrayList<String>();
		mPossibilities = new ArrayList<String>();
		mRecommended = new ArrayList<String>();
		mRejected = new ArrayList<String>();
		mSearches = new ArrayList<SavedSearch>();
	}
	
	public FusionContact(Parcel parcel) {
		// Runs the default constructor first because readTypedList and readStringList fill the
		// lists passed to them, so those lists must already exist.
		this();
		// Reads fifteen strings, then the searches and four string lists, in exactly the order
		// writeToParcel writes them; reordering either side shifts every later value into the
		// wrong field.
		mId = parcel.readString();
		mFirstName = parcel.readString();
		mLastName = parcel.readString();
		mEmail = parcel.readString();
		mEmail2 = parcel.readString();
		mEmail3 = parcel.readString();
		mEmail4 = parcel.readString();
		mHomePhone = parcel.readString();
		mWorkPhone = parcel.readString();
		mMobilePhone = parcel.readString();
		mAddress = parcel.readString();
		mCity = parcel.readString();
		mState = parcel.readString();
		mZipCode = parcel.readString();
		mCountry = parcel.readString();
		parcel.readTypedList(mSearches, SavedSearch.CREATOR);
		parcel.readStringList(mFavorites);
		parcel.readStringList(mPossibilities);
		parcel.readStringList(mRecommended);
		parcel.readStringList(mRejected);
	}
	
	/**
	 * Starts with empty lists, like the default constructor, and sets only the names.
	 */
	public FusionContact(String first, String last) 
	{
		this();
		mFirstName = first;
		mLastName = last;
	}

	public FusionContact(String id, String firstName, String lastName, String email, String homePhone, String workPhone, String cellPhone) {
		mId = id;
		mFirstName = firstName;
		mLastName = lastName;
		mEmail = email;
		// Unlike in the default constructor, the extra email slots start as empty strings rather
		// than null, while address, city, state, zip and country stay null.
		mEmail2 = "";
		mEmail3 = "";
		mEmail4 = "";
		mHomePhone = homePhone;
		mWorkPhone = workPhone;
		mMobilePhone = cellPhone;
		
		// Lists are built here because this constructor does not call this(); mCart stays null.
		mSearches = new ArrayList<SavedSearch>();
		mFavorites = new ArrayList<String>();
		mPossibilities = new ArrayList<String>();
		mRecommended = new ArrayList<String>();
		mRejected = new ArrayList<String>();
	}
	
	/**
	 * Same as the seven-argument form but sets all four email slots; the address fields stay null.
	 */
	public FusionContact(String id, String firstName, String lastName, String email, String email2, String email3, String email4, String homePhone, String workPhone, String cellPhone) {
		mId = id;
		mFirstName = firstName;
		mLastName = lastName;
		mEmail = email;
		mEmail2 = email2;
		mEmail3 = email3;
		mEmail4 = email4;
		mHomePhone = homePhone;
		mWorkPhone = workPhone;
		mMobilePhone = cellPhone;
		
		mSearches = new ArrayList<SavedSearch>();
		mFavorites = new ArrayList<String>();
		mPossibilities = new ArrayList<String>();
		mRecommended = new ArrayList<String>();
		mRejected = new ArrayList<String>();
	}

	public String getContactId() 
	{
		return mId;
	}
	
	public String getDisplayName() {
		// Each name goes through ApiRouter.toTitleCase before the two are joined with a single
		// space.
		String displayName = ApiRouter.toTitleCase(mFirstName) + " " + ApiRouter.toTitleCase(mLastName);
		return displayName;
	}
	
	public String getDisplayAddress() {
		// Plain concatenation writes a null part as the text null, so address "1 Main St", city
		// "Springfield", no state and zip "12345" give "1 Main St, Springfield, null, 12345".
		String displayAddress = mAddress + ", " + mCity + ", " + mState + ", " + mZipCode;
		return displayAddress;
	}

	public String getId() {
		return mId;
	}
	
	public String getFirstName() {
		return mFirstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public String getEmailAddress() {
		return mEmail;
	}
	
	public String getPrimaryPhone() {
		return mHomePhone;
	}
	
	public String getOfficePhone() {
		return mWorkPhone;
	}

	public String getCellPhone() {
		return mMobilePhone;
	}

	public ArrayList<?> getObjects(Type objectType) {
		return null;
	}
	
	public String getEmail2() {
		return mEmail2;
	}

	public String getEmail3() {
		return mEmail3;
	}
	
	public String getEmail4() {
		return mEmail4;
	}

	public String getHomePhone() {
		return mHomePhone;
	}

	public String getWorkPhone() {
		return mWorkPhone;
	}

	public String getMobilePhone() {
		return mMobilePhone;
	}
	
	/**
	 * Scans every held search and appends s only if none has an equal id, so the first search with
	 * a given id wins; adding ids 3, 5, 3 keeps two searches.
	 */
	public void addSearch(SavedSearch s) {
		boolean isNewSearch = true;
		for (SavedSearch visitedSearch : mSearches) {
			if (visitedSearch.getId().equals(s.getId()))
				isNewSearch = false;
		}
		if (isNewSearch)
			this.mSearches.add(s);
	} 

	public String getAddress() {
		return mAddress;
	}

	public String getCity() {
		return mCity;
	}

	public String getState() {
		return mState;
	}
	
	public String getZip() {
		return mZipCode;
	}
	
	public String getCountry() {
		return mCountry;
	}
	
	/**
	 * Returns the held list itself, not a copy; the other list getters do the same.
	 */
	public ArrayList<String> getCart() {
		return mCart;
	}
	
	public ArrayList<String> getRejected() {
		return mRejected;
	}

	public ArrayList<String> getFavorites() {
		return mFavorites;
	}
	
	public ArrayList<String> getRecommended() {
		return mRecommended;
	}
	
	public ArrayList<String> getPossibilities() {
		return mPossibilities;
	}

	public ArrayList<SavedSearch> getSavedSearches() {
		return mSearches;
	}
	
	public void setId(String id) {
		mId = id;
	}

	public void setFirstName(String first) {
		mFirstName = first;
	}

	public void setLastName(String last) {
		mLastName = last;
	}

	public void setEmailAddress(String emailAddress) {
		mEmail = emailAddress;
	}
	
	public void setEmail2(String email2) {
		mEmail2 = email2;
	}
	
	public void setEmail3(String email3) {
		mEmail3 = email3;
	}
	
	public void setEmail4(String email4) {
		mEmail4 = email4;
	}
	
	public void setPrimaryPhone(String primaryPhone) {
		mHomePhone = primaryPhone;
	}
	
	public void setOfficePhone(String officePhone) {
		mWorkPhone = officePhone;
	}
	
	public void setCellPhone(String cellPhone) {
		mMobilePhone = cellPhone;
	}
	
	public void setAddress(String address) {
		mAddress = address;
	}

	public void setCity(String city) {
		mCity = city;
	}

	public void setState(String state) {
		mState = state;
	}

	public void setZip(String zip) {
		mZipCode = zip;
	}
	
	public void setCountry(String country) {
		mCountry = country;
	}
	
	/**
	 * Stores the given reference without copying it; later changes to the caller's list show in
	 * the contact. The list setters also accept null.
	 */
	public void setCart(ArrayList<String> cart) {
		mCart = cart;
	}
	
	public void setRejected(ArrayList<String> rejected) {
		mRejected = rejected;
	}

	public void setFavorites(ArrayList<String> favorites) {
		mFavorites = favorites;
	}
	
	public void setRecommended(ArrayList<String> recommended) {
		mRecommended = recommended;
	}

	public void setPossibilities(ArrayList<String> possibilities) {
		mPossibilities = possibilities;
	}
	
	public void setSavedSearches(ArrayList<SavedSearch> searches) {
		mSearches = searches;
	}

	public int getCartCount() {
		return 0;
	}

	public int getFavoritesCount() {
		// Guards against null because a setter can store a null list.
		return (mFavorites != null) ? mFavorites.size() : 0;
	}

	public int getPossibilitiesCount() {
		return (mPossibilities != null) ? mPossibilities.size() : 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mId);
		dest.writeString(mFirstName);
		dest.writeString(mLastName);
		dest.writeString(mEmail);
		dest.writeString(mEmail2);
		dest.writeString(mEmail3);
		dest.writeString(mEmail4);
		dest.writeString(mHomePhone);
		dest.writeString(mWorkPhone);
		dest.writeString(mMobilePhone);
		dest.writeString(mAddress);
		dest.writeString(mCity);
		dest.writeString(mState);
		dest.writeString(mZipCode);
		dest.writeString(mCountry);
		// The lists follow the strings in the order searches, favorites, possibilities,
		// recommended, rejected, matching the Parcel constructor. mCart is not written, so a
		// contact rebuilt from the Parcel has a null cart.
		dest.writeTypedList(mSearches);
		dest.writeStringList(mFavorites);
		dest.writeStringList(mPossibilities);
		dest.writeStringList(mRecommended);
		dest.writeStringList(mRejected);
	}
}
