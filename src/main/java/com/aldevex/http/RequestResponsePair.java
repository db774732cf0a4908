/*
 * Keeps an executed request and the raw response it got in final fields, so code needing the
 * request's url or headers beside the response can pass both together.
 */
package com.aldevex.http;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * An executed request together with the response it received.
 */
public class RequestResponsePair {

	private final HttpRequest request;
	private final HttpResponse response;

	public RequestResponsePair(HttpRequest request, HttpResponse response) {
		this.request = request;
		this.response = response;
	}

	public HttpRequest getRequest() {
		return request;
	}

	public HttpResponse getResponse() {
		return response;
	}
}
