/*
 * Checked exception carrying only a message, used here for login failures.
 */
package com.aldevex.exceptions;

/**
 * General app exceptions that we want to use instead of the
 * built-in Java or Android exceptions.
 */

public class AldeVexException extends Exception {

	private static final long serialVersionUID = -7156279983634923229L;
	
	public AldeVexException(String detailMessage) {
		super(detailMessage);
	}
}
