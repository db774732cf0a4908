/*
 * Reads the stream to a string and binds it to Login with Gson, matching fields to
 * lower_case_with_underscores keys.
 */
package com.aldevex.parsers;

import com.google.gson.FieldNamingPolicy;
import com.aldevex.apis.ApiRouter;
import com.aldevex.models.Login;

import java.io.InputStream;

public class LoginParser implements JsonStreamParser<Login> {

	@Override
	public Login parse(InputStream stream) {
        Login login;
        com.google.gson.Gson gson = new com.google.gson.GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
		
		try {
			String input = ApiRouter.readAll(stream);
			login = gson.fromJson(input, Login.class);
		} catch (Exception ex) {
			// Any failure yields a default Login instead of null.
			ex.printStackTrace();
			login = new Login();
		}
		
		return login;
	}

}
