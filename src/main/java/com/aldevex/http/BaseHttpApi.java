/*
 * Builds the DefaultHttpClient instances that the other request classes use, either wrapped in
 * SimpleHttpApi or directly. createClient keeps the library's default connection setup and adds
 * connect and read timeouts. createSslClient builds its own scheme registry, connection manager
 * and redirect policy, but sets no timeouts. Each call returns a new client, so callers share no
 * state through this class.
 */
package com.aldevex.http;

import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;

/**
 * Creates the Apache http clients the app's requests go through.
 */
public class BaseHttpApi {

	/**
	 * Milliseconds to wait for the TCP connection, so 15000 is 15 seconds. READ_TIMEOUT, 10000 ms,
	 * is the longest gap allowed between two reads of the socket, not a limit on the whole
	 * response.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 10000;

	/**
	 * A client for http and https that gives up when a connection or a read stalls.
	 */
	public static DefaultHttpClient createClient() {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(client.getParams(), READ_TIMEOUT);
		return client;
	}

	/**
	 * A client for http and https (certificates checked against the platform trust store).
	 *
	 * @param threadSafe
	 *          pool connections so that several threads can share the client
	 * @param followRedirects
	 *          follow redirects; when false, 3xx answers reach the caller
	 */
	public static DefaultHttpClient createSslClient(boolean threadSafe, boolean followRedirects) {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		registry.register(new Scheme("https", 443, SSLSocketFactory.getSocketFactory()));

		ClientConnectionManager manager = threadSafe
				? new PoolingClientConnectionManager(registry)
				: new BasicClientConnectionManager(registry);

		DefaultHttpClient client = new DefaultHttpClient(manager);
		HttpClientParams.setRedirecting(client.getParams(), followRedirects);
		return client;
	}
}
