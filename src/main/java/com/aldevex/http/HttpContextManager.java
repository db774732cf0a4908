/*
 * Keeps one process-wide CookieStore, created lazily by the synchronized getInstance, which
 * request classes plug into their clients. Its addCookie override writes each stored cookie into
 * CookieManager as a Set-Cookie style string. The two stores therefore stay in step when cookies
 * are added, but not when they are cleared.
 */
package com.aldevex.http;

import android.webkit.CookieManager;

import org.apache.http.client.CookieStore;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

/**
 * Owns the cookie store the app's http clients share. Every cookie a server sets through it is
 * also handed to the WebView's CookieManager, so pages opened in a WebView run in the same session.
 */
public class HttpContextManager {

	private static HttpContextManager instance;

	private final CookieStore cookieStore = new WebViewCookieStore();

	public static synchronized HttpContextManager getInstance() {
		if (instance == null) {
			instance = new HttpContextManager();
		}
		return instance;
	}

	private HttpContextManager() {
	}

	public CookieStore getCookieStore() {
		return cookieStore;
	}

	/**
	 * Drops the cookies of the http clients; the WebView keeps its own.
	 */
	public void clearCookies() {
		cookieStore.clear();
	}

	/**
	 * Ends the session: drops the cookies of the http clients and the WebView's session cookies.
	 */
	public void reset() {
		cookieStore.clear();
		// removeSessionCookie drops only cookies without an expiry, so persistent WebView cookies
		// survive a reset.
		CookieManager.getInstance().removeSessionCookie();
	}

	private static class WebViewCookieStore extends BasicCookieStore {

		private static final long serialVersionUID = 1L;

		@Override
		public synchronized void addCookie(Cookie cookie) {
			super.addCookie(cookie);
			if (cookie != null && cookie.getDomain() != null) {
				String domain = cookie.getDomain().startsWith(".") ? cookie.getDomain().substring(1) : cookie.getDomain();
				String path = cookie.getPath() != null ? cookie.getPath() : "/";
				String url = (cookie.isSecure() ? "https://" : "http://") + domain + path;
				StringBuilder value = new StringBuilder(cookie.getName()).append('=').append(cookie.getValue())
						.append("; domain=").append(cookie.getDomain()).append("; path=").append(path);
				// A cookie with no expiry gets no expires attribute, so it stays a session cookie
				// in the WebView as well.
				if (cookie.getExpiryDate() != null) {
					value.append("; expires=").append(DateUtils.formatDate(cookie.getExpiryDate()));
				}
				CookieManager.getInstance().setCookie(url, value.toString());
			}
		}
	}
}
