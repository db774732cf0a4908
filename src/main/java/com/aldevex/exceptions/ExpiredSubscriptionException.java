/*
 * Checked exception reporting why subscription access was refused, with a reason code and the
 * agent's email address.
 */
package com.aldevex.exceptions;

/**
 * This is what we locally use to know what kind of exception was thrown.
 */
public class ExpiredSubscriptionException extends Exception {
	/**
	 * Reason codes set by checkSubscription: 0 means no trial started, 1 means the trial expired,
	 * and 2 means a paid subscription expired.
	 */
	public static final int NO_TRIAL = 0;
	public static final int TRIAL_EXPIRED = 1;
	public static final int SUBSCRIPTION_EXPIRED = 2;
	private int mErrorCode;
	private String mEmailAddress;
	
	public ExpiredSubscriptionException(String detailMessage, int code, String emailAddress) {
		super(detailMessage);
		mErrorCode = code;
		mEmailAddress = emailAddress;
	}
	
	/**
	 * Gets the error code of these exceptions. Could be used to determine which message to give.
	 * @return the integer code associated with the three different exceptions.
	 */
	public int getErrorCode() {
		return mErrorCode;
	}
	
	/**
	 * Gets the email address.
	 * @return the email address passed to the constructor.
	 */
	public String getEmailAddress() {
		return mEmailAddress;
	}
}
