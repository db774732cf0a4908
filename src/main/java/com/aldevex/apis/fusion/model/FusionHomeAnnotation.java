/*
 * Holds one listing's annotation values, taken from a server field map and kept as strings or
 * parsed dates, and carries them between Android components as a Parcelable. The constructor asks
 * the brand configuration bundle for the server name of each logical field and pulls that entry
 * from the map. Every date goes through the same MM/dd/yyyy parser, which leaves null for missing
 * or unparsable text. Date setters take text and parse it the same way, while date getters return
 * the parsed Date or null. The parcel constructor and writeToParcel must keep the same field
 * order, with strings and dates using different Parcel calls.
 */
package com.aldevex.apis.fusion.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.aldevex.config.BrandConfig;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class FusionHomeAnnotation implements Parcelable {

	/**
	 * Set from the constructor argument rather than looked up in the field map, and first in
	 * parcel order.
	 */
	private String mSysId;
	private String mSubType;
	/**
	 * Raw price text as received; getPrice reformats it on every call and never stores the
	 * formatted form.
	 */
	private String mPrice;
	private String mStatus;
	private String mPublicRemarks;
	private String mPublicRemarks2;
	private String mAgentRemarks;
	private String mAgentRemarks2;
	/**
	 * Each Date field below is null when its source text was empty, absent or not readable as
	 * MM/dd/yyyy.
	 */
	private Date mExpirationDate;
	private Date mListingDate;
	private String mSellingAgentId;
	private Date mSoldDate;
	private String mSalesPrice;
	private String mTermsOfSale;
	private String mFinancialConcessions;
	private Date mContingentDate;
	private String mContingentAddendum;
	private Date mEstimatedClosingDate;
	private Date mPendingDate;
	private Date mTomDate;
	private Date mWithdrawnDate;
	private String mSpecialCircumstances;
	private String mSellingBrokerCode;
	private Date mBackOnMarketDate;
	
	public FusionHomeAnnotation(String sysId, HashMap<String,String> fieldValues) {
		// Maps each logical field to the server-side field name
		Bundle b = BrandConfig.getInstance().getBundle("mraFusionConfig");
		mSysId = sysId;
		// subType is read by its literal key, while every field after it goes through the bundle's
		// name mapping.
		mSubType = fieldValues.get("subType");
		// b.getString returns null for a logical name missing from the bundle, and
		// HashMap.get(null) returns whatever is stored under the null key, normally nothing, so
		// such a field ends up null.
		mPrice = fieldValues.get(b.getString("ListingPrice"));
		mStatus = fieldValues.get(b.getString("ListingStatus"));
		mPublicRemarks = fieldValues.get(b.getString("PublicRemarks"));
		mPublicRemarks2 = fieldValues.get(b.getString("PublicRemarks2"));
		mAgentRemarks = fieldValues.get(b.getString("AgentRemarks"));
		mAgentRemarks2 = fieldValues.get(b.getString("AgentRemarks2"));
		// A bad date is printed by getDateFromString and stored as null without stopping
		// construction.
		mExpirationDate = getDateFromString(fieldValues.get(b.getString("ExpirationDate")));
		mListingDate = getDateFromString(fieldValues.get(b.getString("ListingDate")));
		mSellingAgentId = fieldValues.get(b.getString("SellingAgentID"));
		mSoldDate = getDateFromString(fieldValues.get(b.getString("SoldDate")));
		mSalesPrice = fieldValues.get(b.getString("SalesPrice"));
		mTermsOfSale = fieldValues.get(b.getString("TermsOfSale"));
		mFinancialConcessions = fieldValues.get(b.getString("FinancialConcessions"));
		mContingentDate = getDateFromString(fieldValues.get(b.getString("ContingentDate")));
		mContingentAddendum = fieldValues.get(b.getString("ContingentAddendum"));
		mEstimatedClosingDate = getDateFromString(fieldValues.get(b.getString("EstimatedClosingDate")));
		mPendingDate = getDateFromString(fieldValues.get(b.getString("PendingDate")));
		mTomDate = getDateFromString(fieldValues.get(b.getString("TOMDate")));
		mWithdrawnDate = getDateFromString(fieldValues.get(b.getString("WithdrawnDate")));
		mSpecialCircumstances = fieldValues.get(b.getString("SpecialCircumstances"));
		mSellingBrokerCode = fieldValues.get(b.getString("SellingBrokerCode"));
		mBackOnMarketDate = getDateFromString(fieldValues.get(b.getString("BackOnMarketDate")));
	}

	/**
	 * Null or empty input returns null without trying to parse; otherwise the text is read as
	 * month/day/year in the default time zone.
	 */
	private Date getDateFromString(String dateString) {
		Date date = null;
		if (!TextUtils.isEmpty(dateString)) {
			try {
				// A fresh formatter per call keeps calls independent, since SimpleDateFormat holds
				// mutable state; it is lenient by default, so a month of 13 rolls into the next
				// year instead of failing.
				SimpleDateFormat newDateFormat = new SimpleDateFormat("MM/dd/yyyy");
				// parse reads from the start of the text and ignores anything after a complete
				// date, so trailing text such as a time does not raise ParseException.
				date = newDateFormat.parse(dateString);
			} catch(ParseException e) {
				// The failure is only printed; date stays null and the caller receives null.
				e.printStackTrace();
			}
		}
		
		return date;
	}
	
	public String getSysID() {
		return mSysId;
	}
	
	public void setSysID(String sysId) {
		mSysId = sysId;
	}
	
	public String getSubType() {
		return mSubType;
	}
	
	public void setSubType(String subType) {
		mSubType = subType;
	}
	
	public String getPrice() {
		// A trailing decimal part is dropped first, then every non-digit, so "$1,250,000.00"
		// becomes "1250000". A null price gives an empty string, and an empty or digit-free price
		// is returned as given.
		if (mPrice == null) {
			return "";
		}
		// The first pass drops a trailing dot and its digits, the second removes commas, currency
		// signs and spaces; without the first pass "12.50" would become "1250".
		String stripped = mPrice.trim().replaceAll("\\.\\d*$", "").replaceAll("[^\\d]", "");
		if (stripped.length() == 0) {
			// Text with no digits bypasses formatting and is returned untouched.
			return mPrice;
		}
		// Uses the device's default locale, so the currency symbol and grouping follow the device
		// settings.
		NumberFormat formatter = NumberFormat.getCurrencyInstance();
		String formattedPrice = formatter.format(Long.parseLong(stripped));
		// Cuts the last three characters, which in a two-decimal currency format are the ".00"
		// from formatting a whole number: in a US locale 1250000 formats as "$1,250,000.00" and is
		// returned as "$1,250,000".
		return formattedPrice.substring(0, formattedPrice.length() - 3);
	}
	
	public void setPrice(String price) {
		mPrice = price;
	}
	
	public String getStatus() {
		return mStatus;
	}
	
	public void setStatus(String status) {
		mStatus = status;
	}
	
	public String getPublicRemarks() {
		return mPublicRemarks;
	}

	public void setPublicRemarks(String publicRemarks) {
		mPublicRemarks = publicRemarks;
	}

	public String getPublicRemarks2() {
		return mPublicRemarks2;
	}

	public void setPublicRemarks2(String publicRemarks2) {
		mPublicRemarks2 = publicRemarks2;
	}

	public String getAgentRemarks() {
		return mAgentRemarks;
	}

	public void setAgentRemarks(String agentRemarks) {
		mAgentRemarks = agentRemarks;
	}

	public String getAgentRemarks2() {
		return mAgentRemarks2;
	}

	public void setAgentRemarks2(String agentRemarks2) {
		mAgentRemarks2 = agentRemarks2;
	}
	
	/**
	 * Returns an empty string if the expiration date is null, which happens whenever the field
	 * was missing or failed to parse.
	 */
	public String getDisplayExpirationDate()
	{
		if (mExpirationDate == null) {
			return "";
		}
		// Same pattern as getDateFromString, so a value parsed from MM/dd/yyyy text prints back in
		// that form, with month and day zero-padded.
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
		return dateFormat.format(mExpirationDate); 
	}
	
	public Date getExpirationDate() {
		return mExpirationDate;
	}
	
	/**
	 * Date setters take text, not a Date, and run it through getDateFromString, so unparsable
	 * input sets the field to null.
	 */
	public void setExpirationDate(String expirationDate) {
		mExpirationDate = getDateFromString(expirationDate);
	}
	
	public Date getListingDate() {
		return mListingDate;
	}
	
	public void setListingDate(String listingDate) {
		mListingDate = getDateFromString(listingDate);
	}

	public String getSpecialCircumstances() {
		return mSpecialCircumstances;
	}

	public void setSpecialCircumstances(String specialCircumstances) {
		mSpecialCircumstances = specialCircumstances;
	}

	public String getSellingAgentId() {
		return mSellingAgentId;
	}

	public void setSellingAgentId(String agentId) {
		mSellingAgentId = agentId;
	}

	public Date getSoldDate() {
		return mSoldDate;
	}

	public void setSoldDate(String soldDate) {
		mSoldDate = getDateFromString(soldDate);
	}

	public String getSalesPrice() {
		return mSalesPrice;
	}

	public void setSalesPrice(String salesPrice) {
		mSalesPrice = salesPrice;
	}

	public String getTermsOfSale() {
		return mTermsOfSale;
	}

	public void setTermsOfSale(String termsOfSale) {
		mTermsOfSale = termsOfSale;
	}

	public String getFinancialConcessions() {
		return mFinancialConcessions;
	}

	public void setFinancialConcessions(String financialConcessions) {
		mFinancialConcessions = financialConcessions;
	}

	public Date getContingentDate() {
		return mContingentDate;
	}

	public void setContingentDate(String contingentDate) {
		mContingentDate = getDateFromString(contingentDate);
	}

	public String getContingentAddendum() {
		return mContingentAddendum;
	}

	public void setContingentAddendum(String contingentAddendum) {
		mContingentAddendum = contingentAddendum;
	}

	public Date getEstimatedClosingDate() {
		return mEstimatedClosingDate;
	}

	public void setEstimatedClosingDate(String estimatedClosingDate) {
		mEstimatedClosingDate = getDateFromString(estimatedClosingDate);
	}

	public Date getPendingDate() {
		return mPendingDate;
	}

	public void setPendingDate(String pendingDate) {
		mPendingDate = getDateFromString(pendingDate);
	}

	public Date getTOMDate() {
		return mTomDate;
	}

	public void setTOMDate(String tomDate) {
		mTomDate = getDateFromString(tomDate);
	}

	public Date getWithdrawnDate() {
		return mWithdrawnDate;
	}

	public void setWithdrawnDate(String withdrawnDate) {
		mWithdrawnDate = getDateFromString(withdrawnDate);
	}
	
	public String getSellingBrokerCode() {
		return mSellingBrokerCode;
	}
	
	public void setSellingBrokerCode(String sellingBrokerCode) {
		mSellingBrokerCode = sellingBrokerCode;
	}
	
	public Date getBackOnMarketDate() {
		return mBackOnMarketDate;
	}
	
	public void setBackOnMarketDate(String backOnMarketDate) {
		mBackOnMarketDate = getDateFromString(backOnMarketDate);
	}
	
	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	/**
	 * Android reads this static field by name to rebuild instances from a parcel; it is declared
	 * with the raw Creator type.
	 */
	public static final Parcelable.Creator CREATOR = new Creator() {
		@Override
		public FusionHomeAnnotation[] newArray(int size) {
			return new FusionHomeAnnotation[size];
		}

		@Override
		public FusionHomeAnnotation createFromParcel(Parcel source) {
			return new FusionHomeAnnotation(source);
		}
	};

	/**
	 * The read order must match writeToParcel field for field. Dates go through the Serializable
	 * path, which accepts null.
	 */
	public FusionHomeAnnotation(Parcel source) {
		mSysId = source.readString();
		mSubType = source.readString();
		mPrice = source.readString();
		mStatus = source.readString();
		mPublicRemarks = source.readString();
		mPublicRemarks2 = source.readString();
		mAgentRemarks = source.readString();
		mAgentRemarks2 = source.readString();
		mExpirationDate = (Date)source.readSerializable();
		mListingDate = (Date)source.readSerializable();
		mSellingAgentId = source.readString();
		mSoldDate = (Date)source.readSerializable();
		mSalesPrice = source.readString();
		mTermsOfSale = source.readString();
		mFinancialConcessions = source.readString();
		mContingentDate = (Date)source.readSerializable();
		mContingentAddendum = source.readString();
		mEstimatedClosingDate = (Date)source.readSerializable();
		mPendingDate = (Date)source.readSerializable();
		mTomDate = (Date)source.readSerializable();
		mWithdrawnDate = (Date)source.readSerializable();
		mSpecialCircumstances = source.readString();
		mSellingBrokerCode = source.readString();
		mBackOnMarketDate = (Date)source.readSerializable();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Inserting or moving a write here without the matching read in the Parcel constructor
		// shifts every later read onto the wrong field.
		dest.writeString(mSysId);
		dest.writeString(mSubType);
		dest.writeString(mPrice);
		dest.writeString(mStatus);
		dest.writeString(mPublicRemarks);
		dest.writeString(mPublicRemarks2);
		dest.writeString(mAgentRemarks);
		dest.writeString(mAgentRemarks2);
		// Dates go through Java serialization instead of a long timestamp, which lets null arrive
		// as null on the reading side.
		dest.writeSerializable(mExpirationDate);
		dest.writeSerializable(mListingDate);
		dest.writeString(mSellingAgentId);
		dest.writeSerializable(mSoldDate);
		dest.writeString(mSalesPrice);
		dest.writeString(mTermsOfSale);
		dest.writeString(mFinancialConcessions);
		dest.writeSerializable(mContingentDate);
		dest.writeString(mContingentAddendum);
		dest.writeSerializable(mEstimatedClosingDate);
		dest.writeSerializable(mPendingDate);
		dest.writeSerializable(mTomDate);
		dest.writeSerializable(mWithdrawnDate);
		dest.writeString(mSpecialCircumstances);
		dest.writeString(mSellingBrokerCode);
		dest.writeSerializable(mBackOnMarketDate);
	}

}
