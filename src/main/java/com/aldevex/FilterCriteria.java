/*
 * Holds one search as four name-keyed stores of field values, plus location, sort, paging and
 * listing-set fields, and moves it between screens as a Parcel. setDefaultValues fills the stores
 * from the brand's search field bundles; reset and the factory method both call it. The VOW
 * methods check for sold or pending values and strip them out. requiresUpdateSinceLastQuery
 * compares against the previous query to decide whether cached results can be reused, paged or
 * must be replaced. Copies are made by writing to a Parcel and reading it back, so writeToParcel
 * and the Parcel constructor must stay in step field for field.
 */
package com.aldevex;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.config.BrandConfig;
import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegionMinMax;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.search.GeoBounds;
import com.aldevex.search.HomeOptions;
import com.aldevex.search.HomeOptions.OpenHouseType;
import com.aldevex.search.HomeOptions.PropertyStatus;
import com.aldevex.search.HomeOptions.SearchType;
import com.aldevex.search.IHomeAnnotation;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;
import com.aldevex.search.PropertyField;
import com.aldevex.search.RangeValue;
import com.aldevex.search.SearchFieldType;
import com.aldevex.search.SortField;
import com.aldevex.search.SortField.SortOrder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The criteria of a property search: field values keyed by field name (checkbox, date, range and
 * option fields, as configured in mraSearchFieldList), the location to search, sort order, paging
 * and the listing set (agent, MLS number, saved search, property uids). Screens hand it on as the
 * Intent extra "com.aldevex.FILTER_CRITERIA".
 */
public class FilterCriteria implements Parcelable
{
	/** Statuses only shown to users who accepted the VOW agreement. */
	protected static final PropertyStatus[] VOW_STATUSES = { PropertyStatus.SOLD, PropertyStatus.PENDING };

	/**
	 * 24 h × 60 min × 60 s × 1000 ms; it sets the default open-house week, so across a
	 * daylight-saving change the end lands an hour off local midnight.
	 */
	protected static final long DAY_MILLIS = 86400000L;

	/**
	 * Set only by the constructors here and written first to the Parcel;
	 * requiresUpdateSinceLastQuery does not compare it.
	 */
	protected String brandName;

	/**
	 * Insertion-ordered, so the name sets and the Parcel follow the order in which values were
	 * first set. setBooleanValue takes a primitive, so no stored value is null, which
	 * writeToParcel relies on when unboxing.
	 */
	protected Map<String, Boolean> booleanValues = new LinkedHashMap<String, Boolean>();
	/**
	 * setDateValue removes on null and stores a copy, so entries are non-null Dates owned by this
	 * object, as the getTime() call in writeToParcel needs.
	 */
	protected Map<String, Date> dateValues = new LinkedHashMap<String, Date>();
	/**
	 * setRangeValue removes null ranges, so every entry can write itself to the Parcel.
	 */
	protected Map<String, RangeValue> rangeValues = new LinkedHashMap<String, RangeValue>();
	/**
	 * setOptionValues stores copies, but getOptionValues hands out the stored list itself, which
	 * clearVowRestrictedFields edits in place.
	 */
	protected Map<String, ArrayList<OptionItem>> optionValues = new LinkedHashMap<String, ArrayList<OptionItem>>();
	/**
	 * Kept in the order added and compared as a whole with the last query, so adding or reordering
	 * sort fields forces a full new query.
	 */
	protected ArrayList<SortField> sortFields = new ArrayList<SortField>();

	/**
	 * GPS after clearLocation; it may come back null from a Parcel, where a null type is stored as
	 * -1.
	 */
	protected SearchType locationSearchType;
	/**
	 * The only location value whose change alone gives level 1 in requiresUpdateSinceLastQuery;
	 * sameBounds compares its four bounds.
	 */
	protected GeoBounds locationSearchRegion;
	protected String locationSearchAddress;
	protected String locationSearchCityOrZipCode;
	protected Coordinate mapCenterCoordinate;
	/**
	 * Never null through the setters here. It is not compared with the last query, so drawing
	 * polygons alone reuses cached results.
	 */
	protected ArrayList<CoordinateRegionPolygon> mapPolygonRegions = new ArrayList<CoordinateRegionPolygon>();
	/**
	 * Set by callers, for example from generateGeoJsonData. Unlike the polygons, a change here
	 * forces a full new query.
	 */
	protected String geoJsonData;
	protected boolean boundedSearch;
	protected boolean mapSearchMode;
	protected boolean hideButtonBar;

	protected String searchCategory;
	protected String searchTitle;
	protected String agent;
	protected String mlsNumber;
	protected String savedSearchId;
	protected String[] propertyUids;

	/**
	 * A change gives level 1 in requiresUpdateSinceLastQuery, so the same filters are queried
	 * again for another page.
	 */
	protected int resultsStartIndex;
	protected int searchResultsSize;
	/**
	 * Carried through the Parcel and zeroed by reset, but not compared with the last query.
	 */
	protected int maxSearchResultsCap;

	public FilterCriteria(String brandName)
	{
		// Only the brand and location are set here; the field stores stay empty until
		// setDefaultValues runs, which createDynamicFilterCriteria does.
		this.brandName = brandName;
		clearLocation();
	}

	/**
	 * A new criteria of the brand with the configured default field values.
	 */
	public static FilterCriteria createDynamicFilterCriteria()
	{
		FilterCriteria criteria = new FilterCriteria(BrandConfig.getInstance().getBrandName());
		criteria.setDefaultValues();
		return criteria;
	}

	/**
	 * A deep copy of the given criteria, made through its Parcel form; null gives new criteria.
	 */
	public static FilterCriteria createDynamicFilterCriteria(FilterCriteria source)
	{
		if (source == null)
		{
			return createDynamicFilterCriteria();
		}
		// Writing and reading back gives a deep copy: maps and lists are rebuilt, and nested
		// values are recreated through their creators instead of shared with the source.
		Parcel parcel = Parcel.obtain();
		try
		{
			source.writeToParcel(parcel, 0);
			// Reading must start where writing began; otherwise the creator would read from the
			// end of the data.
			parcel.setDataPosition(0);
			return CREATOR.createFromParcel(parcel);
		}
		finally
		{
			// In finally, so the pooled Parcel is returned even when writing or reading throws.
			parcel.recycle();
		}
	}

	/**
	 * The "coordinates" member of a GeoJSON MultiPolygon: per polygon one closed ring of
	 * [longitude, latitude] pairs. Null when there are no polygons.
	 */
	public static String generateGeoJsonData(List<CoordinateRegionPolygon> polygonRegions)
	{
		if (polygonRegions == null || polygonRegions.isEmpty())
		{
			return null;
		}
		// Example: one polygon with points P and Q gives
		// [[[[Plon,Plat],[Qlon,Qlat],[Plon,Plat]]]]. That is an outer array, one array per polygon
		// and one ring inside it, with each point written longitude first.
		StringBuilder json = new StringBuilder("[");
		for (CoordinateRegionPolygon polygon : polygonRegions)
		{
			// A length above 1 means a polygon was already written after the opening bracket, so a
			// comma separates the next one. Each polygon opens both its own array and its ring.
			json.append(json.length() > 1 ? ",[[" : "[[");
			for (Coordinate point : polygon)
			{
				// Every point gets a trailing comma, which the closing repeat of the first point
				// then follows.
				json.append('[').append(point.getLongitude()).append(',').append(point.getLatitude()).append("],");
			}
			// The ring ends with its first point again.
			if (polygon.size() > 0)
			{
				Coordinate first = polygon.getPoint(0);
				json.append('[').append(first.getLongitude()).append(',').append(first.getLatitude()).append(']');
			}
			// An empty polygon gets no points and no closing repeat, leaving the empty ring [[]]
			// in the output.
			json.append("]]");
		}
		return json.append(']').toString();
	}

	/* ****************************************************************************************** */
	/*  DEFAULTS AND RESETS                                                                       */
	/* ****************************************************************************************** */

	/**
	 * Everything back to a new search: location, sort, paging and the default field values.
	 */
	public void reset()
	{
		// Unlike setDefaultValues alone, this also drops the location, sort order, paging and
		// button bar flag; field defaults are applied last.
		clearLocation();
		sortFields.clear();
		resultsStartIndex = 0;
		searchResultsSize = 0;
		maxSearchResultsCap = 0;
		hideButtonBar = false;
		setDefaultValues();
	}

	/**
	 * Clears every filter and the listing set (agent, MLS number, saved search, uids, category)
	 * and applies the defaultValue/defaultValueList of each configured search field. Location,
	 * map mode, sort order and paging are kept.
	 */
	public void setDefaultValues()
	{
		booleanValues.clear();
		dateValues.clear();
		rangeValues.clear();
		optionValues.clear();
		searchCategory = null;
		searchTitle = null;
		agent = null;
		mlsNumber = null;
		savedSearchId = null;
		propertyUids = null;

		// Without this configured list, only the open-house dates below are filled in.
		ArrayList<Bundle> fields = BrandConfig.getInstance().getBundleList("mraSearchFieldList");
		if (fields != null)
		{
			for (Bundle field : fields)
			{
				String fieldName = field.getString("fieldName");
				// defaultValueList wins whenever its key exists. If that key holds null, the field
				// gets no default and does not fall back to defaultValue.
				Object value = field.containsKey("defaultValueList") ? field.get("defaultValueList") : field.get("defaultValue");
				if (fieldName != null && value != null)
				{
					// The field type string decides which store gets the value; the whole bundle
					// goes along so option fields can use their own optionList.
					applyDefaultValue(fieldName, SearchFieldType.fromString(field.getString("fieldType")), value, field);
				}
			}
		}

		// Open houses are searched from today for a week unless configured otherwise.
		if (!dateValues.containsKey(PropertyField.OPEN_HOUSE_BEGIN_DATE.getName()))
		{
			// Runs after the configured defaults, so a configured begin date wins; today is cut
			// back to local midnight.
			Calendar today = Calendar.getInstance();
			today.set(Calendar.HOUR_OF_DAY, 0);
			today.set(Calendar.MINUTE, 0);
			today.set(Calendar.SECOND, 0);
			today.set(Calendar.MILLISECOND, 0);
			dateValues.put(PropertyField.OPEN_HOUSE_BEGIN_DATE.getName(), today.getTime());
		}
		if (!dateValues.containsKey(PropertyField.OPEN_HOUSE_END_DATE.getName()))
		{
			// The begin date is always present here, either configured or set just above, so the
			// end is one week after it: for example, midnight today plus 7 × 86,400,000 ms.
			long begin = dateValues.get(PropertyField.OPEN_HOUSE_BEGIN_DATE.getName()).getTime();
			dateValues.put(PropertyField.OPEN_HOUSE_END_DATE.getName(), new Date(begin + 7 * DAY_MILLIS));
		}
	}

	/**
	 * A value of the wrong Java type for its field type is ignored, so bad configuration leaves
	 * the field unset instead of failing. Dates must be Long milliseconds and ranges RangeValue
	 * objects.
	 */
	protected void applyDefaultValue(String fieldName, SearchFieldType fieldType, Object value, Bundle field)
	{
		switch (fieldType)
		{
		case CHECKBOX:
			if (value instanceof Boolean)
			{
				setBooleanValue(fieldName, (Boolean) value);
			}
			break;
		case DATE:
			if (value instanceof Long)
			{
				setDateValue(fieldName, new Date((Long) value));
			}
			break;
		case MIN_RANGE:
		case MAX_RANGE:
		case MIN_MAX_RANGE:
			if (value instanceof RangeValue)
			{
				setRangeValue(fieldName, (RangeValue) value);
			}
			break;
		case OPTION_LIST:
			// A single default is wrapped as a one-item list, so defaultValue and defaultValueList
			// are handled alike.
			List<?> values = value instanceof List<?> ? (List<?>) value : Arrays.asList(value);
			// Status and type values come from the brand-wide lists, as the local search looks them
			// up there.
			PropertyField propertyField = PropertyField.fromString(fieldName);
			OptionList options = propertyField == PropertyField.PROPERTY_STATUS || propertyField == PropertyField.PROPERTY_TYPE
					? null : (OptionList) field.getParcelable("optionList");
			// Other fields use the bundle's own optionList first and fall back to the HomeOptions
			// list only when the bundle has none.
			if (options == null)
			{
				options = HomeOptions.getOptions(fieldName);
			}
			ArrayList<OptionItem> items = new ArrayList<OptionItem>(values.size());
			for (Object v : values)
			{
				// Values are matched as strings against option values, and unknown values and
				// repeats are dropped. For example, defaults A, B, A with only A configured give
				// [A].
				OptionItem item = options != null ? options.getOptionItemByValue(String.valueOf(v)) : null;
				if (item != null && !items.contains(item))
				{
					items.add(item);
				}
			}
			// When nothing matched, the field is left without a value rather than given an empty
			// filter.
			if (!items.isEmpty())
			{
				setOptionValues(fieldName, items);
			}
			break;
		default:
			break;
		}
	}

	protected void clearLocation()
	{
		// GPS with map search mode on is the starting location of every new criteria.
		locationSearchType = SearchType.GPS;
		locationSearchRegion = null;
		locationSearchAddress = null;
		locationSearchCityOrZipCode = null;
		mapCenterCoordinate = null;
		// Cleared in place, so a list obtained earlier from getMapPolygonRegions empties as well.
		mapPolygonRegions.clear();
		geoJsonData = null;
		boundedSearch = false;
		mapSearchMode = true;
	}

	/**
	 * Removes the value of one field from the store of its type (all stores for UNKNOWN).
	 */
	public void resetField(String fieldName, SearchFieldType fieldType)
	{
		switch (fieldType)
		{
		case CHECKBOX:
			booleanValues.remove(fieldName);
			break;
		case DATE:
			dateValues.remove(fieldName);
			break;
		case MIN_RANGE:
		case MAX_RANGE:
		case MIN_MAX_RANGE:
			rangeValues.remove(fieldName);
			break;
		case OPTION_LIST:
			optionValues.remove(fieldName);
			break;
		// Any type without its own case lands here, not only UNKNOWN.
		default:
			booleanValues.remove(fieldName);
			dateValues.remove(fieldName);
			rangeValues.remove(fieldName);
			optionValues.remove(fieldName);
			break;
		}
	}

	/**
	 * Clears what a search bar suggestion sets: the bounded (boundary) search with its polygons,
	 * the map centre and the title, and returns to searching the map.
	 */
	public void resetSearchItemFields()
	{
		// The location type, region, address and city or zip code stay as they are.
		mapSearchMode = true;
		boundedSearch = false;
		geoJsonData = null;
		mapPolygonRegions.clear();
		mapCenterCoordinate = null;
		searchTitle = null;
	}

	/**
	 * As resetSearchItemFields(), but the title and the searched address are cleared only when asked.
	 */
	public void resetSearchItemFields(boolean clearTitle, boolean clearAddress)
	{
		// Saved first because the no-argument reset below always clears the title.
		String title = searchTitle;
		resetSearchItemFields();
		if (!clearTitle)
		{
			searchTitle = title;
		}
		if (clearAddress)
		{
			locationSearchAddress = null;
		}
	}

	/**
	 * Clears the list in place and leaves geoJsonData and boundedSearch as they are.
	 */
	public void resetMapPolygonRegions()
	{
		mapPolygonRegions.clear();
	}

	/* ****************************************************************************************** */
	/*  FIELD VALUES                                                                              */
	/* ****************************************************************************************** */

	public boolean getBooleanValue(String fieldName)
	{
		// A missing field reads as false; hasBooleanValue tells it apart from an explicit false.
		Boolean value = booleanValues.get(fieldName);
		return value != null && value;
	}

	public boolean getBooleanValue(PropertyField field)
	{
		return getBooleanValue(field.getName());
	}

	public boolean hasBooleanValue(String fieldName)
	{
		return booleanValues.containsKey(fieldName);
	}

	public boolean hasBooleanValue(PropertyField field)
	{
		return hasBooleanValue(field.getName());
	}

	public void setBooleanValue(String fieldName, boolean value)
	{
		booleanValues.put(fieldName, value);
	}

	public void setBooleanValue(PropertyField field, boolean value)
	{
		setBooleanValue(field.getName(), value);
	}

	public Set<String> getBooleanFieldNames()
	{
		// Returns a copy, so callers may reset fields while iterating over the names; the other
		// name getters work the same way.
		return new LinkedHashSet<String>(booleanValues.keySet());
	}

	public Date getDateValue(String fieldName)
	{
		return dateValues.get(fieldName);
	}

	/**
	 * The date in milliseconds, or -1 when the field has no date.
	 */
	public long getDateMilliseconds(PropertyField field)
	{
		Date date = dateValues.get(field.getName());
		return date != null ? date.getTime() : -1;
	}

	public boolean hasDateValue(String fieldName)
	{
		return dateValues.containsKey(fieldName);
	}

	/**
	 * Null removes the date.
	 */
	public void setDateValue(String fieldName, Date date)
	{
		if (date == null)
		{
			dateValues.remove(fieldName);
		}
		else
		{
			// Stores a copy, so later changes to the caller's Date don't alter the filter.
			dateValues.put(fieldName, new Date(date.getTime()));
		}
	}

	public Set<String> getDateFieldNames()
	{
		return new LinkedHashSet<String>(dateValues.keySet());
	}

	public RangeValue getRangeValue(String fieldName)
	{
		return rangeValues.get(fieldName);
	}

	public RangeValue getRangeValue(PropertyField field)
	{
		return getRangeValue(field.getName());
	}

	public boolean hasRangeValue(String fieldName)
	{
		return rangeValues.containsKey(fieldName);
	}

	/**
	 * Null removes the range.
	 */
	public void setRangeValue(String fieldName, RangeValue range)
	{
		if (range == null)
		{
			rangeValues.remove(fieldName);
		}
		else
		{
			rangeValues.put(fieldName, range);
		}
	}

	public Set<String> getRangeFieldNames()
	{
		return new LinkedHashSet<String>(rangeValues.keySet());
	}

	/**
	 * The selected options of the field itself (callers edit it in place), or null when none are
	 * set.
	 */
	public ArrayList<OptionItem> getOptionValues(String fieldName)
	{
		return optionValues.get(fieldName);
	}

	public ArrayList<OptionItem> getOptionValues(PropertyField field)
	{
		return getOptionValues(field.getName());
	}

	public OptionItem getFirstOptionValue(PropertyField field)
	{
		ArrayList<OptionItem> values = getOptionValues(field);
		return values != null && !values.isEmpty() ? values.get(0) : null;
	}

	public boolean hasOptionValues(String fieldName)
	{
		ArrayList<OptionItem> values = optionValues.get(fieldName);
		// An empty list counts as no value, even though getOptionValues still returns it.
		return values != null && !values.isEmpty();
	}

	/**
	 * Stores a copy of the list; null removes the field, so it no longer filters.
	 */
	public void setOptionValues(String fieldName, ArrayList<OptionItem> values)
	{
		if (values == null)
		{
			optionValues.remove(fieldName);
		}
		else
		{
			// Copied, so the caller may keep using its list. An empty list is still stored but
			// counts as no value for hasOptionValues.
			optionValues.put(fieldName, new ArrayList<OptionItem>(values));
		}
	}

	public void setOptionValues(PropertyField field, ArrayList<OptionItem> values)
	{
		setOptionValues(field.getName(), values);
	}

	public Set<String> getOptionFieldNames()
	{
		return new LinkedHashSet<String>(optionValues.keySet());
	}

	/**
	 * Sets the status filter to the single option of the given status, taken from the brand's
	 * status list (by type, then by value).
	 */
	public void setStatusType(PropertyStatus status)
	{
		OptionList statuses = HomeOptions.getOptions(PropertyField.PROPERTY_STATUS.getName());
		OptionItem item = statuses.getOptionItemByType(status.getName());
		if (item == null)
		{
			item = statuses.getOptionItemByValue(status.getName());
		}
		if (item == null)
		{
			// When the brand list matches neither way, an item built from the status name alone is
			// used, so the filter is always set.
			item = new OptionItem(status.getName(), status.getName());
		}
		ArrayList<OptionItem> values = new ArrayList<OptionItem>(1);
		values.add(item);
		// Replaces any earlier status selection with this one item.
		setOptionValues(PropertyField.PROPERTY_STATUS, values);
	}

	public OpenHouseType getOpenHouseType()
	{
		OptionItem item = getFirstOptionValue(PropertyField.OPEN_HOUSE_TYPE);
		// With no open-house option set, fromString receives null.
		return OpenHouseType.fromString(item != null ? item.getValue() : null);
	}

	public boolean isFavoritesOnly()
	{
		return getBooleanValue(PropertyField.FAVORITE);
	}

	public boolean isFeaturedOnly()
	{
		return getBooleanValue(PropertyField.FEATURED);
	}

	public boolean isOpenHousesOnly()
	{
		return getBooleanValue(PropertyField.OPEN_HOUSE);
	}

	/**
	 * Fields that are not standard listing fields (PropertyField.EXTRA_FIELD); they are matched
	 * against a listing's extra fields.
	 */
	public Set<String> getExtraBooleanFieldNames()
	{
		return extraFieldNames(booleanValues.keySet());
	}

	public Set<String> getExtraDateFieldNames()
	{
		return extraFieldNames(dateValues.keySet());
	}

	public Set<String> getExtraRangeFieldNames()
	{
		return extraFieldNames(rangeValues.keySet());
	}

	public Set<String> getExtraOptionFieldNames()
	{
		return extraFieldNames(optionValues.keySet());
	}

	protected static Set<String> extraFieldNames(Set<String> fieldNames)
	{
		// Keeps the order of the store being filtered.
		Set<String> names = new LinkedHashSet<String>();
		for (String name : fieldNames)
		{
			if (PropertyField.fromString(name) == PropertyField.EXTRA_FIELD)
			{
				names.add(name);
			}
		}
		return names;
	}

	/* ****************************************************************************************** */
	/*  VOW                                                                                       */
	/* ****************************************************************************************** */

	public boolean requiresVowAgreement()
	{
		return requiresVowAgreement(null);
	}

	/**
	 * With a listing: whether its status is VOW-restricted (sold or pending). With null: whether
	 * these criteria ask for such listings, by status option, by a "PropertyStatus&lt;status&gt;"
	 * checkbox or by a sold date.
	 */
	public boolean requiresVowAgreement(IHomeAnnotation annotation)
	{
		if (annotation != null)
		{
			String status = annotation.getStatus();
			// The listing's status is looked up among the brand's options so that the option's
			// type can decide; a status with no matching option is judged by its own text.
			OptionItem item = HomeOptions.getOptions(PropertyField.PROPERTY_STATUS.getName()).getOptionItemByValue(status);
			return isVowStatus(status, item != null ? item.getType() : null);
		}
		ArrayList<OptionItem> statuses = getOptionValues(PropertyField.PROPERTY_STATUS);
		if (statuses != null)
		{
			for (OptionItem item : statuses)
			{
				// One VOW status among several selected ones is enough.
				if (isVowStatus(item.getValue(), item.getType()))
				{
					return true;
				}
			}
		}
		for (PropertyStatus status : VOW_STATUSES)
		{
			// Checkbox fields are named by joining the status field name and the status name, one
			// per VOW status.
			if (getBooleanValue(PropertyField.PROPERTY_STATUS.getName() + status.getName()))
			{
				return true;
			}
		}
		// Any sold date, single or range, counts whatever its value.
		return hasDateValue(PropertyField.SOLD_DATE.getName()) || hasRangeValue(PropertyField.SOLD_DATE.getName());
	}

	/**
	 * Removes every VOW-restricted value; a status filter left empty becomes Active.
	 */
	public void clearVowRestrictedFields()
	{
		ArrayList<OptionItem> statuses = getOptionValues(PropertyField.PROPERTY_STATUS);
		// Runs only when statuses are selected; with no status filter nothing is added, so no
		// Active default appears.
		if (statuses != null && !statuses.isEmpty())
		{
			// The iterator's remove edits the stored list while walking it, without a
			// ConcurrentModificationException.
			Iterator<OptionItem> itr = statuses.iterator();
			while (itr.hasNext())
			{
				OptionItem item = itr.next();
				if (isVowStatus(item.getValue(), item.getType()))
				{
					itr.remove();
				}
			}
			if (statuses.isEmpty())
			{
				// Leaves Active in place of an empty list, which hasOptionValues would treat as no
				// status filter at all.
				setStatusType(PropertyStatus.ACTIVE);
			}
		}
		for (PropertyStatus status : VOW_STATUSES)
		{
			booleanValues.remove(PropertyField.PROPERTY_STATUS.getName() + status.getName());
		}
		// These are the same checks requiresVowAgreement(null) makes: option, checkbox and
		// sold-date values are all removed.
		dateValues.remove(PropertyField.SOLD_DATE.getName());
		rangeValues.remove(PropertyField.SOLD_DATE.getName());
	}

	protected static boolean isVowStatus(String value, String type)
	{
		// The option's type decides first, and its value is consulted only when the type maps to
		// OTHER; an item whose type maps to SOLD counts whatever its value.
		PropertyStatus status = PropertyStatus.fromString(type);
		if (status == PropertyStatus.OTHER)
		{
			status = PropertyStatus.fromString(value);
		}
		for (PropertyStatus vowStatus : VOW_STATUSES)
		{
			if (status == vowStatus)
			{
				return true;
			}
		}
		return false;
	}

	/* ****************************************************************************************** */
	/*  COMPARISON WITH THE LAST QUERY                                                            */
	/* ****************************************************************************************** */

	/**
	 * How these criteria differ from the ones of the last query: 0 the same results apply (also
	 * when only the map polygons or display values changed: cached results are filtered again),
	 * 1 a new query for the same filters (another region or result page), 2 a new query whose
	 * results replace the cached ones (the filters changed, or there was no last query). The
	 * result count is left out, as the search service fills in its own when none is set.
	 */
	public int requiresUpdateSinceLastQuery(FilterCriteria last)
	{
		// Any difference in filters, sort, location mode, boundary or listing set gives 2 before
		// the region or paging are looked at. Map equality ignores insertion order. The map
		// centre, polygons, title, category, button bar, result size and cap are never compared.
		if (last == null
				|| !booleanValues.equals(last.booleanValues)
				|| !dateValues.equals(last.dateValues)
				|| !rangeValues.equals(last.rangeValues)
				|| !optionValues.equals(last.optionValues)
				|| !sortFields.equals(last.sortFields)
				|| locationSearchType != last.locationSearchType
				|| mapSearchMode != last.mapSearchMode
				|| boundedSearch != last.boundedSearch
				|| !Objects.equals(geoJsonData, last.geoJsonData)
				|| !Objects.equals(locationSearchAddress, last.locationSearchAddress)
				|| !Objects.equals(locationSearchCityOrZipCode, last.locationSearchCityOrZipCode)
				|| !Objects.equals(agent, last.agent)
				|| !Objects.equals(mlsNumber, last.mlsNumber)
				|| !Objects.equals(savedSearchId, last.savedSearchId)
				|| !Arrays.equals(propertyUids, last.propertyUids))
		{
			return 2;
		}
		// Example: the same filters with start index 0 before and 20 now give 1; a moved region
		// alone also gives 1.
		if (!sameBounds(locationSearchRegion, last.locationSearchRegion) || resultsStartIndex != last.resultsStartIndex)
		{
			return 1;
		}
		return 0;
	}

	protected static boolean sameBounds(GeoBounds a, GeoBounds b)
	{
		if (a == null || b == null)
		{
			// Both null count as the same; one null does not.
			return a == b;
		}
		// Exact double comparison, so any movement of the bounds counts as a change.
		return a.getMinLatitude() == b.getMinLatitude() && a.getMinLongitude() == b.getMinLongitude()
				&& a.getMaxLatitude() == b.getMaxLatitude() && a.getMaxLongitude() == b.getMaxLongitude();
	}

	/* ****************************************************************************************** */
	/*  SORT                                                                                      */
	/* ****************************************************************************************** */

	public void addSortField(String name, SortOrder order)
	{
		// Appended after the existing fields; call clearSortFields first to replace the sort.
		sortFields.add(new SortField(name, order));
	}

	/**
	 * The sort field at the index, or null when there is none.
	 */
	public SortField getSortField(int index)
	{
		// Out-of-range indexes, negative ones included, give null instead of throwing.
		return index >= 0 && index < sortFields.size() ? sortFields.get(index) : null;
	}

	public void clearSortFields()
	{
		sortFields.clear();
	}

	/* ****************************************************************************************** */
	/*  LOCATION                                                                                  */
	/* ****************************************************************************************** */

	public SearchType getLocationSearchType()
	{
		return locationSearchType;
	}

	public void setLocationSearchType(SearchType type)
	{
		locationSearchType = type;
	}

	public GeoBounds getLocationSearchRegion()
	{
		return locationSearchRegion;
	}

	public void setLocationSearchRegion(GeoBounds region)
	{
		locationSearchRegion = region;
	}

	public void setLocationSearchAddress(String address)
	{
		locationSearchAddress = address;
	}

	public String getLocationSearchCityOrZipCode()
	{
		return locationSearchCityOrZipCode;
	}

	public void setLocationSearchCityOrZipCode(String cityOrZipCode)
	{
		locationSearchCityOrZipCode = cityOrZipCode;
	}

	public Coordinate getMapCenterCoordinate()
	{
		return mapCenterCoordinate;
	}

	public void setMapCenterCoordinate(Coordinate coordinate)
	{
		// Stored as a new Coordinate, so the caller's object is not shared.
		mapCenterCoordinate = coordinate != null ? new Coordinate(coordinate.getLatitude(), coordinate.getLongitude()) : null;
	}

	public void setMapCenterCoordinate(double latitude, double longitude)
	{
		mapCenterCoordinate = new Coordinate(latitude, longitude);
	}

	/**
	 * Never null; empty when no polygons limit the search.
	 */
	public List<CoordinateRegionPolygon> getMapPolygonRegions()
	{
		// Returns the live list, so edits by callers change these criteria.
		return mapPolygonRegions;
	}

	/**
	 * Stores a copy of the list, since the map screens reuse and clear theirs.
	 */
	public void setMapPolygonRegions(List<CoordinateRegionPolygon> regions)
	{
		// Null gives an empty list, keeping the never-null rule; a list obtained earlier from
		// getMapPolygonRegions is no longer the stored one.
		mapPolygonRegions = regions != null ? new ArrayList<CoordinateRegionPolygon>(regions) : new ArrayList<CoordinateRegionPolygon>();
	}

	public void setGeoJsonData(String geoJson)
	{
		geoJsonData = geoJson;
	}

	public boolean isBoundedSearch()
	{
		return boundedSearch;
	}

	public void setBoundedSearch(boolean bounded)
	{
		boundedSearch = bounded;
	}

	public boolean isMapSearchMode()
	{
		return mapSearchMode;
	}

	public void setMapSearchMode(boolean mapSearch)
	{
		mapSearchMode = mapSearch;
	}

	/* ****************************************************************************************** */
	/*  LISTING SET, TITLES AND PAGING                                                            */
	/* ****************************************************************************************** */

	public String getSearchCategory()
	{
		return searchCategory;
	}

	public void setSearchCategory(String category)
	{
		searchCategory = category;
	}

	public String getSearchTitle()
	{
		return searchTitle;
	}

	public void setSearchTitle(String title)
	{
		searchTitle = title;
	}

	public boolean getHideButtonBar()
	{
		return hideButtonBar;
	}

	public void setHideButtonBar(boolean hide)
	{
		hideButtonBar = hide;
	}

	public String getAgent()
	{
		return agent;
	}

	public void setAgent(String agentId)
	{
		agent = agentId;
	}

	public String getMlsNumber()
	{
		return mlsNumber;
	}

	public void setMlsNumber(String number)
	{
		mlsNumber = number;
	}

	public String getSavedSearchId()
	{
		return savedSearchId;
	}

	public void setSavedSearchId(String id)
	{
		savedSearchId = id;
	}

	public String[] getPropertyUids()
	{
		return propertyUids;
	}

	public void setPropertyUids(String[] uids)
	{
		propertyUids = uids;
	}

	public int getResultsStartIndex()
	{
		return resultsStartIndex;
	}

	public void setResultsStartIndex(int index)
	{
		resultsStartIndex = index;
	}

	/**
	 * The number of results to ask for; 0 leaves it to the search service.
	 */
	public int getSearchResultsSize()
	{
		return searchResultsSize;
	}

	public void setSearchResultsSize(int size)
	{
		searchResultsSize = size;
	}

	public void setMaxSearchResultsCap(int cap)
	{
		maxSearchResultsCap = cap;
	}

	/* ****************************************************************************************** */
	/*  PARCELABLE                                                                                */
	/* ****************************************************************************************** */

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * The order here must match FilterCriteria(Parcel).
	 */
	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(brandName);

		out.writeInt(booleanValues.size());
		for (Map.Entry<String, Boolean> entry : booleanValues.entrySet())
		{
			out.writeString(entry.getKey());
			// Booleans travel as one byte, 1 or 0, and the reader tests for 1.
			out.writeByte((byte) (entry.getValue() ? 1 : 0));
		}
		out.writeInt(dateValues.size());
		for (Map.Entry<String, Date> entry : dateValues.entrySet())
		{
			out.writeString(entry.getKey());
			// The setters never store null values, so values are written without a presence
			// marker.
			out.writeLong(entry.getValue().getTime());
		}
		out.writeInt(rangeValues.size());
		for (Map.Entry<String, RangeValue> entry : rangeValues.entrySet())
		{
			out.writeString(entry.getKey());
			entry.getValue().writeToParcel(out, flags);
		}
		out.writeInt(optionValues.size());
		for (Map.Entry<String, ArrayList<OptionItem>> entry : optionValues.entrySet())
		{
			out.writeString(entry.getKey());
			// writeTypedList writes each list with its own length, and createTypedArrayList reads
			// it back.
			out.writeTypedList(entry.getValue());
		}
		out.writeInt(sortFields.size());
		for (SortField sortField : sortFields)
		{
			out.writeString(sortField.name);
			// Enums travel as ordinals, with -1 for null. The reader indexes values() with them,
			// so both sides need the same constant order.
			out.writeInt(sortField.order != null ? sortField.order.ordinal() : -1);
		}

		out.writeInt(locationSearchType != null ? locationSearchType.ordinal() : -1);
		// Regions that are not Parcelable travel as their min/max bounds.
		Parcelable region = locationSearchRegion == null || locationSearchRegion instanceof Parcelable
				? (Parcelable) locationSearchRegion : new CoordinateRegionMinMax(locationSearchRegion);
		// writeParcelable also records the class name, which readParcelable uses to pick the
		// creator; null is written and read back as null.
		out.writeParcelable(region, flags);
		out.writeString(locationSearchAddress);
		out.writeString(locationSearchCityOrZipCode);
		// A presence byte comes before the two doubles, so a null centre takes one byte and is
		// read back as null.
		out.writeByte((byte) (mapCenterCoordinate != null ? 1 : 0));
		if (mapCenterCoordinate != null)
		{
			out.writeDouble(mapCenterCoordinate.getLatitude());
			out.writeDouble(mapCenterCoordinate.getLongitude());
		}
		out.writeTypedList(mapPolygonRegions);
		out.writeString(geoJsonData);
		out.writeByte((byte) (boundedSearch ? 1 : 0));
		out.writeByte((byte) (mapSearchMode ? 1 : 0));
		out.writeByte((byte) (hideButtonBar ? 1 : 0));

		out.writeString(searchCategory);
		out.writeString(searchTitle);
		out.writeString(agent);
		out.writeString(mlsNumber);
		out.writeString(savedSearchId);
		// writeStringArray accepts null and createStringArray returns null for it, so an absent
		// uid list round-trips as null.
		out.writeStringArray(propertyUids);

		out.writeInt(resultsStartIndex);
		out.writeInt(searchResultsSize);
		// The last value written; anything new must be appended on both sides in this same place.
		out.writeInt(maxSearchResultsCap);
	}

	protected FilterCriteria(Parcel in)
	{
		// State comes entirely from the Parcel. clearLocation is not called, so the location
		// values are exactly those written.
		brandName = in.readString();

		for (int i = 0, size = in.readInt(); i < size; i++)
		{
			// Java evaluates arguments left to right, so the key is read before its value byte,
			// matching the write order.
			booleanValues.put(in.readString(), in.readByte() == 1);
		}
		for (int i = 0, size = in.readInt(); i < size; i++)
		{
			dateValues.put(in.readString(), new Date(in.readLong()));
		}
		for (int i = 0, size = in.readInt(); i < size; i++)
		{
			// RangeValue reads itself from the current position, mirroring its own writeToParcel.
			rangeValues.put(in.readString(), RangeValue.CREATOR.createFromParcel(in));
		}
		for (int i = 0, size = in.readInt(); i < size; i++)
		{
			optionValues.put(in.readString(), in.createTypedArrayList(OptionItem.CREATOR));
		}
		for (int i = 0, size = in.readInt(); i < size; i++)
		{
			String name = in.readString();
			int order = in.readInt();
			// An order of -1 becomes null.
			sortFields.add(new SortField(name, order >= 0 ? SortOrder.values()[order] : null));
		}

		int type = in.readInt();
		locationSearchType = type >= 0 ? SearchType.values()[type] : null;
		// The app's class loader lets readParcelable find the region's class; whatever was written
		// must be a GeoBounds or this cast fails.
		locationSearchRegion = (GeoBounds) in.readParcelable(FilterCriteria.class.getClassLoader());
		locationSearchAddress = in.readString();
		locationSearchCityOrZipCode = in.readString();
		if (in.readByte() == 1)
		{
			// Left to right again: latitude then longitude, as written.
			mapCenterCoordinate = new Coordinate(in.readDouble(), in.readDouble());
		}
		mapPolygonRegions = in.createTypedArrayList(CoordinateRegionPolygon.CREATOR);
		geoJsonData = in.readString();
		boundedSearch = in.readByte() == 1;
		mapSearchMode = in.readByte() == 1;
		hideButtonBar = in.readByte() == 1;

		searchCategory = in.readString();
		searchTitle = in.readString();
		agent = in.readString();
		mlsNumber = in.readString();
		savedSearchId = in.readString();
		propertyUids = in.createStringArray();

		resultsStartIndex = in.readInt();
		searchResultsSize = in.readInt();
		maxSearchResultsCap = in.readInt();
	}

	public static final Parcelable.Creator<FilterCriteria> CREATOR = new Parcelable.Creator<FilterCriteria>()
	{
		@Override
		public FilterCriteria createFromParcel(Parcel in)
		{
			// Goes through the Parcel constructor, which expects the position at the start of this
			// object's data.
			return new FilterCriteria(in);
		}

		@Override
		public FilterCriteria[] newArray(int size)
		{
			return new FilterCriteria[size];
		}
	};
}
