/*
 * Sends a VOW access request: the email and password go as a UTF-8 form POST to the url configured
 * under mraVowRequestUrl, and the JSON answer is read by ResponseStatusParser.
 */
package com.aldevex.http;

import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.models.ResponseStatus;
import com.aldevex.parsers.ResponseStatusParser;

import java.io.IOException;

import org.apache.http.NameValuePair;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Requests access to registered-user (VOW) listing data: POST form email_address, password to
 * {mraVowRequestUrl}; the answer is a ResponseStatus in JSON ("success" or "success email").
 */
public class VowRequestApi {

	private final SimpleHttpApi api;

	/**
	 * @param httpClient
	 *          the client to use, or null for a new one
	 */
	public VowRequestApi(DefaultHttpClient httpClient) {
		api = new SimpleHttpApi(httpClient != null ? httpClient : BaseHttpApi.createClient());
	}

	public ResponseStatus requestVow(String email, String password) throws IOException, AldeVexException {
		NameValuePair[] params = new NameValuePair[] {
				new BasicNameValuePair("email_address", email),
				new BasicNameValuePair("password", password),
		};
		// The url is looked up from BrandConfig on every call; a non-2xx answer throws
		// AldeVexException from SimpleHttpApi before any parsing.
		return api.execute(api.createPost(BrandConfig.getInstance().getString("mraVowRequestUrl"), params), new ResponseStatusParser());
	}
}
