/*
 * Posts a single message field, using a new client for each call.
 */
package com.aldevex.http;

import com.aldevex.exceptions.AldeVexException;

import java.io.IOException;

import org.apache.http.message.BasicNameValuePair;

/**
 * Sends app feedback: POST form message to the feedback service; any 2xx answer means it arrived.
 */
public class FeedbackApi {

	public Boolean sendFeedback(String message) throws IOException, AldeVexException {
		SimpleHttpApi api = new SimpleHttpApi(BaseHttpApi.createClient());
		api.executeForString(api.createPost(PropertySearchWebService.serviceUrl("feedback"),
				new BasicNameValuePair("message", message)));
		// The answer body is thrown away, and true is returned whenever executeForString does not
		// throw.
		return true;
	}
}
