/*
 * Fetches Walk Score travel-time data with a fixed API key. Each method has WalkScoreUrls build a
 * complete GET url from the request and key, runs it through SimpleHttpApi and reads the JSON with
 * the matching parser. The polygon call reads the area reachable from the origin, the route call
 * the time to one destination; both yield a WalkScoreResult, and a non-2xx answer throws before
 * parsing.
 */
package com.aldevex.http;

import com.aldevex.commutehelpers.WalkScoreUrls;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.models.WalkScoreResult;
import com.aldevex.parsers.WalkScoreParser;
import com.aldevex.parsers.WalkScoreTravelTimeParser;
import com.walkscore.api.WalkScoreRequest;

import java.io.IOException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Client of the Walk Score travel-time service (urls built by {@link WalkScoreUrls}, JSON answers
 * read by the Walk Score parsers).
 */
public class WalkScoreApi {

	private final String apiKey;
	private final SimpleHttpApi api;

	/**
	 * @param httpClient
	 *          the client to use, or null for a new one
	 */
	public WalkScoreApi(String apiKey, DefaultHttpClient httpClient) {
		this.apiKey = apiKey;
		api = new SimpleHttpApi(httpClient != null ? httpClient : BaseHttpApi.createClient());
	}

	/**
	 * The travel-time polygon around the request's origin.
	 */
	public WalkScoreResult getWalkScore(WalkScoreRequest request) throws IOException, AldeVexException {
		// The url goes straight into an HttpGet rather than through createGet, so it is sent
		// exactly as WalkScoreUrls built it.
		return (WalkScoreResult) api.execute(new HttpGet(WalkScoreUrls.buildPolygonUrl(request, apiKey)), new WalkScoreParser());
	}

	/**
	 * The travel time from the request's origin to its destination.
	 */
	public WalkScoreResult getWalkScoreDetails(WalkScoreRequest request) throws IOException, AldeVexException {
		return (WalkScoreResult) api.execute(new HttpGet(WalkScoreUrls.buildRouteUrl(request, apiKey)), new WalkScoreTravelTimeParser());
	}
}
