/*
 * Wraps the body as {results:<body>} and binds it with underscore-naming Gson to an OfficeResult,
 * so a top-level array lands in its results field.
 */
package com.aldevex.parsers;

import com.google.gson.FieldNamingPolicy;
import com.aldevex.apis.ApiRouter;
import com.aldevex.models.OfficeResult;

import java.io.InputStream;

public class OfficeResultParser implements JsonStreamParser<OfficeResult> {

	@Override
	public OfficeResult parse(InputStream stream) {
		OfficeResult or;
		String input = String.format("{results:%s}", ApiRouter.readAll(stream));
        com.google.gson.Gson gson = new com.google.gson.GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
		
		try {
			or = gson.fromJson(input, OfficeResult.class);
		} catch (Exception ex) {
			// A binding failure yields an empty OfficeResult; reading the stream sits outside the
			// try.
			ex.printStackTrace();
			or = new OfficeResult();
		}
		
		return or;
	}

}
