/*
 * Reads the stream to a string and binds it to ResponseStatus with Gson, matching fields to
 * lower_case_with_underscores keys, so a field fooBar matches key foo_bar.
 */
package com.aldevex.parsers;

import com.google.gson.FieldNamingPolicy;
import com.aldevex.apis.ApiRouter;
import com.aldevex.models.ResponseStatus;

import java.io.InputStream;

public class ResponseStatusParser implements JsonStreamParser<ResponseStatus> {

	@Override
	public ResponseStatus parse(InputStream stream) {
        ResponseStatus responseStatus;
        com.google.gson.Gson gson = new com.google.gson.GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
		
		try {
			String input = ApiRouter.readAll(stream);
			responseStatus = gson.fromJson(input, ResponseStatus.class);
		} catch (Exception ex) {
			// Any failure yields a default ResponseStatus rather than null.
			ex.printStackTrace();
			responseStatus = new ResponseStatus();
		}
		
		return responseStatus;
	}

}
