/*
 * Wraps one Apache client and an optional context. The create methods turn varargs of name/value
 * pairs, with nulls dropped by toList, into GET query strings, form bodies or multipart bodies,
 * and executeRaw sends any of them with the same client and context. executeForString reads the
 * whole body as UTF-8 before looking at the status, then returns it for 2xx or throws; the
 * parser-based execute builds on it by re-encoding that string, while executeForResponse and the
 * status-only execute never check the status.
 */
package com.aldevex.http;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.parsers.Parser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * A thin wrapper over an Apache http client: builds GET/POST requests from name/value pairs and
 * executes them.
 *
 * A 2xx answer gives the body; 401 throws an {@link AldeVexException} with the status line; any
 * other status throws an {@link AldeVexException} whose message is the "server unavailable" text
 * followed by the body the server sent.
 */
public class SimpleHttpApi implements RestClient {

	/**
	 * Used for query encoding, for decoding response bodies and for re-encoding the body handed to
	 * parsers.
	 */
	private static final String CHARSET = "UTF-8";

	private final DefaultHttpClient httpClient;
	/**
	 * May be null; it is passed unchanged to the client's execute with every request.
	 */
	private final HttpContext httpContext;

	public SimpleHttpApi(DefaultHttpClient httpClient) {
		this(httpClient, null);
	}

	public SimpleHttpApi(DefaultHttpClient httpClient, HttpContext httpContext) {
		this.httpClient = httpClient;
		this.httpContext = httpContext;
	}

	/**
	 * A GET of the url with the params (null entries skipped) added to its query.
	 */
	@Override
	public HttpGet createGet(String url, NameValuePair... params) {
		List<NameValuePair> list = toList(params);
		if (!list.isEmpty()) {
			// Appends with '&' when the url already has a query; e.g. "a?x=1" with b=2 becomes
			// "a?x=1&b=2", while "a" becomes "a?b=2".
			url += (url.indexOf('?') < 0 ? "?" : "&") + URLEncodedUtils.format(list, CHARSET);
		}
		return new HttpGet(url);
	}

	/**
	 * A POST of the url with the params (null entries skipped) as a form-encoded body.
	 */
	@Override
	public HttpPost createPost(String url, NameValuePair... params) {
		HttpPost post = new HttpPost(url);
		List<NameValuePair> list = toList(params);
		// With no non-null params the POST carries no entity at all, not an empty form.
		if (!list.isEmpty()) {
			post.setEntity(new UrlEncodedFormEntity(list, Consts.UTF_8));
		}
		return post;
	}

	public HttpPost createPostRequest(String url, NameValuePair... params) {
		return createPost(url, params);
	}

	public HttpRequestBase createRequest(String url, NameValuePair... params) {
		return createGet(url, params);
	}

	/**
	 * A DELETE request that, like a POST, can carry a body.
	 */
	public HttpPost createDelete(String url) {
		// The anonymous subclass keeps HttpPost's entity support and changes only the method name
		// sent on the request line.
		return new HttpPost(url) {
			@Override
			public String getMethod() {
				return "DELETE";
			}
		};
	}

	/**
	 * A multipart POST: the data as a file part named partName, each param as a text part.
	 */
	public HttpPost createMultipartPost(String url, String partName, byte[] data, NameValuePair... params) {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		// partName is used both as the form field name and as the part's file name.
		builder.addBinaryBody(partName, data, ContentType.DEFAULT_BINARY, partName);
		for (NameValuePair param : toList(params)) {
			// A null value becomes an empty text part, so the field is still sent.
			builder.addTextBody(param.getName(), param.getValue() != null ? param.getValue() : "",
					ContentType.create("text/plain", Consts.UTF_8));
		}
		HttpPost post = new HttpPost(url);
		post.setEntity(builder.build());
		return post;
	}

	/**
	 * Sends the request and gives back the response as it came, whatever its status.
	 */
	protected org.apache.http.HttpResponse executeRaw(HttpRequestBase request) throws IOException {
		// The entity is not read here; callers of executeRaw or executeForResponse are left to
		// consume it.
		return httpClient.execute(request, httpContext);
	}

	public RequestResponsePair executeForResponse(HttpRequestBase request) throws IOException, AldeVexException {
		return new RequestResponsePair(request, executeRaw(request));
	}

	@Override
	public String executeForString(HttpRequestBase request) throws IOException, AldeVexException {
		org.apache.http.HttpResponse response = executeRaw(request);
		int status = response.getStatusLine().getStatusCode();
		// The body is read before the status check so the entity is always consumed and an error
		// message can include it.
		String body = readBody(response);
		// Integer division groups statuses: 200 through 299 all give 2; e.g. a 204 with no entity
		// returns "" from readBody.
		if (status / 100 == 2) {
			return body;
		}
		// Only 401 reports the status line; every other non-2xx status falls through to the
		// server-unavailable message.
		if (status == HttpStatus.SC_UNAUTHORIZED) {
			throw new AldeVexException(response.getStatusLine().toString());
		}
		// The resource text and the body are joined with no separator, so any spacing must come
		// from the resource.
		throw new AldeVexException(BaseApplication.getInstance().getResources().getString(R.string.server_unavailable) + body);
	}

	public String fetchString(HttpGet request) throws IOException, AldeVexException {
		return executeForString(request);
	}

	@Override
	public <T> T execute(HttpRequestBase request, Parser<InputStream, T> parser) throws IOException, AldeVexException {
		String body = executeForString(request);
		// The network stream is already consumed, so parsers get a fresh stream over the decoded
		// body's UTF-8 bytes.
		return parser.parse(new ByteArrayInputStream(body.getBytes(CHARSET)));
	}

	/**
	 * Sends the request and gives back its status; the body is read and dropped.
	 */
	public HttpResponse execute(HttpRequestBase request) throws IOException, AldeVexException {
		// Unlike executeForString, no status throws here; the caller must inspect the returned
		// status, which is this package's HttpResponse built from the status line.
		org.apache.http.HttpResponse response = executeRaw(request);
		readBody(response);
		return new HttpResponse(response.getStatusLine());
	}

	private static String readBody(org.apache.http.HttpResponse response) throws IOException {
		HttpEntity entity = response.getEntity();
		// A response with no entity counts as an empty body.
		return entity != null ? EntityUtils.toString(entity, CHARSET) : "";
	}

	/**
	 * Always returns a new list, empty for a null array, so callers can test isEmpty without null
	 * checks.
	 */
	private static List<NameValuePair> toList(NameValuePair[] params) {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		if (params != null) {
			for (NameValuePair param : params) {
				if (param != null) {
					list.add(param);
				}
			}
		}
		return list;
	}
}
