/*
 * Fetches the brand's office list with a GET that carries no parameters and no extra headers, and
 * returns what OfficeResultParser reads.
 */
package com.aldevex.http;

import com.aldevex.exceptions.AldeVexException;
import com.aldevex.models.OfficeResult;
import com.aldevex.parsers.OfficeResultParser;

import java.io.IOException;

/**
 * The brand's offices: GET the offices service gives a JSON array of offices.
 */
public class OfficeHttpApi {

	/**
	 * One client per instance, reused by every call.
	 */
	private final SimpleHttpApi api = new SimpleHttpApi(BaseHttpApi.createClient());

	public OfficeResult getOffices() throws IOException, AldeVexException {
		return api.execute(api.createGet(PropertySearchWebService.serviceUrl("offices")), new OfficeResultParser());
	}
}
