/*
 * Logs in through a LoginHttpApi bound to the given context. IOException and AldeVexException are
 * logged under the tag "LoginFacade" and turned into an empty Login, so callers see no checked
 * exception.
 */
package com.aldevex.api;

import android.content.Context;
import android.util.Log;

import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.LoginHttpApi;
import com.aldevex.models.Login;

import java.io.IOException;

public class LoginFacade {

	public Login login(String username, String password,
			Context applicationContext) {
		Login result;
		LoginHttpApi api = new LoginHttpApi(applicationContext);
		try {
			result = api.login(username, password);
		} catch (IOException e) {
			Log.e("LoginFacade", "IOException", e);
			result = new Login();
		} catch (AldeVexException e) {
			Log.e("LoginFacade", "AldeVexException", e);
			result = new Login();
		}
		return result;
	}
}
