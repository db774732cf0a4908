package com.aldevex.apis.fusion;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.aldevex.BaseApplication;
import com.aldevex.apis.IMraPhoto;
import com.aldevex.apis.MraKeyValue;
import com.aldevex.apis.fusion.exceptions.GeneralException;
import com.aldevex.apis.fusion.exceptions.LoginException;
import com.aldevex.apis.fusion.model.FusionContact;
import com.aldevex.apis.fusion.model.FusionHomeAnnotation;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.models.AgentInfo;
import com.aldevex.models.SavedSearch;
import com.aldevex.search.IHomeAnnotation;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class Fusion {
	private static final String TAG = Fusion.class.getSimpleName();
	private static Fusion instance = null;

	/**
	 * Ensure that we have a valid instance of the Fusion class.
	 * @return A singleton instance the Fusion class.
	 */
	private static synchronized Fusion ensureInstance() {

		// The check and the creation sit inside this synchronized method, so threads that call at
		// the same time still share one Fusion.
		if(instance == null) {
			instance = new Fusion();
		}

		return instance;
	}

	/**
	 * Accessor for the singleton instance of the Fusion class.
	 * @return A singleton instance the Fusion class.
	 */
	public static Fusion getInstance() {
		return ensureInstance();
	}

	private IHomeAnnotation homeAnnotation;

	/**
	 * Returns an empty map when no listing is held, so callers can always pass the result on.
	 * Otherwise getCoordinate() must be non-null, or building the map throws a
	 * NullPointerException.
	 */
	public HashMap<String, String> getListingDetails() {
		HashMap<String, String> details = new HashMap<String,String>();

		if (homeAnnotation != null) {
			details.put("MLS ID", Integer.toString(homeAnnotation.getMlsId()));
			details.put("MLS Number", homeAnnotation.getMlsNumber());
			details.put("Address", homeAnnotation.getAddress());
			details.put("City", homeAnnotation.getCity());
			details.put("State", homeAnnotation.getState());
			details.put("Zip", homeAnnotation.getZipCode());
			details.put("Listing Coordinates", homeAnnotation.getCoordinate().toString());
		}

		return details;
	}

	/**
	 * Retrieve the saved searches for the current agent.
	 * @return A collection of SavedSearch objects representing
	 * the saved searches for the current agent.
	 */
	public SavedSearch[] getSavedSearches() throws IOException, AldeVexException, SAXException, ParserConfigurationException, LoginException, GeneralException {
		// The stored agent ID is read each time this is called, so a change saved under
		// "mraAgentId" takes effect on the next call.
		SharedPreferences prefs = BaseApplication.getInstance().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
		// If no agent ID is stored, an empty ID is sent rather than failing here. Pending searches
		// are always left out on this path.
		String agentId = prefs.getString("mraAgentId", "");

		return fetchSavedSearches(agentId, false);
	}

	/**
	 * Retrieve the saved searches for the specified agent.
	 * @param agentId The ID of the agent whose saved searches
	 * should be fetched.
	 * @return A collection of SavedSearch objects representing
	 * the saved searches for the specified agent.
	 */
	public SavedSearch[] fetchSavedSearches(String agentId, boolean includePending) throws IOException, AldeVexException, SAXException, ParserConfigurationException, LoginException, GeneralException {
		FusionApi api = new FusionApi();
		ArrayList<SavedSearch> results = api.getSavedSearches(agentId, includePending);

		// The array is sized to the list, so toArray fills it and returns it without making
		// another.
		return results.toArray(new SavedSearch[results.size()]);
	}

	public String[] fetchListingIds(String agentId) throws SAXException, ParserConfigurationException, IOException, AldeVexException, LoginException, GeneralException {
		// A null results argument is passed through to searchListings unchanged.
		return fetchListingIds(agentId, null);
	}

	/**
	 * Perform a search for the specified criteria and return the resulting collection
	 * of object.
	 * @param folder The name of a folder to pull results against.
	 * @return A collection of strings representing the results of the search.
	 */
	public String[] fetchListingIds(String folder, String results) throws SAXException, ParserConfigurationException, IOException, AldeVexException, LoginException, GeneralException {
		FusionApi api = new FusionApi();
		ArrayList<String> searchResults = api.searchListings(folder, results);

		return searchResults.toArray(new String[searchResults.size()]);
	}

	/**
	 * Fetch the current set of contacts.
	 * @return A collection of Contact objects representing the current
	 * set of contacts.
	 */
	public FusionContact[] getContacts() throws SAXException, ParserConfigurationException, IOException, AldeVexException, LoginException, GeneralException {
		FusionApi api = new FusionApi();
		ArrayList<FusionContact> fusionClients = api.getClients();
		FusionContact[] clients;

		// Only the count is logged, never the contact data.
		Log.d(TAG, "Contacts Size: "+fusionClients.size());

		clients = fusionClients.toArray(new FusionContact[fusionClients.size()]);

		return clients;
	}

	/**
	 * Create a new contact using the supplied information.
	 * @param firstName The first name of the contact.
	 * @param lastName The last name of the contact.
	 * @param email The email address of the contact.
	 * @param phone The telephone number of the contact.
	 * @param address The street address of the contact.
	 * @return A contact ID representing the newly created contact.
	 */
	public String createContact(String firstName, String lastName, String email, String phone, String address, String searchCriteria) throws SAXException, ParserConfigurationException, IOException, AldeVexException, LoginException, GeneralException {
		FusionApi api = new FusionApi();
		return api.addClient(firstName, lastName, email, phone, address, searchCriteria);
	}

	/**
	 * Update an existing contact using the supplied information.
	 * @param clientId The ID of the contact to be updated.
	 * @param firstName The first name of the contact.
	 * @param lastName The last name of the contact.
	 * @param email The email address of the contact.
	 * @param phone The telephone number of the contact.
	 * @param address The street address of the contact.
	 * @return A value indicating the success or failure of the contact update.
	 */
	public boolean updateContact(int clientId, String firstName, String lastName, String email, String phone, String address, String searchCriteria) throws SAXException, ParserConfigurationException, IOException, AldeVexException, LoginException, GeneralException {
		FusionApi api = new FusionApi();
		String results = api.updateClient(clientId, firstName, lastName, email, phone, address, searchCriteria);
		boolean updated;

		// Only a case-insensitive "success" counts, so "SUCCESS" is true. Any other text is false,
		// and a null reply throws.
		if(results.equalsIgnoreCase("success")) {
			updated = true;
		} else {
			updated = false;
		}

		return updated;
	}

	/**
	 * Delete an existing contact using the supplied information.
	 * @param clientId The ID of the contact to be deleted.
	 * @return A value indicating the success or failure of the contact delete.
	 */
	public boolean deleteContact(int clientId) throws SAXException, ParserConfigurationException, IOException, AldeVexException, LoginException, GeneralException {
		FusionApi api = new FusionApi();
		String results = api.deleteContact(clientId);
		boolean deleted;

		// Same rule as an update: only a case-insensitive "success" reports the delete as done.
		if(results.equalsIgnoreCase("success")) {
			deleted = true;
		} else {
			deleted = false;
		}

		return deleted;
	}

	/**
	 * Fetch the contact object for the contact with the specified ID.
	 * @param contactId The ID of the contact to fetch.
	 * @return A Contact object for the supplied ID.
	 */
	public FusionContact getContact(int contactId) throws AldeVexException, IOException, SAXException, ParserConfigurationException, LoginException, GeneralException {
		FusionApi api = new FusionApi();
		// The int ID is sent as its decimal text, so 42 becomes "42".
		return api.getClientPreview(Integer.toString(contactId));
	}

	/**
	 * Authenticate an Fusion agent against the Fusion database.
	 * @param username The username for the Fusion agent.
	 * @param password The password for the Fusion agent.
	 * @param pin The PIN for the Fusion agent.
	 * @return A representation of the agent on success.
	 */
	public AgentInfo loginAgent(String username, String password, String pin, boolean force) throws SAXException, ParserConfigurationException, IOException, AldeVexException, NoSuchAlgorithmException, LoginException, GeneralException {
		AgentInfo agent = null;
		FusionApi api = new FusionApi();

		agent = api.login(username, password, pin, force);

		return agent;
	}

	/**
	 * Login the user with the saved credentials.
	 */
	public AgentInfo loginSavedAgent(boolean force) throws SAXException, ParserConfigurationException, IOException, AldeVexException, NoSuchAlgorithmException, LoginException, GeneralException {
		// The login values are read from the same "APP_PREFS" file as the agent ID. Any missing
		// value becomes an empty string and is still sent, so the server decides whether the login
		// fails.
		SharedPreferences prefs = BaseApplication.getInstance().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
		String username = prefs.getString("username", "");
		String password = prefs.getString("password", "");
		String pin = prefs.getString("PIN", "");
		return loginAgent(username, password, pin, force);
	}

	/**
	 * Retrieve the details for the listing with the specified unique
	 * database ID.
	 * @param listingId The unique database ID of the listing.
	 * @return An object containing the details for the listing with the
	 * specified listing ID.
	 */
	public FusionHomeAnnotation getHomeAnnotation(String listingId) throws SAXException, ParserConfigurationException, IOException, AldeVexException, LoginException, GeneralException {
		// Each value in this brand bundle is a field name to request. The key names only matter
		// for picking the flag set below.
		Bundle fieldMapping = BrandConfig.getInstance().getBundle("mraFusionConfig");

		// Each field becomes "name|1|0|flag,". Only ListingStatus gets a final flag of 1. For
		// example, {Price:"LP", ListingStatus:"ST"} gives "LP|1|0|0,ST|1|0|1" once the trailing
		// comma is dropped. Bundle key order is not fixed, so the field order may vary.
		String fieldsToFetch = "";
		for(String key : fieldMapping.keySet()) {
			if(key.equals("ListingStatus")) {
				fieldsToFetch += fieldMapping.getString(key) + "|1|0|1,";
			} else {
				fieldsToFetch += fieldMapping.getString(key) + "|1|0|0,";
			}
		}

		// This removes the last comma. An empty bundle leaves a length of 0, and substring(0, -1)
		// then throws StringIndexOutOfBoundsException.
		fieldsToFetch = fieldsToFetch.substring(0, fieldsToFetch.length()-1);

		FusionApi api = new FusionApi();
		HashMap<String, String> fieldValues = api.getListingFieldValues(listingId, fieldsToFetch, false);

		// The reply must contain "sysid", or split throws a NullPointerException. Only the part
		// before the first colon is used, so "123:45" gives "123". A value with no colon is used
		// whole.
		String sysid = fieldValues.get("sysid");
		String[] identifiers = sysid.split(":");

		return new FusionHomeAnnotation(identifiers[0], fieldValues);
	}

	public boolean saveSearch(String folderName, HashMap<String, String> searchCriteria, boolean emailResults) throws IOException, AldeVexException, SAXException, LoginException, ParserConfigurationException, GeneralException {
		FusionApi api = new FusionApi();
		String results = api.updateListing(folderName, searchCriteria, emailResults);

		// The saved search counts as stored only when the reply is a case-insensitive "success".
		if(results.equalsIgnoreCase("success")) {
			return true;
		} else {
			return false;
		}
	}

	public boolean removeSavedSearch(String folderName) throws IOException, AldeVexException, SAXException, LoginException, ParserConfigurationException, GeneralException {
		boolean removed = false;
		FusionApi api = new FusionApi();
		String results = api.deleteRecord(folderName);

		// The result stays false unless the reply is exactly "success", ignoring case.
		if(results.equalsIgnoreCase("success")) {
			removed = true;
		}

		return removed;
	}

	public ArrayList<IMraPhoto> getPhotos(String listingId) throws SAXException, ParserConfigurationException, IOException, AldeVexException, LoginException, GeneralException {
		FusionApi api = new FusionApi();
		// The listing ID is first turned into its logical keys. Only the first key is used for
		// images, and an empty array throws ArrayIndexOutOfBoundsException.
		String[] keys = api.resolveLogicalKey(listingId);

		return api.getListingImages(keys[0]);
	}

	public ArrayList<MraKeyValue> getKeyValues() throws SAXException, ParserConfigurationException, IOException, AldeVexException, LoginException, GeneralException {
		FusionApi api = new FusionApi();
		return api.getViewPictures();
	}

	public enum CartType {
		Favorite,
		Note,
		Possibility,
		Recommended,
		Reject;

		/**
		 * The names are matched ignoring case. "rejected", not "reject", maps to Reject. No name
		 * gives Note, and an unknown name returns null. A null cartName throws a
		 * NullPointerException.
		 */
		public static CartType getCartType(String cartName) {
			CartType type;

			if( cartName.equalsIgnoreCase("favorite") ) {
				type = CartType.Favorite;
			} else if( cartName.equalsIgnoreCase("recommended") ) {
				type = CartType.Recommended;
			} else if( cartName.equalsIgnoreCase("possibility") ) {
				type = CartType.Possibility;
			} else if (cartName.equalsIgnoreCase("rejected") ) {
				type = CartType.Reject;
			} else {
				type = null;
			}

			return type;
		}
	}

	public void logResult(String logicalKey, int imageLabel, String fileName, String label) throws IOException, AldeVexException, SAXException, LoginException, ParserConfigurationException, GeneralException {
		FusionApi api = new FusionApi();
		String results = api.uploadImage(logicalKey, imageLabel, fileName, label);
		// The server reply is logged only, so an upload result is never checked by the caller.
		Log.d(TAG, results);
	}

	public void updateStatus(String logicalKey, int uploadStatus) throws IOException, AldeVexException, SAXException, LoginException, ParserConfigurationException, GeneralException {

		FusionApi api = new FusionApi();
		api.deleteImage(logicalKey, uploadStatus);
	}

	public void addNote(String imageKey, String fileName, String label, int labelNumber) throws SAXException, ParserConfigurationException, IOException, AldeVexException, GeneralException, LoginException {
		FusionApi api = new FusionApi();
		// The XML is built first and then sent as a separate call. Both calls use the same api
		// instance.
		String xml = api.buildModifyImageXml(imageKey, fileName, label, labelNumber);

		api.modifyImageNameAndComments(xml);
	}

	public void deleteItem(String keys) throws IOException, AldeVexException, SAXException, ParserConfigurationException, LoginException, GeneralException {
		FusionApi api = new FusionApi();
		api.moveImages(keys);
	}

	public ArrayList<String> getFolderNames() throws SAXException, ParserConfigurationException, IOException, AldeVexException, GeneralException, LoginException {
		FusionApi api = new FusionApi();
		return api.getMyFolderPropertyIds();
	}

	public void addListingToFolder(String folderId) throws SAXException, ParserConfigurationException, IOException, AldeVexException, GeneralException, LoginException {
		FusionApi api = new FusionApi();
		// A folder add uses contact "0", no cart type, and a true flag. The contact path below
		// passes false instead.
		api.addToCart(folderId, "0", (CartType) null, true);

		// The event is logged only after addToCart returns. If addToCart throws, nothing is
		// logged.
		HashMap<String, String> flurryParams = getListingDetails();
		com.flurry.android.FlurryAgent.logEvent("ListingAddedToFolder", flurryParams);
	}

	public void addListingToContact(String folderId, String contactId, CartType type) throws SAXException, ParserConfigurationException, IOException, AldeVexException, GeneralException, LoginException {
		FusionApi api = new FusionApi();
		api.addToCart(folderId, contactId, type, false);

		HashMap<String, String> flurryParams = getListingDetails();
		// Both values go into the event map, so contactId and type must be non-null. A null type
		// throws here, after the listing has already been added to the cart.
		flurryParams.put("Contact Id", contactId);
		flurryParams.put("Cart type", type.toString());
		com.flurry.android.FlurryAgent.logEvent("ListingAddedToContact", flurryParams);
	}
}
