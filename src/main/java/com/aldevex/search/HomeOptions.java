package com.aldevex.search;

import com.aldevex.config.BrandConfig;
import com.aldevex.util.NumberProvider;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class HomeOptions {
	
	/**
	 * Keyed by PropertyField; a built list is shared by every caller until clearCache runs, so
	 * changes a caller makes to a returned list are seen by later callers of the same field.
	 */
	protected static Map<PropertyField, OptionList> cache = new EnumMap<PropertyField, OptionList>(PropertyField.class);
	
	/**
	 * <p>Get the OptionList for the specified field.  Built lists are kept
	 * in a cache and reused.</p>
	 */
	public static OptionList getOptions(String fieldName) {
		// An unknown name gives a null field; EnumMap.get accepts null and returns null, so the
		// method then returns null without caching anything.
		PropertyField pf = PropertyField.fromString(fieldName);
		OptionList ol = cache.get(pf);
		// Only the first request for a field builds its list; later requests return the cached
		// instance.
		if (ol == null && pf != null) {
			switch (pf) {
			case PROPERTY_STATUS:
				ol = getPropertyStatusOptions();
				break;
			case PROPERTY_TYPE:
				ol = getPropertyTypeOptions();
				break;
			case PRICE:
				ol = getPriceOptions();
				break;
			case RENT:
				ol = getRentOptions();
				break;
			case SQR_FOOTAGE:
				ol = getSquareFootageOptions();
				break;
			case YEAR_BUILT:
				ol = getYearBuiltOptions();
				break;
			case BEDROOMS:
				ol = getBedroomOptions();
				break;
			case BATHROOMS:
				ol = getBathroomOptions();
				break;
			case LISTING_DATE:
				ol = getListingDateOptions();
				break;
			case OPEN_HOUSE_TYPE:
				ol = getOpenHouseTypeOptions();
				break;
			// Fields with no dedicated builder get the single "Any" list, and that list is cached
			// under the field too.
			default:
				ol = getAnyOptions();
				break;
			}
			// Branded lists from BrandConfig are cached as well, so a config change is not seen
			// until clearCache is called.
			cache.put(pf, ol);
		}
		return ol;
	}
	
	/**
	 * <p>Clear the OptionList cache.</p>
	 */
	public static void clearCache() {
		cache.clear();
	}
	
	
	/*
	 * <p>Get the list of OptionItems specifying the statuses for properties.
	 * Falls back to all PropertyStatus values when none is configured.</p>
	 * 
	 * @return OptionList
	 */
	protected static OptionList getPropertyStatusOptions() {
		// A configured list takes precedence; the enum fallback below is used only when the config
		// has no list under this key.
		OptionList ol = BrandConfig.getInstance().getOptionList("mraFilterPropertyStatusList");
		if (ol == null) {
	    	ol = new OptionList();
	    	int index = 0;
	    	for (PropertyStatus ps : PropertyStatus.values()) {
	    		// Label and value are both the status name, and the number is the enum position,
	    		// so reordering PropertyStatus changes these numbers.
	    		ol.addItem(ps.getName(), ps.getName(), index++);
	    	}
		}
    	return ol;
	}
	
	/*
	 * <p>The list of property types to filter on.</p>
	 * 
	 * @return OptionList
	 */
	protected static OptionList getPropertyTypeOptions() {
		OptionList ol = BrandConfig.getInstance().getOptionList("mraPropertyTypeList");
		// With no configured type list, only the "Any" choice is offered.
		if (ol == null) ol = getAnyOptions();
    	return ol;
	}
	
	
	/*
	 * <p>This is the price options to filter on. This list is formed
	 * on the following rules:</p>
	 * <pre style="font:1em;Courier;">
	 * 50,000 to 500,000 at intervals of 25,000
	 * 500,000 to 1 million at intervals of 50,000
	 * 1 million to 5 million at intervals of 250,000
	 * 5 million to 10 million at intervals of 1 million
	 * 10 million to 50 million at intervals of 10 million
	 * </pre>
	 * 
	 * @return OptionList
	 * @see OptionList
	 */
	protected static OptionList getPriceOptions() {
    	// Entries are added in ascending order and the number equals the value string, so the list
    	// can be ordered or compared by number as well as by value.
    	OptionList ol = new OptionList();
    	ol.addItem("$50,000", "50000", 50000);
    	ol.addItem("$75,000", "75000", 75000);
    	ol.addItem("$100,000", "100000", 100000);
    	ol.addItem("$125,000", "125000", 125000);
    	ol.addItem("$150,000", "150000", 150000);
    	ol.addItem("$175,000", "175000", 175000);
    	ol.addItem("$200,000", "200000", 200000);
    	ol.addItem("$225,000", "225000", 225000);
    	ol.addItem("$250,000", "250000", 250000);
    	ol.addItem("$275,000", "275000", 275000);
    	ol.addItem("$300,000", "300000", 300000);
    	ol.addItem("$325,000", "325000", 325000);
    	ol.addItem("$350,000", "350000", 350000);
    	ol.addItem("$375,000", "375000", 375000);
    	ol.addItem("$400,000", "400000", 400000);
    	ol.addItem("$425,000", "425000", 425000);
    	ol.addItem("$450,000", "450000", 450000);
    	ol.addItem("$475,000", "475000", 475000);
    	ol.addItem("$500,000", "500000", 500000);
    	ol.addItem("$550,000", "550000", 550000);
    	ol.addItem("$600,000", "600000", 600000);
    	ol.addItem("$650,000", "650000", 650000);
    	ol.addItem("$700,000", "700000", 700000);
    	ol.addItem("$750,000", "750000", 750000);
    	ol.addItem("$800,000", "800000", 800000);
    	ol.addItem("$850,000", "850000", 850000);
    	ol.addItem("$900,000", "900000", 900000);
    	ol.addItem("$950,000", "950000", 950000);
    	ol.addItem("$1,000,000", "1000000", 1000000);
    	ol.addItem("$1,250,000", "1250000", 1250000);
    	ol.addItem("$1,500,000", "1500000", 1500000);
    	ol.addItem("$1,750,000", "1750000", 1750000);
    	ol.addItem("$2,000,000", "2000000", 2000000);
    	ol.addItem("$2,250,000", "2250000", 2250000);
    	ol.addItem("$2,500,000", "2500000", 2500000);
    	ol.addItem("$2,750,000", "2750000", 2750000);
    	ol.addItem("$3,000,000", "3000000", 3000000);
    	ol.addItem("$3,250,000", "3250000", 3250000);
    	ol.addItem("$3,500,000", "3500000", 3500000);
    	ol.addItem("$3,750,000", "3750000", 3750000);
    	ol.addItem("$4,000,000", "4000000", 4000000);
    	ol.addItem("$4,250,000", "4250000", 4250000);
    	ol.addItem("$4,500,000", "4500000", 4500000);
    	ol.addItem("$4,750,000", "4750000", 4750000);
    	ol.addItem("$5,000,000", "5000000", 5000000);
    	ol.addItem("$6,000,000", "6000000", 6000000);
    	ol.addItem("$7,000,000", "7000000", 7000000);
    	ol.addItem("$8,000,000", "8000000", 8000000);
    	ol.addItem("$9,000,000", "9000000", 9000000);
    	ol.addItem("$10,000,000", "10000000", 10000000);
    	ol.addItem("$20,000,000", "20000000", 20000000);
    	ol.addItem("$30,000,000", "30000000", 30000000);
    	ol.addItem("$40,000,000", "40000000", 40000000);
    	ol.addItem("$50,000,000", "50000000", 50000000);
		return ol;
	}
	
	/*
	 * <p>This is the rent options to filter on. This list is formed
	 * on the following rules:</p>
	 * <pre style="font:1em;Courier;">
	 * 500 to 1000 at intervals of 100
	 * 1000 to 2000 at intervals of 250
	 * 2000 to 5000 at intervals of 500
	 * 5000 to 10000 at intervals of 1000
	 * </pre>
	 * 
	 * @return OptionList
	 * @see OptionList
	 */
	protected static OptionList getRentOptions() {
    	// Same pattern as prices: ascending, and the number matches the value string.
    	OptionList ol = new OptionList();
    	ol.addItem("$500", "500", 500);
    	ol.addItem("$600", "600", 600);
    	ol.addItem("$700", "700", 700);
    	ol.addItem("$800", "800", 800);
    	ol.addItem("$900", "900", 900);
    	ol.addItem("$1,000", "1000", 1000);
    	ol.addItem("$1,250", "1250", 1250);
    	ol.addItem("$1,500", "1500", 1500);
    	ol.addItem("$1,750", "1750", 1750);
    	ol.addItem("$2,000", "2000", 2000);
    	ol.addItem("$2,500", "2500", 2500);
    	ol.addItem("$3,000", "3000", 3000);
    	ol.addItem("$3,500", "3500", 3500);
    	ol.addItem("$4,000", "4000", 4000);
    	ol.addItem("$4,500", "4500", 4500);
    	ol.addItem("$5,000", "5000", 5000);
    	ol.addItem("$6,000", "6000", 6000);
    	ol.addItem("$7,000", "7000", 7000);
    	ol.addItem("$8,000", "8000", 8000);
    	ol.addItem("$9,000", "9000", 9000);
    	ol.addItem("$10,000", "10000", 10000);
		return ol;
	}
	
	
	  /*
	  * <p>This is the date range to filter on. This list is formed on the
	  * following rules:</p>
	  * <pre style="font:1em;Courier;">
	  * 1900 to 1990 at intervals of 10
	  * 1995, 2000
	  * 2005 to 2015 at intervals of 1
	  * </pre>
	  * 
	  * @return OptionList
	  * @see OptionList
	  */
	 protected static OptionList getYearBuiltOptions() {
    	 // The year list stops at 2015; later years need new entries added here.
    	 OptionList ol = new OptionList();
    	 ol.addItem("1900", "1900", 1900);
    	 ol.addItem("1910", "1910", 1910);
    	 ol.addItem("1920", "1920", 1920);
    	 ol.addItem("1930", "1930", 1930);
    	 ol.addItem("1940", "1940", 1940);
    	 ol.addItem("1950", "1950", 1950);
    	 ol.addItem("1960", "1960", 1960);
    	 ol.addItem("1970", "1970", 1970);
    	 ol.addItem("1980", "1980", 1980);
    	 ol.addItem("1990", "1990", 1990);
    	 ol.addItem("1995", "1995", 1995);
    	 ol.addItem("2000", "2000", 2000);
    	 ol.addItem("2005", "2005", 2005);
    	 ol.addItem("2006", "2006", 2006);
    	 ol.addItem("2007", "2007", 2007);
    	 ol.addItem("2008", "2008", 2008);
    	 ol.addItem("2009", "2009", 2009);
    	 ol.addItem("2010", "2010", 2010);
    	 ol.addItem("2011", "2011", 2011);
    	 ol.addItem("2012", "2012", 2012);
    	 ol.addItem("2013", "2013", 2013);
    	 ol.addItem("2014", "2014", 2014);
    	 ol.addItem("2015", "2015", 2015);
		 return ol;
	 }
	 
	 /*
	  * <p>The square footage options to filter on.</p>
	  * 
	  * @return OptionList
	  * @see OptionList
	  */
	 protected static OptionList getSquareFootageOptions() {
		 // Ascending square footage; labels carry thousands separators while values do not, so
		 // only the value parses as an integer.
		 OptionList ol = new OptionList();
		 ol.addItem("500", "500", 500);
		 ol.addItem("750", "750", 750);
		 ol.addItem("1,000", "1000", 1000);
		 ol.addItem("1,250", "1250", 1250);
		 ol.addItem("1,500", "1500", 1500);
		 ol.addItem("1,750", "1750", 1750);
		 ol.addItem("2,000", "2000", 2000);
		 ol.addItem("2,250", "2250", 2250);
		 ol.addItem("2,500", "2500", 2500);
		 ol.addItem("2,750", "2750", 2750);
		 ol.addItem("3,000", "3000", 3000);
		 ol.addItem("3,500", "3500", 3500);
		 ol.addItem("4,000", "4000", 4000);
		 ol.addItem("5,000", "5000", 5000);
		 ol.addItem("7,500", "7500", 7500);
		 return ol;
	 }
	 
	 /*
	   * <p>This is the bedrooms range to filter on. This list is formed on the
	   * following rules:</p>
	   * <pre style="font:1em;Courier;">
	   * Numbers 1 to 10
	   * </pre>
	   * 
	   * @return OptionList
	   * @see OptionList
	   */
	 protected static OptionList getBedroomOptions() {
    	 OptionList ol = new OptionList();
    	 // Runs 1 through 10; the "+" label marks each value as a minimum, e.g. "3+" has value
    	 // "3".
    	 for (int i = 1; i < 11; i++) {
    		 ol.addItem(i + "+", Integer.toString(i), i);
    	 }
    	 return ol;
	 }
	 
	 /*
	   * <p>This is the bathrooms range to filter on. This list is formed on the
	   * following rules:</p>
	   * <pre style="font:1em;Courier;">
	   * Numbers 1 to 6
	   * </pre>
	   * 
	   * @return OptionList
	   * @see OptionList
	   */
	 protected static OptionList getBathroomOptions() {
    	 OptionList ol = new OptionList();
    	 // Runs 1 through 6, using the same minimum-count labels as bedrooms.
    	 for (int i = 1; i < 7; i++) {
    		 ol.addItem(i + "+", Integer.toString(i), i);
    	 }
    	 return ol;
	 }
	 
	 /*
	   * <p>The range of options for a listing's days on market (dom)</p>
	   * 
	   * @return OptionList
	   * @see OptionList
	   */
	 protected static OptionList getListingDateOptions() {
		 // The day counts round up so each range covers the longest period: 366 for a leap year,
		 // 92 for three 31-day months, 31 for a month.
		 final int YEAR = 366;
		 final int QUARTER = 92;
		 final int MONTH = 31;
    	 OptionList ol = new OptionList();
    	 // "All" is ten years of days, 366 * 10 = 3660, and stays first because it is selected at
    	 // index 0 below.
    	 ol.addItem("All", Integer.toString(YEAR*10), YEAR*10);
    	 ol.addItem("Today", "0", 0);
    	 ol.addItem("Last 3 Days", "3", 3);
    	 ol.addItem("Last 7 Days", "7", 7);
    	 ol.addItem("Last Month", Integer.toString(MONTH), MONTH);
    	 // 61 and 183 follow the same rounding up, being two and six months of at most 31 days.
    	 ol.addItem("Last 2 Months", "61", 61);
    	 ol.addItem("Last 3 Months", Integer.toString(QUARTER), QUARTER);
    	 ol.addItem("Last 6 Months", "183", 183);
    	 ol.addItem("Last Year", Integer.toString(YEAR), YEAR);
    	 // The default selection is the first item, "All"; inserting an item ahead of it changes
    	 // the default.
    	 ol.selectedItem(0, true);
    	 return ol;
	 }
	 
	 /*
	  * <p>Open House options: Public, Broker, Both</p>
	  * 
	  * @return OptionList
	  */
	 protected static OptionList getOpenHouseTypeOptions() {
		 OptionList ol = new OptionList();
		 // These items use -1 as the number and the name as the type, so getIntValue falls back to
		 // -1 for them.
		 ol.addItem("Public", "Public", -1, "Public");
		 ol.addItem("Broker", "Broker", -1, "Broker");
		 ol.addItem("Both", "Both", -1, "Both");
		 return ol;
	 }
	 
	 /*
	  * <p>The "" option, for the Any keyword.</p>
	  * 
	  * @return OptionList
	  */
	 protected static OptionList getAnyOptions() {
		 OptionList ol = new OptionList();
		 // The value is the empty string; OptionItem stores a null value as the label, but an
		 // empty string is kept as it is.
		 ol.addItem("Any", "");
		 return ol;
	 }
	 
	 /**
	  * <p>Returns the first value with the given number, or null.</p>
	  */
	 static public NumberProvider findByNumber(NumberProvider[] values, int number) {
    	// Linear scan in array order; on duplicate numbers the earliest match wins, and if nothing
    	// matches the result is null.
    	NumberProvider nv = null;
    	for (NumberProvider v : values) {
    		if (v.getNumber() == number) {
    			nv = v;
    			break;
    		}
    	}
    	return nv;
    }

	/* ****************************************************************************************** */
	/*  ENUMERATIONS															                  */
	/* ****************************************************************************************** */
	

	static public enum PropertyStatus {
    	ACTIVE("Active"), FORECLOSURE("Foreclosure"), SOLD("Sold"), CONTINGENT("Contingent"),
    	LEASED("Leased"), RENTAL("Rental"), RENTED("Rented"), PENDING("Pending"),
    	OTHER("Other");
    	private final String name;
    	private PropertyStatus(String name) { this.name = name; }
    	public String getName() { return name; }
    	public String toString() { return name; }
    	private static final Map<String, PropertyStatus> nameMap = new HashMap<String, PropertyStatus>();
    	static {
    		for (PropertyStatus ps : PropertyStatus.values()) { nameMap.put(ps.name, ps); }
    	}
    	public static PropertyStatus fromString(String status) {
    		// Unknown or null status names map to OTHER rather than null.
    		return (nameMap.containsKey(status)) ? nameMap.get(status) : PropertyStatus.OTHER;
    	}
    }
    
    public enum PropertyType {
    	SINGLE_FAMILY("SingleFamily"), MULTI_FAMILY("MultiFamily"), RENTAL("Rental"),
    	LOT_OR_LAND("Land"), FARM("Farm"), COMMERCIAL("Commercial"),
    	GENERIC_CLUSTER("GenericCluster"), OTHER("Other");
    	private final String name;
    	private PropertyType(String name) { this.name = name; }
    	public String getName() { return name; }
    	public String toString() { return name; }
    	public boolean equalsOptionItem(OptionItem oi) {
    		// Compares against the item's value, not its label, so the value must hold the type
    		// name such as "SingleFamily".
    		return (oi == null) ? false : name.equals(oi.getValue());
    	}
    	private static final Map<String, PropertyType> nameMap = new HashMap<String, PropertyType>();
    	static {
    		for (PropertyType t : PropertyType.values()) { nameMap.put(t.name, t); }
    	}
    	public static PropertyType fromString(String type) {
    		// Unknown or null type names map to OTHER.
    		return (nameMap.containsKey(type)) ? nameMap.get(type) : OTHER;
    	}
    }
    
    public enum OpenHouseType {
    	BOTH("Both"), PUBLIC("Public"), BROKER("Broker");
    	private final String name;
    	private OpenHouseType(String name) { this.name = name; }
    	public String getName() { return name; }
    	public String toString() { return name; }
    	private static final Map<String, OpenHouseType> nameMap = new HashMap<String, OpenHouseType>();
    	static {
    		for (OpenHouseType oht : OpenHouseType.values()) { nameMap.put(oht.name, oht); }
    	}
    	public static OpenHouseType fromString(String status) {
    		// Unknown or null names map to BOTH.
    		return (nameMap.containsKey(status)) ? nameMap.get(status) : BOTH;
    	}
    }
    
    /**
     * <p>The types of searches a user can perform: search by bounds (map extent)
     * or filtering by value.</p>
     */
    public enum SearchItem implements NumberProvider {
    	LISTING("Listing", "LISTING", 0),
    	CENTER_AT("Center At", "CENTER_AT", 1),
    	FILTER("All With", "FILTER", 2),
    	BOUNDED_SEARCH("Search", "BOUNDED_SEARCH", 3),
    	CURRENT_LOCATION("Current Location", "CURRENT_LOCATION", 4);
    	
    	private final String _fullName;
    	private final String _jsonName;
    	private final int _number;
    	SearchItem(String fullName, String jsonName, int number) { _fullName = fullName; _jsonName = jsonName; _number = number; }
    	public final String getFullName() { return _fullName; }
    	public final String getJsonName() { return _jsonName; }
    	public final String toString() { return _fullName; }
    	public final int getNumber() { return _number; }
    	public static SearchItem fromString(String pn) {
    		// CENTER_AT is the default; CURRENT_LOCATION is never returned here, even for its own
    		// JSON name.
    		SearchItem si = CENTER_AT;
    		if (pn != null) {
    			if (LISTING._jsonName.equalsIgnoreCase(pn)) {
    				si = LISTING;
    			} else if (FILTER._jsonName.equalsIgnoreCase(pn)) {
    				si = FILTER;
    			} else if (BOUNDED_SEARCH._jsonName.equalsIgnoreCase(pn)) {
    				si = BOUNDED_SEARCH;
    			}
    		}
    		return si;
    	}
    }
    
    public enum SearchType implements NumberProvider {
    	GPS("My Current Location (GPS)", 0),
    	REGION_MAP("Enter Address, City Name, or Zip", 1),
    	LAST_MAP("My Last Map View", 2),
    	LIST("Include All Cities", 3),
    	REGION_LIST("Enter Address, City Name, or Zip Code", 4);
    	/**
    	 * These arrays define which search types are offered together; the members of each must
    	 * stay in this order if callers index into them.
    	 */
    	public static final SearchType[] SEARCH_MAP_BY_REGION = { GPS, REGION_MAP };
    	public static final SearchType[] SEARCH_MAP = { GPS, REGION_MAP, LAST_MAP };
    	public static final SearchType[] SEARCH_LIST = { LIST, REGION_LIST };
    	private final String _fullName;
    	private final int _number;
    	private SearchType(String fullName, int number) { _fullName = fullName; _number = number; }
    	public final String getFullName() { return _fullName; }
    	public final String toString() { return _fullName; }
    	public final int getNumber() { return _number; }
    }
    
    /**
     * <p>The options a users has when searching with keywords:
     * search by Address, City or Zip Code, Coordinates (latitude/longitude),
     * or search by MLS number.</p>
     */
    public enum SearchContext implements NumberProvider {
    	ADDRESS("Address", 0),
    	CITY_OR_ZIP_CODE("City Name or Zip", 1),
    	COORDINATES("Coordinate / Region", 2),
    	MLS("MLS", 3);
    	
    	private final String _fullName;
    	private final int _number;
    	private SearchContext(String fullName, int number) { _fullName = fullName; _number = number; }
    	public final String getFullName() { return _fullName; }
    	public final String toString() { return _fullName; }
    	public final int getNumber() { return _number; }
    }
    
    /**
     * <p>A user can select or view listings that have specific
     * statuses.  For example, a map can filter on Featured or
     * Favorites, or a bounded search can filter on if the listing
     * is a favorite.</p>
     */
    public enum ListingStatus implements NumberProvider {
    	FEATURED("Featured Only", 0),
		/**
		 * Each constant carries its own number, so findByNumber can tell FEATURED and FAVORITE
		 * apart.
		 */
		FAVORITE("Favorites Only", 1);
    	
    	private final String _fullName;
    	private final int _number;
    	private ListingStatus(String fullName, int number) { _fullName = fullName; _number = number; }
    	public final String getFullName() { return _fullName; }
    	public final String toString() { return _fullName; }
    	public final int getNumber() { return _number; }
    }
    
    /**
     * <p>Meta enum that indicates any value for a search option.
     * Each enum constant also carries a numeric value.</p>
     */
    public enum Any implements NumberProvider {
    	ANY("Any", -1);
    	private final String mFullName;
    	private final int mNumber;
    	private Any(String fullName, int number) { mFullName = fullName; mNumber = number; }
    	public final String getFullName() { return mFullName; }
    	public final String toString() { return mFullName; }
    	public final int getNumber() { return mNumber; }
    }

}
