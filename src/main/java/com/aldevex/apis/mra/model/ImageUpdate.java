/*
 * Holds the result of one image update: a transaction id, a listing, a sequence number, a success
 * flag and any number of error messages, which getErrorMessage joins into one string.
 */
package com.aldevex.apis.mra.model;

import com.aldevex.models.BaseModel;

import java.util.ArrayList;
import java.util.List;

public class ImageUpdate extends BaseModel {
	private String mTransactionId;
	private boolean mSuccess;
	private String mListing;
	private int mSequence;
	/**
	 * Starts as an empty list rather than null, so addErrorMessage works without setup;
	 * getErrorMessages returns this same list, so changes made through it show up here.
	 */
	private List<String> mErrorMessages = new ArrayList<String>();
	
	public String getTransactionId() {
		return mTransactionId;
	}
	public void setTransactionId(String transactionId) {
		mTransactionId = transactionId;
	}

	public int getSequence() {
		return mSequence;
	}
	public void setSequence(int sequence) {
		mSequence = sequence;
	}
	
	public boolean isSuccess() {
		return mSuccess;
	}
	public void setSuccess(boolean success) {
		mSuccess = success;
	}

	public String getListing() {
		return mListing;
	}
	public void setListing(String listing) {
		mListing = listing;
	}

	public void addErrorMessage(String errorMessage) {
		mErrorMessages.add(errorMessage);
	}
	public List<String> getErrorMessages() {
		return mErrorMessages;
	}
	/**
	 * Puts a blank line between messages, so ["a", "b"] gives "a\n\nb", and no messages give an
	 * empty string.
	 */
	public String getErrorMessage() {
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<mErrorMessages.size(); i++) {
			if (i > 0) {
				sb.append("\n\n");
			}
			sb.append(mErrorMessages.get(i));
		}
		return sb.toString();
	}
}
