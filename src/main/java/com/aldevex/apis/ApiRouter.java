/*
 * Routes contact, cart, saved-search, listing-id and photo operations to one of four listing back
 * ends (Spark, Fusion, Matrix or the MRA HTTP API), chosen by flags read from BrandConfig. Each
 * public method checks the flags in its own fixed order and uses only the first enabled back end,
 * and that order differs between methods, so enabling several flags can send different calls to
 * different services. Spark calls share the page cursor and last-page flag held by the SparkApi
 * singleton, which the paging methods read and advance. It also holds static helpers for
 * error-message lookup, title-casing, stream and string conversion, and MD5 hex hashing.
 */
package com.aldevex.apis;

import com.aldevex.R;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.JsonNode;
import com.aldevex.apis.fusion.Fusion;
import com.aldevex.apis.fusion.exceptions.LoginException;
import com.aldevex.apis.fusion.model.FusionContact;
import com.aldevex.apis.matrix.MatrixApiException;
import com.aldevex.apis.matrix.MatrixService;
import com.aldevex.apis.matrix.model.MatrixError;
import com.aldevex.apis.mra.MraHttpApi;
import com.aldevex.apis.spark.SparkAPIClientException;
import com.aldevex.apis.spark.SparkApi;
import com.aldevex.apis.spark.core.ApiParameter;
import com.aldevex.apis.spark.core.SparkResponse;
import com.aldevex.apis.spark.models.Base;
import com.aldevex.apis.spark.models.Contact;
import com.aldevex.apis.spark.models.Photo;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.models.SavedSearch;
import com.aldevex.search.IHomeAnnotation;
import com.aldevex.search.OptionList;
import com.aldevex.tasks.LoadPropertiesTask;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiRouter {
    private static final String TAG = ApiRouter.class.getSimpleName();
    /**
     * Single shared router, created lazily by getInstance.
     */
    private static ApiRouter instance = null;
    /**
     * The four flags are read once, when the instance is built, so later changes to BrandConfig do
     * not change routing. Fusion and Matrix count as enabled whenever their API root setting is
     * present, whatever its value.
     */
    private boolean sparkEnabled = BrandConfig.getInstance().getBoolean("mraSparkApiEnabled");
    private boolean mraEnabled = BrandConfig.getInstance().getBoolean("mraApiEnabled");
    private boolean fusionEnabled = BrandConfig.getInstance().getString("mraFusionApiRoot") != null;
    private boolean matrixEnabled = BrandConfig.getInstance().getString("mraMatrixApiRoot") != null;
    /**
     * Protected so callers go through getInstance, while subclasses can still be made.
     */
    protected ApiRouter() {}

    /**
     * Builds the router on the first call and returns that same object on every later call.
     */
    public static ApiRouter getInstance() {
        if (instance == null) {
            instance = new ApiRouter();
        }
        return instance;
    }

    public boolean isSparkEnabled() {
        return this.sparkEnabled;
    }

    public boolean isAnyApiEnabled() {
        return this.sparkEnabled || this.fusionEnabled || this.matrixEnabled || this.mraEnabled;
    }

    public boolean isFusionOrMatrixEnabled() {
        return this.fusionEnabled || this.matrixEnabled;
    }

    public boolean isFusionEnabled() {
        return this.fusionEnabled;
    }

    public boolean isFusionOrSparkEnabled() {
        return this.fusionEnabled || this.sparkEnabled;
    }

    public boolean isFusionDisabled() {
        return !fusionEnabled;
    }

    public boolean isMraEnabled() {
        return this.mraEnabled;
    }

    /**
     * Returns listing ids for a cart or saved search, or folder names under Fusion when idOrName
     * is empty. The order checked is Fusion, Matrix, Spark, then MRA. If no back end is enabled
     * the result is null rather than an empty list.
     */
    public ArrayList<String> listIdsForSearch(String idOrName, LoadPropertiesTask.Search searchType) throws Exception {
        ArrayList<String> ids = new ArrayList<String>();
        if (fusionEnabled) {
            Fusion fusion = Fusion.getInstance();
            // With Fusion, an empty idOrName switches the result from listing ids to the list of
            // folder names.
            if (TextUtils.isEmpty(idOrName)) {
                ids = fusion.getFolderNames();
            } else {
                //list all properties on the specified folder
                String[] tempIds = fusion.fetchListingIds(idOrName);
                Collections.addAll(ids, tempIds);
            }

        } else if (matrixEnabled) {
            MatrixService matrix = MatrixService.getInstance();
            // Matrix handles only the Cart and SavedSearch search types; any other type returns
            // the empty list.
            if (searchType == LoadPropertiesTask.Search.Cart) {
                String[] tempIds = matrix.getCartContentIds(idOrName);
                Collections.addAll(ids, tempIds);

            } else if (searchType == LoadPropertiesTask.Search.SavedSearch) {
                String[] tempIds = matrix.getSavedSearchIds(idOrName);
                Collections.addAll(ids, tempIds);
            }

        } else if (sparkEnabled) {
            // Spark loop: each pass reads the shared page cursor, fetches that page of listings
            // matching the saved search, sorted by descending list price, and stores the next page
            // number back on SparkApi.
            boolean isLastPage = false;
            SparkApi sparkApi = SparkApi.getInstance();
            int page = 0;
            while(!isLastPage) {
                page = sparkApi.getPage();
                Map<ApiParameter, String> sparkParams = SparkApi.buildPageParams(page);
                sparkParams.put(ApiParameter._orderby, "-ListPrice");
                // idOrName is placed inside single quotes in the filter text as given, with no
                // escaping.
                sparkParams.put(ApiParameter._filter, "SavedSearch eq '" + idOrName + "'");
                SparkResponse response = SparkApi.getInstance().get("/listings", sparkParams);
                JsonNode httpResults = response.getResponseNode().get("Pagination");
                JsonNode dValues = response.getResults();

                // stop when there is no pagination data, the last page was reached or page 6 was loaded
                if (httpResults == null || page >= httpResults.path("TotalPages").asInt() || page >= 6) {
                    isLastPage = true;
                }

                // The ids of the current page are still added after the stop flag is set, because
                // the loop checks the flag only at the top. For example, with page 2 and
                // TotalPages 2, page 2's ids are added, the cursor becomes 3, and the loop ends.
                JsonNode dvalue;
                for (int i = 0; i < dValues.size(); i++) {
                    dvalue = dValues.get(i);
                    ids.add(dvalue.path("Id").asText());
                }

                page++;
                sparkApi.setPage(page);
            }

        } else if (mraEnabled && isMraEnabled()) {
            // MRA uses the saved-search results for SavedSearch and the cart listing keys for
            // every other search type.
            if (searchType == LoadPropertiesTask.Search.SavedSearch) {
                ids = new ArrayList<String>(Arrays.asList(MraHttpApi.getInstance().getSavedSearchResults(idOrName)));
            } else {
                ids = new ArrayList<String>(Arrays.asList(MraHttpApi.getInstance().getCartListingKeys(idOrName)));
            }
        } else {
            ids = null;
        }
        return ids;
    }

    /**
     * Adds one listing to a contact's cart or to a folder, trying Matrix, then Fusion, then MRA. A
     * non-empty contactId selects the contact cart. Matrix uses mlsNumber, Fusion uses the MLS
     * number from homeAnnotation, and MRA uses only mlsNumber. With only Spark enabled nothing
     * happens.
     */
    public void addToCart(IHomeAnnotation homeAnnotation, String mlsNumber, String contactId, String folderOrContactCartName) throws Exception {
        if (matrixEnabled) {
            MatrixService matrix = MatrixService.getInstance();
            matrix.setHomeAnnotation(homeAnnotation);
            if (!TextUtils.isEmpty(contactId)) {
                matrix.addListingToContact(contactId, folderOrContactCartName, mlsNumber);
            } else {
                matrix.addListingToFolder(folderOrContactCartName, mlsNumber);
            }

        } else if (fusionEnabled) {
            Fusion fusion = Fusion.getInstance();
            if (!TextUtils.isEmpty(contactId)) {
                // Fusion maps the cart name to a CartType before adding the listing to the
                // contact.
                Fusion.CartType cartType = Fusion.CartType.getCartType(folderOrContactCartName);
                fusion.addListingToContact(homeAnnotation.getMlsNumber(), contactId, cartType);

            } else {
                fusion.addListingToFolder(homeAnnotation.getMlsNumber());
            }

        } else if (mraEnabled) {
            MraHttpApi.getInstance().addToCart(mlsNumber);
        }
    }

    /**
     * Loads one contact, trying Spark, then Fusion, then Matrix, then MRA, and returns null if
     * none is enabled. Fusion and Matrix require contactId to parse as an int.
     */
    public IMraContact getContact(String contactId) throws Exception {
        if (sparkEnabled) {
            SparkApi sparkApi = SparkApi.getInstance();
            IMraContact contact = sparkApi.getContactService().getContact(contactId);
            ArrayList<SavedSearch> savedSearches = new ArrayList<SavedSearch>();
            try {
                // The contact's saved searches are fetched in a second request. If it fails with
                // SparkAPIClientException, the error is logged and the contact is returned without
                // them.
                SparkResponse response = sparkApi.get("/contacts/" + contactId + "/savedsearches", null);
                savedSearches = addSavedSearches(savedSearches, response);
                contact.setSavedSearches(savedSearches);
            } catch (SparkAPIClientException e) {
                Log.e(TAG, "/contacts/" + contactId + "/savedsearches exception -> ", e);
            }
            return contact;

        } else if (fusionEnabled) {
            // Fusion error handling: if mraFusionApiForceSessionOut is true, any failure is
            // rethrown. Otherwise a LoginException leads to one re-login and one retry, and any
            // other exception is swallowed, so the method falls through to return null.
            Fusion fusion = Fusion.getInstance();
            try {
                return fusion.getContact(Integer.parseInt(contactId));
            } catch (Exception e) {
                Log.e(TAG, "Error calling Fusion web service", e);
                if (BrandConfig.getInstance().getBoolean("mraFusionApiForceSessionOut")) {
                    throw e;
                } else {
                    // re-authenticate and retry once
                    if (e instanceof LoginException) {
                        // The retry is outside the try block, so a second failure propagates to
                        // the caller.
                        fusion.loginSavedAgent(false);
                        return fusion.getContact(Integer.parseInt(contactId));
                    }
                }
            }
        } else if (matrixEnabled) {
            MatrixService matrix = MatrixService.getInstance();
            return matrix.getContact(Integer.parseInt(contactId));

        } else if (mraEnabled) {
            MraHttpApi api = MraHttpApi.getInstance();
            return api.getContact(contactId);
        }
        return null;
    }

    /**
     * Always uses Matrix, whatever the flags. It fills the contact's cart ids in place and returns
     * the same object. A Matrix or IO failure is printed and leaves the cart unchanged. A
     * non-numeric id throws NumberFormatException, which is not caught here.
     */
    public IMraContact loadCart(IMraContact contact) {
        try {
            MatrixService matrix = MatrixService.getInstance();
            ArrayList<String> ids = new ArrayList<String>();
            String[] tempIds = matrix.getContactCartContentIds(Integer.parseInt(contact.getId()));
            Collections.addAll(ids, tempIds);
            contact.setCart(ids);

        } catch (AldeVexException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return contact;
    }

    /**
     * Same pattern as loadCart, filling the contact's possibility ids from Matrix.
     */
    public IMraContact loadPossibilities(IMraContact contact) {
        try {
            MatrixService matrix = MatrixService.getInstance();
            ArrayList<String> ids = new ArrayList<String>();
            String[] tempIds = matrix.getContactPossibilityIds(Integer.parseInt(contact.getId()));
            Collections.addAll(ids, tempIds);
            contact.setPossibilities(ids);

        } catch (AldeVexException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return contact;
    }

    /**
     * Same pattern as loadCart, filling the contact's favorite ids from Matrix.
     */
    public IMraContact loadFavorites(IMraContact contact) {
        try {
            MatrixService matrix = MatrixService.getInstance();
            ArrayList<String> ids = new ArrayList<String>();
            String[] tempIds = matrix.getContactFavoriteIds(Integer.parseInt(contact.getId()));
            Collections.addAll(ids, tempIds);
            contact.setFavorites(ids);

        } catch (AldeVexException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return contact;
    }

    /**
     * Returns contacts from the first enabled back end in the order Spark, Fusion, Matrix, MRA, or
     * null if none is enabled. Under Spark only one page is returned per call, and repeated calls
     * page forward through the shared cursor.
     */
    public ArrayList<IMraContact> getContacts() throws Exception {
        ArrayList<IMraContact> contacts = null;

        if (sparkEnabled) {
            SparkApi sparkApi = SparkApi.getInstance();
            int page = sparkApi.getPage();
            Log.d(TAG, "Loading more data from page: " + page);
            SparkResponse response = sparkApi.get("/contacts", SparkApi.buildPageParams(page));
            page++;
            // The cursor is advanced before the comparison. For example, reading page 1 of 2 sets
            // the cursor to 2, and 2 >= 2 marks the last page.
            boolean isLastPage = page >= response.getResponseNode().get("Pagination").get("TotalPages").asInt();
            sparkApi.setLastPage(isLastPage);
            sparkApi.setPage(page);
            contacts = new ArrayList<IMraContact>(response.getResultsAs(Contact.class));

        } else if (fusionEnabled) {
            Fusion fusion = Fusion.getInstance();
            contacts = new ArrayList<IMraContact>(Arrays.asList(fusion.getContacts()));

        } else if (matrixEnabled) {
            MatrixService matrix = MatrixService.getInstance();
            contacts = new ArrayList<IMraContact>(Arrays.asList(matrix.getContacts()));

        } else if (mraEnabled) {
            MraHttpApi api = MraHttpApi.getInstance();
            contacts = new ArrayList<IMraContact>(Arrays.asList(api.getContacts()));
        }
        return contacts;
    }

    /**
     * Returns the agent's carts. Spark returns one page per call and advances the shared cursor
     * the same way getContacts does. Fusion logs an error and returns null, Matrix and MRA return
     * their full lists directly, and with no back end enabled the result is null.
     */
    public ArrayList<MraCartInfo> getCarts() throws Exception {
        ArrayList<MraCartInfo> carts = null;
        if (sparkEnabled) {
            MraCartInfo newCart;
            SparkApi sparkApi = SparkApi.getInstance();
            String id;
            String name;
            int numberOfListings;
            int page = sparkApi.getPage();
            SparkResponse response = sparkApi.get("/listingcarts", SparkApi.buildPageParams(page));
            carts = new ArrayList<MraCartInfo>();
            JsonNode dValues = response.getResults();
            JsonNode dValue;
            page++;
            boolean isLastPage = page >= response.getResponseNode().get("Pagination").get("TotalPages").asInt();
            sparkApi.setLastPage(isLastPage);
            sparkApi.setPage(page);
            for (int i = 0; i < dValues.size(); i++) {
                dValue = dValues.get(i);
                // Each Spark cart result must carry Id, Name and ListingCount, because get() is
                // called on each of them directly.
                id = dValue.get("Id").asText();
                name = dValue.get("Name").asText();
                numberOfListings = dValue.get("ListingCount").asInt();
                newCart = new MraCartInfo(id, name, numberOfListings);
                carts.add(newCart);
            }

        } else if (fusionEnabled) {
            Log.e(TAG, "Fusion doesn't support getCarts() call");

        } else if (matrixEnabled) {
            MatrixService matrix = MatrixService.getInstance();
            return new ArrayList<MraCartInfo>(Arrays.asList(matrix.getCarts()));

        } else if (mraEnabled) {
            MraHttpApi api = MraHttpApi.getInstance();
            return new ArrayList<MraCartInfo>(Arrays.asList(api.getCartContents()));
        }
        return carts;
    }

    /**
     * A null id makes saveContact take its new-contact path in every back end.
     */
    public IMraContact createContact(String firstName, String lastName, String email, String homePhone, String workPhone, String cellPhone) throws Exception {
        return saveContact(null, firstName, lastName, email, homePhone, workPhone, cellPhone);
    }

    /**
     * Creates a contact when contactId is null or empty, and updates it otherwise. Returns the
     * resulting contact, or null if no back end is enabled. Fusion, Matrix and MRA need a numeric
     * id for updates where they parse it.
     */
    public IMraContact saveContact(String contactId, String firstName, String lastName, String email, String homePhone, String workPhone, String cellPhone) throws Exception {
        IMraContact contact = null;
        boolean isNewContact = TextUtils.isEmpty(contactId);

        if (sparkEnabled) {
            if (isNewContact) {
                JSONObject data = new JSONObject();
                data.put("DisplayName", firstName + " " + lastName);//plus space -> ' '
                data.put("GivenName", firstName);
                data.put("FamilyName", lastName);
                data.put("PrimaryEmail", email);

                JSONObject wrapper  =  new JSONObject();
                wrapper.put("D", data);
                // Spark creates the contact in two steps. The POST sends the name and email, and
                // the new Id read from its results is used for a PUT that adds the three phone
                // numbers. If the POST fails, the PUT is never sent.
                SparkResponse response = SparkApi.getInstance().post("/contacts", wrapper.toString(), null);

                // second call: PUT /contacts/{id}
                JSONObject data2 = new JSONObject();
                data2.put("HomePhoneNumber", homePhone);
                data2.put("WorkPhoneNumber", workPhone);
                data2.put("MobilePhoneNumber", cellPhone);

                JSONObject wrapper2 =  new JSONObject();
                wrapper2.put("D", data2);

                contactId = response.getResults().get("Id").asText();
                SparkApi.getInstance().put("/contacts/" + contactId, wrapper2.toString(), null);

            } else {
                // PUT /contacts/{id}
                JSONObject data3 = new JSONObject();
                data3.put("DisplayName", firstName + " " + lastName);//plus space -> ' '
                data3.put("GivenName", firstName);
                data3.put("FamilyName", lastName);
                data3.put("PrimaryEmail", email);

                data3.put("HomePhoneNumber", homePhone);
                data3.put("WorkPhoneNumber", workPhone);
                data3.put("MobilePhoneNumber", cellPhone);

                JSONObject wrapper3 =  new JSONObject();
                wrapper3.put("D", data3);

                SparkApi.getInstance().put("/contacts/" + contactId, wrapper3.toString(), null);
            }

            // In both Spark paths the returned contact is reloaded from the server, not built from
            // the arguments.
            return SparkApi.getInstance().getContactService().getContact(contactId);

        } else if (fusionEnabled) {
            Fusion fusion = Fusion.getInstance();
            if (isNewContact) {
                contactId = fusion.createContact(firstName, lastName, email, homePhone, workPhone, cellPhone);
            } else {
                fusion.updateContact(Integer.parseInt(contactId), firstName, lastName, email, homePhone, workPhone, cellPhone);
            }
            // Fusion's contact is built locally from the arguments and the created or given id,
            // with no read-back from the server.
            contact = new FusionContact(contactId, firstName, lastName, email, homePhone, workPhone, cellPhone);

        } else if (matrixEnabled) {
            MatrixService matrix = MatrixService.getInstance();
            if (isNewContact) {
                contact = matrix.createContact(firstName, lastName, email, homePhone, workPhone, cellPhone);
            } else {
                matrix.updateContact(Integer.parseInt(contactId), firstName, lastName, email, homePhone, workPhone, cellPhone);
                // A Matrix update is followed by a fresh fetch, so the returned object reflects
                // what the server stored.
                contact = matrix.getContact(Integer.parseInt(contactId));
            }

        } else if (mraEnabled) {
            MraHttpApi api = MraHttpApi.getInstance();
            if (isNewContact) {
                contact = api.addContact(firstName, lastName, email, homePhone, workPhone, cellPhone);
            } else {
                contact = api.updateContact(contactId, firstName, lastName, email, homePhone, workPhone, cellPhone);
            }
        }
        return contact;
    }

    /**
     * Deletes a contact on Spark or Fusion. Matrix and MRA only log an error, and no exception is
     * thrown.
     */
    public void deleteContact(String contactId) throws Exception {
        if (sparkEnabled) {
            SparkApi.getInstance().delete("/contacts/" + contactId, null);
        } else if (fusionEnabled) {
            Fusion.getInstance().deleteContact(Integer.parseInt(contactId));
        } else if (matrixEnabled) {
            Log.e(TAG, "Matrix doesn't support deleting contacts");
        } else if (mraEnabled) {
            Log.e(TAG, "MRA API doesn't support deleting contacts");
        }
    }

    /**
     * Returns saved searches in the order Fusion, Matrix, Spark, MRA, or null if none is enabled.
     * Under Spark each call returns one page and advances the shared cursor. Once the last page
     * has been reached, later calls return null until something resets the SparkApi state.
     */
    public SavedSearch[] getSavedSearches() throws Exception {
        SavedSearch[] searches = null;
        if (fusionEnabled) {
            Fusion fusion = Fusion.getInstance();
            searches = fusion.getSavedSearches();

        } else if (matrixEnabled) {
            MatrixService api = MatrixService.getInstance();
            searches = api.getSavedSearches();

        } else if (sparkEnabled) {
            SparkApi sparkApi = SparkApi.getInstance();
            int page;
            String id;
            String name;
            boolean isLastPage = sparkApi.isLastPage();
            if (!isLastPage) {
                page = sparkApi.getPage();
                SparkResponse response = sparkApi.get("/savedsearches", SparkApi.buildPageParams(page));
                ArrayList<SavedSearch> savedSearches = new ArrayList<SavedSearch>();
                ObjectMapper mapper = new ObjectMapper();
                JsonNode dValues = response.getResults();
                JsonNode dValue;
                Base savedSearchAttr;
                page++;
                for (int i = 0; i < dValues.size(); i++) {
                    dValue = dValues.get(i);
                    // Each result is converted to a generic attribute bag and cast to String for
                    // Id and Name, so a non-string value there would throw ClassCastException.
                    savedSearchAttr = mapper.convertValue(dValue, Base.class);
                    id = (String) savedSearchAttr.getAttribute("Id");
                    name = (String) savedSearchAttr.getAttribute("Name");
                    savedSearches.add(new SavedSearch(id, name));
                }
                JsonNode pagination = response.getResponseNode().get("Pagination");
                // For example, after reading page 3 the cursor becomes 4. With TotalPages 4 the
                // last-page flag is set, and the next call returns null.
                isLastPage = page >= pagination.get("TotalPages").asInt();
                sparkApi.setLastPage(isLastPage);
                sparkApi.setPage(page);
                searches = savedSearches.toArray(new SavedSearch[savedSearches.size()]);
            }

        } else if (mraEnabled) {
            MraHttpApi api = MraHttpApi.getInstance();
            searches = api.getSavedSearches();
        }
        return searches;
    }

    /**
     * Returns photo metadata for a listing, or null under Matrix, which only logs an error, or
     * when no back end is enabled.
     */
    public ArrayList<IMraPhoto> getPhotos(String listingId) throws Exception {
        ArrayList<IMraPhoto> photos = null;
        if (sparkEnabled) {
            photos = new ArrayList<IMraPhoto>();
            SparkResponse response = SparkApi.getInstance().get("/listings/" + listingId + "/photos", null);
            // iterate the results and build photo objects
            JsonNode dValues = response.getResults();
            Photo photo;
            JsonNode dValue;
            ObjectMapper mapper = new ObjectMapper();
            for (int i = 0; i < dValues.size(); i++) {
                dValue = dValues.get(i);
                // Jackson maps each Spark photo node straight onto the Photo model, which is added
                // to the list as an IMraPhoto.
                photo = mapper.convertValue(dValue, Photo.class);
                photos.add(photo);
                Log.d(TAG, "Photos info: " + photo.getId() + " | " + photo.getName() + " | " + photo.getUri300());
            }

        } else if (fusionEnabled) {
            Fusion fusion = Fusion.getInstance();
            photos = fusion.getPhotos(listingId);

        } else if (matrixEnabled) {
            Log.e(TAG, "Matrix doesn't support photo editing");

        } else if (mraEnabled) {
            MraHttpApi api = MraHttpApi.getInstance();
            photos = api.getPhotos(listingId);
        }
        return photos;
    }

    /**
     * Appends one entry per Spark result to the given list and returns that same list. A null
     * response leaves the list as it was.
     */
    private static ArrayList<SavedSearch> addSavedSearches(ArrayList<SavedSearch> savedSearches, SparkResponse response) {
        if (response != null) {
            JsonNode dValues = response.getResults();
            JsonNode dValue;
            ObjectMapper mapper = new ObjectMapper();
            Base savedSearchAttr;
            for (int i = 0; i < dValues.size(); i++) {
                dValue = dValues.get(i);
                savedSearchAttr = mapper.convertValue(dValue, Base.class);
                savedSearches.add(new SavedSearch((String) savedSearchAttr.getAttribute("Id"), (String) savedSearchAttr.getAttribute("Name")));
            }
        }
        return savedSearches;
    }

    /**
     * Uploads a local image file. Spark re-encodes the file as a 75 percent quality JPEG,
     * Base64-encodes it without line breaks, and posts it with the file name. Fusion and MRA
     * receive the path and metadata as given. Under Matrix alone nothing happens.
     */
    public void uploadPhoto(String listingId, String imagePath, String imageType, String imageName, int photoCount) throws Exception {
        if (sparkEnabled) {
            Bitmap bm = BitmapFactory.decodeFile(imagePath);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // decodeFile gives null for a missing or unreadable file, which would make this call
            // throw.
            bm.compress(Bitmap.CompressFormat.JPEG, 75, baos);
            byte[] b = baos.toByteArray();
            String encodedImage = Base64.encodeToString(b, Base64.NO_WRAP);
            // The file name is the text after the last slash, with all spaces removed. For
            // example, "/sdcard/My House.jpg" becomes "MyHouse.jpg".
            String fileName = imagePath.substring(imagePath.lastIndexOf("/") + 1);
            fileName = fileName.replaceAll(" ", "");

            JSONObject data = new JSONObject();
            data.put("Picture", encodedImage);
            data.put("FileName", fileName);
            data.put("Name", imageType);
            data.put("Caption", imageName);

            SparkApi.getInstance().post("/listings/" + listingId + "/photos", wrapPhotoPayload(data), null);

        } else if (fusionEnabled) {
            Fusion.getInstance().logResult(imagePath, photoCount, imageName, listingId);

        } else if (mraEnabled) {
            MraHttpApi api = MraHttpApi.getInstance();
            api.uploadImage(imagePath, imageType, imageName, listingId);
        }
    }

    /**
     * Changes a photo's type and caption. Spark uses listingId and photoId, Fusion uses photoId
     * and imageNumber, and MRA identifies the image by imageId.
     */
    public void updatePhoto(String listingId, String photoId, String imageType, String imageName, int imageNumber, String imageId) throws Exception {
        if (sparkEnabled) {
            JSONObject data = new JSONObject();
            data.put("Name", imageType);
            data.put("Caption", imageName);

            SparkApi.getInstance().put("/listings/" + listingId + "/photos/" + photoId, wrapPhotoPayload(data), null);

        } else if (fusionEnabled) {
            Fusion.getInstance().addNote(listingId, photoId, imageName, imageNumber);

        } else if (mraEnabled) {
            MraHttpApi api = MraHttpApi.getInstance();
            api.updateImage(imageType, imageName, listingId, imageId);
        }
    }

    /**
     * Fusion is passed imageNumber plus one, while Spark deletes by photoId and MRA by imageId.
     */
    public void deletePhoto(String listingId, String photoId, int imageNumber, String imageId) throws Exception {
        if (sparkEnabled) {
            SparkApi.getInstance().delete("/listings/" + listingId + "/photos/" + photoId, null);
        } else if (fusionEnabled) {
            Fusion.getInstance().updateStatus(listingId, imageNumber+1);
        } else if (mraEnabled) {
            MraHttpApi api = MraHttpApi.getInstance();
            api.deleteImage(listingId, imageId);
        }
    }

    /**
     * photoIds must be text in the format photoOrderPayload builds for the same back end: a JSON
     * array for Spark, which is parsed here, and the XML string for Fusion, which is passed on
     * unchanged.
     */
    public void reorderPhotos(String listingId, String photoIds) throws Exception {
        if (sparkEnabled) {
            JSONArray photos = new JSONArray(photoIds);
            JSONObject data = new JSONObject();
            data.put("Photos", photos);

            JSONObject wrapper  =  new JSONObject();
            wrapper.put("D", data);

            SparkApi.getInstance().put("/listings/" + listingId + "/photos", wrapper.toString(), null);

        } else if (fusionEnabled) {
            Fusion.getInstance().deleteItem(photoIds);
        }
    }

    /**
     * Builds the reorder text that reorderPhotos expects, keeping the list order. Spark gets a
     * JSON array of {"Id": ...} objects. Fusion gets a MoveImages XML block with 1-based shot
     * numbers, so photos with ids 7 and 9 become shots 1 and 2. Other back ends get an empty
     * string.
     */
    public String photoOrderPayload(ArrayList<IMraPhoto> photos) {
        String payload = "";
        if (sparkEnabled) {
            JSONArray photoIds = new JSONArray();
            try {
                JSONObject photo;
                for (IMraPhoto p : photos) {
                    photo = new JSONObject();
                    photo.put("Id", p.getId());
                    photoIds.put(photo);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            payload = photoIds.toString();

        } else if (fusionEnabled) {
            String changeShotNumber = "";
            for (int i = 0; i < photos.size(); i++) {
                // Ids are inserted into the XML attribute with no escaping.
                changeShotNumber += "<ChangeShotNumber SysImageId=\"" + photos.get(i).getId() + "\" NewShotNumber=\"" + (i+1) + "\"/>\n";
            }
            payload = "<MoveImages>\n" + changeShotNumber + "</MoveImages>";
        }
        return payload;
    }

    /**
     * Wraps a single photo object into the {"D": {"Photos": [photo]}} envelope that the Spark
     * photo POST and PUT calls send.
     */
    private String wrapPhotoPayload(JSONObject photo) throws JSONException {
        JSONArray photos = new JSONArray();
        photos.put(photo);

        JSONObject data = new JSONObject();
        data.put("Photos", photos);

        JSONObject wrapper  =  new JSONObject();
        wrapper.put("D", data);

        return wrapper.toString();
    }

    /**
     * Maps an exception to a string resource id for the user message, or returns -1 when no case
     * matches. The Spark session check runs first, so it applies to any exception type. A Matrix
     * NOT_AUTHENTICATED error and a Fusion inactivity code both map to the inactivity message.
     */
    public static int getErrorMessageResId(Exception e) {
        int errorMsgResId = -1;
        if (SparkApi.isSessionError(e)) {
            errorMsgResId = R.string.inactivity_login_message;
        } else if (e instanceof MatrixApiException) {
            MatrixApiException mex = (MatrixApiException) e;
            MatrixError matxErr = mex.getError();
            Log.e(TAG, matxErr.getMessage(), e);
            if (matxErr.getErrorNumber() == MatrixError.Type.NOT_AUTHENTICATED.getErrorNumber()) {
                errorMsgResId = R.string.inactivity_login_message;
            }
        } else if (e instanceof LoginException) {
            LoginException lex = (LoginException) e;
            OptionList fusionErrorList = BrandConfig.getInstance().getOptionList("mraFusionErrorList");
            // The inactivity code is the number configured for the "Inactivity" entry in the
            // brand's Fusion error list. Any other login error code gives the force-login message.
            if (lex.getErrorCode() == fusionErrorList.getOptionItemByValue("Inactivity").getNumber()) {
                errorMsgResId = R.string.inactivity_login_message;
            } else {
                errorMsgResId = R.string.force_login_message;
            }
        } else if (e instanceof AldeVexException && e.getMessage().contains("401 Authorization Required")) {
            errorMsgResId = R.string.auth_error_message;
        }
        return errorMsgResId;
    }

    /**
     * Capitalises only the first letter of each space-separated word and leaves the rest
     * unchanged. For example, "new yORK" gives "New YORK". Runs of spaces collapse, because the
     * empty words that split yields are skipped, so "a  b" gives "A B". Null or empty input gives
     * "".
     */
    public static String toTitleCase(String str) {
        String ttlCase = "";
        if (TextUtils.isEmpty(str)) {
            ttlCase = "";
        } else if (str.contains(" ")) {
            String[] words = str.split(" ");
            for (String word : words) {
                if (word.length() > 1) {
                    ttlCase += Character.toUpperCase(word.charAt(0)) + word.substring(1) + " ";
                } else if (word.length() == 1) {
                    ttlCase += Character.toUpperCase(word.charAt(0)) + " ";
                }
            }
            // Drops the single trailing space added after the last word. The length check leaves a
            // result made of no words, such as from " ", as "".
            if (ttlCase.length() > 1) {
                ttlCase = ttlCase.substring(0, ttlCase.length()-1);
            }
        } else {
            ttlCase = Character.toUpperCase(str.charAt(0)) + str.substring(1);
        }
        return ttlCase;
    }

    /**
     * Returns the string's UTF-8 bytes as an in-memory stream. Null is returned only if the UTF-8
     * encoding is reported as unsupported.
     */
    public static InputStream toUtf8Stream(String s) {
        try {
            return new ByteArrayInputStream(s.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the string content of an InputStream object
     * @param in InputStream object
     * @return String containing the contents of the stream
     */
    public static String readAll(InputStream in) {
        StringBuilder out = new StringBuilder();
        BufferedReader reader = null;
        String line;
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            // readLine drops line terminators, so lines are joined with nothing between them:
            // "a\nb" comes back as "ab". Bytes are decoded with the platform default charset. On
            // an IOException, the text read so far is returned, and the reader, along with the
            // stream it wraps, is closed in either case.
            while ((line = reader.readLine()) != null) {
                out.append(line);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioe2) {
                    ioe2.printStackTrace();
                }
            }
        }
        return out.toString();
    }


    /**
     * Returns a hexadecimal MD5 hash of the given string.
     *
     * @param string the text to hash, encoded as ISO-8859-1
     * @return hexadecimal MD5 hash of the string
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.io.UnsupportedEncodingException
     */
    public static String md5Hex(String string) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // The result is always 32 lowercase hex characters, because MD5 gives 16 bytes and toHex
        // writes two characters per byte.
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(string.getBytes("iso-8859-1"));
        byte[] hash = md5.digest();
        return toHex(hash);
    }

    /**
     * Return hexadecimal string representation of byte array.
     *
     * @param d The data
     */
    private static String toHex(byte[] d) {
        StringBuilder r = new StringBuilder();
        for (byte b : d) {
            // Writes the high nibble and then the low nibble of each byte. For example, byte 0xA3
            // is -93 as an int, so (v >>> 4) & 0xf gives 10, which is written as 'a', and b & 0xf
            // gives 3, which is written as '3', producing "a3". The mask discards the
            // sign-extended high bits.
            int v = (int)b;
            v = (v >>> 4) & 0xf;
            for (int i = 0; i < 2; i++) {
                if (v >= 0 && v <= 9) {
                    r.append((char) ('0' + v));
                } else {
                    r.append((char) ('a' + (v - 10)));
                }
                v = b & 0xf;
            }
        }
        return r.toString();
    }
}
