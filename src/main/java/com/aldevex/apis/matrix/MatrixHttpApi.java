/*
 * Client for the Matrix REST endpoints, built on config values read from BrandConfig. Each public
 * call builds a URL under apiRoot or its /v2 child and sends a GET or form POST through the shared
 * MatrixResponseHandler. executeRequest normalises the exceptions, and a parser turns the body
 * into model objects. login performs a two-step SAML exchange. The other calls carry no
 * credentials of their own and depend on whatever session that client already holds. Every call
 * that needs a Matrix user takes matrixId from the caller.
 */
package com.aldevex.apis.matrix;

import android.util.Log;

import com.aldevex.apis.ApiRouter;
import com.aldevex.apis.MraCartInfo;
import com.aldevex.apis.MraKeyValue;
import com.aldevex.apis.matrix.model.MatrixContact;
import com.aldevex.apis.matrix.parsers.ListingKeysParser;
import com.aldevex.apis.matrix.parsers.VersionsParser;
import com.aldevex.apis.mra.parsers.AgentInfoParser;
import com.aldevex.apis.mra.parsers.CartInfoParser;
import com.aldevex.apis.mra.parsers.ContactParser;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpApi;
import com.aldevex.http.RestClient;
import com.aldevex.models.AgentInfo;
import com.aldevex.models.SavedSearch;
import com.aldevex.parsers.SavedSearchParser;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;
import com.aldevex.util.Base64Utils;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MatrixHttpApi extends ApiRouter {
	
    /**
     * Chooses which listing-key endpoint buildSearchUrl targets; only CART_CONTENTS also puts the
     * matrixId into the path.
     */
    public static enum SearchType {SAVED_SEARCH, CART_CONTENTS, AUTO_EMAILS, CART_CONTENTS_FOR_CONTACT, CONTACT_POSSIBILITIES, CONTACT_FAVORITES};
	
	private final String apiRoot;
	/**
	 * Derived once from apiRoot; every endpoint except the versions one is built under this /v2
	 * prefix.
	 */
	private final String apiV2Root;

	private static final String TAG = MatrixHttpApi.class.getSimpleName();
	private BrandConfig settings = BrandConfig.getInstance();
	/**
	 * All requests share this MatrixResponseHandler, which follows redirects and turns error
	 * statuses into exceptions, so the methods here only ever see the body of a successful
	 * response.
	 */
	private RestClient httpClient = new MatrixResponseHandler(BaseHttpApi.createSslClient(true, false));
	
	public MatrixHttpApi() {
		apiRoot = settings.getString("mraMatrixApiRoot");
		apiV2Root = apiRoot + "/v2";
	}
	
	/**
	 * The first request returns JSON holding SAMLResponse and DateTime. The SAMLResponse is then
	 * posted to the v2 login URL, signed with an MD5 over appId, DateTime and salt, and the agent
	 * info is parsed from that second response.
	 */
	public AgentInfo login(String agentName, String password) throws IOException,
		AldeVexException {
		boolean noSessionCookies = settings.getBoolean("mraMatrixApiAddAdditionalHeaders");
	
		String responseJsonString;
		NameValuePair[] nvps = new NameValuePair[] { new BasicNameValuePair("username", agentName),
				new BasicNameValuePair("password", password) };
		// With the setting on, credentials go as a Basic Authorization header (Base64 of
		// "name:password") on a GET plus the brand's extra headers; otherwise they are posted as
		// the username and password form fields in nvps.
		if (noSessionCookies) {
			HttpGet httpGet = new HttpGet(getSamlResponsePath());
			httpGet.setHeader("Authorization",
				"Basic " + Base64Utils.encode((agentName + ":" + password).getBytes()));
			settings.addRequestHeaders(httpGet);
			responseJsonString = httpClient.executeForString(httpGet);
		}
		else {
			HttpPost httpPost = httpClient.createPost(getSamlResponsePath(), nvps);
			responseJsonString = httpClient.executeForString(httpPost);
		}
		
		String samlResponse;
		String dateTime;
		try {
			JSONObject json = new JSONObject(responseJsonString);
			samlResponse = json.getString("SAMLResponse");
			dateTime = json.getString("DateTime");
		}
		catch (JSONException e) {
			throw new MatrixApiException("BAD_LOGIN_CREDENTIALS");
		}
		NameValuePair[] nvps2 = new NameValuePair[] { new BasicNameValuePair("SAMLResponse",
				samlResponse) };

		String appId = settings.getString("mraMatrixApiAppId");
		String salt = settings.getString("mraMatrixApiSalt");
		String hash = "";
		try {
			// The input is plain concatenation: appId A, dateTime D and salt S hash the string
			// "ADS".
			hash = md5Hex(appId + dateTime + salt);
		}
		catch (NoSuchAlgorithmException e) {
			// the hash stays empty
		}

		// Hash and DateTime share one path segment: hash H and dateTime D give apiV2Root +
		// "/Account/Login/" + appId + "/HD". If MD5 was unavailable, the segment is just D.
		String url2 = buildLoginUrl(appId, hash + dateTime);
		HttpPost httpPost2 = httpClient.createPost(url2, nvps2);
		// Extra headers go on the second request only in header mode, matching how the first step
		// was sent.
		if (noSessionCookies) {
			settings.addRequestHeaders(httpPost2);
		}
		AgentInfo agentInfo = httpClient.execute(httpPost2, new AgentInfoParser());
		return agentInfo;
	}

	public SavedSearch[] getSavedSearches(int matrixId) throws IOException, AldeVexException {
		NameValuePair[] nvps = new NameValuePair[0];
		String utf8 = executeRequest(httpClient.createGet(buildSavedSearchesUrl(matrixId), nvps));
		return new SavedSearchParser().parse(toUtf8Stream(utf8));
	}

	public MatrixContact[] getContacts(int matrixId) throws AldeVexException,
		IOException {
		NameValuePair[] nvps = new NameValuePair[0];
		String jsonString = executeRequest(httpClient.createGet(buildContactsUrl(matrixId), nvps));
		return new ContactParser().parseList(jsonString);
	}

	public MraKeyValue[] getSearchResults(SearchType searchType, String id) throws AldeVexException,
		IOException {
		// Passes -1 as matrixId. Only CART_CONTENTS puts matrixId into the URL, so this overload
		// fits the other search types.
		return fetchSearchResults(searchType, id, -1);
	}

	public MraKeyValue[] getSearchResults(SearchType searchType, String id, int matrixId) throws AldeVexException,
		IOException {
		return fetchSearchResults(searchType, id, matrixId);
	}

	private MraKeyValue[] fetchSearchResults(SearchType searchType, String id, int matrixId) throws AldeVexException,
		IOException {
		NameValuePair[] nvps = new NameValuePair[0];
		String url = buildSearchUrl(searchType, id, matrixId);
		String utf8 = executeRequest(httpClient.createGet(url, nvps));
		return new ListingKeysParser().parse(toUtf8Stream(utf8));
	}

	public String[] getVersions() throws AldeVexException, IOException {
		NameValuePair[] nvps = new NameValuePair[0];
		String url = buildVersionsUrl();
		String utf8 = executeRequest(httpClient.createGet(url, nvps));
		return new VersionsParser().parse(toUtf8Stream(utf8));
	}

	public MatrixContact getContact(int contactId) throws AldeVexException, IOException {
		NameValuePair[] nvps = new NameValuePair[0];
		String jsonString = executeRequest(httpClient.createGet(buildContactDetailsUrl(contactId), nvps));
		// The single contact is parsed from a UTF-8 stream, whereas getContacts hands the raw
		// string to parseList.
		return new ContactParser().parse(toUtf8Stream(jsonString));
	}

	public MraCartInfo[] getCarts(int matrixId) throws AldeVexException, IOException {
		MraCartInfo[] carts = null;

		// A configured cart list takes precedence and becomes carts locally, with no network
		// request. Each cart's id is the option's number and -1 is passed as the last value. Only
		// without that list are the carts fetched for matrixId.
		OptionList cartNames = BrandConfig.getInstance().getOptionList("mraMatrixCartsList");
		if (cartNames != null) {
			carts = new MraCartInfo[cartNames.getCount()];
			for (int idx = 0; idx < cartNames.getCount(); idx++) {
				OptionItem option = cartNames.getOptionItemByIndex(idx);
				carts[idx] = new MraCartInfo(Integer.toString(option.getNumber()), option.getLabel(),
					-1);
			}
		}
		else {
			NameValuePair[] nvps = new NameValuePair[0];
			String utf8 = executeRequest(httpClient.createGet(buildCartsUrl(matrixId), nvps));
			carts = new CartInfoParser().parse(toUtf8Stream(utf8));
		}
		return carts;
	}

	public String addToGeneralCart(int matrixId, int cartId, String listingKey) throws IOException,
		AldeVexException {
		NameValuePair[] nvps = new NameValuePair[1];
		nvps[0] = new BasicNameValuePair("ListingKey", listingKey);
		// Only the listing key is a form field; the ids are path segments. For example, matrixId
		// 12 and cartId 3 post to apiV2Root + "/GeneralCarts/Add/12/3".
		String url = apiV2Root + "/GeneralCarts/Add/" + matrixId + "/" + cartId;
		return executeRequest(httpClient.createPost(url, nvps));
	}

	public String addToContactCart(int contactId, int cartId, String listingKey) throws IOException,
		AldeVexException {
		NameValuePair[] nvps = new NameValuePair[1];
		nvps[0] = new BasicNameValuePair("ListingKey", listingKey);
		String url = apiV2Root + "/Contacts/CartContents/Add/" + contactId + "/" + cartId;
		return executeRequest(httpClient.createPost(url, nvps));
	}

	public String addContact(int matrixId, String firstName, String lastName, String email,
		String phoneHome, String phoneOffice, String phoneMobile) throws IOException,
		AldeVexException {
		NameValuePair[] nvps = new NameValuePair[] {
				new BasicNameValuePair("FirstName", firstName),
				new BasicNameValuePair("LastName", lastName),
				new BasicNameValuePair("Email", email),
				new BasicNameValuePair("PhoneHome", phoneHome),
				new BasicNameValuePair("PhoneOffice", phoneOffice),
				new BasicNameValuePair("PhoneMobile", phoneMobile) };
		// The contact's fields are sent as form values and the raw response body is returned for
		// the caller to parse.
		String url = apiV2Root + "/Contacts/Add/" + matrixId;
		return executeRequest(httpClient.createPost(url, nvps));
	}

	public String updateContact(int contactId, String firstName, String lastName, String email,
		String phoneHome, String phoneOffice, String phoneMobile) throws IOException,
		AldeVexException {
		NameValuePair[] nvps = new NameValuePair[] {
				new BasicNameValuePair("FirstName", firstName),
				new BasicNameValuePair("LastName", lastName),
				new BasicNameValuePair("Email", email),
				new BasicNameValuePair("PhoneHome", phoneHome),
				new BasicNameValuePair("PhoneOffice", phoneOffice),
				new BasicNameValuePair("PhoneMobile", phoneMobile) };
		String url = apiV2Root + "/Contacts/Update/" + contactId;
		return executeRequest(httpClient.createPost(url, nvps));
	}
	
	/**
	 * Throws nothing. On any failure the stack trace is printed and the default "false" is
	 * returned. The URL comes from config rather than apiRoot, and a null userId is sent as the
	 * text "null".
	 */
	public String getSubscriptionStatus(String userId) {
		NameValuePair[] nvps = new NameValuePair[] { new BasicNameValuePair("userId", "" + userId) };
		String url = settings.getString("mraMatrixApiSubscriptionUrl");
		HttpGet httpGet = httpClient.createGet(url, nvps);
		String subscriptionStatus = "false";
		try {
			subscriptionStatus = executeRequest(httpGet);
		}
		catch (AldeVexException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		return subscriptionStatus;
	}

	/**
	 * The one endpoint built directly under apiRoot rather than the /v2 root.
	 */
	private String buildVersionsUrl() {
		return apiRoot + "/Versions";
	}

	private String buildApiUrl(String path) {
		return apiV2Root + path;
	}

	private String buildSearchUrl(SearchType searchType, String id, int matrixId) {
		String url = null;
		// Every constant appends id as the last segment, and CART_CONTENTS inserts matrixId before
		// it. For example, matrixId 12 and id "7" give apiV2Root + "/GeneralCarts/Contents/12/7".
		switch (searchType) {
			case SAVED_SEARCH:
				url = buildApiUrl("/SavedSearches/Results") + "/" + id;
				break;
			case CART_CONTENTS:
				url = buildApiUrl("/GeneralCarts/Contents") + "/" + matrixId + "/" + id;
				break;
			case CART_CONTENTS_FOR_CONTACT:
				url = buildApiUrl("/Contacts/CartContents") + "/" + id;
				break;
			case AUTO_EMAILS:
				url = buildApiUrl("/AutoEmails/Results") + "/" + id;
				break;
			case CONTACT_POSSIBILITIES:
				url = buildApiUrl("/Contacts/Possibilities") + "/" + id;
				break;
			case CONTACT_FAVORITES:
				url = buildApiUrl("/Contacts/Favorites") + "/" + id;
		}
		return url;
	}

	private String buildLoginUrl(String appId, String salesAppIdAndHash) {
		return buildApiUrl("/Account/Login") + "/" + appId + "/" + salesAppIdAndHash;
	}

	/**
	 * Taken from config as a full URL, not built under apiRoot.
	 */
	private String getSamlResponsePath() {
		return settings.getString("mraMatrixApiPathSamlResponse");
	}

	private String buildSavedSearchesUrl(int matrixId) {
		return buildApiUrl("/SavedSearches/Index") + "/" + matrixId;
	}

	private String buildContactsUrl(int matrixId) {
		return buildApiUrl("/Contacts/Index") + "/" + matrixId;
	}

	private String buildContactDetailsUrl(int contactId) {
		return buildApiUrl("/Contacts/Details") + "/" + contactId;
	}

	private String buildCartsUrl(int matrixId) {
		return buildApiUrl("/GeneralCarts/Index") + "/" + matrixId;
	}

	/**
	 * IOException passes through unchanged. A MatrixApiException is rethrown with its MatrixError
	 * intact; MatrixService needs that to decide on reauthentication. Any other AldeVexException
	 * subtype is logged and becomes a plain AldeVexException with the same message.
	 */
	private String executeRequest(HttpRequestBase req) throws AldeVexException, IOException {
		try {
			return httpClient.executeForString(req);
		}
		catch (MatrixApiException e) {
			// the error object would be lost when wrapped in a different exception,
			// so it is handled here before the next catch
			throw new MatrixApiException(e.getError());
		}
		catch (AldeVexException e) {
			// wrap just in case the message would be helpful
			Log.e(TAG, String.valueOf(e.getMessage()));
			throw new AldeVexException(e.getMessage());
		}
	}
	
}
