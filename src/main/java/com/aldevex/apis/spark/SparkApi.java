/*
 * Talks to the Spark REST API through one shared instance. It builds the login URLs, pulls the
 * authorization code out of the callback redirect and trades that code for tokens. It then sends
 * GET, POST, PUT, PATCH and DELETE requests signed with the stored access token. Every request
 * passes through buildUrl and execute, which add query parameters and the Accept and Authorization
 * headers, and turn Spark's JSON envelope into a SparkResponse or an ApiErrorException. The
 * contact and listing services are inner classes calling back into the same instance, so they
 * share its token and HTTP client.
 */
package com.aldevex.apis.spark;

import android.net.Uri;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.aldevex.apis.spark.core.ApiParameter;
import com.aldevex.apis.spark.core.SparkResponse;
import com.aldevex.apis.spark.models.Contact;
import com.aldevex.apis.spark.models.SparkHomeAnnotation;
import com.aldevex.config.BrandConfig;
import com.aldevex.http.BaseHttpApi;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * Client of the Spark REST API. Requests carry the OAuth access token that getAuthTokens
 * obtained; the token lives in memory only, so after a restart Spark answers with an auth error
 * until the agent logs in again. Paged lists share one page counter and last-page flag, which the
 * callers advance after each page.
 */
public class SparkApi {
    private static final String API_ROOT = "https://sparkapi.com/v1";
    private static final String PLATFORM_ROOT = "https://sparkplatform.com";
    /**
     * The same callback string goes into both login URLs and the token grant, and extractAuthCode
     * matches redirects against it by prefix. All of these must use the identical value.
     */
    private static final String REDIRECT_URI = PLATFORM_ROOT + "/oauth2/callback";
    /**
     * Sent as _limit on every page request built by buildPageParams.
     */
    private static final int PAGE_SIZE = 25;
    // Spark's error code for an access token past its lifetime
    private static final int SESSION_EXPIRED = 1020;
    /**
     * Client id and secret used in the login URLs and the token grant.
     */
    private static final ApiKey key = new ApiKey("aldevex-android", "aldevex-android-secret");
    /**
     * getInstance creates it on first call and returns the same object afterwards.
     */
    private static SparkApi instance = null;

    /**
     * Read once, when the instance is created. If the brand configuration has not been loaded by
     * then, the flag reads false and stays false for the life of the instance.
     */
    private final boolean enabled = BrandConfig.getInstance().getBoolean("mraSparkApiEnabled");
    private final HttpClient httpClient = BaseHttpApi.createSslClient(true, true);
    /**
     * Unknown JSON properties are ignored, so extra fields in Spark's token answer do not break
     * SparkAuthTokens parsing.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final ContactService contactService = new ContactService();
    private final ListingService service = new ListingService();
    /**
     * Set only by getAuthTokens. While it is null, execute sends requests without an Authorization
     * header.
     */
    private String accessToken;
    /**
     * Neither field is read by buildPageParams or by any request. They only hold paging state
     * between the callers' calls.
     */
    private int page;
    private boolean lastPage;

    protected SparkApi() {}

    public static SparkApi getInstance() {
        if (instance == null) {
            instance = new SparkApi();
        }
        return instance;
    }

    public static ApiKey getKey() {
        return key;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Query parameters for one page of a list. page counts from 0 while Spark's _page counts from
     * 1, so page 0 asks for _page=1.
     */
    public static Map<ApiParameter, String> buildPageParams(int page) {
        // A LinkedHashMap keeps insertion order, so the query string always reads _pagination,
        // _page, _limit. For example, page 2 yields _pagination=1&_page=3&_limit=25.
        Map<ApiParameter, String> params = new LinkedHashMap<ApiParameter, String>();
        params.put(ApiParameter._pagination, "1");
        params.put(ApiParameter._page, String.valueOf(page + 1));
        params.put(ApiParameter._limit, String.valueOf(PAGE_SIZE));
        return params;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public boolean isLastPage() {
        return lastPage;
    }

    public void setLastPage(boolean lastPage) {
        this.lastPage = lastPage;
    }

    /**
     * Returns the same flag as isLastPage.
     */
    public boolean isLastPageLoaded() {
        return lastPage;
    }

    /**
     * OAuth 2 authorization page; Spark redirects to the callback URL with a code parameter.
     */
    public String getLoginUrl() {
        // Both values are URI-encoded because they sit inside query parameters, and the callback
        // address itself contains ':' and '/' characters.
        return PLATFORM_ROOT + "/oauth2?response_type=code"
                + "&client_id=" + Uri.encode(key.getId())
                + "&redirect_uri=" + Uri.encode(REDIRECT_URI);
    }

    /**
     * OpenID login page in the combined OpenID and OAuth 2 flow; Spark redirects to the callback
     * URL with openid.* parameters, the code among them as openid.spark.code.
     */
    public String getWebLoginUrl() {
        return PLATFORM_ROOT + "/openid?openid.mode=checkid_setup"
                + "&openid.spark.client_id=" + Uri.encode(key.getId())
                + "&openid.return_to=" + Uri.encode(REDIRECT_URI)
                + "&openid.spark.combined_flow=true";
    }

    /**
     * The authorization code of a redirect to the callback URL, or null for any other URL and for
     * a callback without a code.
     */
    public static String extractAuthCode(String url) {
        // The prefix test rejects every page visited during login except the callback, before any
        // parsing happens.
        if (url == null || !url.startsWith(REDIRECT_URI)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        // The combined OpenID flow names the code openid.spark.code and the plain OAuth flow names
        // it code. The OpenID name is tried first, so a redirect carrying both uses that one.
        String code = uri.getQueryParameter("openid.spark.code");
        return (code != null) ? code : uri.getQueryParameter("code");
    }

    /**
     * Trades an authorization code for access and refresh tokens, and signs the following
     * requests with the access token.
     */
    public SparkAuthTokens getAuthTokens(String code) throws SparkAPIClientException {
        // The grant is a JSON body holding the client credentials, the code and the same callback
        // address that was used to obtain the code.
        ObjectNode grant = mapper.createObjectNode();
        grant.put("client_id", key.getId());
        grant.put("client_secret", key.getSecret());
        grant.put("grant_type", "authorization_code");
        grant.put("code", code);
        grant.put("redirect_uri", REDIRECT_URI);
        HttpPost post = new HttpPost(API_ROOT + "/oauth2/grant");
        post.setEntity(new StringEntity(grant.toString(), ContentType.APPLICATION_JSON));
        try {
            HttpResponse response = httpClient.execute(post);
            int status = response.getStatusLine().getStatusCode();
            // The body is read before the status check, so an error answer's error_description can
            // become the exception message.
            String body = EntityUtils.toString(response.getEntity(), "UTF-8");
            if (status >= 300) {
                // Errors from this path always carry Spark code 0. isSparkAuthError still matches
                // a 401 here, but isSessionExpired never does.
                throw new ApiErrorException(mapper.readTree(body).path("error_description").asText(), status, 0);
            }
            SparkAuthTokens tokens = mapper.readValue(body, SparkAuthTokens.class);
            // Stored before returning, so every later request that goes through execute carries
            // this token.
            accessToken = tokens.getAccessToken();
            return tokens;
        } catch (IOException e) {
            // Network failures and bodies that cannot be parsed as JSON surface as
            // SparkAPIClientException, with the cause attached.
            throw new SparkAPIClientException("Spark token request failed", e);
        }
    }

    /**
     * Same as request: both issue a GET.
     */
    public SparkResponse get(String path, Map<ApiParameter, String> params) throws SparkAPIClientException {
        return request(path, params);
    }

    public SparkResponse request(String path, Map<ApiParameter, String> params) throws SparkAPIClientException {
        return execute(new HttpGet(buildUrl(path, params)));
    }

    public SparkResponse post(String path, String body, Map<ApiParameter, String> params) throws SparkAPIClientException {
        return execute(withBody(new HttpPost(buildUrl(path, params)), body));
    }

    /**
     * put, patch and delete discard the parsed answer, but they still throw on an error answer
     * through execute.
     */
    public void put(String path, String body, Map<ApiParameter, String> params) throws SparkAPIClientException {
        execute(withBody(new HttpPut(buildUrl(path, params)), body));
    }

    public void patch(String path, String body, Map<ApiParameter, String> params) throws SparkAPIClientException {
        execute(withBody(new HttpPatch(buildUrl(path, params)), body));
    }

    public void delete(String path, Map<ApiParameter, String> params) throws SparkAPIClientException {
        execute(new HttpDelete(buildUrl(path, params)));
    }

    public ContactService getContactService() {
        return contactService;
    }

    public ListingService getService() {
        return service;
    }

    /**
     * Spark refused the request's token (HTTP 401): missing, unknown or expired.
     */
    public static boolean isSparkAuthError(Exception e) {
        return (e instanceof ApiErrorException) && ((ApiErrorException) e).getStatus() == 401;
    }

    /**
     * Tests Spark's error code rather than the HTTP status. It is true only for answers whose
     * envelope carried that code, never for token-request failures, which record 0.
     */
    public static boolean isSessionExpired(Exception e) {
        return (e instanceof ApiErrorException) && ((ApiErrorException) e).getCode() == SESSION_EXPIRED;
    }

    public static boolean isSessionError(Exception e) {
        // A 401 from the token request matches through the status test alone, because that path
        // records code 0.
        return isSessionExpired(e) || isSparkAuthError(e);
    }

    private String buildUrl(String path, Map<ApiParameter, String> params) {
        // The path is appended to the API root and each parameter is added under its enum name,
        // with values percent-encoded by the builder. For example, /listings/123 with
        // buildPageParams(0) gets ?_pagination=1&_page=1&_limit=25.
        Uri.Builder builder = Uri.parse(API_ROOT + path).buildUpon();
        if (params != null) {
            for (Map.Entry<ApiParameter, String> param : params.entrySet()) {
                builder.appendQueryParameter(param.getKey().name(), param.getValue());
            }
        }
        return builder.build().toString();
    }

    private static HttpRequestBase withBody(HttpEntityEnclosingRequestBase request, String body) {
        // The body is sent unchanged with a JSON content type, so callers must pass JSON that is
        // already serialised.
        request.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
        return request;
    }

    /**
     * Sends a request and reads Spark's envelope. An HTTP error status or Success false in the
     * answer throws ApiErrorException; a failed connection or a body that is not JSON throws
     * SparkAPIClientException.
     */
    private SparkResponse execute(HttpRequestBase request) throws SparkAPIClientException {
        // Accept is set on every request; Authorization is added only once getAuthTokens has
        // stored a token.
        request.setHeader("Accept", "application/json");
        if (accessToken != null) {
            request.setHeader("Authorization", "OAuth " + accessToken);
        }
        try {
            HttpResponse httpResponse = httpClient.execute(request);
            int status = httpResponse.getStatusLine().getStatusCode();
            // The body is parsed before the status is checked, because Spark's error details live
            // in the same envelope. An error page that is not JSON therefore fails as a parse
            // error rather than as ApiErrorException.
            JsonNode root = mapper.readTree(EntityUtils.toString(httpResponse.getEntity(), "UTF-8"));
            SparkResponse response = new SparkResponse(root);
            // Both tests are needed: Spark can answer 200 with Success false. An answer without a
            // D object also reads as Success false, so even a 2xx answer with no envelope throws.
            if (status >= 300 || !response.isSuccess()) {
                throw new ApiErrorException(response.getMessage(), status, response.getCode());
            }
            return response;
        } catch (IOException e) {
            throw new SparkAPIClientException("Spark request failed: " + request.getRequestLine(), e);
        }
    }

    /**
     * Inner rather than static, so its calls run on the enclosing instance with its token and
     * client.
     */
    public class ContactService {
        public Contact getContact(String id) throws SparkAPIClientException {
            // Expects at least one result. An empty Results array makes get(0) throw
            // IndexOutOfBoundsException.
            return get("/contacts/" + id, null).getResultsAs(Contact.class).get(0);
        }
    }

    public class ListingService {
        public SparkHomeAnnotation getListing(String id) throws SparkAPIClientException {
            // Returns the first listing in the answer, mapped with its nested StandardFields. Like
            // getContact, it expects a non-empty Results array.
            return get("/listings/" + id, null).getResultsAs(SparkHomeAnnotation.class).get(0);
        }
    }

    /**
     * The app's OAuth client credentials at Spark.
     */
    public static class ApiKey {
        private final String id;
        private final String secret;

        public ApiKey(String id, String secret) {
            this.id = id;
            this.secret = secret;
        }

        public String getId() {
            return id;
        }

        public String getSecret() {
            return secret;
        }
    }

    /**
     * An error answer from Spark, with Spark's message, the HTTP status and Spark's error code.
     */
    public static class ApiErrorException extends SparkAPIClientException {
        private static final long serialVersionUID = -3380264733472380413L;

        /**
         * status is the HTTP status. code is Spark's own error number, which is 0 when the
         * envelope had no Code and always 0 from the token request.
         */
        private final int status;
        private final int code;

        public ApiErrorException(String message, int status, int code) {
            super(message);
            this.status = status;
            this.code = code;
        }

        public int getStatus() {
            return status;
        }

        public int getCode() {
            return code;
        }
    }
}
