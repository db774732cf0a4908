/*
 * Requests propertyDetails for a list of ids, adds the brand's headers, and hands the listings
 * array to PropertySearchWebService.parseListings, which stops early when the canceller reports
 * cancellation.
 */
package com.aldevex.http;

import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.search.IHomeAnnotation;
import com.aldevex.util.Cancellable;
import com.aldevex.util.IntList;

import java.io.IOException;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the full listings behind property database ids: the answer is {"listings": [listing, ...]}.
 */
public class GeocodeDetailWebService {

	private final int count;
	/**
	 * Optional. When it is left null, the listings are parsed to the end.
	 */
	private Cancellable canceller;

	/**
	 * @param count	the count (data set version) of the database the ids come from
	 */
	public GeocodeDetailWebService(int count) {
		this.count = count;
	}

	public void setCanceller(Cancellable canceller) {
		this.canceller = canceller;
	}

	public List<IHomeAnnotation> run(IntList ids) throws IOException, AldeVexException, JSONException {
		SimpleHttpApi api = new SimpleHttpApi(BaseHttpApi.createClient());
		// All ids go in one parameter, as whatever text IntList.toString produces.
		HttpGet get = api.createGet(PropertySearchWebService.serviceUrl("propertyDetails"),
				new BasicNameValuePair("count", String.valueOf(count)),
				new BasicNameValuePair("ids", ids.toString()));
		BrandConfig.getInstance().addRequestHeaders(get);
		JSONObject answer = new JSONObject(api.executeForString(get));
		// Returns null if the canceller stops the parse. A missing listings key throws
		// JSONException.
		return PropertySearchWebService.parseListings(answer.getJSONArray("listings"), canceller);
	}
}
