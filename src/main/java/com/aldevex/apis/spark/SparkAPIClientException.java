/*
 * Checked exception for the Spark API client, carrying a message and, optionally, the underlying
 * cause.
 */
package com.aldevex.apis.spark;

public class SparkAPIClientException extends Exception {

	private static final long serialVersionUID = 2689086275082482561L;

	public SparkAPIClientException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
	public SparkAPIClientException(String detailMessage) {
		super(detailMessage);
	}
	
}
