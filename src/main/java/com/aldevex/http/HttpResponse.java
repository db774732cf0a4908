/*
 * Wraps a status line so that callers can turn a non-2xx status into an AldeVexException.
 */
package com.aldevex.http;

import com.aldevex.exceptions.AldeVexException;

import org.apache.http.StatusLine;

/**
 * The status a request sent with {@link SimpleHttpApi#execute(org.apache.http.client.methods.HttpRequestBase)} received.
 */
public class HttpResponse {

	private final StatusLine statusLine;

	public HttpResponse(StatusLine statusLine) {
		this.statusLine = statusLine;
	}

	/**
	 * Throws when the server did not answer with a 2xx status.
	 */
	public void checkResponse() throws AldeVexException {
		// Integer division keeps only the status class: 204 / 100 is 2 and passes, while 302 / 100
		// is 3 and throws.
		if (statusLine.getStatusCode() / 100 != 2) {
			throw new AldeVexException(statusLine.toString());
		}
	}
}
