/*
 * A separate AldeVexException subtype carrying only a message, so callers can catch this case on
 * its own.
 */
package com.aldevex.apis.matrix;

import com.aldevex.exceptions.AldeVexException;

public class MatrixNeedsSubscriptionException extends AldeVexException {

	private static final long serialVersionUID = -4477558386821049819L;

	public MatrixNeedsSubscriptionException(String message) {
		super(message);
	}

}
