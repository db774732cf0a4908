/*
 * Declares the contract for one map listing annotation: typed extra fields looked up by key,
 * listing identifiers, price and size figures, marker colors and icons, image URLs, open house
 * dates, address and coordinate, favorite state, and grouping of several annotations under one. It
 * extends Parcelable and Externalizable, so an instance can be written to a Parcel or to an object
 * stream. It also extends Comparable in its raw form, so compareTo takes a plain Object.
 */
package com.aldevex.search;

import android.content.Context;
import android.os.Parcelable;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public interface IHomeAnnotation extends Parcelable, Externalizable, Cloneable, Comparable {

	/**
	 * Redeclared so that clone is public on the interface, since Cloneable alone leaves
	 * Object.clone protected.
	 */
	Object clone();
	
	boolean canBeFavorited();

	/**
	 * Each has method reports whether a keyed extra exists, so callers can test it before calling
	 * the matching getter, whose double or boolean return has no null to mark absence.
	 */
	boolean hasExtraDateField(String key);
	Date getExtraDateField(String key);
	boolean hasExtraDoubleField(String key);
	double getExtraDoubleField(String key);
	boolean hasExtraBooleanField(String key);
	boolean getExtraBooleanField(String key);
	List<String> getExtraStringField(String key);
	
	String getUrl();
	String getDetails();
	int getId18();
	String getMlsNumber();
	int getMlsId();
	String getPropertyUid();
	String getAlternateUid();
	String getListingAgentId();
	
	OptionItem getPropertyType();
	
	int getYearBuilt();
	
	String getNeighborhood();
	
	int getListingPrice();
	String getListingPriceAsString();
	
	String getMarkerListingPrice();
	
	int getMarkerBackgroundColor();
	int getMarkerBackgroundColor(boolean isSelected);
	int getMarkerBackgroundColor(ThemeItem.ColorType labelColorType);	
	
	int getMarkerResourceId(Context context, boolean isSelected);
	int getMarkerResourceId(Context context, boolean isSelected, boolean isGrouped);

	 String getDisplayStatus();
	 String getStatus();
	 boolean isContingency();
	 
	 int getFinishedSquareFeet();
	 String getFinishedSquareFeetAsString();
	 String getEmailSubject(String senderName);
	 
	 int getBedrooms();
	 double getBathrooms();
	 String getRequestAShowingUrl();
	 
	 String getImageUrl();
	 String getImageUrl(String imageType, int imageIndex);
	 String getImageUrl(int width, int height, int cropWidth, boolean doCrop );
	 
	 Date getListDate();
	 double getAcres();
	 
	 ArrayList<String> getOpenHouseDates();
	 ArrayList<String> getBrokerOpenHouseDates();

	 String getCity();
	 String getAddress();
	 String getState();
	 String getZipCode();
	 
	 Coordinate getCoordinate();
	 String getRoundedCoordinates();
	 
	 String getBroker(); 
	 
	 boolean isFavorite();
	 void setFavorite(boolean isFavorite);
	 
	 boolean isFeatured();
	 
	 boolean isGrouped(); 
	 void addSubAnnotation(IHomeAnnotation ann);
	 List<IHomeAnnotation> getSubAnnotations(); 
	 int getSubAnnotationSize();
	 
	 String getLabelText();
	 String getEmailToFriendUrl();
	 String getEmailBodyHtml(String from, String comment);
	 int getImageCount();
}
