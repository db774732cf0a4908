package com.aldevex.parsers;

import com.google.myjson.FieldNamingPolicy;
import com.aldevex.apis.ApiRouter;
import com.aldevex.models.ResponseStatus;

import java.io.InputStream;

public class ResponseStatusParser implements JsonStreamParser<ResponseStatus> {

	@Override
	public ResponseStatus parse(InputStream stream) {
        ResponseStatus responseStatus;
        // Any failure returns an empty ResponseStatus, never null.
        com.google.myjson.e gson = new com.google.myjson.f().a(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).a();
		
		try {
			String input = ApiRouter.readAll(stream);
			responseStatus = gson.a(input, ResponseStatus.class);
		} catch (Exception ex) {
			ex.printStackTrace();
			responseStatus = new ResponseStatus();
		}
		
		return responseStatus;
	}

}
