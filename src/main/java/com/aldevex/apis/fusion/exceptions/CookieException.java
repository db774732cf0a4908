/*
 * An exception that is also a LoginException and can carry an integer code returned by
 * getErrorCode; the one-argument constructor leaves that code at zero.
 */
package com.aldevex.apis.fusion.exceptions;

public class CookieException extends LoginException {

	private static final long serialVersionUID = -7156279983634923239L;
	
	private int errorCode;
	
	public CookieException(String detailMessage) {
		super(detailMessage);
	}
	
	public CookieException(String detailMessage, int errorCode) {
		super(detailMessage);
		this.errorCode = errorCode;
	}
	
	@Override
	public int getErrorCode() {
		return errorCode;
	}

}
