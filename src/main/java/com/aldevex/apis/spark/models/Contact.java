/*
 * Models a contact whose fields come partly from declared JSON properties and partly from named
 * attributes looked up with getAttribute, and exposes them through IMraContact. Of the list-style
 * members, only saved searches are kept: the other list getters return null, the counts return 0
 * and those setters discard their input. It is parcelable, writing the parent's data first and
 * then its two declared fields.
 */
package com.aldevex.apis.spark.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.aldevex.apis.IMraContact;
import com.aldevex.models.SavedSearch;

import java.util.ArrayList;

public class Contact extends ResourceEntity implements Parcelable, IMraContact {
    @JsonProperty("DisplayName")
    private String displayName;

    @JsonProperty("PrimaryEmail")
    private String primaryEmail;

    private ArrayList<SavedSearch> mSavedSearches;

	public Contact() {
	}

    public String getContactId() {
       return getId();
    }

    @Override
    public String getDisplayName() {
        // Each attribute is cast to String, so a non-string value stored under these names throws
        // ClassCastException.
        String firstName = (String)getAttribute("GivenName");
        String lastName = (String)getAttribute("FamilyName");

        String displayName = null;

        // Both parts must be non-empty to build the name. For example, GivenName "Ann" with
        // FamilyName "Lee" gives "Ann Lee", while "Ann" with no FamilyName falls back to the
        // DisplayName field, which may be null.
        if ((!TextUtils.isEmpty(firstName)) && (!TextUtils.isEmpty(lastName))) {
            displayName = firstName + " " + lastName;
        } else {
            displayName = this.displayName;
        }

        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPrimaryEmail() {
        return primaryEmail;
    }

    public void setPrimaryEmail(String primaryEmail) {
        this.primaryEmail = primaryEmail;
    }

    @Override
    public String getFirstName() {
        return (String)getAttribute("GivenName");
    }

    @Override
    public String getLastName() {
        return (String)getAttribute("FamilyName");
    }

    /**
     * Reads the PrimaryEmail attribute, not the primaryEmail field that getPrimaryEmail returns.
     */
    @Override
    public String getEmailAddress() {
        return (String)getAttribute("PrimaryEmail");
    }

    @Override
    public String getPrimaryPhone() {
        return (String)getAttribute("PrimaryPhoneNumber");
    }

    @Override
    public String getOfficePhone() {
        return (String)getAttribute("OfficePhoneNumber");
    }

    @Override
    public String getCellPhone() {
        return (String)getAttribute("MobilePhoneNumber");
    }

    @Override
    public ArrayList<?> getObjects(Type type) {
        return null;
    }

    @Override
    public ArrayList<String> getCart() {
        return null;
    }

    @Override
    public ArrayList<String> getRejected() {
        return null;
    }

    @Override
    public ArrayList<String> getFavorites() {
        return null;
    }

    @Override
    public ArrayList<String> getRecommended() {
        return null;
    }

    @Override
    public ArrayList<String> getPossibilities() {
        return null;
    }

    /**
     * mSavedSearches is not written to the parcel, so a Contact recreated from a parcel returns
     * null here until setSavedSearches is called.
     */
    @Override
    public ArrayList<SavedSearch> getSavedSearches() {
        return mSavedSearches;
    }

    @Override
    public int getCartCount() {
        return 0;
    }

    @Override
    public int getFavoritesCount() {
        return 0;
    }

    @Override
    public int getPossibilitiesCount() {
        return 0;
    }

    @Override
    public void setCart(ArrayList<String> cart) {

    }

    public void setRejected(ArrayList<String> rejected) {

    }

    @Override
    public void setFavorites(ArrayList<String> favorites) {

    }

    public void setRecommended(ArrayList<String> recommended) {

    }

    @Override
    public void setPossibilities(ArrayList<String> possibilities) {

    }

    @Override
    public void setSavedSearches(ArrayList<SavedSearch> searches) {
        mSavedSearches = searches;
    }

    /**
     * Everything below are parcelable methods
     */
    public Contact(Parcel in) {
        super(in);
        displayName = in.readString();
        primaryEmail = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(displayName);
        dest.writeString(primaryEmail);
    }

    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };
}
