/*
 * Each request method builds a url with CommuteUrls, sends a GET through the one SimpleHttpApi
 * held by the instance, and casts the parser's result to the expected model. The vendor and
 * consumer ids are used only to obtain a token. The polygon and route calls take that token from
 * the caller, so requestSecurityToken has to succeed first.
 */
package com.aldevex.http;

import com.aldevex.commutehelpers.CommuteUrls;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.models.InrixPolygon;
import com.aldevex.models.InrixTokenResult;
import com.aldevex.parsers.InrixPolygonParser;
import com.aldevex.parsers.InrixRouteParser;
import com.aldevex.parsers.InrixTokenParser;
import com.inrix.model.InrixRequest;
import com.inrix.model.InrixRoute;

import java.io.IOException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Client of the INRIX traffic service (urls built by {@link CommuteUrls}, XML answers read by the
 * Inrix parsers).
 */
public class InrixHttpApi {

	private final String vendorId;
	private final String consumerId;
	private final SimpleHttpApi api;

	/**
	 * @param httpClient
	 *          the client to use, or null for a new one
	 */
	public InrixHttpApi(String vendorId, String consumerId, DefaultHttpClient httpClient) {
		this.vendorId = vendorId;
		this.consumerId = consumerId;
		// Passing a client lets several instances reuse one. With null, each instance gets its own
		// client with timeouts.
		api = new SimpleHttpApi(httpClient != null ? httpClient : BaseHttpApi.createClient());
	}

	public InrixTokenResult requestSecurityToken() throws IOException, AldeVexException {
		return (InrixTokenResult) api.execute(new HttpGet(CommuteUrls.buildTokenUrl(vendorId, consumerId)), new InrixTokenParser());
	}

	public InrixPolygon requestDriveTimePolygon(String token, InrixRequest request) throws IOException, AldeVexException {
		return (InrixPolygon) api.execute(new HttpGet(CommuteUrls.buildPolygonUrl(token, request)), new InrixPolygonParser());
	}

	public InrixRoute requestRoute(String token, InrixRequest request) throws IOException, AldeVexException {
		return (InrixRoute) api.execute(new HttpGet(CommuteUrls.buildRouteUrl(token, request)), new InrixRouteParser());
	}
}
