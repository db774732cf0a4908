/*
 * Posts a form with redirects turned off so the redirect can be handled here. A 3xx answer with a
 * Location header is followed by a GET; any other answer is read and parsed as it stands.
 */
package com.aldevex.http;

import com.aldevex.exceptions.AldeVexException;
import com.aldevex.models.ResponseStatus;
import com.aldevex.parsers.ResponseStatusParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Posts a form whose answer may be a redirect: the page named by the Location header is then
 * fetched and read as the status.
 */
public class LocationHeaderHttpApi {

	/**
	 * POSTs the params as a form to the url. A 3xx answer with a Location header is followed with a
	 * GET; the final body is a ResponseStatus in JSON.
	 */
	public ResponseStatus fetchWithLocation(String url, NameValuePair[] params) throws IOException, AldeVexException {
		DefaultHttpClient client = BaseHttpApi.createClient();
		// Otherwise the client would follow the redirect itself and the Location header would
		// never be seen here.
		HttpClientParams.setRedirecting(client.getParams(), false);
		SimpleHttpApi api = new SimpleHttpApi(client);

		HttpPost post = api.createPost(url, params);
		org.apache.http.HttpResponse response = api.executeForResponse(post).getResponse();
		Header location = response.getFirstHeader("Location");
		if (response.getStatusLine().getStatusCode() / 100 == 3 && location != null) {
			// The redirect's body is consumed to free the connection before the second request on
			// the same client.
			EntityUtils.consume(response.getEntity());
			return api.execute(api.createGet(post.getURI().resolve(location.getValue()).toString()), new ResponseStatusParser());
		}

		// The body is read before the status check, and a 2xx answer with no entity hands the
		// parser an empty string.
		String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), "UTF-8") : "";
		if (response.getStatusLine().getStatusCode() / 100 != 2) {
			throw new AldeVexException(response.getStatusLine().toString());
		}
		return new ResponseStatusParser().parse(new ByteArrayInputStream(body.getBytes("UTF-8")));
	}
}
