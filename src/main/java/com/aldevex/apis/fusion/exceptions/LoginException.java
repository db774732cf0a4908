/*
 * Checked exception that carries a message and an integer error code. The message-only constructor
 * leaves the code at the int default of 0.
 */
package com.aldevex.apis.fusion.exceptions;

/**
 * A Fusion answer refused the session or the credentials. The error code is the ERROR element's
 * errornum, or 0 when built with the message alone.
 */
public class LoginException extends Exception {

	private static final long serialVersionUID = 4410253290386218719L;

	/**
	 * Not final, because the message-only constructor never assigns it.
	 */
	private int errorCode;

	public LoginException(String detailMessage) {
		super(detailMessage);
	}

	public LoginException(String detailMessage, int errorCode) {
		super(detailMessage);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

}
