/*
 * Issues a GET through a fresh client that uses the singleton cookie store, so cookies from
 * earlier requests are sent and any new ones are kept and copied to the WebView.
 */
package com.aldevex.http;

import com.aldevex.exceptions.AldeVexException;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Loads a page with the app's shared cookies (those of {@link HttpContextManager}).
 */
public class CookieHttpApi {

	/**
	 * GETs the url with the given extra headers. A non-2xx answer throws an AldeVexException with
	 * its status line; otherwise the response is returned unread.
	 */
	public RequestResponsePair fetchResponse(String url, Map<String, String> headers) throws IOException, AldeVexException {
		DefaultHttpClient client = BaseHttpApi.createClient();
		// Setting the shared store replaces the client's own store, so cookies received by this
		// request outlive the client.
		client.setCookieStore(HttpContextManager.getInstance().getCookieStore());

		HttpGet get = new HttpGet(url);
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				get.setHeader(header.getKey(), header.getValue());
			}
		}

		HttpResponse response = client.execute(get);
		if (response.getStatusLine().getStatusCode() / 100 != 2) {
			// Consuming the entity frees the connection before the exception leaves. On success
			// the entity is left unread for the caller.
			EntityUtils.consume(response.getEntity());
			throw new AldeVexException(response.getStatusLine().toString());
		}
		return new RequestResponsePair(get, response);
	}
}
