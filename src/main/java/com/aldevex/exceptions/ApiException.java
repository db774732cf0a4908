/*
 * Checked exception that carries only a detail message.
 */
package com.aldevex.exceptions;

public class ApiException extends Exception {
	public ApiException(String detail) {
		super(detail);
	}

}
