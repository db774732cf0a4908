/*
 * Declares a parcelable contact record. It holds names, several phone numbers and an email, string
 * lists for favorites, cart, possibilities, recommended and rejected entries, and saved searches,
 * with counts and setters for some of them.
 */
package com.aldevex.apis;

import android.os.Parcelable;

import com.aldevex.models.SavedSearch;

import java.util.ArrayList;

public interface IMraContact extends Parcelable {
	/**
	 * The key passed to getObjects; AutoEmails is its only value.
	 */
	public static enum Type {
		AutoEmails
	};
	
	public String getId();
	public String getFirstName();
	public String getLastName();
	public String getCellPhone();
	public String getOfficePhone();
	public String getPrimaryPhone();
	public String getEmailAddress();
	public String getDisplayName();
	public int getFavoritesCount(); 
	public int getCartCount();
	public int getPossibilitiesCount();
	public ArrayList<String> getFavorites();
	public ArrayList<String> getCart();
	public ArrayList<String> getPossibilities();
	public ArrayList<String> getRecommended();
	public ArrayList<String> getRejected();
	public ArrayList<SavedSearch> getSavedSearches();
	public void setFavorites(ArrayList<String> values);
	public void setCart(ArrayList<String> values);
	public void setPossibilities(ArrayList<String> values);
	public void setSavedSearches(ArrayList<SavedSearch> values);
	public ArrayList<?> getObjects(Type type);
}
