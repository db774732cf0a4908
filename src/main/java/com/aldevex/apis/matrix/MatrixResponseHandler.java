/*
 * Turns each HTTP response into either the body text or a typed exception for MatrixHttpApi.
 * Cookies from every response are copied into the WebView CookieManager before the status is
 * examined. A redirect re-runs the same request object, so the cookies and status of each hop are
 * handled in turn.
 */
package com.aldevex.apis.matrix;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.apis.ApiRouter;
import com.aldevex.apis.matrix.model.MatrixError;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.SimpleHttpApi;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

/*
 * Executes Matrix API requests: stores returned cookies, follows redirects
 * and maps error status codes to exceptions.
 */
public class MatrixResponseHandler extends SimpleHttpApi {

	public MatrixResponseHandler(DefaultHttpClient httpClient) {
        super(httpClient);
    }
	
    /**
     * executeRaw is inherited from SimpleHttpApi; this override only interprets the response it
     * returns.
     */
    @Override
    public String executeForString(HttpRequestBase req) throws IOException,
		AldeVexException {
		HttpResponse response = executeRaw(req);
	
		// store any cookies returned by the server
		// we do this here to catch any session cookies returned on e.g. 302 redirects
		Header[] cookies = response.getHeaders("set-cookie");
		if (cookies != null) {
		    CookieManager cookieManager = CookieManager.getInstance();
		    // Cookies are keyed to the request's URL as it stands now, so after a redirect they
		    // belong to the redirected URI.
		    String url = req.getURI().toURL().toString();
		    for (Header cookie : cookies) {
		        cookieManager.setCookie(url, cookie.getValue());
		    }
		    CookieSyncManager cookieSyncManager = CookieSyncManager.getInstance();
		    cookieSyncManager.sync();
		}
	
		// return the http entity if request was successful
		switch (response.getStatusLine().getStatusCode()) {
			case HttpStatus.SC_OK:
			case HttpStatus.SC_CREATED:
				// body could be empty
				return readBody(response);
		
			case HttpStatus.SC_MOVED_TEMPORARILY:
				Header[] locations = response.getHeaders("Location");
				// A 302 with no Location header or several of them is not followed and fails with
				// the status line.
				if (locations.length == 1) {
					// consume response body so it can be used again on redirect
					response.getEntity().consumeContent();
					
					// remember where to redirect to (can be relative)
					String relUri = locations[0].getValue();
					URI uri = req.getURI().resolve(relUri);
					
					// The caller's request object is changed in place, so once the redirects are
					// followed it points at the final URI.
					req.setURI(uri);
					return executeForString(req);
				} 
				else {
					throw new AldeVexException(response.getStatusLine().toString());
				}
			
			// A 401 becomes a plain AldeVexException without a MatrixError. MatrixService only
			// retries on MatrixApiException, so its reauthentication path does not run for this
			// status.
			case HttpStatus.SC_UNAUTHORIZED:
				// consume response body so response status line can be accessed directly
				response.getEntity().consumeContent();
				throw new AldeVexException(response.getStatusLine().toString());
			
			// These statuses, and 400 below, are expected to carry a body that a MatrixError can
			// be built from; the exception message comes from that error.
			case HttpStatus.SC_FORBIDDEN:
			case HttpStatus.SC_NOT_FOUND:
			case HttpStatus.SC_BAD_GATEWAY:
			case HttpStatus.SC_SERVICE_UNAVAILABLE:
				MatrixError e = new MatrixError(readBody(response));
				throw new MatrixApiException(e);
				
			case HttpStatus.SC_BAD_REQUEST:
				MatrixError error = new MatrixError(readBody(response));
				throw new MatrixApiException(error);

			case HttpStatus.SC_INTERNAL_SERVER_ERROR:
				InputStream erroredContent = response.getEntity().getContent();
				String errorInfo = ApiRouter.readAll(erroredContent);
				// The raw body is appended directly after the localized server-unavailable text.
				throw new AldeVexException(BaseApplication.getInstance().getResources().getString(R.string.server_unavailable) + errorInfo);
			
			// Any other status, including other 2xx and 3xx codes, discards the body and is raised
			// as an IOException rather than an AldeVexException.
			default:
				response.getEntity().consumeContent();
				throw new IOException(BaseApplication.getInstance().getResources().getString(R.string.unknown_http_status) + response.getStatusLine());
		}
	}
    
    /**
     * The entity stream is closed in the finally block even when reading fails.
     */
    private String readBody(HttpResponse response) throws IOException {
	InputStream instream = response.getEntity().getContent();
		try {
		    return ApiRouter.readAll(instream);
		}
		finally {
		    instream.close();
		}
	}

}
