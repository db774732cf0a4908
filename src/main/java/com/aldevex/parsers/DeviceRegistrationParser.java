/*
 * Reads the stream to a string and binds it with Gson, mapping camelCase fields to
 * lower_case_with_underscores keys.
 */
package com.aldevex.parsers;

import com.google.gson.FieldNamingPolicy;
import com.aldevex.apis.ApiRouter;
import com.aldevex.models.DeviceRegistration;

import java.io.InputStream;

public class DeviceRegistrationParser implements JsonStreamParser<DeviceRegistration> {

	@Override
	public DeviceRegistration parse(InputStream stream) {
		DeviceRegistration dr;
        com.google.gson.Gson gson = new com.google.gson.GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
		
		try {
			String input = ApiRouter.readAll(stream);
			dr = gson.fromJson(input, DeviceRegistration.class);
		} catch (Exception ex) {
			// A failure yields a default DeviceRegistration rather than null.
			ex.printStackTrace();
			dr = new DeviceRegistration();
		}
		
		return dr;
	}

}
