/*
 * Gives the app one place to make Matrix calls for the logged-in user. Every operation creates a
 * fresh MatrixHttpApi and takes matrixId from the APP_PREFS preferences where needed. If a
 * MatrixApiException occurs, tryReauthenticate may log in again from the stored credentials, and
 * the call is then repeated exactly once. A second failure, or a refusal to reauthenticate,
 * propagates to the caller. The add operations also log a Flurry event, built from the home
 * annotation last set on this shared instance.
 */
package com.aldevex.apis.matrix;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.aldevex.BaseApplication;
import com.aldevex.apis.MraCartInfo;
import com.aldevex.apis.MraKeyValue;
import com.aldevex.apis.matrix.MatrixHttpApi.SearchType;
import com.aldevex.apis.matrix.model.MatrixContact;
import com.aldevex.apis.matrix.model.MatrixError;
import com.aldevex.apis.mra.parsers.ContactParser;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.models.SavedSearch;
import com.aldevex.search.IHomeAnnotation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class MatrixService {

	/**
	 * Created lazily by getOrCreateInstance; the constructor is protected, so other code can still
	 * construct instances directly.
	 */
	private static MatrixService instance = null;
	private IHomeAnnotation homeAnnotation;
	private SharedPreferences prefs;
	
	protected MatrixService() {
		// Mode 0 is Context.MODE_PRIVATE; tryReauthenticate reads the same APP_PREFS file again.
		this.prefs = BaseApplication.getInstance().getSharedPreferences("APP_PREFS", 0);
	}

	
	/**
	 * Synchronized so concurrent first calls cannot create two instances.
	 */
	private static synchronized MatrixService getOrCreateInstance()
	{
		if (instance == null) {
			instance = new MatrixService();
		}

		return instance;
	}
	
	public static MatrixService getInstance()
    {
        return getOrCreateInstance();
    }
    
	
    /**
     * Sets the home annotation that is currently being interacted with. This will allow this class to get more information
     * about the listing to log to flurry.
     * @param val
     */
    public void setHomeAnnotation(IHomeAnnotation val) {
		this.homeAnnotation = val;
	}
    
    /**
     * Returns an empty map when no annotation is set, so the Flurry events are then logged without
     * listing fields.
     */
    public HashMap<String, String> getListingDetails() {
    	HashMap<String, String> listingDetails = new HashMap<String, String>();
    	
    	if(this.homeAnnotation != null) {
    		listingDetails.put("MLS ID", Integer.toString(this.homeAnnotation.getMlsId()));
    		listingDetails.put("MLS Number", this.homeAnnotation.getMlsNumber());
    		listingDetails.put("Address", this.homeAnnotation.getAddress());
    		listingDetails.put("City", this.homeAnnotation.getCity());
    		listingDetails.put("State", this.homeAnnotation.getState());
    		listingDetails.put("Zip", this.homeAnnotation.getZipCode());
    		listingDetails.put("Listing Coordinates", this.homeAnnotation.getCoordinate().toString());
    	}
    	
    	return listingDetails;
	}


	/**
	 * The pattern shared by every call below: on a MatrixApiException, retry once only if
	 * tryReauthenticate returns true, otherwise rethrow the original exception. An exception from
	 * the retry or from the relogin escapes unchanged.
	 */
	public String [] getVersions() throws AldeVexException, IOException {
    	String [] returnList;
    	MatrixHttpApi remote = new MatrixHttpApi();
    	
    	try {
    		returnList = remote.getVersions();
    	}
    	catch(MatrixApiException ex) {
    		if(tryReauthenticate(ex))
    			returnList = remote.getVersions();
    		else
    			throw ex;
    	}
    	
    	return returnList;
    }

    public SavedSearch[] getSavedSearches() throws IOException, AldeVexException {
    	SavedSearch[] returnList;
    	MatrixHttpApi remote = new MatrixHttpApi();
    	// Without a stored matrixId, -1 is sent in the URL.
    	int matrixId = prefs.getInt("matrixId", -1);
    	
    	try {
    		returnList = remote.getSavedSearches(matrixId);
    	}
    	catch (MatrixApiException ex) {
    		if(tryReauthenticate(ex))
    			returnList = remote.getSavedSearches(matrixId);
    		else
    			throw ex;
    	}
    	
    	return returnList;
	}

	public MatrixContact[] getContacts() throws AldeVexException, IOException {
    	MatrixContact[] returnList;
    	MatrixHttpApi remote = new MatrixHttpApi();
    	int matrixId = prefs.getInt("matrixId", -1);
    	
    	try {
    		returnList = remote.getContacts(matrixId);
    	}
    	catch (MatrixApiException ex) {
    		if(tryReauthenticate(ex))
    			returnList = remote.getContacts(matrixId);
    		else
    			throw ex;
    	}
    	
    	return returnList;
	}


	public String[] getSavedSearchIds(String savedSearchId) throws AldeVexException, IOException {
    	MraKeyValue[] returnList;
		MatrixHttpApi remote = new MatrixHttpApi();
		
    	try {
			returnList = remote.getSearchResults(SearchType.SAVED_SEARCH, String.valueOf(savedSearchId));
    	}
    	catch(MatrixApiException ex) {
    		if(tryReauthenticate(ex))
    			returnList = remote.getSearchResults(SearchType.SAVED_SEARCH, String.valueOf(savedSearchId));
    		else
    			throw ex;
    	}

		// The raw key/value results are reduced to a String array by MraKeyValue.getIdValues.
		String[] listingKeys = MraKeyValue.getIdValues(returnList);
		return listingKeys;
	}
	
	public MatrixContact getContact(int contactId) throws AldeVexException, IOException {
		MatrixContact contact = null;
		MatrixHttpApi remote = new MatrixHttpApi();
		
    	try {
    		contact = remote.getContact(contactId);
    	}
    	catch(MatrixApiException ex) {
    		if(tryReauthenticate(ex))
    			contact = remote.getContact(contactId);
    		else
    			throw ex;
    	}
		
		return contact;
	}


	/**
	 * Carts may come from the brand config rather than the server, in which case no
	 * MatrixApiException, and so no retry, can occur.
	 */
	public MraCartInfo[] getCarts() throws AldeVexException, IOException {
		MraCartInfo[] returnList;
		MatrixHttpApi remote = new MatrixHttpApi();
		int matrixId = prefs.getInt("matrixId", -1);
		
    	try {
    		returnList = remote.getCarts(matrixId);
    	}
    	catch (MatrixApiException ex) {
    		if(tryReauthenticate(ex))
    			returnList = remote.getCarts(matrixId);
    		else
    			throw ex;
    	}
		
		return returnList;
	}

	public String[] getCartContentIds(String cartNumber) throws AldeVexException, IOException {
		MraKeyValue[] returnList;
		MatrixHttpApi remote = new MatrixHttpApi();
		int matrixId = prefs.getInt("matrixId", -1);
		
		try {
			returnList = remote.getSearchResults(SearchType.CART_CONTENTS, cartNumber, matrixId);
		}
		catch (MatrixApiException ex) {
    		if(tryReauthenticate(ex))
    			returnList = remote.getSearchResults(SearchType.CART_CONTENTS, cartNumber, matrixId);
    		else
    			throw ex;
    	}

		String[] listingKeys = MraKeyValue.getIdValues(returnList);
		return listingKeys;
	}
	
	public String[] getContactCartContentIds(int contactId)
		throws AldeVexException, IOException {
		MraKeyValue[] returnList;
		MatrixHttpApi remote = new MatrixHttpApi();
		
		try {
			returnList = remote.getSearchResults(SearchType.CART_CONTENTS_FOR_CONTACT, String.valueOf(contactId));
		}
		catch (MatrixApiException ex) {
    		if(tryReauthenticate(ex))
    			returnList = remote.getSearchResults(SearchType.CART_CONTENTS_FOR_CONTACT, String.valueOf(contactId));
    		else
    			throw ex;
    	}


		String[] listingKeys = MraKeyValue.getIdValues(returnList);
		return listingKeys;
	}
	
	public String[] getAutoEmailIds(String autoEmailId)
		throws AldeVexException, IOException {
		MraKeyValue[] returnList;
		MatrixHttpApi remote = new MatrixHttpApi();
		
		try {
			returnList = remote.getSearchResults(SearchType.AUTO_EMAILS, String.valueOf(autoEmailId));
		}
		catch (MatrixApiException ex) {
    		if(tryReauthenticate(ex))
    			returnList = remote.getSearchResults(SearchType.AUTO_EMAILS, String.valueOf(autoEmailId));
    		else
    			throw ex;
    	}

		String[] listingKeys = MraKeyValue.getIdValues(returnList);
		return listingKeys;
	}

	public String[] getContactPossibilityIds(int contactId)
		throws AldeVexException, IOException {

		MraKeyValue[] returnList;
		MatrixHttpApi remote = new MatrixHttpApi();
		
		try {
			returnList = remote.getSearchResults(SearchType.CONTACT_POSSIBILITIES, String.valueOf(contactId));
		}
		catch (MatrixApiException ex) {
    		if(tryReauthenticate(ex))
    			returnList = remote.getSearchResults(SearchType.CONTACT_POSSIBILITIES, String.valueOf(contactId));
    		else
    			throw ex;
    	}

		String[] listingKeys = MraKeyValue.getIdValues(returnList);
		return listingKeys;
	}
	
	public String[] getContactFavoriteIds(int contactId)
		throws AldeVexException, IOException {

		MraKeyValue[] returnList;
		MatrixHttpApi remote = new MatrixHttpApi();
		
		try {
			returnList = remote.getSearchResults(SearchType.CONTACT_FAVORITES, String.valueOf(contactId));
		}
		catch (MatrixApiException ex) {
    		if(tryReauthenticate(ex))
    			returnList = remote.getSearchResults(SearchType.CONTACT_FAVORITES, String.valueOf(contactId));
    		else
    			throw ex;
    	}

		String[] listingKeys = MraKeyValue.getIdValues(returnList);
		return listingKeys;
	}

	public void addListingToFolder(String cartId, String listingId)
		throws IOException, AldeVexException {

		MatrixHttpApi remote = new MatrixHttpApi();
		int matrixId = prefs.getInt("matrixId", -1);
		try {
			// cartId must be numeric; Integer.parseInt throws NumberFormatException otherwise,
			// before any request is sent.
			remote.addToGeneralCart(matrixId, Integer.parseInt(cartId), listingId);
		}
		catch (MatrixApiException ex) {
    		if(tryReauthenticate(ex))
    			remote.addToGeneralCart(matrixId, Integer.parseInt(cartId), listingId);
    		else
    			throw ex;
    	}
		// Logged only after the add succeeds, whether on the first attempt or the retry.
		FlurryAgent.logEvent("ListingAddedToFolder", getListingDetails());
	}

	public void addListingToContact(String contactId, String folderId, String listingId) throws IOException, AldeVexException {
		MatrixHttpApi remote = new MatrixHttpApi();

		try {
			remote.addToContactCart(Integer.parseInt(contactId), Integer.parseInt(folderId), listingId);
		}
		catch (MatrixApiException ex) {
    		if(tryReauthenticate(ex))
    			remote.addToContactCart(Integer.parseInt(contactId), Integer.parseInt(folderId), listingId);
    		else
    			throw ex;
    	}
		
		// The map is a fresh copy each call, so adding the contact id does not affect other
		// events.
		HashMap<String, String> listingDetails = this.getListingDetails();
		listingDetails.put("Contact Id", contactId);
		FlurryAgent.logEvent("ListingAddedToContact", listingDetails);
	}

	public MatrixContact createContact(String firstName, String lastName, String email,
			String phoneHome, String phoneOffice, String phoneMobile)
			throws IOException, AldeVexException {
		
		String json = null;
		MatrixHttpApi remote = new MatrixHttpApi();
		int matrixId = prefs.getInt("matrixId", -1);
		
		try {
			json = remote.addContact(matrixId, firstName, lastName, email, phoneHome, phoneOffice, phoneMobile);
		}
		catch (MatrixApiException ex) {
    		if(tryReauthenticate(ex))
    			json = remote.addContact(matrixId, firstName, lastName, email, phoneHome, phoneOffice, phoneMobile);
    		else
    			throw ex;
    	}
		
		// The server's response body is expected to be a contact JSON, which is parsed just like
		// the result of getContact.
		Log.d("Matrix", json);
		
		ContactParser cp = new ContactParser();
		// getBytes uses the platform default charset, unlike MatrixHttpApi's UTF-8 stream helper.
		InputStream stream = new ByteArrayInputStream(json.getBytes());
		MatrixContact contact = cp.parse(stream);
		
		return contact;
	}

	public void updateContact(int id, String firstName, String lastName, String email,
			String phoneHome, String phoneOffice, String phoneMobile)
			throws IOException, AldeVexException {
		
		MatrixHttpApi remote = new MatrixHttpApi();
		
		try {
			remote.updateContact(id, firstName, lastName, email, phoneHome, phoneOffice, phoneMobile);
		}
		catch (MatrixApiException ex) {
    		if(tryReauthenticate(ex))
    			remote.updateContact(id, firstName, lastName, email, phoneHome, phoneOffice, phoneMobile);
    		else
    			throw ex;
    	}
	}
	
	
	/**
	 * Returns true only after a successful relogin, and only for a MatrixApiException whose error
	 * number is NOT_AUTHENTICATED. A failed login throws out of here instead of returning false,
	 * and the login result is discarded.
	 */
	private boolean tryReauthenticate(Exception ex) throws AldeVexException, IOException
	{
		boolean attemptReauthenticate = false;
		
		if(ex instanceof MatrixApiException) {
			MatrixApiException apiEx = (MatrixApiException) ex;
			// A MatrixApiException built from a message alone has a null error, so only exceptions
			// that carry a MatrixError can be compared here.
			if(apiEx.getError().getErrorNumber() == MatrixError.Type.NOT_AUTHENTICATED.getErrorNumber())
				attemptReauthenticate = true;
		}
		
		if(!attemptReauthenticate)
			return attemptReauthenticate;
		
		//Try to Reauthenticate
    	Log.e("Matrix", "Matrix Not Authenticated Error", ex);
    	SharedPreferences userPrefs = BaseApplication.getInstance().getSharedPreferences("APP_PREFS", 0);
    	// The default equals the cutoff computed slightly later, so a missing dateLoggedIn always
    	// fails the check below.
    	long dateLoggedIn = userPrefs.getLong("dateLoggedIn", System.currentTimeMillis() - (6 * 3600 * 1000));
    	
    	String username = userPrefs.getString("username", "");
    	String password = userPrefs.getString("password", "");
    	
    	//If their credentials is blank or they haven't logged in for more then 6 hours, stop here
    	if(dateLoggedIn <= (System.currentTimeMillis() - (6 * 3600 * 1000)) 
    		|| TextUtils.isEmpty(username)
    		|| TextUtils.isEmpty(password) )
    	{
    		attemptReauthenticate = false;
    	}
    	else {
    		//Attempt to login
    		new MatrixHttpApi().login(username, password);
    		
    		attemptReauthenticate = true;
    		
    		Log.d("Matrix", "Automatic reauthentication was successful!");
    	}
    	
    	return attemptReauthenticate;
	}
}
