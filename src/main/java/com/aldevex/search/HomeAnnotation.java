package com.aldevex.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.config.BrandConfig;
import com.aldevex.util.ValueConverter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeAnnotation implements Parcelable, IHomeAnnotation {

	//======================================
	// CONSTANTS
	//======================================
	private final static String PROPERTY_IMAGE_EXTENSION = ".jpg";
	private final static String PRICE_REDUCE_DATE = "PriceReduceDate";
	private final static String 
	THEME_COLOR_OPEN_HOUSE = "Open House",
	THEME_COLOR_FEATURED = "Featured",
	THEME_COLOR_NEW = "New",
	THEME_COLOR_REDUCED = "Reduced",
	THEME_COLOR_FORECLOSED = "Foreclosed";
	private final static String 
	MARKER_DEFAULT = "defaultImage", 
	MARKER_PREVIOUSLY_SELECTED = "previouslySelectedImage", 
	MARKER_OPEN_HOUSE = "openHouseImage", 
	MARKER_FEATURED = "featuredImage", 
	MARKER_NEW_LISTING = "newListingImage", 
	MARKER_PRICE_REDUCED = "priceReducedImage", 
	MARKER_CONTINGENCY = "contingencyImage",
	MARKER_FORECLOSED = "foreclosedImage", 
	MARKER_NEW_CONSTRUCTION = "newConstructionImage", 
	MARKER_PROPERTY_STATUS = "propertyStatusImages", 
	MARKER_PROPERTY_TYPE = "propertyTypeImages";
	private final static String NO_PROPERTY_IMAGE = "no-photo-available";
	private static final int MARKER_INACTIVE_COLOR = 0xFFA7A7A7;
	private final static long serialVersionUID = -4999173480438562216L;
	// Widths of property images available on the server
	private static final int SERVER_IMAGE_URL_WIDTHS[] = new int[] { 133, 266, 480, 960, 1024, 2048 };
	// Corresponding size parameters for property image URL on the server.
	private static final String IMAGE_URL_SIZE_PARAMS[] = new String[] { "s", "s2x", "m", "m2x", "l", "l2x" };

	//======================================
	// STATIC VARIABLES
	//======================================
	// Mapping of Json property names to property fields
	private static Map <String, String> mJsonFieldMap = null;

	//======================================
	// MEMBER VARIABLES
	//======================================
	// Coordinates of the property.
	private Coordinate coordinate;
	private String roundedCoordinates;			// Latitude and longitude rounded to 4 decimal places
	// Various URLs
	private String url;							// URL to the full property details
	private String emailToFriendUrl;			// URL to email property to friend or agent
	private String requestAShowingUrl;			// URL to request a showing
	// Address
	private String address;
	private String city;
	private String state;
	private String zipCode;
	// Property info
	private String mlsNumber;
	private int mlsId;
	protected int listingPrice;
	private int bedrooms;
	private double bathrooms;
	private double acres;
	private int finishedSquareFeet;
	private String propertyStyle;
	private int yearBuilt;
	private String listingAgentId;
	private String broker;
	private boolean isFeatured;				// Whether this property has been featured or not
	private boolean isNew;					// Whether this property is a new listing or not
	private boolean isContingency;
	// Property images;
	private String imageUrl;
	private String propertyUid;
	private String alternateUid;
	private int imageCount;
	private int imageWidth;
	private int imageHeight;	
	// Other info specific to search results
	private int id18;
	private String foreclosureStatus;
	private String status;
	private String soldDate;
	private Date date;
	private Date listDate;
	protected OptionItem propertyType;
	private ArrayList<String> openHouseDates;
	private ArrayList<String> brokerOpenHouseDates;
	// Sub-annotations for grouped properties
	private ArrayList<IHomeAnnotation> subAnnotations;

	protected boolean isFavorite;

	// Additional fields from the configured search field list
	private Map <String, Boolean> extraBooleanFields;
	private Map <String, Double> extraDoubleFields;
	private Map <String, Date> extraDateFields;
	private Map <String, List<String>> extraStringFields;

	//======================================
	// INITIALIZATION/CONSTRUCTORS
	//======================================

	protected final static DecimalFormat twoDigitFormatter = new DecimalFormat();
	static {
		// Bathrooms are shown with up to two decimals and no trailing zeros: 2.0 gives "2", 2.5
		// gives "2.5", and 2.125 gives "2.12" under DecimalFormat's half-even rounding.
		twoDigitFormatter.setMinimumFractionDigits(0);
		twoDigitFormatter.setMaximumFractionDigits(2);
	}

	public HomeAnnotation()
	{
		super();
		openHouseDates = new ArrayList<String>();
		brokerOpenHouseDates = new ArrayList<String>();
		subAnnotations = new ArrayList<IHomeAnnotation>();
		coordinate = new Coordinate(0.0, 0.0);

		extraBooleanFields = new HashMap<String, Boolean>();
		extraDoubleFields = new HashMap<String, Double>();
		extraDateFields = new HashMap<String, Date>();
		extraStringFields = new HashMap<String, List<String>>();
	}

	public HomeAnnotation(Parcel in) throws JSONException
	{
		super();
		openHouseDates = new ArrayList<String>();
		brokerOpenHouseDates = new ArrayList<String>();
		subAnnotations = new ArrayList<IHomeAnnotation>();

		// Fields are read in the same order writeToParcel writes them: strings first, then
		// coordinates, doubles, dates as longs, ints, the property type number, three flag bytes,
		// the two date lists, the four extra-field maps, the favorite flag and the sub-annotation
		// list. Any change must be made in both places.
		url = in.readString();
		requestAShowingUrl = in.readString();
		emailToFriendUrl = in.readString();
		address = in.readString();
		city = in.readString();
		state = in.readString();
		zipCode = in.readString();
		mlsNumber = in.readString();
		imageUrl = in.readString();
		propertyUid = in.readString();
		alternateUid = in.readString();
		propertyStyle = in.readString();
		listingAgentId = in.readString();
		broker = in.readString();
		foreclosureStatus = in.readString();
		status = in.readString();
		soldDate = in.readString();
		Double latitude = Double.valueOf(in.readDouble());
		Double longitude = Double.valueOf(in.readDouble());
		roundedCoordinates = in.readString();
		bathrooms = in.readDouble();
		acres = in.readDouble();
		Long mDate = Long.valueOf(in.readLong());
		Long mListDate = Long.valueOf(in.readLong());
		mlsId = in.readInt();
		listingPrice = in.readInt();
		imageWidth = in.readInt();
		imageHeight = in.readInt();
		imageCount = in.readInt();
		bedrooms = in.readInt();
		finishedSquareFeet = in.readInt();
		yearBuilt = in.readInt();
		id18 = in.readInt();
		setPropertyType(in.readInt());
		isFeatured = in.readByte() == 1;
		isNew = in.readByte() == 1;
		isContingency = in.readByte() == 1;
		in.readStringList(openHouseDates);
		in.readStringList(brokerOpenHouseDates);
		extraBooleanFields = new HashMap<String, Boolean>();
		in.readMap(extraBooleanFields, Boolean.class.getClassLoader());
		extraDoubleFields = new HashMap<String, Double>();
		in.readMap(extraDoubleFields, Double.class.getClassLoader());
		extraDateFields = new HashMap<String, Date>();
		in.readMap(extraDateFields, Date.class.getClassLoader());
		extraStringFields = new HashMap<String, List<String>>();
		in.readMap(extraStringFields, String.class.getClassLoader());
		isFavorite = in.readByte() == 1;
		in.readList(subAnnotations, HomeAnnotation.class.getClassLoader());

		coordinate = new Coordinate(latitude, longitude);
		date = new Date(mDate.longValue());
		listDate = new Date(mListDate.longValue());
	}

	public HomeAnnotation(HomeAnnotation toCopy)
	{
		super();
		openHouseDates = new ArrayList<String>();
		brokerOpenHouseDates = new ArrayList<String>();
		subAnnotations = new ArrayList<IHomeAnnotation>();

		coordinate = toCopy.getCoordinate();
		roundedCoordinates = toCopy.getRoundedCoordinates();
		url = toCopy.getUrl();
		requestAShowingUrl = toCopy.getRequestAShowingUrl();
		emailToFriendUrl = toCopy.getEmailToFriendUrl();
		address = toCopy.getAddress();
		city = toCopy.getCity();
		state = toCopy.getState();
		zipCode = toCopy.getZipCode();
		mlsNumber = toCopy.mlsNumber;
		mlsId = toCopy.getMlsId();
		listingPrice = toCopy.getListingPrice();
		imageUrl = toCopy.getImageUrl();
		propertyUid = toCopy.getPropertyUid();
		alternateUid = toCopy.getAlternateUid();
		imageCount = toCopy.getImageCount();
		imageWidth = toCopy.getImageWidth();
		imageHeight = toCopy.getImageHeight();
		bedrooms = toCopy.getBedrooms();
		bathrooms = toCopy.getBathrooms();
		acres = toCopy.getAcres();
		finishedSquareFeet = toCopy.getFinishedSquareFeet();
		yearBuilt = toCopy.getYearBuilt();
		propertyStyle = toCopy.getPropertyStyle();
		listingAgentId = toCopy.getListingAgentId();
		broker = toCopy.getBroker();		
		isFeatured = toCopy.isFeatured;
		foreclosureStatus = toCopy.getForeclosureStatus();
		status = toCopy.getStatus();
		propertyType = toCopy.getPropertyType();
		isNew = toCopy.isNew;
		soldDate = toCopy.getSoldDate();
		isFavorite = toCopy.isFavorite;
		isContingency = toCopy.isContingency;
		listDate = toCopy.getListDate();
		openHouseDates = new ArrayList<String>(toCopy.getOpenHouseDates());
		brokerOpenHouseDates = new ArrayList<String>(toCopy.getBrokerOpenHouseDates());
		subAnnotations = new ArrayList<IHomeAnnotation>(toCopy.getSubAnnotations());
		date = toCopy.getDate();
		id18 = toCopy.getId18();

		extraBooleanFields = new HashMap<String, Boolean>();
		extraBooleanFields.putAll(toCopy.extraBooleanFields);
		extraDoubleFields = new HashMap<String, Double>();
		extraDoubleFields.putAll(toCopy.extraDoubleFields);
		extraDateFields = new HashMap<String, Date>();
		extraDateFields.putAll(toCopy.extraDateFields);
		extraStringFields = new HashMap<String, List<String>>();
		extraStringFields.putAll(toCopy.extraStringFields);
	}

	public HomeAnnotation(JSONObject dataObject, String baseUrl) throws JSONException
	{
		super();
		openHouseDates = new ArrayList<String>();
		brokerOpenHouseDates = new ArrayList<String>();
		subAnnotations = new ArrayList<IHomeAnnotation>();

		BrandConfig brandConfig = BrandConfig.getInstance();

		extraBooleanFields = new HashMap<String, Boolean>();
		extraDoubleFields = new HashMap<String, Double>();
		extraDateFields = new HashMap<String, Date>();
		extraStringFields = new HashMap<String, List<String>>();

		id18 = 0;
		date = null;

		// Get the coordinates first
		coordinate = new Coordinate(ValueConverter.toDouble(dataObject.get("lt")), ValueConverter.toDouble(dataObject.get("ln")));
		setRoundedCoordinates(coordinate);

		// Get the other fields
		Map<String, String> jsonFields = getJsonAnnotationFieldMap();
		for (Iterator<String> iter = dataObject.keys(); iter.hasNext(); )
		{
			String tag = iter.next();
			String propertyName = jsonFields.get(tag);
			if (propertyName != null)
			{
				Object value = dataObject.get(tag);
				// Only keys present in the field map are applied. Unknown JSON keys are skipped.
				if (value != null)
				{
					PropertyField field = PropertyField.fromString(propertyName);
					switch (field)
					{
					// These fields are handled above
					case LATITUDE:
					case LONGITUDE:
						break;
					case OPEN_HOUSE_DATES:
						// Open house arrays are read only when the open house search option is
						// enabled; otherwise the lists stay empty.
						if (brandConfig.getBoolean("mraSearchCriteriaOpenHouseOption"))
						{
							openHouseDates.clear();
							JSONArray subjectArray = dataObject.optJSONArray(tag);
							// A non-array value under the open house key yields a null array, so
							// the list is left empty.
							for (int i = 0; subjectArray != null && i < subjectArray.length(); i++)
								openHouseDates.add(subjectArray.getString(i));
						}
						break;
					case BROKER_OPEN_HOUSE_DATES:
						if (brandConfig.getBoolean("mraSearchCriteriaOpenHouseOption"))
						{
							brokerOpenHouseDates.clear();
							JSONArray subjectArray = dataObject.optJSONArray(tag);
							for (int i = 0; subjectArray != null && i < subjectArray.length(); i++)
								brokerOpenHouseDates.add(subjectArray.getString(i));
						}
						break;
					default:
						setValue(field, propertyName, value);
						break;
					}
				}
			}
		}
	}

	/**
	 * Get the Json field map based on branding configuration
	 * @return  The pair of Json field names and their corresponding annotation fields
	 */
	public static Map <String, String> getJsonAnnotationFieldMap()
	{
		// The map is built once and then reused. Brand config search fields are read only on that
		// first call. Config entries are put last, so a config JSON name can replace a built-in
		// key.
		if (mJsonFieldMap == null)
		{
			mJsonFieldMap = new HashMap<String, String>();

			mJsonFieldMap.put("mlsId", PropertyField.MLS_ID.getName());
			mJsonFieldMap.put("mls", PropertyField.MLS.getName());
			mJsonFieldMap.put("a", PropertyField.ADDRESS.getName());
			mJsonFieldMap.put("c", PropertyField.CITY.getName());
			mJsonFieldMap.put("s", PropertyField.STATE.getName());
			mJsonFieldMap.put("z", PropertyField.ZIPCODE.getName());
			mJsonFieldMap.put("b", PropertyField.BROKER.getName());
			mJsonFieldMap.put("aid", PropertyField.LISTING_AGENT_ID.getName());
			mJsonFieldMap.put("lt", PropertyField.LATITUDE.getName());
			mJsonFieldMap.put("ln", PropertyField.LONGITUDE.getName());
			mJsonFieldMap.put("f", PropertyField.FEATURED.getName());
			mJsonFieldMap.put("fc", PropertyField.FORECLOSURE_STATUS.getName());
			mJsonFieldMap.put("fo", PropertyField.FORECLOSED.getName());
			mJsonFieldMap.put("so", PropertyField.SOLD_DATE.getName());
			mJsonFieldMap.put("n", PropertyField.NEW_LISTING.getName());
			mJsonFieldMap.put("d", PropertyField.DATE.getName());

			// Property image fields
			mJsonFieldMap.put("i", PropertyField.IMAGE_URL.getName());
			// The following fields specify the image UID, image count
			mJsonFieldMap.put("iu", PropertyField.PROPERTY_UID.getName());
			mJsonFieldMap.put("au", PropertyField.ALTERNATE_UID.getName());
			mJsonFieldMap.put("ic", PropertyField.IMAGE_COUNT.getName());
			mJsonFieldMap.put("iw", PropertyField.IMAGE_WIDTH.getName());
			mJsonFieldMap.put("ih", PropertyField.IMAGE_HEIGHT.getName());

			// The following fields specify property detail as well as action URLs
			mJsonFieldMap.put("u", PropertyField.PROPERTY_URL.getName());
			mJsonFieldMap.put("su", PropertyField.REQUEST_SHOWING_URL.getName());
			mJsonFieldMap.put("eu", PropertyField.EMAIL_FRIEND_URL.getName());

			mJsonFieldMap.put("id", PropertyField.ID18.getName());
			mJsonFieldMap.put("fv", PropertyField.FAVORITE.getName());

			// Open house fields; only read when the open house search option is enabled
			mJsonFieldMap.put("oh", PropertyField.OPEN_HOUSE_DATES.getName());
			mJsonFieldMap.put("boh", PropertyField.BROKER_OPEN_HOUSE_DATES.getName());

			mJsonFieldMap.put("co", PropertyField.CONTINGENCY.getName());
			mJsonFieldMap.put("br", PropertyField.BEDROOMS.getName()); 
			mJsonFieldMap.put("ba", PropertyField.BATHROOMS.getName()); 
			mJsonFieldMap.put("fsf", PropertyField.SQR_FOOTAGE.getName());
			mJsonFieldMap.put("ld", PropertyField.LISTING_DATE.getName());
			mJsonFieldMap.put("lp", PropertyField.PRICE.getName());
			mJsonFieldMap.put("pt", PropertyField.PROPERTY_TYPE.getName());
			mJsonFieldMap.put("st", PropertyField.PROPERTY_STATUS.getName());
			mJsonFieldMap.put("yb", PropertyField.YEAR_BUILT.getName());
			mJsonFieldMap.put("ac", PropertyField.ACRES.getName());

			// Additional fields from the configured search field list
			ArrayList<Bundle> fieldList = BrandConfig.getInstance().getBundleList("mraSearchFieldList");
			if (fieldList != null)
			{
				for (Bundle fieldItem : fieldList)
				{
					String fieldName = fieldItem.getString("fieldName");
					String jsonName = fieldItem.getString("listingJsonName");
					if (fieldName != null && jsonName != null)
					{
						mJsonFieldMap.put(jsonName, fieldName);
					}
				}
			}
		}

		return mJsonFieldMap;
	}

	public Object clone()
	{
		return new HomeAnnotation(this);
	}

	//======================================
	// APPLICATION METHODS
	//======================================

	public void addSubAnnotation(IHomeAnnotation subAnnotation)
	{
		subAnnotations.add(subAnnotation);
	}

	public List<IHomeAnnotation> getSubAnnotations()
	{
		return subAnnotations;
	}

	public int getSubAnnotationSize()
	{
		return subAnnotations.size();
	}

	@Override
	public Coordinate getCoordinate() 
	{
		return coordinate;
	}

	public String getRoundedCoordinates()
	{
		return roundedCoordinates;
	}

	public void setCoordinate(Coordinate coordinate) {
		this.coordinate = coordinate;
	}

	
	public void setRoundedCoordinates(Coordinate coordinate)
	{
		// The coordinates are formatted to four decimals with the default locale. For example,
		// 40.123456,-75.98765 becomes "40.1235,-75.9877".
		roundedCoordinates = String.format("%.4f,%.4f", coordinate.getLatitude(), coordinate.getLongitude());
	}

	@Override
	public String getUrl() 
	{
		String val = "";
		if (url != null)
		{
			val = url;
			
			SharedPreferences settings = BaseApplication.getInstance().getSharedPreferences("APP_PREFS", 0);
			String username = settings.getBoolean("agentLoggedIn", false) ? settings.getString("username", "") : "";
			String agentId = settings.getBoolean("agentLoggedIn", false) ? settings.getString("mraAgentId", "") : "";

			// The agent username parameter is appended only when an agent is logged in and the URL
			// does not already carry it.
			if ((!TextUtils.isEmpty(username) || !TextUtils.isEmpty(agentId)) && !val.contains("agentusername="))
			{
				if (val.contains("?"))
				{
					val += "&agentusername=";
				}
				else
				{
					val += "?agentusername=";
				}
				try {
					// When the Spark API flag is on, or the username is empty, the agent ID is
					// sent instead of the username. The value is URL-encoded as UTF-8.
					val = val.concat(URLEncoder.encode(TextUtils.isEmpty(username) || BrandConfig.getInstance().getBoolean("mraSparkApiEnabled")?agentId:username, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				if (BrandConfig.getInstance().getBoolean("mraHasEditSupport")){
					val += "&editsupport=1";
				}
				// The decorated URL is stored back into url, so later calls return it without
				// decorating it again. Because equals, hashCode and compareTo use url, calling
				// getUrl can change this object's hash and ordering.
				url = val;
			}
			
		}
		return val;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getRequestAShowingUrl()
	{
		return requestAShowingUrl;
	}

	public void setRequestAShowingUrl(String requestAShowingUrl)
	{
		this.requestAShowingUrl = requestAShowingUrl;
	}

	/**
	 * The URL to email the property to friend or agent
	 */
	@Override
	public String getEmailToFriendUrl() {
		return emailToFriendUrl;
	}

	public void setEmailToFriendUrl(String emailToFriendUrl) {
		this.emailToFriendUrl = emailToFriendUrl;
	}

	@Override
	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	@Override
	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	@Override
	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	@Override
	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	@Override
	public String getMlsNumber() {
		return mlsNumber;
	}

	public void setMlsNumber(String mlsNumber) {
		this.mlsNumber = mlsNumber;
	}

	/**
	 * The MLS ID of this property
	 * @return  The MLS id
	 */
	@Override
	public int getMlsId() 
	{
		return mlsId;
	}
	
	public void setMlsId(int mlsId)
	{
		this.mlsId = mlsId;
	}

	/**
	 * The UID of this property, used to build its image URLs
	 * @return  The property UID
	 */
	@Override
	public String getPropertyUid()
	{
		return propertyUid;
	}

	/**
	 * The alternate UID of this property
	 * @return  The alternate UID
	 */
	@Override
	public String getAlternateUid()
	{
		return alternateUid;
	}

	public void setPropertyUid(String propertyUid) {
		this.propertyUid = propertyUid;
	}

	public void setAlternateUid(String alternateUid) {
		this.alternateUid = alternateUid;
	}

	@Override
	/**
	 * Returns the listing price without any leading dollar signs ($) or formatting (e.g. 123456)
	 */	public int getListingPrice() {
		return listingPrice;
	}

	@Override
	public String getListingPriceAsString() 
	{
		String val = "";
		if (isGrouped())
		{
			if (subAnnotations.size() > 0)
			{
				// Each sub-annotation's price string is stripped of "$", "," and "." before
				// parsing, so "$1,250" becomes 1250. A string that cannot be parsed counts as 0
				// and can become the minimum.
				double minPrice = Double.MAX_VALUE;
				double maxPrice = Double.MIN_VALUE;
				for (IHomeAnnotation subAnn : subAnnotations)
				{
					//remove all possible $,.,, 
					String tempPrice = subAnn.getListingPriceAsString().replace("$", "");
					tempPrice = tempPrice.replace(",", "");
					tempPrice = tempPrice.replace(".", "");

					double price = 0;
					try {
						price = Double.parseDouble(tempPrice);
					} catch (NumberFormatException nfe) {
						price = 0;
					}
					if (price < minPrice)
						minPrice = price;
					if (price > maxPrice)
						maxPrice = price;
				}
				// The result is shown as a range, for example "$100,000 - $250,000".
				DecimalFormat df = new DecimalFormat("$###,###");
				val = String.format("%s - %s", df.format(minPrice), df.format(maxPrice));
			}
		}
		else
		{
			val = "$" + ValueConverter.formatThousands(listingPrice);
		}
		return val;
	}

	@Override
	public String getMarkerListingPrice()
	{
		String val;
		if (isGrouped())
		{
			// Grouped annotations show no price on the marker.
			val = "";
		}
		else if (BrandConfig.getInstance().getBoolean("mraMapMarkerRoundDownPrice"))
		{
			// Round-down mode truncates. 1,234,567 gives floor(123.4567) = 123, then 1.23, which
			// "0.0" formats as "$1.2m". 45,999 gives "$45k", and 999 stays "$999".
			if (listingPrice >= 1000000)
				val = "$" + new DecimalFormat("0.0").format((int)Math.floor(listingPrice / 10000f) / 100f) + "m";
			else if (listingPrice >= 1000)
				val = "$" + (int)Math.floor(listingPrice / 1000f) + "k";
			else
				val = "$" + listingPrice;
		}
		else
		{
			// Round-to-nearest mode moves the thresholds down so a rounded value never reads
			// "$1000k". 999,500 gives round(99.95) = 100, then 1.0, shown as "$1.0m". 950 gives
			// "$1k", and 949 stays "$949".
			if (listingPrice >= 999500)
				val = "$" + new DecimalFormat("0.0").format(Math.round(listingPrice / 10000f) / 100f) + "m";
			else if (listingPrice >= 950)
				val = "$" + Math.round(listingPrice / 1000f) + "k";
			else
				val = "$" + listingPrice;
		}

		return val;
	}

	public void setListingPrice(String listingPrice) {
		this.listingPrice = ValueConverter.parsePrice(listingPrice);
	}

	@Override
	/**
	 * The image URL
	 */
	public String getImageUrl() 
	{
		return imageUrl;
	}

	/**
	 * The first image for the hub image.
	 * @param width		The width in pixel space equivalent
	 * @param height	The height in pixel space equivalent
	 */	
	public String getImageUrl(int width, int height)
	{
		return getImageUrl(width, height, 0, false);
	}

	
	@Override
	public String getImageUrl(int width, int height, int index, boolean forMarker) {
		// Markers use the smallest image that covers the width; other views use the largest image
		// that does not exceed it.
		String sizeParam = forMarker ? getMinImageUrlSizeParam(width, height) : getMaxImageUrlSizeParam(width, height);
		return getImageUrl(sizeParam, index);
	}

	@Override
	public String getImageUrl(String sizeParam, int index) 
	{
		String val = imageUrl;

		if (imageUrl == null || imageUrl.contains(NO_PROPERTY_IMAGE))
			val = null;
		else if (propertyUid != null && index < imageCount)
		{
			BrandConfig brandConfig = BrandConfig.getInstance();
			String baseUrl = brandConfig.getString("mraPropertyImageBaseUrl");
			// With no base image URL configured, the web image URL from the listing is returned as
			// is.
			if (baseUrl != null && baseUrl.length() != 0)
			{
				StringBuilder urlBuilder = new StringBuilder(baseUrl);		// If no base image URL is specified, just use the image web URL
				if (!baseUrl.endsWith("/"))
					urlBuilder.append('/');
				urlBuilder.append(mlsId);
				urlBuilder.append('/');
				urlBuilder.append(sizeParam);
				urlBuilder.append('/');
				int length = propertyUid.length();
				// The image directory is the UID minus its last three characters. For example,
				// mlsId 5, size "m", UID "1234567" and index 0 give base/5/m/1234/1234567-1.jpg. A
				// UID of three characters or fewer is used whole as the directory.
				int cutoff = (length > 3) ? length - 3 : length;
				urlBuilder.append(propertyUid.substring(0, cutoff));
				urlBuilder.append('/');
				urlBuilder.append(propertyUid);
				urlBuilder.append('-');
				// Image numbers in the URL are 1-based, while index is 0-based.
				urlBuilder.append(index + 1);
				urlBuilder.append(PROPERTY_IMAGE_EXTENSION);
				val = urlBuilder.toString();
			}
		}

		return val;
	}

	/**
	 * Get the largest URL property image size parameter that is not wider than the requested width
	 * @param width			The resource width in pixel space equivalent
	 * @param height		The resource height in pixel space equivalent
	 * @return  An image URL size parameter
	 */
	protected String getMaxImageUrlSizeParam(int width, int height)
	{
		// This walks down from the widest server size to the first one not wider than the request.
		// A width of 500 gives 480 ("m"). Any width below 133 stops at index 0 and still returns
		// "s".
		int maxSizeIndex = SERVER_IMAGE_URL_WIDTHS.length - 1;
		int sizeIndex = maxSizeIndex;
		while (sizeIndex > 0)
		{
			if (SERVER_IMAGE_URL_WIDTHS[sizeIndex] > width)
				--sizeIndex;
			else
				break;
		}
		return IMAGE_URL_SIZE_PARAMS[sizeIndex];
	}

	/**
	 * Get the smallest URL property image size parameter that can accommodate the requested width
	 * @param width			The resource width in pixel space equivalent
	 * @param height		The resource height in pixel space equivalent
	 * @return  An image URL size parameter
	 */
	protected String getMinImageUrlSizeParam(int width, int height)
	{
		// This walks up from the narrowest server size to the first one at least as wide as the
		// request. A width of 500 gives 960 ("m2x"). A width over 2048 stops at the last index and
		// returns "l2x".
		int maxIndex = SERVER_IMAGE_URL_WIDTHS.length - 1;
		int sizeIndex = 0;
		while (sizeIndex < maxIndex)
		{
			if (SERVER_IMAGE_URL_WIDTHS[sizeIndex] < width)
				++sizeIndex;
			else
				break;
		}
		return IMAGE_URL_SIZE_PARAMS[sizeIndex];
	}


	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/**
	 * The number of images available for this property
	 * @return  The image count
	 */
	public int getImageCount()
	{
		return imageCount;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	}

	@Override
	public int getBedrooms() {
		return bedrooms;
	}

	public void setBedrooms(int bedrooms) {
		this.bedrooms = bedrooms;
	}

	@Override
	public double getBathrooms() {
		return bathrooms;
	}

	@Override
	public double getAcres() {
		return acres;
	}

	/**
	 * DecimalFormat is not thread-safe and this formatter is shared by all instances.
	 */
	public synchronized String getBathroomsAsString() {
		return twoDigitFormatter.format(bathrooms);
	}

	public void setBathrooms(double bathrooms) {
		this.bathrooms = bathrooms;
	}

	public void setAcres(double acres) {
		this.acres = acres;
	}

	@Override
	public int getFinishedSquareFeet() {
		return finishedSquareFeet;
	}

	@Override
	public String getFinishedSquareFeetAsString() {
		return ValueConverter.formatThousands(finishedSquareFeet);
	}

	public void setFinishedSquareFeet(int finishedSquareFeet) {
		this.finishedSquareFeet = finishedSquareFeet;
	}

	public void setFinishedSquareFeet(String finishedSquareFeet) {
		this.finishedSquareFeet = ValueConverter.parsePrice(finishedSquareFeet);
	}

	@Override
	public int getYearBuilt() {
		return yearBuilt;
	}

	public void setYearBuilt(int yearBuilt) {
		this.yearBuilt = yearBuilt;
	}

	public String getPropertyStyle() {
		return propertyStyle;
	}

	public void setPropertyStyle(String propertyStyle) {
		this.propertyStyle = propertyStyle;
	}

	/**
	 * The agent ID of the listing agent
	 */
	@Override
	public String getListingAgentId() {
		// A listing agent ID of "0" is treated as no agent and returned as "".
		return "0".equals(listingAgentId) ? "" : listingAgentId;
	}

	@Override
	public String getBroker() {
		return broker == null ? "" : broker;
	}

	public void setBroker(String broker) {
		this.broker = broker;
	}

	@Override
	public boolean isFeatured() {
		return isFeatured;
	}

	public void setFeatured(boolean isFeatured) {
		this.isFeatured = isFeatured;
	}

	public String getForeclosureStatus() {
		return foreclosureStatus;
	}

	public void setForeclosureStatus(String foreclosureStatus) {
		this.foreclosureStatus = foreclosureStatus;
	}

	@Override
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public String getSoldDate() {
		return soldDate;
	}

	public void setSoldDate(String soldDate) {
		this.soldDate = soldDate;
	}

	public boolean isFavorite() {
		return isFavorite;
	}

	public void setFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
	}

	/**
	 * Whether the property is under contingency
	 */
	public boolean isContingency()
	{
		return isContingency;
	}

	public void setContingency(boolean isContingency) 
	{
		this.isContingency = isContingency;
	}

	@Override
	public Date getListDate() {
		return listDate;
	}

	public void setListDate(Date listDate) {
		this.listDate = listDate;
	}

	@Override
	public ArrayList<String> getBrokerOpenHouseDates() {
		return brokerOpenHouseDates;
	}

	public void setBrokerOpenHouseDates(ArrayList<String> brokerOpenHouseDates) {
		this.brokerOpenHouseDates = brokerOpenHouseDates;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public void setDate(String date)
	{
		this.date = ValueConverter.toDate(date);
	}

	@Override
	/**
	 * The ID of this search result
	 */
	public int getId18() {
		return id18;
	}

	public void setId18(int id18) {
		this.id18 = id18;
	}

	@Override
	public ArrayList<String> getOpenHouseDates() {
		return openHouseDates;
	}

	public void setOpenHouseDates(ArrayList<String> openHouseDates) {
		this.openHouseDates = openHouseDates;
	}
	
	@Override
	public OptionItem getPropertyType()
	{
		return propertyType;
	}

	public void setPropertyType(OptionItem propertyType)
	{
		this.propertyType = propertyType;
	}

	public void setPropertyType(int propertyTypeInteger)
	{
		OptionList propertyTypeList = BrandConfig.getInstance().getOptionList("mraPropertyTypeList");
		if (propertyTypeList != null)
		{
			// The type is left unchanged when no property type list is configured.
			this.propertyType = propertyTypeList.getOptionItemByNumber(propertyTypeInteger);
		}
	}

	//======================================
	// OTHER METHODS
	//======================================

	/**
	 * Set a particular property field.
	 * @param field			The property field.
	 * @param fieldName     The field name. Only applicable if field is PropertyField.EXTRA_FIELD.
	 * @param value         The value.
	 */
	public void setValue(PropertyField field, String fieldName, Object value)
	{
		switch (field)
		{
		case ADDRESS:
			address = ValueConverter.toNonEmptyString(value);
			break;
		case CITY:
			city = ValueConverter.toNonEmptyString(value);
			break;
		case STATE:
			state = ValueConverter.toNonEmptyString(value);
			break;
		case ZIPCODE:
			zipCode = ValueConverter.toNonEmptyString(value);
			break;
		case MLS:
			mlsNumber = ValueConverter.toNonEmptyString(value);
			break;
		case PROPERTY_URL:
			url = ValueConverter.toNonEmptyString(value);
			if (url != null)
			{
				// Every property URL gets iphone_listing_view=1, joined with "&" if a query
				// already exists and "?" otherwise.
				url += url.indexOf('?') >= 0 ? '&' : '?';	// Handle case where the URL already contains a question mark
				url += "iphone_listing_view=1";
			}
			break;
		case REQUEST_SHOWING_URL:
			requestAShowingUrl = ValueConverter.toNonEmptyString(value);
			break;
		case EMAIL_FRIEND_URL:
			emailToFriendUrl = ValueConverter.toNonEmptyString(value);
			break;
		case LISTING_AGENT_ID:
			listingAgentId = ValueConverter.toNonEmptyString(value);
			break;
		case BROKER:
			broker = ValueConverter.toNonEmptyString(value);
			break;
		case PROPERTY_STATUS:
			status = ValueConverter.toNonEmptyString(value);
			break;
		case FORECLOSURE_STATUS:
			foreclosureStatus = ValueConverter.toNonEmptyString(value);
			break;
		case MLS_ID:
			mlsId = ValueConverter.toInt(value);
			break;
		case ID18:
			id18 = ValueConverter.toInt(value);
			break;
		case PROPERTY_UID:
			propertyUid = ValueConverter.toNonEmptyString(value);
			break;
		case ALTERNATE_UID:
			alternateUid = ValueConverter.toNonEmptyString(value);
			break;
		case IMAGE_URL:
			imageUrl = ValueConverter.toNonEmptyString(value);
			break;
		case IMAGE_COUNT:
			imageCount = ValueConverter.toInt(value);
			break;
		case IMAGE_WIDTH:
			imageWidth = ValueConverter.toInt(value);
			break;
		case IMAGE_HEIGHT:
			imageHeight = ValueConverter.toInt(value);
			break;
		case SQR_FOOTAGE:
			if (value instanceof String)
				finishedSquareFeet = ValueConverter.parsePrice((String) value);
			else
				finishedSquareFeet = ValueConverter.toInt(value);

			break;
		case YEAR_BUILT:
			yearBuilt = ValueConverter.toInt(value);
			break;
		case PRICE:
			if (value instanceof String)
				listingPrice = ValueConverter.parsePrice((String) value);	// Handle values with separators (e.g. commas)
			else
				listingPrice = ValueConverter.toInt(value);
			break;
		case BEDROOMS:
			bedrooms = ValueConverter.toInt(value);
			break;
		case PROPERTY_TYPE:
			setPropertyType(ValueConverter.toInt(value));
			break;
		case BATHROOMS:
			bathrooms = ValueConverter.toDouble(value);
			break;
		case ACRES:
			acres = ValueConverter.toDouble(value);
			break;
		case DATE:
			date = ValueConverter.toDate(value);
			// DATE fills listDate only when it is still unset. LISTING_DATE always overwrites it,
			// so an explicit listing date wins whatever order the JSON keys arrive in.
			if (listDate == null)	// In case not filled separately
			{
				listDate = date;
			}
			break;
		case LISTING_DATE:
			listDate = ValueConverter.toDate(value);
			break;
		case NEW_LISTING:
			isNew = ValueConverter.toBoolean(value);
			break;
		case FAVORITE:
			isFavorite = ValueConverter.toBoolean(value);
			break;
		case FEATURED:
			isFeatured = ValueConverter.toBoolean(value);
			break;
		case CONTINGENCY:
			isContingency = ValueConverter.toBoolean(value);
			break;
		case EXTRA_FIELD:
			{ 
				BrandConfig brandConfig = BrandConfig.getInstance();
				SearchFieldType type = brandConfig.getSearchFieldType(fieldName);
				// The extra-field type comes from the brand config for this field name. Types not
				// listed are ignored.
				switch (type)
				{
				case CHECKBOX:
					extraBooleanFields.put(fieldName, ValueConverter.toBoolean(value));
					break;
				case DATE:
					Date bpDate = ValueConverter.toDate(value);
					// Extra date values that cannot be converted are not stored, so
					// hasExtraDateField stays false for them.
					if (bpDate != null)
					{
						extraDateFields.put(fieldName, bpDate);
					}
					break;
				case MIN_RANGE:
				case MAX_RANGE:
				case MIN_MAX_RANGE:
					double dval = ValueConverter.toDouble(value);
					extraDoubleFields.put(fieldName, dval);
					break;
				case OPTION_LIST:
					String dataString = ValueConverter.toNonEmptyString(value);
					if (dataString != null)
					{
						List<String> listItems;
						String separator = null;

						// If there's a field separator specified, tokenize the subject using that separator.
						// Otherwise, use the whole subject as a single field.
						Bundle bundle = brandConfig.getSearchFieldBundle(fieldName);
						if (bundle != null)
							separator = bundle.getString("fieldSeparator");
						if (separator != null)
						{
							// The configured separator is used as a regex with trailing whitespace
							// allowed. A separator of "," turns "A, B,C" into [A, B, C]. The
							// resulting list is fixed-size.
							String fieldSeparatorRegex = separator + "\\s*";	// For spaces after comma
							listItems = Arrays.asList(dataString.split(fieldSeparatorRegex));
						}
						else
						{
							// Without a separator the whole string becomes a single-item list.
							listItems = new ArrayList<String>(1);
							listItems.add(dataString);
						}
						extraStringFields.put(fieldName, listItems);						
					}
					break;
				default:
					break;
				}
				break;
			}
		default:
			break;
		}
	}

	/**
	 * Whether or not this annotation has a given boolean field.
	 * @param fieldName		The field's name.
	 * @return true if the field exists, otherwise false.
	 */
	public boolean hasExtraBooleanField(String fieldName)
	{
		return extraBooleanFields.containsKey(fieldName);
	}

	/**
	 * Get a given boolean field.
	 * @param fieldName		The field's name.
	 * @return The field's value if it exists, otherwise false.
	 */
	public boolean getExtraBooleanField(String fieldName)
	{
		Boolean booleanField = extraBooleanFields.get(fieldName);
		return booleanField != null ? booleanField.booleanValue() : false;
	}

	/**
	 * Set a given boolean field.
	 * @param fieldName		The field name.
	 * @param value			The field value.
	 */
	public void setExtraBooleanField(String fieldName, boolean value)
	{
		extraBooleanFields.put(fieldName, value);
	}

	/**
	 * Whether or not this annotation has a given double field.
	 * @param fieldName		The field's name.
	 * @return true if the field exists, otherwise false.
	 */
	public boolean hasExtraDoubleField(String fieldName)
	{
		return extraDoubleFields.containsKey(fieldName);
	}

	/**
	 * Get a given double field. The field must exist.
	 * @param fieldName		The field's name.
	 * @return The field's value.
	 */
	public double getExtraDoubleField(String fieldName)
	{
		return extraDoubleFields.get(fieldName).doubleValue();
	}

	/**
	 * Set a given double field.
	 * @param fieldName		The field name.
	 * @param value			The field value.
	 */
	public void setExtraDoubleField(String fieldName, double value)
	{
		extraDoubleFields.put(fieldName, value);
	}

	/**
	 * Whether or not this annotation has a given date field.
	 * @param fieldName		The field's name.
	 * @return true if the field exists, otherwise false.
	 */
	public boolean hasExtraDateField(String fieldName)
	{
		return extraDateFields.containsKey(fieldName);
	}

	/**
	 * Get a given date field.
	 * @param fieldName		The field's name.
	 * @return The field's date if it exists, otherwise null.
	 */
	public Date getExtraDateField(String fieldName)
	{
		return extraDateFields.get(fieldName);
	}

	/**
	 * Set a given date field.
	 * @param fieldName		The field name.
	 * @param value			The field date.
	 */
	public void setExtraDateField(String fieldName, Date value)
	{
		extraDateFields.put(fieldName, value);
	}

	/**
	 * Whether or not this annotation has a given (string) list field.
	 * @param fieldName		The field's name.
	 * @return true if the field exists, otherwise false.
	 */
	public boolean hasExtraStringField(String fieldName)
	{
		return extraStringFields.containsKey(fieldName);
	}

	/**
	 * Get a given list (of strings) field.
	 * @param fieldName		The field's name.
	 * @return The field's list if it exists, otherwise null.
	 */
	public List<String> getExtraStringField(String fieldName)
	{
		return extraStringFields.get(fieldName);
	}

	/**
	 * Set a given (string) list field.
	 * @param fieldName		The field name.
	 * @param values		The field's list of strings.
	 */
	public void setExtraStringField(String fieldName, List<String> values)
	{
		extraStringFields.put(fieldName, values);
	}

	/**
	 * Gets the background color for a map marker. See {@link #getMarkerBackgroundColor(ThemeItem.ColorType)} for
	 * more information. 
	 * @return  The background color to use for map marker
	 */
	@Override
	public int getMarkerBackgroundColor()
	{
		return getMarkerBackgroundColor(ThemeItem.ColorType.DEFAULT, false);
	}


	/**
	 * Gets the background color for a map marker. See {@link #getMarkerBackgroundColor(ThemeItem.ColorType)} for
	 * more information. 
	 * @param selected  Whether the marker is selected
	 * @return  The background color to use for map marker
	 */
	@Override
	public int getMarkerBackgroundColor(boolean selected)
	{
		return getMarkerBackgroundColor(ThemeItem.ColorType.DEFAULT, selected);
	}

	/**
	 * Gets the background color for a map marker. See {@link #getMarkerBackgroundColor(ThemeItem.ColorType, boolean)} for
	 * more information. 
	 * @param colorType  Whether to get the normal or selected backgroud color
	 * @return  The background color to use for map marker
	 */
	@Override
	public int getMarkerBackgroundColor(ThemeItem.ColorType colorType)
	{
		return getMarkerBackgroundColor(colorType, false);
	}

	/**
	 * Gets the background color for a map marker. Tries to use the property status and type mapped to the
	 * property theme list values of the branding configuration.
	 * @param colorType  Whether to get the normal or selected background color
	 * @param selected   Whether the marker is selected
	 * @return  The background color to use for map marker
	 */
	public int getMarkerBackgroundColor(ThemeItem.ColorType colorType, boolean selected)
	{
		ThemeList themeList = BrandConfig.getInstance().getThemeList("mraPropertyThemeList");
		if (themeList != null)
		{
			int themeColor;

			// If selected, use the inactive color
			if (selected)
			{
				// A selected marker always gets the inactive gray, but only when a theme list is
				// configured; without one the result is 0.
				return MARKER_INACTIVE_COLOR;
			}

			// The following all depend on branding configuration, and so must be supported...

			// If open house...
			themeColor = themeList.getColor(THEME_COLOR_OPEN_HOUSE);
			// Priority order is open house, new, price reduced in the last week, featured,
			// foreclosed, property type, status, then the "Default" theme. A color of -1 means the
			// theme does not define that entry.
			if (themeColor != -1 && (getOpenHouseDates().size() > 0 || getBrokerOpenHouseDates().size() > 0))
			{
				return themeColor;
			}

			// If new property...
			themeColor = themeList.getColor(THEME_COLOR_NEW);
			if (themeColor != -1 && isNew)
			{
				return themeColor;
			}

			// If price reduced within the last week...
			themeColor = themeList.getColor(THEME_COLOR_REDUCED);
			if (themeColor != -1)
			{
				Date priceReducedDate = getExtraDateField(PRICE_REDUCE_DATE);
				// The window is seven days in milliseconds: 1000*60*60*24*7 = 604,800,000, which
				// still fits in an int.
				if (priceReducedDate != null && priceReducedDate.getTime() > System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 7))
				{
					return themeColor;
				}
			}

			// If featured...
			themeColor = themeList.getColor(THEME_COLOR_FEATURED);
			if (themeColor != -1 && isFeatured())
			{
				return themeColor;
			}

			// If foreclosed...
			themeColor = themeList.getColor(THEME_COLOR_FORECLOSED);
			if (themeColor != -1 && foreclosureStatus != null && foreclosureStatus.length() > 0)
			{
				return themeColor;
			}

			// Else try using property type, then status
			if (propertyType != null)
			{
				String mraPropertyType = propertyType.getValue();
				if (mraPropertyType != null)
				{
					themeColor = themeList.getColor(mraPropertyType, colorType);
					if (themeColor != -1)
						return themeColor;
				}
			}
			if (status != null)
			{
				themeColor = themeList.getColor(status, colorType);
				if (themeColor != -1)
					return themeColor; 
			}

			// Otherwise, use the default theme color
			themeColor = themeList.getColor("Default");
			if (themeColor != -1)
			{
				return themeColor;
			}

			//Returns the branded agent color if the brand is not using the default list of theme colors
			if (BrandConfig.getInstance().getBoolean("mraUseBrandedAgentForColor")){
				SharedPreferences settings = BaseApplication.getInstance()
						.getSharedPreferences("APP_PREFS", 0);
				String colorValue = settings.getString("agentHeaderColor", "");
				if (!TextUtils.isEmpty(colorValue))
					return Color.parseColor(colorValue);
			}
		}

		return 0;			// Transparent
	}

	/**
	 * Gets the label text for a map marker. Tries to use the property status and type mapped to the
	 * property theme list values of the branding configuration.
	 * @return  The label text to use for map marker, or null if labels not enabled.
	 */
	@Override
	public String getLabelText()
	{
		ThemeList themeList = BrandConfig.getInstance().getThemeList("mraPropertyThemeList");
		if (themeList != null)
		{
			String themeText;

			// The following all depend on branding configuration, and so must be supported...

			// If open house...
			themeText = themeList.getLabel(THEME_COLOR_OPEN_HOUSE);
			// Labels follow the same priority as colors. The foreclosed label additionally
			// excludes a status of "0".
			if (!TextUtils.isEmpty(themeText) && (getOpenHouseDates().size() > 0 || getBrokerOpenHouseDates().size() > 0))
			{
				return themeText;
			}

			// If new property...
			themeText = themeList.getLabel(THEME_COLOR_NEW);
			if (!TextUtils.isEmpty(themeText) && isNew)
			{
				return themeText;
			}

			// If price reduced within the last week...
			themeText = themeList.getLabel(THEME_COLOR_REDUCED);
			if (!TextUtils.isEmpty(themeText))
			{
				Date priceReducedDate = getExtraDateField(PRICE_REDUCE_DATE);
				if (priceReducedDate != null && priceReducedDate.getTime() > System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 7))
				{
					return themeText;
				}
			}

			// If featured...
			themeText = themeList.getLabel(THEME_COLOR_FEATURED);
			if (!TextUtils.isEmpty(themeText) && isFeatured())
			{
				return themeText;
			}

			// If foreclosed...
			themeText = themeList.getLabel(THEME_COLOR_FORECLOSED);
			if (!TextUtils.isEmpty(themeText) && foreclosureStatus != null && foreclosureStatus.length() > 0
					&& !"0".equals(foreclosureStatus))
			{
				return themeText;
			}

			// Else try using property type, then status
			if (propertyType != null)
			{
				String mraPropertyType = propertyType.getValue();
				if (mraPropertyType != null)
				{
					themeText = themeList.getLabel(mraPropertyType);
					if (!TextUtils.isEmpty(themeText))
						return themeText;
				}
			}
			if (status != null)
			{
				themeText = themeList.getLabel(status);
				// When the status has no themed label, the raw status text is used as the label.
				if (TextUtils.isEmpty(themeText))
					themeText = status;
				return themeText; 
			}
		}

		return null;		// No label
	}



	/**
	 * Helper (overridable) to convert the annotation's properties to a marker ID.
	 * @param context            The context.
	 * @param highlighted        Whether the marker represents a currently highlighted property.
	 * @param previouslySelected Whether this property has been previously selected.
	 * @return A valid marker resource ID, or 0 if none applies.
	 */
	@Override
	public int getMarkerResourceId(Context context, boolean highlighted, boolean previouslySelected)
	{
		int resourceId = 0;
		BrandConfig brandConfig = BrandConfig.getInstance();
		Bundle markersBundle = highlighted ? brandConfig.getBundle("mraMapPropertyMarkersStatic") 
				: brandConfig.getBundle("mraMapPropertyMarkers");

		if (markersBundle != null)
		{
			// With dynamic marker colors, the default marker is used for everything when it is
			// defined.
			if (brandConfig.getBoolean("mraUseDynamicMarkerColors"))
			{
				resourceId = markersBundle.getInt(MARKER_DEFAULT);
				if (resourceId != 0)
				{
					return resourceId;
				}
			}

			// Marker priority is previously selected, open house, price reduced, contingency (only
			// while active or contingent), new, foreclosed ("1" only), featured, new construction,
			// then the type bundle, the status bundle and the default. A resource ID of 0 means
			// not configured.
			resourceId = markersBundle.getInt(MARKER_PREVIOUSLY_SELECTED);
			if (resourceId != 0 && previouslySelected)
			{
				return resourceId;
			}

			resourceId = markersBundle.getInt(MARKER_OPEN_HOUSE);
			if (resourceId != 0 && (getOpenHouseDates().size() > 0
					|| getBrokerOpenHouseDates().size() > 0))
			{
				return resourceId;
			}

			resourceId = markersBundle.getInt(MARKER_PRICE_REDUCED);
			if (resourceId != 0)
			{
				Date priceReducedDate = getExtraDateField(PRICE_REDUCE_DATE);
				if (priceReducedDate != null && priceReducedDate.getTime() > System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 7))
				{
					return resourceId;
				}
			}

			resourceId = markersBundle.getInt(MARKER_CONTINGENCY);
			if (resourceId != 0 && isContingency
					&& (HomeOptions.PropertyStatus.ACTIVE.getName().equalsIgnoreCase(getStatus())
							|| HomeOptions.PropertyStatus.CONTINGENT.getName().equalsIgnoreCase(getStatus())) )
			{
				return resourceId;
			}

			resourceId = markersBundle.getInt(MARKER_NEW_LISTING);
			if (resourceId != 0 && isNew)
			{
				return resourceId;
			}

			resourceId = markersBundle.getInt(MARKER_FORECLOSED);
			if (resourceId != 0 && foreclosureStatus != null && foreclosureStatus.equals("1"))
			{
				return resourceId;
			}

			resourceId = markersBundle.getInt(MARKER_FEATURED);
			if (resourceId != 0 && isFeatured())
			{
				return resourceId;
			}

			resourceId = markersBundle.getInt(MARKER_NEW_CONSTRUCTION);
			if (resourceId != 0 && getExtraBooleanField("NewConstruction"))
			{
				return resourceId;
			}

			// Now use property type and status
			Bundle propertyTypeMarkersBundle = markersBundle.getBundle(MARKER_PROPERTY_TYPE);
			if (propertyTypeMarkersBundle != null && propertyType != null)
			{
				resourceId = propertyTypeMarkersBundle.getInt(propertyType.getValue());
				if (resourceId != 0)
				{
					return resourceId;
				}
			}

			Bundle propertyStatusMarkersBundle = markersBundle.getBundle(MARKER_PROPERTY_STATUS);
			if (propertyStatusMarkersBundle != null)
			{
				resourceId = propertyStatusMarkersBundle.getInt(status);
				if (resourceId != 0)
				{
					return resourceId;
				}
			}

			// Default else
			resourceId = markersBundle.getInt(MARKER_DEFAULT);
			if (resourceId != 0)
			{
				return resourceId;
			}
		}

		// Other default else
		String markerName = getMarker();
		// When no configured marker applies, the drawable is looked up by the name getMarker
		// builds; 0 means it was not found.
		if (markerName != null)
		{
			resourceId = context.getResources().getIdentifier(markerName, "drawable", context.getPackageName());
		}
		return resourceId;
	}

	/**
	 * Gets the marker drawable resource ID for this annotation, based on the annotation's properties.
	 * @param context    The application context.
	 * @return    The resource ID.
	 */
	@Override
	public int getMarkerResourceId(Context context, boolean highlighted)
	{
		return getMarkerResourceId(context, highlighted, false);
	}

	/**
	 * Gets the marker image based on several property fields.
	 * @return The pin image name.
	 */
	public String getMarker()
	{
		String status = getStatus();
		if (status == null) status = "";

		// The name is "markerres" plus at most one suffix, chosen in this order: favorite,
		// featured, new, foreclosure, open house, sold. For example, a featured listing gives
		// "markerresftrd".
		String imgName = "markerres";
		if (isFavorite)
			imgName += "fav";
		else if (isFeatured)
			imgName += "ftrd";
		else if (isNew)
			imgName += "new";
		else if (foreclosureStatus != null && foreclosureStatus.length() > 0)
			imgName += "fc";
		else if (openHouseDates.size() > 0)
			imgName += "open";
		else if (status.toLowerCase().equals(HomeOptions.PropertyStatus.SOLD.getName().toLowerCase()))
			imgName += "sold";

		return imgName;
	}

	//======================================
	// OBJECT OVERRIDE METHODS
	//======================================

	@Override
	public boolean equals(Object obj) {
		if(this == obj)
			return true;
		if(!(obj instanceof HomeAnnotation))
			return false;
		// object must be an annotation at this point
		return url != null ? url.equals(((HomeAnnotation)obj).url) : (((HomeAnnotation)obj).url == null);
	}

	@Override
	public int hashCode() 
	{
		return url != null ? url.hashCode() : 0;
	}

	@Override
	public int compareTo(Object another) 
	{
		HomeAnnotation anotherAnnotation = (HomeAnnotation)another;
		int comp = 0;
		// A null URL sorts before any non-null URL.
		if (url == null)
		{
			comp = anotherAnnotation.url == null ? 0 : -1;
		}
		else if (anotherAnnotation.url == null)
		{
			comp = 1;
		}
		else 
		{
			comp = url.compareTo(anotherAnnotation.url);
		}
		return comp;
	}

	@Override
	public String toString() 
	{

		StringBuilder builder = new StringBuilder();
		builder.append("c-").append(coordinate.toString());
		if (url != null)
			builder.append("; u-").append(url);
		if (requestAShowingUrl != null)
			builder.append("; su-").append(requestAShowingUrl);
		if (emailToFriendUrl != null)
			builder.append("; eu-").append(emailToFriendUrl);
		if (address != null)
			builder.append("; a-").append(address);
		if (city != null)
			builder.append("; c-").append(city);
		if (state != null)
			builder.append("; s-").append(state);
		if (zipCode != null)
			builder.append("; z-").append(zipCode);
		if (mlsNumber != null)
			builder.append("; mls-").append(mlsNumber);
		builder.append("; lp-").append(listingPrice);
		if (imageUrl != null)
			builder.append("; i-").append(imageUrl);
		builder.append("; br-").append(bedrooms);
		builder.append("; ba-").append(bathrooms);
		builder.append("; fsf-").append(finishedSquareFeet);
		builder.append("; yb-").append(yearBuilt);
		if (propertyStyle != null)
			builder.append("; sty-").append(propertyStyle);
		if (listingAgentId != null)
			builder.append("; aid-").append(listingAgentId);
		if (broker != null)
			builder.append("; b-").append(broker);
		builder.append("; ftrd-").append(isFeatured ? "true" : "false");
		builder.append("; new-").append(isNew ? "true" : "false");
		builder.append("; fav-").append(isFavorite ? "true" : "false");
		if (foreclosureStatus != null)
			builder.append("; fcst-").append(foreclosureStatus);
		if (status != null)
			builder.append("; st-").append(status);
		if (soldDate != null)
			builder.append("; sodt-").append(soldDate);
		if (date != null)
			builder.append("; d-").append(date);
		builder.append("; id-").append(id18);
		return builder.toString();
	}

	@Override
	public boolean isGrouped() {
		// An annotation counts as grouped only when its type is the generic cluster and it holds
		// more than one sub-annotation.
		return HomeOptions.PropertyType.GENERIC_CLUSTER.equalsOptionItem(propertyType)
				&& subAnnotations != null && subAnnotations.size() > 1;
	}

	@Override
	public String getDetails() {
		// Grouped annotations report a count, for example "3 properties found". Otherwise the text
		// is built from bed, bath and square-foot parts, skipping zero bedrooms and empty strings.
		return (isGrouped() && subAnnotations.size() > 0) ? String.format("%s properties found", subAnnotations.size()) :
			((getBedrooms() == 0) ? "" : getBedrooms() + " bed | ") +
			((getBathroomsAsString().equals("")) ? "" : getBathroomsAsString() + " bath | ") +
			((getFinishedSquareFeetAsString().equals("")) ? "" : getFinishedSquareFeetAsString() + " sf");
	}

	@Override
	public String getNeighborhood() {
		return "";
	}

	/**
	 * Check if an expandable annotation list should be used for this annotation
	 * @return Whether to expand this list
	 */
	public boolean showExpandedList() {
		return false;
	}

	@Override
	public String getEmailSubject(String format) 
	{
		BrandConfig brandConfig = BrandConfig.getInstance();
		
		// Rental properties use the rental subject
		String val;
		if (propertyType != null && HomeOptions.PropertyType.fromString(propertyType.getType()) == HomeOptions.PropertyType.RENTAL)
			val = formatEmailSubject(brandConfig.getString("mraShareRentalEmailSubject"));
		else
			val = formatEmailSubject(brandConfig.getString("mraShareEmailSubject"));
		
		return val;
	}

	@Override
	public String getEmailBodyHtml(String addInfo, String overrideFriendUrl) 
	{
		String val = null, emailInfoContent = null, generalEmailBody = null, emailLinkText = null;
		BrandConfig brandConfig = BrandConfig.getInstance();
		if (propertyType != null 
				&& HomeOptions.PropertyType.fromString(propertyType.getType()) == HomeOptions.PropertyType.RENTAL)
		{
			// Use specific rental property email body content if present
			generalEmailBody = brandConfig.getString("mraShareRentalEmailBody");
			emailLinkText = brandConfig.getString("mraShareRentalEmailLinkText");
		}
		// Rental-specific body and link text fall back to the general ones when they are not
		// configured.
		if (generalEmailBody == null)
			generalEmailBody =  brandConfig.getString("mraShareEmailBody");
		if (emailLinkText == null)
			emailLinkText = brandConfig.getString("mraShareEmailLinkText");
		if (!brandConfig.getBoolean("mraShareEmailOmitPropertyInfo"))
		{
			// Format the property info content if it exists, otherwise combine the default fields
			String config = brandConfig.getString("mraShareEmailInfoBody");
			if (!TextUtils.isEmpty(config))
			{
				emailInfoContent = formatInfoBody(config);
			}
			else
			{
				emailInfoContent = getListingPriceAsString() + "<br />" + 
				"BR: " + bedrooms + "<br />" + 
				"BA: " + getBathroomsAsString() + "<br />";
			}
		}

		StringBuilder bodyBuilder = new StringBuilder();
		if (generalEmailBody != null)
		{
			bodyBuilder.append(generalEmailBody);
			bodyBuilder.append("<br />");
		}
		if (emailInfoContent != null)
		{
			bodyBuilder.append(emailInfoContent);
			bodyBuilder.append("<br />");
		}
		
		// An override URL replaces the stored email-to-friend URL when one is given.
		String friendUrl = overrideFriendUrl == null ? getEmailToFriendUrl() : overrideFriendUrl;
		if (friendUrl != null)
		{
			if (emailLinkText != null)
			{
				bodyBuilder.append(emailLinkText);
				bodyBuilder.append("<br />");
			}
			bodyBuilder.append(friendUrl);
			bodyBuilder.append("<br />");
		}
		

		
		if(brandConfig.getBoolean("mraOptOutAgentEmails")){
			SharedPreferences settings = BaseApplication.getInstance().getSharedPreferences("APP_PREFS", 0);
			bodyBuilder.append("<br />");
			bodyBuilder.append(brandConfig.getString("mraOptOutAgentEmailBody"));
			bodyBuilder.append(settings.getString("username", ""));
		}
		
		val = bodyBuilder.toString();
		
		return val;
	}

	private String formatEmailSubject(String template)
	{
		String val = template;
		if (!TextUtils.isEmpty(template))
		{
			// Every {ADDRESS} placeholder in the subject is replaced with the address.
			val = template.replaceAll("\\{" + PropertyField.ADDRESS.toString() + "\\}", getAddress() == null ? "" : getAddress());
		}
		else
			val = "";
		return val;
	}

	private String formatInfoBody(String template) 
	{
		String val = template;

		// Each pass replaces the first {tag}, then skips past the inserted text. For example,
		// "{PRICE}{br}" becomes "$100,000<br/>".
		for (int i=0; i<val.length();i++){
			int openBrace = val.indexOf("{");
			int closeBrace = val.indexOf("}");

			if (val.contains("{") && val.contains("}"))
			{
				String tag = val.substring(openBrace+1, closeBrace);
				String first = val.substring(0, openBrace);
				String end = val.substring(closeBrace+1, val.length());
				if (tag.equalsIgnoreCase("br"))
				{
					val = first+"<br/>"+end;
					i = openBrace+= "<br/>".length();
				}
				else if(tag.equalsIgnoreCase(PropertyField.PRICE.toString()))
				{
					val = first+getListingPriceAsString()+end;
					i = openBrace+getListingPriceAsString().length();
				}
				else if(tag.equalsIgnoreCase(PropertyField.ADDRESS.toString()))
				{
					val = first+getAddress()+end;
					i = openBrace+getAddress().length();
				}
				else if(tag.equalsIgnoreCase(PropertyField.CITY.toString()))
				{
					val = first+getCity()+end;
					i = openBrace+getCity().length();
				}
				else if(tag.equalsIgnoreCase(PropertyField.STATE.toString()))
				{
					val = first+getState()+end;
					i = openBrace+getState().length();
				}
				else if(tag.equalsIgnoreCase(PropertyField.ZIPCODE.toString()))
				{
					val = first+getZipCode()+end;
					i = openBrace+getZipCode().length();
				}
				else if(tag.equalsIgnoreCase(PropertyField.BEDROOMS.toString()))
				{
					val = first+getBedrooms()+end;
					i = openBrace+(""+getBedrooms()).length();
				}			
				else if(tag.equalsIgnoreCase(PropertyField.BATHROOMS.toString()))
				{
					val = first+getBathroomsAsString()+end;
					i = openBrace+getBathroomsAsString().length();
				}
				else if(tag.equalsIgnoreCase(PropertyField.SQR_FOOTAGE.toString()))
				{
					val = first+getFinishedSquareFeetAsString()+end;
					i = openBrace+getFinishedSquareFeetAsString().length();
				}
				else if(tag.equalsIgnoreCase(PropertyField.YEAR_BUILT.toString()))
				{
					val = first+getYearBuilt()+end;
					i = openBrace+(""+getYearBuilt()).length();
				}
			}
			else
			{
				return val;
			}
		}
		return val;
	}

	@Override
	public boolean canBeFavorited() 
	{
		BrandConfig brandConfig = BrandConfig.getInstance();
		return !brandConfig.getBoolean("mraHideFavoriteButton");
	}

	@Override
	public String getDisplayStatus() 
	{
		String displayStatus = getForeclosureStatus();
		// Foreclosure status values empty or "0" mean not foreclosed. "1" is shown as
		// "Foreclosed", and any other value is shown as it is.
		if (displayStatus == null || displayStatus.length() == 0 || "0".equals(displayStatus))
		{
			// Active contingent listings display as "Active,c" ahead of any theme status.
			if ("Active".equals(status) && isContingency())
			{
				displayStatus = "Active,c";
			}
			else
			{
				ThemeList themeList = BrandConfig.getInstance().getThemeList("mraPropertyThemeList");
				if (themeList != null)
				{
					if (themeList.getColor(THEME_COLOR_NEW) != -1
							&& isNew)
					{
						return THEME_COLOR_NEW;
					}
					if (themeList.getColor(THEME_COLOR_FEATURED) != -1
							&& isFeatured)
					{
						return THEME_COLOR_FEATURED;
					}
					// Reduced and open house takes precedence over normal display
					if (themeList.getColor(THEME_COLOR_REDUCED) != -1)
					{
						Date priceReducedDate = getExtraDateField(PRICE_REDUCE_DATE);
						if (priceReducedDate != null && priceReducedDate.getTime() > System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 7))
							return THEME_COLOR_REDUCED;
					}
					if (themeList.getColor(THEME_COLOR_OPEN_HOUSE) != -1
							&& (getOpenHouseDates().size() > 0 || getBrokerOpenHouseDates().size() > 0))
					{
						return THEME_COLOR_OPEN_HOUSE;
					}
				}
				displayStatus = getStatus();
			}
		}
		else 
		{
			if ("1".equals(displayStatus))
			{
				displayStatus = THEME_COLOR_FORECLOSED;
			}
		}
		return displayStatus;
	}

	//======================================
	// EXTERNALIZABLE METHODS
	//======================================

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		// The read order mirrors writeExternal. The two doubles are latitude then longitude,
		// because Java evaluates constructor arguments left to right.
		coordinate = new Coordinate(in.readDouble(), in.readDouble());
		roundedCoordinates = readNullOrUTF(in);
		url = readNullOrUTF(in);
		requestAShowingUrl = readNullOrUTF(in);
		emailToFriendUrl = readNullOrUTF(in);
		address = readNullOrUTF(in);
		city = readNullOrUTF(in);
		state = readNullOrUTF(in);
		zipCode = readNullOrUTF(in);
		mlsNumber = readNullOrUTF(in);
		mlsId = in.readInt();
		listingPrice = in.readInt();
		imageUrl = readNullOrUTF(in);
		imageWidth = in.readInt();
		imageHeight = in.readInt();
		propertyUid = readNullOrUTF(in);
		alternateUid = readNullOrUTF(in);
		imageCount = in.readInt();
		bedrooms = in.readInt();
		bathrooms = in.readDouble();
		finishedSquareFeet = in.readInt();
		yearBuilt = in.readInt();
		propertyStyle = readNullOrUTF(in);
		listingAgentId = readNullOrUTF(in);
		broker = readNullOrUTF(in);
		isFeatured = in.readBoolean();
		foreclosureStatus = readNullOrUTF(in);
		status = readNullOrUTF(in);
		isNew = in.readBoolean();
		soldDate = readNullOrUTF(in);

		// Read open house dates.
		int openHouseCount = in.readInt();
		openHouseDates.clear();
		openHouseDates.ensureCapacity(openHouseCount);
		for (int i = 0; i < openHouseCount; ++i)
			openHouseDates.add(in.readUTF());

		long dateMs = in.readLong();
		// A stored 0 stands for a null date, so an actual epoch-zero date reads back as null.
		date = (dateMs == 0) ? null : new Date(dateMs);
		id18 = in.readInt();
		int propertyTypeInt = in.readInt();
		// -1 marks a null property type. Other numbers are resolved through the configured
		// property type list.
		if (propertyTypeInt == -1)
		{
			propertyType = null;
		}
		else
		{
			setPropertyType(propertyTypeInt);
		}
		isContingency = in.readBoolean();
		long listDateMs = in.readLong();
		listDate = (listDateMs != 0) ? new Date(listDateMs) : null;

		// Read broker open house dates
		int brokerOpenHouseCount = in.readInt();
		brokerOpenHouseDates.clear();
		brokerOpenHouseDates.ensureCapacity(brokerOpenHouseCount);
		for (int i = 0; i < brokerOpenHouseCount; ++i)
			brokerOpenHouseDates.add(in.readUTF());

		// Read sub-annotations.
		int subAnnotationCount = in.readInt();
		// Sub-annotations are read recursively as plain HomeAnnotation objects, whatever their
		// type was when written.
		for (int i = 0; i < subAnnotationCount; ++i)
		{
			HomeAnnotation subAnnotation = new HomeAnnotation();
			subAnnotation.readExternal(in);
			subAnnotations.add(subAnnotation);
		}

		// Read the extra properties.
		extraBooleanFields.clear();
		int extraBooleanFieldCount = in.readInt();
		for (int i = 0; i < extraBooleanFieldCount; ++i)
		{
			String fieldName = readNullOrUTF(in);
			Boolean fieldValue = in.readBoolean();
			extraBooleanFields.put(fieldName, fieldValue);
		}

		extraDoubleFields.clear();
		int extraDoubleFieldCount = in.readInt();
		for (int i = 0; i < extraDoubleFieldCount; ++i)
		{
			String fieldName = readNullOrUTF(in);
			Double fieldValue = in.readDouble();
			extraDoubleFields.put(fieldName, fieldValue);
		}

		extraDateFields.clear();
		int extraDateFieldCount = in.readInt();
		for (int i = 0; i < extraDateFieldCount; ++i)
		{
			String fieldName = readNullOrUTF(in);
			long fieldDate = in.readLong();
			extraDateFields.put(fieldName, new Date(fieldDate));
		}

		extraStringFields.clear();
		int extraStringFieldCount = in.readInt();
		for (int i = 0; i < extraStringFieldCount; ++i)
		{
			String fieldName = readNullOrUTF(in);
			int numValues = in.readInt();
			ArrayList<String> fieldValues = new ArrayList<String>(numValues);
			for (int j = 0; j < numValues; ++j)
			{
				fieldValues.add(readNullOrUTF(in));
			}
			extraStringFields.put(fieldName, fieldValues);
		}
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// The write order here must match readExternal exactly, field for field. Adding, removing
		// or reordering a write without the matching read shifts every later value in the stream.
		out.writeDouble(coordinate.getLatitude());
		out.writeDouble(coordinate.getLongitude());
		writeNullOrUTF(out, roundedCoordinates);
		writeNullOrUTF(out, url);
		writeNullOrUTF(out, requestAShowingUrl);
		writeNullOrUTF(out, emailToFriendUrl);
		writeNullOrUTF(out, address);
		writeNullOrUTF(out, city);
		writeNullOrUTF(out, state);
		writeNullOrUTF(out, zipCode);
		writeNullOrUTF(out, mlsNumber);
		out.writeInt(mlsId);
		out.writeInt(listingPrice);
		writeNullOrUTF(out, imageUrl);
		out.writeInt(imageWidth);
		out.writeInt(imageHeight);
		writeNullOrUTF(out, propertyUid);
		writeNullOrUTF(out, alternateUid);
		out.writeInt(imageCount);
		out.writeInt(bedrooms);
		out.writeDouble(bathrooms);
		out.writeInt(finishedSquareFeet);
		out.writeInt(yearBuilt);
		writeNullOrUTF(out, propertyStyle);
		writeNullOrUTF(out, listingAgentId);
		writeNullOrUTF(out, broker);
		out.writeBoolean(isFeatured);
		writeNullOrUTF(out, foreclosureStatus);
		writeNullOrUTF(out, status);
		out.writeBoolean(isNew);
		writeNullOrUTF(out, soldDate);
		// The count written here must equal the number of strings that follow, because the reader
		// loops exactly that many times.
		out.writeInt(openHouseDates != null ? openHouseDates.size() : 0);
		for (String openHouseDate : openHouseDates)
			out.writeUTF(openHouseDate);
		out.writeLong(date == null ? 0 : date.getTime());
		out.writeInt(id18);
		// The property type is stored by its number, with -1 standing for null.
		out.writeInt(propertyType == null ? -1 : propertyType.getNumber());
		out.writeBoolean(isContingency);
		out.writeLong(listDate != null ? listDate.getTime() : 0);
		out.writeInt(brokerOpenHouseDates != null ? brokerOpenHouseDates.size() : 0);
		for (String brokerOpenHouseDate : brokerOpenHouseDates)
			out.writeUTF(brokerOpenHouseDate);
		out.writeInt(subAnnotations.size());
		for (IHomeAnnotation subAnnotation : subAnnotations)
			subAnnotation.writeExternal(out);

		// Write the extra properties.
		out.writeInt(extraBooleanFields.size());
		for (String fieldName : extraBooleanFields.keySet())
		{
			writeNullOrUTF(out, fieldName);
			out.writeBoolean(extraBooleanFields.get(fieldName));
		}

		out.writeInt(extraDoubleFields.size());
		for (String fieldName : extraDoubleFields.keySet())
		{
			writeNullOrUTF(out, fieldName);
			out.writeDouble(extraDoubleFields.get(fieldName));
		}

		out.writeInt(extraDateFields.size());
		for (String fieldName : extraDateFields.keySet())
		{
			writeNullOrUTF(out, fieldName);
			out.writeLong(extraDateFields.get(fieldName).getTime());
		}

		out.writeInt(extraStringFields.size());
		for (String fieldName : extraStringFields.keySet())
		{
			writeNullOrUTF(out, fieldName);
			List<String> fieldValues = extraStringFields.get(fieldName);
			out.writeInt(fieldValues.size());
			for (String fieldValue : fieldValues)
			{
				writeNullOrUTF(out, fieldValue);
			}
		}
	}

	/**
	 * Read an (optionally null) UTF string. Null strings store false as a boolean; non-null strings store true followed by the UTF.
	 * @param in  The DataInput.
	 * @return  The string, or possibly null
	 * @throws IOException
	 */
	protected String readNullOrUTF(DataInput in) throws IOException
	{
		String val = null;

		// Strings are stored as a boolean presence flag followed by the UTF only when true, which
		// keeps null distinct from "".
		if (in.readBoolean())		// Non-null
			val = in.readUTF();

		return val;
	}

	/**
	 * Write an (optionally null) string to an output stream. Null strings store false as a boolean; non-null strings store true followed by the UTF.
	 * @param out  The DataOutput.
	 * @param str  The string to write, or possibly null
	 */
	protected void writeNullOrUTF(DataOutput out, String str) throws IOException
	{
		out.writeBoolean(str != null);
		if (str != null)
			out.writeUTF(str);
	}

	//======================================
	// PARCELABLE OVERRIDE METHODS
	//======================================

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The field order here is the contract with the Parcel constructor; keep the two in step.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeString(url);
		dest.writeString(requestAShowingUrl);
		dest.writeString(emailToFriendUrl);
		dest.writeString(address);
		dest.writeString(city);
		dest.writeString(state);
		dest.writeString(zipCode);
		dest.writeString(mlsNumber);
		dest.writeString(imageUrl);
		dest.writeString(propertyUid);
		dest.writeString(alternateUid);
		dest.writeString(propertyStyle);
		dest.writeString(listingAgentId);
		dest.writeString(broker);
		dest.writeString(foreclosureStatus);
		dest.writeString(status);
		dest.writeString(soldDate);
		dest.writeDouble(coordinate.getLatitude());
		dest.writeDouble(coordinate.getLongitude());
		dest.writeString(roundedCoordinates);
		dest.writeDouble(bathrooms);
		dest.writeDouble(acres);
		dest.writeLong(date == null ? 0 : date.getTime());
		dest.writeLong(listDate != null ? listDate.getTime() : 0);
		dest.writeInt(mlsId);
		dest.writeInt(listingPrice);
		dest.writeInt(imageWidth);
		dest.writeInt(imageHeight);
		dest.writeInt(imageCount);
		dest.writeInt(bedrooms);
		dest.writeInt(finishedSquareFeet);
		dest.writeInt(yearBuilt);
		dest.writeInt(id18);
		dest.writeInt(propertyType != null ? propertyType.getIntValue() : 0);
		dest.writeByte((byte) (isFeatured ? 1 : 0));
		dest.writeByte((byte) (isNew ? 1 : 0));
		dest.writeByte((byte) (isContingency ? 1 : 0));
		dest.writeStringList(openHouseDates);
		dest.writeStringList(brokerOpenHouseDates);

		dest.writeMap(extraBooleanFields);
		dest.writeMap(extraDoubleFields);
		dest.writeMap(extraDateFields);
		dest.writeMap(extraStringFields);
		dest.writeByte((byte) (isFavorite ? 1 : 0));
		dest.writeList(subAnnotations);
	}

	public static final Parcelable.Creator<HomeAnnotation> CREATOR = new Parcelable.Creator<HomeAnnotation>() {
		@Override
		public HomeAnnotation createFromParcel(Parcel in) {
			// A JSONException during unparceling yields null rather than an annotation.
			HomeAnnotation mra = null;
			try {
				mra = new HomeAnnotation(in);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return mra;
		}

		@Override
		public HomeAnnotation[] newArray(int size) {
			return new HomeAnnotation[size];
		}
	};
}
