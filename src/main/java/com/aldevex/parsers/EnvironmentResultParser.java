/*
 * Wraps the response body as {results:<body>} so Gson, with underscore field naming, binds it to
 * the results field of an EnvironmentResult.
 */
package com.aldevex.parsers;

import com.google.gson.FieldNamingPolicy;
import com.aldevex.apis.ApiRouter;
import com.aldevex.models.EnvironmentResult;

import java.io.InputStream;

public class EnvironmentResultParser implements JsonStreamParser<EnvironmentResult> {

	@Override
	public EnvironmentResult parse(InputStream stream) {
		EnvironmentResult er;
		// For example a body [a,b] becomes {results:[a,b]}; the unquoted key is accepted by Gson's
		// lenient string parsing, and only the Gson step falls back to an empty result.
		String input = String.format("{results:%s}", ApiRouter.readAll(stream));
        com.google.gson.Gson gson = new com.google.gson.GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
		
		try {
			er = gson.fromJson(input, EnvironmentResult.class);
		} catch (Exception ex) {
            ex.printStackTrace();
			er = new EnvironmentResult();
		}
		
		return er;
	}

}
