/*
 * Wraps a Matrix API failure in an AldeVexException and can keep the parsed MatrixError for
 * callers; with the message-only constructor getError() returns null.
 */
package com.aldevex.apis.matrix;

import com.aldevex.apis.matrix.model.MatrixError;
import com.aldevex.exceptions.AldeVexException;

public class MatrixApiException extends AldeVexException {

	private static final long serialVersionUID = 304525861529790317L;
	private MatrixError error;

	public MatrixApiException(String message) {
		super(message);
	}
    
	/**
	 * The error's message becomes the exception message, so the error must not be null here.
	 */
	public MatrixApiException(MatrixError error) {
		this(error.getMessage());
		this.error = error;
	}
	
	public MatrixError getError() {
		return this.error;
	}
	
}
