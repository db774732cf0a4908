/*
 * Both public methods build the same four-field form and differ only in the service name they pass
 * to the shared post helper. One SimpleHttpApi, built with the object, serves every call on that
 * instance.
 */
package com.aldevex.http;

import com.aldevex.exceptions.AldeVexException;
import com.aldevex.models.ResponseStatus;
import com.aldevex.parsers.ResponseStatusParser;

import java.io.IOException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Adds and removes a consumer's favorite listings: POST form email_address, password, mls_id,
 * mls_number to the favoritesAdd / favoritesRemove services; the answer is a ResponseStatus in JSON.
 */
public class FavoritesApi {

	private final SimpleHttpApi api = new SimpleHttpApi(BaseHttpApi.createClient());

	/**
	 * The username is sent as email_address, and the credentials travel in the form of every
	 * request.
	 */
	public ResponseStatus addFavorite(String username, String password, int mlsId, String mlsNumber) throws IOException, AldeVexException {
		return post("favoritesAdd", username, password, mlsId, mlsNumber);
	}

	public ResponseStatus removeFavorite(String username, String password, int mlsId, String mlsNumber) throws IOException, AldeVexException {
		return post("favoritesRemove", username, password, mlsId, mlsNumber);
	}

	private ResponseStatus post(String service, String username, String password, int mlsId, String mlsNumber) throws IOException, AldeVexException {
		// mlsId is sent as decimal text, so 42 goes out as "42".
		NameValuePair[] params = new NameValuePair[] {
				new BasicNameValuePair("email_address", username),
				new BasicNameValuePair("password", password),
				new BasicNameValuePair("mls_id", String.valueOf(mlsId)),
				new BasicNameValuePair("mls_number", mlsNumber),
		};
		return api.execute(api.createPost(PropertySearchWebService.serviceUrl(service), params), new ResponseStatusParser());
	}
}
