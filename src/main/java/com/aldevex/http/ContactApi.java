/*
 * Posts the contact form together with the agent id stored under agentId in the application's
 * APP_PREFS preferences.
 */
package com.aldevex.http;

import android.content.Context;

import com.aldevex.BaseApplication;
import com.aldevex.exceptions.AldeVexException;

import java.io.IOException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sends the contact form: POST form name, email_address, message and the branded agent's agent_id
 * to the contactMessage service; any 2xx answer means it arrived.
 */
public class ContactApi {

	public Boolean sendContactMessage(String name, String emailAddress, String message) throws IOException, AldeVexException {
		// An install with no stored agentId sends an empty agent_id rather than leaving the field
		// out.
		String agentId = BaseApplication.getInstance().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE).getString("agentId", "");
		NameValuePair[] params = new NameValuePair[] {
				new BasicNameValuePair("name", name),
				new BasicNameValuePair("email_address", emailAddress),
				new BasicNameValuePair("message", message),
				new BasicNameValuePair("agent_id", agentId),
		};
		SimpleHttpApi api = new SimpleHttpApi(BaseHttpApi.createClient());
		// The response text is ignored. Reaching the return means executeForString came back
		// without throwing, so the method never returns false.
		api.executeForString(api.createPost(PropertySearchWebService.serviceUrl("contactMessage"), params));
		return true;
	}
}
