/*
 * Runs one listing search as an AsyncTask. doInBackground passes the FilterCriteria to buildQuery,
 * which turns them into form parameters, posts them with the brand's request headers to the
 * propertySearch service, and parses the JSON answer into Results. The listener may replace the
 * parsed listings on the background thread, and onPostExecute then reports them on the main
 * thread. An exception in the background is kept in error and reported through
 * onPropertySearchError instead of results. The task is its own Cancellable, so parseListings
 * stops once the task is cancelled, and a cancelled task reports through
 * onPropertySearchCancelled.
 */
package com.aldevex.http;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.aldevex.FilterCriteria;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.favorites.Session;
import com.aldevex.search.GeoBounds;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.IHomeAnnotation;
import com.aldevex.search.OptionItem;
import com.aldevex.search.PropertyField;
import com.aldevex.search.PropertySearchListener;
import com.aldevex.search.RangeValue;
import com.aldevex.search.SortField;
import com.aldevex.util.Cancellable;
import com.aldevex.util.MlsManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Searches the server's listings: the criteria go as a POST form, the answer is
 * {"total": n, "listings": [listing, ...]} with listings in the JSON form {@link HomeAnnotation} reads.
 */
public class PropertySearchWebService extends AsyncTask<FilterCriteria, Void, PropertySearchWebService.Results> implements Cancellable {

	static final String ROOT = "https://rest.listingdata.example";

	/**
	 * mHomeAnnotations is null when parsing was cancelled; mTotalAvailable is the server's total,
	 * read separately from the listings returned.
	 */
	public static class Results {
		public List<IHomeAnnotation> mHomeAnnotations;
		public int mTotalAvailable;
	}

	private PropertySearchListener listener;
	private FilterCriteria criteria;
	/**
	 * Set when buildQuery or the listener throws; onPostExecute checks it first, because results
	 * are null in that case.
	 */
	private Exception error;

	/**
	 * The url of a listing service for this customer: ROOT/mlsapi/name/shortcode.
	 */
	static String serviceUrl(String name) {
		BrandConfig config = BrandConfig.getInstance();
		String shortCode = config.getString("mraCustomerShortCode");
		if (TextUtils.isEmpty(shortCode)) {
			shortCode = config.getBrandName();
		}
		// For example, the name propertySearch with short code abc gives
		// ROOT/mlsapi/propertySearch/abc.
		return ROOT + "/mlsapi/" + name + "/" + shortCode;
	}

	/**
	 * Reads listing objects; null once the canceller says stop.
	 */
	static List<IHomeAnnotation> parseListings(JSONArray listings, Cancellable canceller) throws JSONException {
		List<IHomeAnnotation> result = new ArrayList<IHomeAnnotation>(listings.length());
		for (int i = 0; i < listings.length(); i++) {
			// Checked before each listing, so a cancel takes effect within one element; the
			// partial list is dropped and null is returned.
			if (canceller != null && canceller.isCancelled()) {
				return null;
			}
			result.add(new HomeAnnotation(listings.getJSONObject(i), ROOT));
		}
		return result;
	}

	public void setListener(PropertySearchListener listener) {
		this.listener = listener;
	}

	/**
	 * Blocks on the network; the task calls it on its background thread. A parameter is added only
	 * for criteria that are set, except start, which is always sent.
	 */
	public Results buildQuery(FilterCriteria filter) throws IOException, AldeVexException, JSONException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if (!TextUtils.isEmpty(filter.getMlsNumber())) {
			params.add(new BasicNameValuePair("mls", filter.getMlsNumber().toString()));
		}
		GeoBounds region = filter.getLocationSearchRegion();
		if (region != null) {
			params.add(new BasicNameValuePair("minLat", String.valueOf(region.getMinLatitude())));
			params.add(new BasicNameValuePair("minLng", String.valueOf(region.getMinLongitude())));
			params.add(new BasicNameValuePair("maxLat", String.valueOf(region.getMaxLatitude())));
			params.add(new BasicNameValuePair("maxLng", String.valueOf(region.getMaxLongitude())));
		}
		if (!TextUtils.isEmpty(filter.getAgent())) {
			params.add(new BasicNameValuePair("agent", filter.getAgent()));
		}
		if (!TextUtils.isEmpty(filter.getLocationSearchCityOrZipCode())) {
			params.add(new BasicNameValuePair("cityOrZip", filter.getLocationSearchCityOrZipCode()));
		}
		addOptions(params, "status", filter.getOptionValues(PropertyField.PROPERTY_STATUS));
		addOptions(params, "type", filter.getOptionValues(PropertyField.PROPERTY_TYPE));
		RangeValue price = filter.getRangeValue(PropertyField.PRICE);
		if (price != null) {
			// NO_MIN and NO_MAX mark an open end of the range and add no parameter: a minimum of
			// 200000 with no maximum sends only minPrice=200000.
			if (price.getIntMinValue() != RangeValue.NO_MIN) {
				params.add(new BasicNameValuePair("minPrice", String.valueOf(price.getIntMinValue())));
			}
			if (price.getIntMaxValue() != RangeValue.NO_MAX) {
				params.add(new BasicNameValuePair("maxPrice", String.valueOf(price.getIntMaxValue())));
			}
		}
		RangeValue beds = filter.getRangeValue(PropertyField.BEDROOMS);
		// Bedrooms and bathrooms send only their minimum.
		if (beds != null && beds.getIntMinValue() != RangeValue.NO_MIN) {
			params.add(new BasicNameValuePair("minBeds", String.valueOf(beds.getIntMinValue())));
		}
		RangeValue baths = filter.getRangeValue(PropertyField.BATHROOMS);
		if (baths != null && baths.getIntMinValue() != RangeValue.NO_MIN) {
			params.add(new BasicNameValuePair("minBaths", String.valueOf(baths.getIntMinValue())));
		}
		String[] uids = filter.getPropertyUids();
		if (uids != null && uids.length > 0) {
			params.add(new BasicNameValuePair("uids", TextUtils.join(",", uids)));
		}
		if (filter.isFavoritesOnly()) {
			// The favourites search also sends the session's stored e-mail and password values.
			params.add(new BasicNameValuePair("favorites", "1"));
			params.add(new BasicNameValuePair("email_address", Session.CredentialField.EMAIL.getValue()));
			params.add(new BasicNameValuePair("password", Session.CredentialField.PASSWORD.getValue()));
		}
		if (!TextUtils.isEmpty(filter.getSavedSearchId())) {
			params.add(new BasicNameValuePair("savedSearch", filter.getSavedSearchId()));
		}
		// Only the first sort field is sent, and currentMls goes out only together with a sort.
		SortField sort = filter.getSortField(0);
		if (sort != null) {
			params.add(new BasicNameValuePair("sort", sort.name));
			params.add(new BasicNameValuePair("order", sort.order == SortField.SortOrder.DESCENDING ? "desc" : "asc"));
			params.add(new BasicNameValuePair("currentMls", String.valueOf(MlsManager.getInstance().getCurrentMlsId())));	// first in the MlsId order
		}
		params.add(new BasicNameValuePair("start", String.valueOf(filter.getResultsStartIndex())));
		if (filter.getSearchResultsSize() > 0) {
			// A size of 0 or less sends no size parameter.
			params.add(new BasicNameValuePair("size", String.valueOf(filter.getSearchResultsSize())));
		}

		SimpleHttpApi api = new SimpleHttpApi(BaseHttpApi.createClient());
		HttpPost post = api.createPost(serviceUrl("propertySearch"), params.toArray(new NameValuePair[params.size()]));
		BrandConfig.getInstance().addRequestHeaders(post);
		// An answer that is not JSON, or that lacks total or listings, throws; doInBackground
		// stores the exception in error.
		JSONObject answer = new JSONObject(api.executeForString(post));

		Results results = new Results();
		results.mTotalAvailable = answer.getInt("total");
		results.mHomeAnnotations = parseListings(answer.getJSONArray("listings"), this);
		return results;
	}

	/**
	 * Joins the selected options' values with commas: values Active and Pending give
	 * status=Active,Pending. A null or empty list adds nothing.
	 */
	private static void addOptions(List<NameValuePair> params, String name, List<OptionItem> options) {
		if (options != null && !options.isEmpty()) {
			List<String> values = new ArrayList<String>();
			for (OptionItem option : options) {
				values.add(option.getValue());
			}
			params.add(new BasicNameValuePair(name, TextUtils.join(",", values)));
		}
	}

	@Override
	protected Results doInBackground(FilterCriteria... params) {
		// Kept so that every callback can report which criteria it belongs to.
		criteria = params[0];
		try {
			Results results = buildQuery(criteria);
			if (listener != null && results.mHomeAnnotations != null) {
				// The listener runs on this background thread, and the list it returns replaces
				// the parsed one. It is skipped when parsing was cancelled.
				results.mHomeAnnotations = listener.onProcessPropertySearchResults(criteria, results.mHomeAnnotations, results.mTotalAvailable);
			}
			return results;
		}
		catch (Exception e) {
			error = e;
			// A null result means a failure; onPostExecute reads error instead.
			return null;
		}
	}

	@Override
	protected void onPostExecute(Results results) {
		// Runs on the main thread; without a listener the outcome is dropped.
		if (listener != null) {
			if (error != null) {
				listener.onPropertySearchError(criteria, error);
			}
			else {
				listener.onPropertySearchCompleted(criteria, results.mHomeAnnotations, results.mTotalAvailable);
			}
		}
	}

	@Override
	protected void onCancelled(Results results) {
		// AsyncTask calls this instead of onPostExecute once the task has been cancelled.
		if (listener != null) {
			listener.onPropertySearchCancelled(criteria);
		}
	}
}
