/*
 * Tests FilterCriteria against a small search configuration that is written to a file and loaded
 * through BrandConfig before each test. The HomeOptions cache is cleared after loading and after
 * each test, so option lists come only from this configuration. The tests cover default values,
 * criteria built from a search category, sort order, VOW rules, field names outside the listing
 * fields, the change level against an earlier query, and a round trip through a parcelled Intent.
 */
package com.aldevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import com.aldevex.config.BrandConfig;
import com.aldevex.search.CoordinateRegionCenterSpan;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.search.HomeOptions;
import com.aldevex.search.HomeOptions.PropertyStatus;
import com.aldevex.search.HomeOptions.SearchType;
import com.aldevex.search.IHomeAnnotation;
import com.aldevex.search.OptionItem;
import com.aldevex.search.PropertyField;
import com.aldevex.search.RangeValue;
import com.aldevex.search.SearchCriteriaBuilder;
import com.aldevex.search.SearchFieldType;
import com.aldevex.search.SortField;
import com.aldevex.search.SortField.SortOrder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class FilterCriteriaTest
{
	/** A search configuration as BaseApplication downloads it, merged over brand.xml. */
	private static final String SEARCH_CONFIG = "<config>"
			+ "<options name=\"mraFilterPropertyStatusList\">"
			+ "<item label=\"Active\" value=\"A\" number=\"0\" type=\"Active\"/>"
			+ "<item label=\"Pending\" value=\"P\" number=\"1\" type=\"Pending\"/>"
			+ "<item label=\"Sold\" value=\"S\" number=\"2\" type=\"Sold\"/></options>"
			+ "<list name=\"mraSearchFieldList\">"
			+ "<bundle><string name=\"fieldName\">PropertyStatus</string><string name=\"fieldType\">OptionList</string>"
			+ "<string name=\"defaultValue\">A</string></bundle>"
			+ "<bundle><string name=\"fieldName\">Contingency</string><string name=\"fieldType\">Checkbox</string>"
			+ "<bool name=\"defaultValue\">true</bool></bundle>"
			+ "<bundle><string name=\"fieldName\">OpenHouse</string><string name=\"fieldType\">Checkbox</string></bundle></list>"
			+ "<list name=\"mraSearchCategoryList\"><bundle><string name=\"categoryName\">Open Houses</string>"
			+ "<string name=\"searchType\">List</string><string name=\"listSort\">PriceDescending</string>"
			+ "<int name=\"maxResults\">25</int><list name=\"searchFieldValueList\"><bundle>"
			+ "<string name=\"fieldName\">OpenHouse</string><bool name=\"fieldValue\">true</bool></bundle></list></bundle></list>"
			+ "</config>";

	@Before
	public void loadSearchConfig() throws Exception
	{
		// The file is written as searchtest.xml but loaded by the name without its extension.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "searchtest.xml");
		FileWriter writer = new FileWriter(file);
		writer.write(SEARCH_CONFIG);
		writer.close();
		BrandConfig.getInstance().loadSearchConfig(RuntimeEnvironment.getApplication(),
				RuntimeEnvironment.getApplication().getResources(), "searchtest");
		// The cache is cleared after loading, so the option lists are built from the new
		// configuration and not from an earlier test's.
		HomeOptions.clearCache();
	}

	@After
	public void forgetTheOptionLists()
	{
		HomeOptions.clearCache();
	}

	@Test
	public void newCriteriaHoldTheConfiguredDefaults()
	{
		FilterCriteria criteria = FilterCriteria.createDynamicFilterCriteria();

		// New criteria start from the configured defaults: the status holds only Active,
		// Contingency is true, and OpenHouse has no value because it has no default.
		assertEquals(Collections.singletonList(new OptionItem("Active", "A")), criteria.getOptionValues(PropertyField.PROPERTY_STATUS));
		assertTrue(criteria.getBooleanValue(PropertyField.CONTINGENCY));
		assertFalse(criteria.hasBooleanValue("OpenHouse"));
		assertTrue(criteria.isMapSearchMode());
		assertEquals(SearchType.GPS, criteria.getLocationSearchType());
		assertNull(criteria.getSortField(0));
		assertFalse(criteria.requiresVowAgreement());
		// Open houses are looked for from today on for a week.
		long begin = criteria.getDateMilliseconds(PropertyField.OPEN_HOUSE_BEGIN_DATE);
		// 7 × 86400000 ms is 604800000 ms, exactly one week between the two open-house dates.
		assertEquals(7 * 86400000L, criteria.getDateMilliseconds(PropertyField.OPEN_HOUSE_END_DATE) - begin);
		// A date field with no value reads as -1.
		assertEquals(-1, criteria.getDateMilliseconds(PropertyField.LISTING_DATE));

		// Defaults drop filters and the listing set but keep where and how to search.
		criteria.setBooleanValue(PropertyField.FAVORITE, true);
		criteria.setOptionValues(PropertyField.PROPERTY_STATUS, null);
		criteria.setAgent("a1");
		criteria.setLocationSearchType(SearchType.LIST);
		criteria.addSortField("Price", SortOrder.ASCENDING);
		// Reset after five changes: the favourites filter, the status list and the agent go back
		// to their defaults, while the location search type and the sort field stay as set.
		criteria.setDefaultValues();
		assertFalse(criteria.isFavoritesOnly());
		assertTrue(criteria.hasOptionValues(PropertyField.PROPERTY_STATUS.getName()));
		assertNull(criteria.getAgent());
		assertEquals(SearchType.LIST, criteria.getLocationSearchType());
		assertEquals("Price", criteria.getSortField(0).name);
	}

	@Test
	public void categoryAndSortFieldsShapeTheSearch()
	{
		// Criteria are built from the category named in the configuration.
		FilterCriteria criteria = SearchCriteriaBuilder.createCategoryCriteria("Open Houses");

		assertTrue(criteria.isOpenHousesOnly());
		// The category's PriceDescending sort becomes one sort field, Price in descending order;
		// there is no second one.
		assertEquals(new SortField("Price", SortOrder.DESCENDING), criteria.getSortField(0));
		assertNull(criteria.getSortField(1));
		assertEquals(SearchType.LIST, criteria.getLocationSearchType());
		assertFalse(criteria.isMapSearchMode());
		assertEquals(25, criteria.getSearchResultsSize());

		criteria.clearSortFields();
		// After a clear, sort fields take their indexes in the order they are added.
		criteria.addSortField("ListingDate", SortOrder.DESCENDING);
		criteria.addSortField("Price", SortOrder.ASCENDING);
		assertEquals("ListingDate", criteria.getSortField(0).name);
		assertEquals(SortOrder.ASCENDING, criteria.getSortField(1).order);
	}

	@Test
	public void soldListingsNeedTheVowAgreement()
	{
		FilterCriteria criteria = FilterCriteria.createDynamicFilterCriteria();
		// Choosing Sold sets the status option to S. A sold status needs the VOW agreement even
		// with no listing to check, here passed as null.
		criteria.setStatusType(PropertyStatus.SOLD);
		assertEquals("S", criteria.getFirstOptionValue(PropertyField.PROPERTY_STATUS).getValue());
		assertTrue(criteria.requiresVowAgreement(null));

		// Clearing the VOW-restricted fields brings the status back to its default of A.
		criteria.clearVowRestrictedFields();
		assertEquals("A", criteria.getFirstOptionValue(PropertyField.PROPERTY_STATUS).getValue());
		assertFalse(criteria.requiresVowAgreement());

		// A true PropertyStatusPending flag also needs the agreement. Against one listing, only a
		// sold listing needs it and an active one does not.
		criteria.setBooleanValue("PropertyStatusPending", true);
		assertTrue(criteria.requiresVowAgreement());
		assertTrue(criteria.requiresVowAgreement(listing("S")));
		assertFalse(criteria.requiresVowAgreement(listing("A")));
	}

	@Test
	public void fieldsOutsideTheListingFieldsAreExtra()
	{
		FilterCriteria criteria = FilterCriteria.createDynamicFilterCriteria();
		// Pool and Garage are not listing fields, so they are the extra names. Price is a listing
		// field, so it never counts as extra.
		criteria.setBooleanValue("Pool", true);
		criteria.setRangeValue("Garage", new RangeValue("2", 2, null, RangeValue.NO_MAX));
		criteria.setRangeValue(PropertyField.PRICE.getName(), new RangeValue("1", 1, "2", 2));

		assertEquals(Collections.singleton("Pool"), criteria.getExtraBooleanFieldNames());
		assertEquals(Collections.singleton("Garage"), criteria.getExtraRangeFieldNames());
		assertTrue(criteria.getExtraOptionFieldNames().isEmpty());

		// Garage has only a minimum, so resetting that minimum leaves no range for it. Setting
		// Price to null removes the other range, leaving no range fields at all.
		criteria.resetField("Garage", SearchFieldType.MIN_RANGE);
		criteria.setRangeValue(PropertyField.PRICE.getName(), null);
		assertTrue(criteria.getRangeFieldNames().isEmpty());
	}

	@Test
	public void onlyChangedFiltersDropTheCachedResults()
	{
		FilterCriteria last = FilterCriteria.createDynamicFilterCriteria();
		// The region is set before the copy, so both criteria share it.
		last.setLocationSearchRegion(new CoordinateRegionCenterSpan(40, -105, 1, 1));
		FilterCriteria next = FilterCriteria.createDynamicFilterCriteria(last);

		// The levels run 0, 1, 2. With no earlier query the result is 2. Polygons alone give 0. A
		// start index or region change gives 1. A filter change gives 2, the highest level
		// reached.
		assertEquals(2, next.requiresUpdateSinceLastQuery(null));
		assertEquals(0, next.requiresUpdateSinceLastQuery(last));
		next.setMapPolygonRegions(Collections.singletonList(triangle()));
		assertEquals(0, next.requiresUpdateSinceLastQuery(last));
		next.setResultsStartIndex(50);
		assertEquals(1, next.requiresUpdateSinceLastQuery(last));
		next.setLocationSearchRegion(new CoordinateRegionCenterSpan(41, -105, 1, 1));
		assertEquals(1, next.requiresUpdateSinceLastQuery(last));
		next.setBooleanValue(PropertyField.FAVORITE, true);
		assertEquals(2, next.requiresUpdateSinceLastQuery(last));
	}

	@Test
	public void criteriaSurviveAnIntent()
	{
		FilterCriteria criteria = FilterCriteria.createDynamicFilterCriteria();
		criteria.setOptionValues("Style", new ArrayList<OptionItem>(Arrays.asList(new OptionItem("Ranch", "R", 3))));
		criteria.setRangeValue("Price", new RangeValue("$1", 1, "$2", 2));
		criteria.setDateValue("ListingDate", new Date(1000));
		criteria.addSortField("Price", SortOrder.DESCENDING);
		criteria.setLocationSearchType(SearchType.REGION_MAP);
		criteria.setLocationSearchRegion(new CoordinateRegionCenterSpan(40, -105, 1, 2));
		criteria.setLocationSearchCityOrZipCode("80301");
		criteria.setMapCenterCoordinate(40.5, -105.5);
		criteria.setMapPolygonRegions(Collections.singletonList(triangle()));
		criteria.setGeoJsonData(FilterCriteria.generateGeoJsonData(criteria.getMapPolygonRegions()));
		criteria.setBoundedSearch(true);
		criteria.setMapSearchMode(false);
		criteria.setSearchCategory("Mine");
		criteria.setMlsNumber("123");
		criteria.setPropertyUids(new String[] { "u1", "u2" });
		criteria.setResultsStartIndex(10);
		criteria.setSearchResultsSize(20);

		Intent intent = new Intent().putExtra("com.aldevex.FILTER_CRITERIA", criteria);
		// The Intent is written into a parcel, which is then rewound and read back, just as a real
		// delivery would pass it on.
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent received = Intent.CREATOR.createFromParcel(parcel);
		// The extras need a class loader that knows FilterCriteria before the criteria can be read
		// back.
		received.setExtrasClassLoader(FilterCriteria.class.getClassLoader());
		FilterCriteria copy = received.getParcelableExtra("com.aldevex.FILTER_CRITERIA");
		parcel.recycle();

		// 0 means the comparison finds no difference between the copy and the original.
		assertEquals(0, copy.requiresUpdateSinceLastQuery(criteria));
		assertEquals(criteria.getOptionValues("Style"), copy.getOptionValues("Style"));
		assertEquals(3, copy.getOptionValues("Style").get(0).getNumber());
		assertEquals("$2", copy.getRangeValue("Price").getMaxLabel());
		assertEquals(criteria.getDateFieldNames(), copy.getDateFieldNames());
		assertEquals(criteria.getLocationSearchRegion(), copy.getLocationSearchRegion());
		assertEquals(criteria.getMapCenterCoordinate(), copy.getMapCenterCoordinate());
		assertEquals(criteria.getMapPolygonRegions(), copy.getMapPolygonRegions());
		assertEquals("Mine", copy.getSearchCategory());
		assertArrayEquals(criteria.getPropertyUids(), copy.getPropertyUids());
		assertEquals(10, copy.getResultsStartIndex());
	}

	private static CoordinateRegionPolygon triangle()
	{
		// Three points are enough for a closed region.
		CoordinateRegionPolygon polygon = new CoordinateRegionPolygon();
		polygon.addPoint(40, -105);
		polygon.addPoint(40, -104);
		polygon.addPoint(41, -104.5);
		return polygon;
	}

	private static IHomeAnnotation listing(final String status)
	{
		// Only getStatus answers with a value; every other method returns null, so a method with a
		// primitive return type would fail if called.
		return (IHomeAnnotation) Proxy.newProxyInstance(IHomeAnnotation.class.getClassLoader(),
				new Class<?>[] { IHomeAnnotation.class },
				(proxy, method, args) -> "getStatus".equals(method.getName()) ? status : null);
	}
}
