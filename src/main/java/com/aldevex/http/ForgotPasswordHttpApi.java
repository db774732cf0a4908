/*
 * Posts the email address to a url read from BrandConfig, not to one built by
 * PropertySearchWebService.serviceUrl.
 */
package com.aldevex.http;

import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;

import java.io.IOException;

import org.apache.http.message.BasicNameValuePair;

/**
 * Asks the backend to email a consumer a password reset: POST form email_address to
 * {mraForgotPasswordUrl}; any 2xx answer means the email is on its way.
 */
public class ForgotPasswordHttpApi {

	public Boolean sendForgotPasswordEmail(String email) throws IOException, AldeVexException {
		SimpleHttpApi api = new SimpleHttpApi(BaseHttpApi.createClient());
		api.executeForString(api.createPost(BrandConfig.getInstance().getString("mraForgotPasswordUrl"),
				new BasicNameValuePair("email_address", email)));
		// The response text is not read. The result is true whenever the post completes without an
		// exception, and never false.
		return true;
	}
}
