/*
 * Wraps the listing service's REST endpoints behind one lazily created instance that holds the
 * customer shortcode and a shared SimpleHttpApi client. Most calls build a URL from BASE_URL or
 * ROOT_PREFIX plus the shortcode, create a request through that client, and hand the response to a
 * parser that turns JSON into model objects. Image calls send a Basic header built from
 * credentials kept in shared preferences. Image updates and deletes first list the listing's
 * photos to turn a photo URL into a server id. Search suggestions, arbitrary URL fetches and image
 * uploads skip the shared client and use their own connections.
 */
package com.aldevex.apis.mra;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.apis.ApiRouter;
import com.aldevex.apis.IMraContact;
import com.aldevex.apis.IMraPhoto;
import com.aldevex.apis.MraCartInfo;
import com.aldevex.apis.SearchSuggestion;
import com.aldevex.apis.mra.parsers.AgentInfoParser;
import com.aldevex.apis.mra.parsers.AutoCompleteParser;
import com.aldevex.apis.mra.parsers.CartInfoParser;
import com.aldevex.apis.mra.parsers.ContactParser;
import com.aldevex.apis.mra.parsers.ImageUpdateParser;
import com.aldevex.apis.mra.parsers.PhotoListParser;
import com.aldevex.apis.mra.parsers.StringArrayParser;
import com.aldevex.apis.mra.model.ImageUpdate;
import com.aldevex.commutehelpers.BitmapUtils;
import com.aldevex.config.BrandConfig;
import com.aldevex.parsers.AgentSubscriptionParser;
import com.aldevex.parsers.SavedSearchParser;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.SimpleHttpApi;
import com.aldevex.models.AgentInfo;
import com.aldevex.models.AgentSubscription;
import com.aldevex.models.SavedSearch;
import com.aldevex.util.Base64Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * The http api instance used to connect to the REST server
 */
public class MraHttpApi {
    
    private static final String TAG = MraHttpApi.class.getSimpleName();

    private static final String BASE_URL = "https://rest.listingdata.example";
    /**
     * Prefix for most endpoints; for example "Login/" plus shortcode "acme" gives BASE_URL +
     * "/mlsapi/Login/acme".
     */
    private static final String ROOT_PREFIX = BASE_URL + "/mlsapi/";

    /**
     * The shortcode used to identify this customer to the service
     */
    private String customerShortCode;

    /**
     * Shared request builder and executor, used by every call except getSearchSuggestions,
     * fetchUrlContent and postImageFile, which open their own connections.
     */
    private SimpleHttpApi client;

    private static MraHttpApi instance;
    /**
     * The instance is created on the first call and reused afterwards, so the shortcode read in
     * the constructor stays fixed for the life of the process.
     */
    public static MraHttpApi getInstance() {
        if(instance==null) {
            instance = new MraHttpApi();
        }
        return instance;
    }

    private MraHttpApi() {
        BrandConfig brandConfig = BrandConfig.getInstance();
        
        // The mraCustomerShortCode brand file value is used as this customer's shortcode
        customerShortCode = brandConfig.getString("mraCustomerShortCode");
        // TextUtils.isEmpty treats both null and an empty value as unset, so either one falls back
        // to the brand name.
        if (TextUtils.isEmpty(customerShortCode)) {
            // If mraCustomerShortCode has not been set, revert to the default brand name
            customerShortCode = brandConfig.getBrandName();
        }

        client = new SimpleHttpApi(new DefaultHttpClient());
    }

    /**
     * Authenticates against the Login endpoint with a Basic Authorization header rather than query
     * parameters, and parses the reply into AgentInfo.
     */
    public AgentInfo loginAgent(String agentId, String agentPass) throws AldeVexException, IOException {

        NameValuePair[] params = new NameValuePair[] {};

        HttpGet get = client.createGet(ROOT_PREFIX + "Login/" + customerShortCode, params);
        
        // Clears any Authorization header already on the request so it carries exactly one, built
        // from the passed credentials.
        if(get.containsHeader("Authorization"))
        	get.removeHeaders("Authorization");
        
        String auth = buildAuthHeader(agentId, agentPass);
        
        get.addHeader("Authorization", auth);
        
        return client.execute(get, new AgentInfoParser());
    }
    
    /**
     * Unlike loginAgent, the credentials go as email_address and password request parameters to an
     * endpoint outside ROOT_PREFIX; the reply is parsed the same way.
     */
    public AgentInfo verifyLogin(String userName, String password) throws AldeVexException, IOException {

        NameValuePair[] params = new NameValuePair[] {
                new BasicNameValuePair("email_address", userName),
                new BasicNameValuePair("password", password),
        };

        HttpGet get = client.createGet(BASE_URL + "/account/verifylogin/partner", params);
        return client.execute(get, new AgentInfoParser());
    }

    public IMraContact getContact(String contactKey) throws AldeVexException, IOException {
        // The parser's result is cast to IMraContact, so the object ContactParser returns must
        // implement it.
        HttpGet get = client.createGet(ROOT_PREFIX + "contacts/" + customerShortCode + "/details/" + contactKey, new NameValuePair[0]);
        return (IMraContact)client.execute(get, new ContactParser());
    }

    /**
     * All six fields are sent on every update; the contact is identified only by contactKey in the
     * path.
     */
    public IMraContact updateContact(String contactKey, String fname, String lname, String email, String homePhone, String officePhone, String mobilePhone) throws AldeVexException, IOException {

        NameValuePair[] params = new NameValuePair[] {
            new BasicNameValuePair("FirstName", fname),
            new BasicNameValuePair("LastName", lname),
            new BasicNameValuePair("Email", email),
            new BasicNameValuePair("PhoneHome", homePhone),
            new BasicNameValuePair("PhoneOffice", officePhone),
            new BasicNameValuePair("PhoneMobile", mobilePhone),
        };

        HttpPost post = client.createPost(ROOT_PREFIX + "contacts/" + customerShortCode + "/update/" + contactKey, params);
        return (IMraContact)client.execute(post, new ContactParser());
    }

    /**
     * Sends the same fields as updateContact but no key, and returns the new contact as parsed
     * from the reply.
     */
    public IMraContact addContact(String fname, String lname, String email, String homePhone, String officePhone, String mobilePhone) throws AldeVexException, IOException {

        NameValuePair[] params = new NameValuePair[] {
                new BasicNameValuePair("FirstName", fname),
                new BasicNameValuePair("LastName", lname),
                new BasicNameValuePair("Email", email),
                new BasicNameValuePair("PhoneHome", homePhone),
                new BasicNameValuePair("PhoneOffice", officePhone),
                new BasicNameValuePair("PhoneMobile", mobilePhone),
        };

        HttpPost post = client.createPost(ROOT_PREFIX + "contacts/" + customerShortCode + "/add", params);

        return (IMraContact)client.execute(post, new ContactParser());
    }

    public IMraContact[] getContacts() throws AldeVexException, IOException {
        HttpGet get = client.createGet(ROOT_PREFIX + "contacts/" + customerShortCode + "/index", new NameValuePair[0]);

        // The list endpoint is read as a whole string and parsed with parseList, whereas the
        // single-contact calls let client.execute drive ContactParser directly.
        String json = client.executeForString(get);
        return new ContactParser().parseList(json);
    }

    public MraCartInfo[] getCartContents() throws AldeVexException, IOException {
        HttpGet get = client.createGet(ROOT_PREFIX + "generalCarts/" + customerShortCode + "/contents", new NameValuePair[0]);

        String json = client.executeForString(get);
        // The cart and saved-search parsers read streams, so the string is wrapped again through
        // ApiRouter.toUtf8Stream.
        return new CartInfoParser().parse(ApiRouter.toUtf8Stream(json));
    }
    
    public String[] getCartListingKeys(String cartId) throws AldeVexException, IOException {
        HttpGet get = client.createGet(ROOT_PREFIX + "generalCarts/" + customerShortCode + "/contents/" + cartId, new NameValuePair[0]);

        String json = client.executeForString(get);
        // Returns only the listing keys held in the given cart, not listing details.
        return new StringArrayParser().parse(ApiRouter.toUtf8Stream(json));
    }

    public void addToCart(String listingKey) throws AldeVexException, IOException {

        NameValuePair[] params = new NameValuePair[] {
            new BasicNameValuePair("ListingKey", listingKey),
        };

        HttpPost post = client.createPost(ROOT_PREFIX + "generalCarts/" + customerShortCode + "/add", params);
        // The response body is read but discarded; a failure shows up only as an exception from
        // executeForString.
        client.executeForString(post);
    }

    public SavedSearch[] getSavedSearches() throws AldeVexException, IOException {
        HttpGet get = client.createGet(ROOT_PREFIX + "savedSearches/" + customerShortCode + "/index", new NameValuePair[0]);
        String json = client.executeForString(get);
        return new SavedSearchParser().parse(ApiRouter.toUtf8Stream(json));
    }

    public String[] getSavedSearchResults(String searchKey) throws AldeVexException, IOException {
        HttpGet get = client.createGet(ROOT_PREFIX + "savedSearches/" + customerShortCode + "/results/" + searchKey, new NameValuePair[0]);
        String json = client.executeForString(get);
        return new StringArrayParser().parse(ApiRouter.toUtf8Stream(json));
    }

    private String buildAuthHeader(String userName, String password) {
        // For example, user "agent1" and password "pw" become "agent1:pw", which is Base64-encoded
        // and prefixed with "Basic ".
        String header = userName + ":" + password;
        return "Basic " + Base64Utils.encode(header.getBytes());
    }

    /**
     * Calls the same Login endpoint with the same Basic header as loginAgent, but parses the reply
     * as subscription data.
     */
    public AgentSubscription getAgentSubscription(String username, String password) throws AldeVexException, IOException {

        NameValuePair[] params = new NameValuePair[] {};

        HttpGet get = client.createGet(ROOT_PREFIX + "Login/" + customerShortCode, params);
        
        if(get.containsHeader("Authorization"))
        	get.removeHeaders("Authorization");
        
        String auth = buildAuthHeader(username, password);
        
        get.addHeader("Authorization", auth);
        
        // Allows redirects that revisit a URL already seen during this request, which HttpClient
        // rejects by default.
        get.getParams().setParameter("http.protocol.allow-circular-redirects", true);
        
        return client.execute(get, new AgentSubscriptionParser());
    }

    /**
     * Returns an ArrayList of IMraPhoto objects representing the photos attached to a particular listing.
     * 
     * @param listingKey
     *          The listing key of the listing to get photos for.
     *          
     * @return ArrayList<IMraPhoto>
     *          An array list of the photo objects associated with the listing. 
     *          
     * @throws IOException
     */
    public ArrayList<IMraPhoto> getPhotos(String listingKey) throws AldeVexException, IOException {  	
    	String url = String.format("%s%s", BASE_URL, "/mls-update/images/");
    	// The listing path comes from buildImagesUrl, so the request goes to BASE_URL +
    	// "/mls-update/images/" followed by brand, MLS name and listing key.
    	url = String.format("%s%s", url, buildImagesUrl(listingKey));
    	
    	HttpGet get = client.createGet(url, new NameValuePair[0]);
    	// This endpoint authenticates with the credentials stored in preferences, not with values
    	// passed in by the caller.
    	addStoredAuthHeader(get);

        String json = client.executeForString(get); 
        
        PhotoListParser parser = new PhotoListParser();
        return parser.parse(ApiRouter.toUtf8Stream(json));
    }
    
    /**
     * Posts an image file to the image service.
     * 
     * @param imagePath
     *          The path (absolute) to the image we are uploading.
     *          
     * @param imageName
     *          The display name for the image we are uploading, sent as its title.
     *          
     * @param localUrl
     *          Sent as the description of the image.
     *          
     * @param listingKey
     *          The listing key of the listing we are adding a photo to.
     * 
     * @throws IOException
     */
    public void uploadImage(String imagePath, String imageName, String localUrl, String listingKey) throws AldeVexException, IOException {
    	// Build the url endpoint for the image upload service
        String url = String.format("%s%s", BASE_URL, "/mls-update/images-add/");
    	// Uses the same listing path as getPhotos, under the images-add endpoint.
    	url = String.format("%s%s", url, buildImagesUrl(listingKey));

        // Do the actual upload.
        postImageFile(url, imagePath, imageName, localUrl);
    }
    
    /**
     * The photo is identified by its remote URL, and findPhotoId fetches every photo of the
     * listing to map that URL to a server id, so an update costs two requests.
     */
    public void updateImage(String caption, String description, String listingKey, String remoteUrl) throws AldeVexException, IOException {
     
    	// Get the id of the requested photo
    	String id = findPhotoId(listingKey, remoteUrl);
    	
    	// Build the json string for the update call
    	Map<String, String> map = new HashMap<String, String>();
    	map.put("description", description);
    	map.put("title", caption);
    	// If no photo URL matched, id is the empty string returned by findPhotoId and is sent
    	// unchanged.
    	map.put("id", id);

    	com.google.gson.Gson gson = new com.google.gson.Gson();
    	// Gson writes the map as a flat JSON object with the three string fields.
    	String json = gson.toJson(map);
    	
    	// Build the url endpoint for the image update service
    	String url = String.format("%s%s", BASE_URL, "/mls-update/images-update/");
    	url = String.format("%s%s", url, buildImagesUrl(listingKey));
    	
    	// Build the http client connection request
    	HttpPost client = this.client.createPost(url);
    	addStoredAuthHeader(client);

    	// Add the json string as the parameters
        StringEntity se = new StringEntity(json, "UTF-8"); 
        se.setContentType("application/json");
        client.setEntity(se);
                
        // Execute the update call
        try {
        	// The reply body is ignored; only errors are acted on.
        	this.client.executeForString(client);
        }
        catch (AldeVexException ex) {
        	// A null message can be neither stripped nor parsed, so the exception is rethrown
        	// unchanged.
        	if (ex.getMessage() == null) {
        		throw ex;
        	}
        	
        	// If this is a server unavailable error, pass along the actual error message from the server.  
        	String serverUnavailableMessage = BaseApplication.getInstance().getResources().getString(R.string.server_unavailable);
        	// Removes the localized server-unavailable text from the message so that only the
        	// server's own body is left for parsing.
        	String formattedMessage = ex.getMessage().replace(serverUnavailableMessage, "");
        	
        	// parseErrors pulls error messages out of that body; when it finds any, their combined
        	// message replaces the generic one.
        	ImageUpdate imageUpdate = new ImageUpdateParser().parseErrors(formattedMessage);
        	if (imageUpdate.getErrorMessages().size() > 0) {
        		throw new AldeVexException(imageUpdate.getErrorMessage());
        	}
        	
        	// If the json could not be parsed, throw the original exception
        	throw ex;
        }
    }
    
    /**
     * Works like updateImage: the same id lookup, a JSON body that holds only the id, and the same
     * unwrapping of server error messages.
     */
    public void deleteImage(String listingKey, String remoteUrl) throws AldeVexException, IOException {
    	// Get the id of the requested photo
    	String id = findPhotoId(listingKey, remoteUrl);

    	// Build the json string for the delete call
    	Map<String, String> map = new HashMap<String, String>();
    	map.put("id", id);

    	com.google.gson.Gson gson = new com.google.gson.Gson();
    	String json = gson.toJson(map);
    		    	
    	// Build the url endpoint for the image delete service
    	String url = String.format("%s%s", BASE_URL, "/mls-update/images-delete/");
    	url = String.format("%s%s", url, buildImagesUrl(listingKey));
    	
    	// Build the http client connection request
    	HttpPost client = this.client.createDelete(url);
    	addStoredAuthHeader(client);
    	
    	// Add the json string as the parameters
        StringEntity se = new StringEntity(json, "UTF-8"); 
        se.setContentType("application/json");
        client.setEntity(se);
                
        // Execute the delete call
        try {
        	this.client.executeForString(client);
        }
        catch (AldeVexException ex) {
        	if (ex.getMessage() == null) {
        		throw ex;
        	}
        	
        	// If this is a server unavailable error, pass along the actual error message from the server.  
        	String serverUnavailableMessage = BaseApplication.getInstance().getResources().getString(R.string.server_unavailable);
        	String formattedMessage = ex.getMessage().replace(serverUnavailableMessage, "");
        	
        	ImageUpdate imageUpdate = new ImageUpdateParser().parseErrors(formattedMessage);
        	if (imageUpdate.getErrorMessages().size() > 0) {
        		throw new AldeVexException(imageUpdate.getErrorMessage());
        	}
        	
        	// If the json could not be parsed, throw the original exception
        	throw ex;
        }
    }
    
    /**
     * Registers a trial for this customer, with username and email sent as POST parameters; the
     * reply is ignored.
     */
    public void beginTrial(String name, String emailAddress) throws AldeVexException, IOException {

        NameValuePair[] params = new NameValuePair[] {
            new BasicNameValuePair("username", name),
            new BasicNameValuePair("email_address", emailAddress),
        };

        HttpPost post = client.createPost(ROOT_PREFIX + "beginTrial/" + customerShortCode, params);
        client.executeForString(post);

    }
    
    public void notifyExpiredSubscription(String emailAddress) throws AldeVexException, IOException {

        NameValuePair[] params = new NameValuePair[] {
            new BasicNameValuePair("email", emailAddress),
        };
        
        // The host is built from the shortcode used as a subdomain, so each customer posts to its
        // own site rather than to BASE_URL.
        HttpPost post = client.createPost("http://" + customerShortCode + ".agentsite.example" + "/expiredSubscription", params);
        client.executeForString(post);
    }
    
    public void notifyExpiredTrial(String emailAddress) throws AldeVexException, IOException {

        NameValuePair[] params = new NameValuePair[] {
            new BasicNameValuePair("email", emailAddress),
        };
        
        // Same as notifyExpiredSubscription but posts to the expiredTrial path.
        HttpPost post = client.createPost("http://" + customerShortCode + ".agentsite.example" + "/expiredTrial", params);
        client.executeForString(post);
    }
    
    /**
     * Get search suggestions for search by terms
     * 
     * @param userQuery
     *          The partial user query to search
     *          
     * @return ArrayList<SearchSuggestion>
     *          The array list of suggestions or null if there are no search suggestions available
     */
    public ArrayList<SearchSuggestion> getSearchSuggestions(String userQuery) {
        
    	// Stays null when offline or when the body is empty; any IOException also makes the method
    	// return null.
    	ArrayList<SearchSuggestion> suggestions = null;
    	
        if (true == isNetworkAvailable()) {
	        InputStream stream = null;
	        HttpURLConnection connection = null;
	        try {
	        	// The suggestions base URL is read from brand config on every call and is separate
	        	// from BASE_URL.
	        	String baseUrl = BrandConfig.getInstance().getString("searchSuggestionsUrl");
	        	// URLEncoder form-encodes the query; for example "new york" becomes "new+york",
	        	// giving baseUrl + "?v=3&q=new+york".
	        	userQuery = URLEncoder.encode(userQuery, "UTF-8");
	            String searchUrl = baseUrl + "?v=3&q=" + userQuery;
	
	            URL url = new URL(searchUrl);
	            connection = (HttpURLConnection) url.openConnection();
	            // Read timeout is 10 seconds and connect timeout is 15 seconds.
	            connection.setReadTimeout(10000);
	            connection.setConnectTimeout(15000);
	            connection.setRequestMethod("GET");
	            connection.setDoInput(true);
	            
	            // Establish the connection and get the input stream
	            stream = connection.getInputStream();
	            
	            int responseCode = connection.getResponseCode();
	            // Integer division accepts only 200 to 299: 204 / 100 is 2 and passes, while 301 /
	            // 100 is 3 and throws.
	            if (responseCode / 100 != 2)
	                throw new IOException("MraHttpApi call returned error response code " + responseCode);
	            
	            // Read the result from the stream
	            byte[] buffer = new byte[4096];
	            ByteArrayOutputStream outstream = new ByteArrayOutputStream();
	            int bytesRead = 0;
	            // Copies the body in 4 KB chunks until read returns no more bytes.
	            while ((bytesRead = stream.read(buffer)) > 0) {
	                outstream.write(buffer, 0, bytesRead);
	            }
	            
	            if (outstream.size() > 0) {
		            String jsonResponse = new String(outstream.toByteArray(), "UTF-8").trim();
		            AutoCompleteParser parser = new AutoCompleteParser();
		            // Only a non-empty body is decoded as UTF-8, trimmed and handed to the parser.
		            suggestions = parser.parseFromUrl(jsonResponse);
	            }
	        } catch (IOException e) {
	            e.printStackTrace();
	            // Errors are logged and reported as null, which callers see the same way as having
	            // no suggestions.
	            return null;
	        } finally {
	            // Disconnect runs on every path, including the early return from the catch block.
	            if (connection != null)
	                connection.disconnect();
	        }
        }
        
        return suggestions;
    }
    
    /**
     * A general purpose http call to fetch the content of any url.
     * 
     * @param url
     *          The url to fetch.
     *          
     * @return
     *          The string representation of the data retrieved from the url.
     */
    public String fetchUrlContent(String url) {
       
    	String content = null;
    	
        // When offline, the method returns null without making any request.
        if (true == isNetworkAvailable()) {
            try {
            	// Uses a fresh client rather than the shared one, and no Authorization header is
            	// added to the request.
            	SimpleHttpApi httpClient = new SimpleHttpApi(new DefaultHttpClient());
            	HttpGet get = new HttpGet(url);
            	
            	content = httpClient.executeForString(get);
            }
            catch (AldeVexException ex) {
            	// Both kinds of failure are only logged and leave content null.
            	ex.printStackTrace();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return content;
    }
    
	/**
	 * Using the customer brand name and listing key, build the url component to fetch 
	 * photos from the service.
	 * 
	 * @param listingKey
	 * 			The listing key of the property that we are accessing photos for.
	 * 
	 * @return
	 * 			The path component identifying the listing's images.
	 */
	private String buildImagesUrl(String listingKey) {
		// Both the brand name and the MLS name are read from BrandConfig on every call; for
		// example brand "acme", MLS name "xyz" and key "123" give "acme/xyz/123".
		return String.format("%s/%s/%s", BrandConfig.getInstance().getBrandName(), BrandConfig.getInstance().getString("mraMlsName"), listingKey);
	}
	
	private void addStoredAuthHeader(HttpRequestBase request) {
		BaseApplication context = BaseApplication.getInstance();
        // Credentials come from the APP_PREFS file opened in private mode; missing entries default
        // to empty strings, and a header is still added.
        SharedPreferences settings = context.getSharedPreferences("APP_PREFS", 0);
        String username = settings.getString("username", "");
        String password = settings.getString("password", "");
        
    	// Add the auth header to the request
    	if(request.containsHeader("Authorization"))
    		request.removeHeaders("Authorization");
    	// Any existing Authorization header is removed first, so the stored credentials are the
    	// only ones sent.
    	String auth = buildAuthHeader(username, password);
    	request.addHeader("Authorization", auth);
	}
	
    /**
     * Submit the actual http post to upload the image file to the server
     * 
     * @param url
     *          The endpoint that the image is being posted to.
     *          
     * @param imagePath
     *          The path of the image to be uploaded
     *          
     * @param caption
     *          The title of the image to be uploaded
     *          
     * @param imageDesc
     *          The description of the image to be uploaded
     *          
     * @throws IOException
     */
    private void postImageFile(String url, String imagePath, String caption, String imageDesc) throws AldeVexException, IOException {
     
    	// Grab the username and password for authorization
    	BaseApplication context = BaseApplication.getInstance();
        // Reads the same stored credentials as addStoredAuthHeader, because this request goes
        // through HttpURLConnection and cannot take an HttpRequestBase.
        SharedPreferences settings = context.getSharedPreferences("APP_PREFS", 0);
        String username = settings.getString("username", "");
        String password = settings.getString("password", "");
        
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        
        // Convert the file to a resized bitmap of the required dimensions.
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Decodes the file scaled toward 640x480, then passes it through resizeBitmap with the
        // same bounds before compressing it as JPEG at quality 100.
        Bitmap bitmap = BitmapUtils.decodeScaledBitmap(imagePath, 640, 480);
        bitmap = BitmapUtils.resizeBitmap(bitmap, 640, 480);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
     
        File imageFile = new File(imagePath);
        // The part named "file" carries the recompressed JPEG bytes rather than the original file;
        // only the file name is taken from imagePath.
        builder.addBinaryBody("file", bos.toByteArray(), ContentType.create("image/jpg"), imageFile.getName());
        
        // The sequence is sent as 2147483647, the largest int value.
        builder.addTextBody("sequence", String.valueOf(Integer.MAX_VALUE));
        builder.addTextBody("title", caption);
        builder.addTextBody("description", imageDesc);
        
        HttpEntity entity = builder.build();
        ByteArrayOutputStream debugOut = new ByteArrayOutputStream();
        entity.writeTo(debugOut);
        
    	// First, open the connection to the image upload service
    	URL uploadUrl = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) uploadUrl.openConnection();     
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        // Read and connect timeouts are both 120000 ms, which is two minutes each.
        conn.setReadTimeout(120000);
        conn.setConnectTimeout(120000);
        conn.setUseCaches(false);
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Authorization", buildAuthHeader(username, password));
        // The length and the multipart Content-Type, boundary included, are taken from the built
        // entity so that they match the bytes written below.
        conn.addRequestProperty("Content-length", entity.getContentLength() + "");
        conn.addRequestProperty(entity.getContentType().getName(), entity.getContentType().getValue());
        
        // Write the file to the stream of our posted content
        OutputStream os = conn.getOutputStream();
        entity.writeTo(os);
        
        // Closing the output stream ends the request body before getResponseCode waits for the
        // reply.
        os.close();

        // Verify the response was a success (HTTP 200)  
        int responseCode = conn.getResponseCode();
        // Only 200 counts as plain success; any other code, including other 2xx codes, is sent
        // through the error parser.
        switch (responseCode) {
        	case HttpURLConnection.HTTP_OK:
        
    			// Finally, disconnect from the service
    		    conn.disconnect();
    		    
    		    break;
    		    
        	default:
        		
        		// The error body is parsed before disconnect is called, since disconnecting
        		// releases the connection's streams.
        		ImageUpdate imageUpdate = new ImageUpdateParser().parse(conn.getErrorStream());
        		conn.disconnect();
        		  
        		// If the parser reports success despite the status code, the method returns
        		// normally without throwing.
        		if (!imageUpdate.isSuccess()) {
        			String errorMessage = imageUpdate.getErrorMessage();
        			if (TextUtils.isEmpty(errorMessage)) {
        				// An empty parsed message falls back to the generic localized error text.
        				errorMessage = BaseApplication.getInstance().getResources().getString(R.string.an_error_has_occurred);
        			}
        			throw new AldeVexException(errorMessage);
        		}
        		
        		break;
        }
    }
    
    /**
     * Returns the id of the first photo whose URL exactly equals remoteUrl, or the empty string
     * when remoteUrl is null or nothing matches.
     */
    private String findPhotoId(String listingKey, String remoteUrl) throws IOException, AldeVexException {
    	
    	String id = "";
    	if (remoteUrl != null) {
        	// Get all photos and search for the passed in image url.
        	ArrayList<IMraPhoto> photos = getPhotos(listingKey);
        	for (IMraPhoto photo : photos) {
        		if (photo.getUrl().equals(remoteUrl) == true) {
        			id = photo.getId();
        			break;
        		}
        	}
    	}
    	
    	return id;
    }
    
    /**
     * Determine if we are connected to the network and data is available before performing the http call.
     * 
     * @return
     *          true if an active network is connected
     */
	private boolean isNetworkAvailable() {
		boolean available = false;
		
    	// Gets the system connectivity service through the application instance.
    	ConnectivityManager cm = (ConnectivityManager)BaseApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);    	
        NetworkInfo info = cm.getActiveNetworkInfo();
      
        // A missing active network gives null info, and a network that is present but not
        // connected also counts as unavailable.
        if (info != null && info.isConnected()) {
        	available = true;
         }
        
        return available;
    }

}
