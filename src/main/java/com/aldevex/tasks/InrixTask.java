/*
 * Base for the INRIX tasks. It holds the shared HTTP client and a mutable auth token, which
 * subclasses use for their requests and replace through refreshAuthToken.
 */
package com.aldevex.tasks;

import android.os.AsyncTask;

import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.InrixHttpApi;
import com.aldevex.models.InrixTokenResult;

import java.io.IOException;

public abstract class InrixTask <Params, Progress, Result> 
	extends AsyncTask<Params, Progress, Result> {	
	
	protected final InrixHttpApi client;
	protected String authToken;
	
	protected InrixTask(InrixHttpApi client, String authToken) {
		this.client = client;
		this.authToken = authToken;
	}
	
	protected InrixTokenResult refreshAuthToken() 
		throws IOException, AldeVexException {
		// If requestSecurityToken throws, authToken keeps its old value. Otherwise it is
		// overwritten with the value the result carries.
		InrixTokenResult tokenResult = client.requestSecurityToken();
		this.authToken = tokenResult.getAuthToken();
		return tokenResult;
	}
}
