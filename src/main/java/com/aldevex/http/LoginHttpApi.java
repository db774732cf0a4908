/*
 * Posts the email address and password as a form to userLogin and returns what LoginParser reads
 * from the answer.
 */
package com.aldevex.http;

import android.content.Context;

import com.aldevex.exceptions.AldeVexException;
import com.aldevex.models.Login;
import com.aldevex.parsers.LoginParser;

import java.io.IOException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Signs a consumer in: POST form email_address, password to the userLogin service; the answer is
 * a Login in JSON (status "success" or "error").
 */
public class LoginHttpApi {

	/**
	 * Created once per instance, so every login on one LoginHttpApi reuses the same client.
	 */
	private final SimpleHttpApi api = new SimpleHttpApi(BaseHttpApi.createClient());

	public LoginHttpApi(Context context) {
	}

	public Login login(String username, String password) throws IOException, AldeVexException {
		NameValuePair[] params = new NameValuePair[] {
				new BasicNameValuePair("email_address", username),
				new BasicNameValuePair("password", password),
		};
		return api.execute(api.createPost(PropertySearchWebService.serviceUrl("userLogin"), params), new LoginParser());
	}
}
