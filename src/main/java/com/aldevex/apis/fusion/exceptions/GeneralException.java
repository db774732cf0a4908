/*
 * Checked exception that carries a message and an integer error code. The message-only constructor
 * leaves the code at the int default of 0.
 */
package com.aldevex.apis.fusion.exceptions;

/**
 * Any other error a Fusion answer reports. The error code is the ERROR element's errornum, or 0
 * when built with the message alone.
 */
public class GeneralException extends Exception {

	private static final long serialVersionUID = -2618594071370325118L;

	/**
	 * Not final, because the message-only constructor never assigns it.
	 */
	private int errorCode;

	public GeneralException(String detailMessage) {
		super(detailMessage);
	}

	public GeneralException(String detailMessage, int errorCode) {
		super(detailMessage);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

}
