/*
 * Maps each property field to the external name string it is known by, and back again. Each
 * constant stores its name, and a static lookup table keyed by those names lets fromString turn a
 * name back into a constant, with EXTRA_FIELD as the fallback. toString returns the external name
 * rather than the constant's Java name, so fromString, not valueOf, is the inverse of toString.
 */
package com.aldevex.search;

import java.util.HashMap;
import java.util.Map;

public enum PropertyField
{
	MLS_ID("MlsId"),
	MLS("Mls"),
	ADDRESS("Address"),
	CITY("City"),
	STATE("State"),
	ZIPCODE("Zipcode"),
	LISTING_AGENT_ID("ListingAgentId"),
	BROKER("Broker"),
	LATITUDE("Latitude"),
	LONGITUDE("Longitude"),
	SOLD_DATE("SoldDate"),
	NEW_LISTING("NewListing"),
	DATE("Date"),
	IMAGE_URL("ImageUrl"),
	IMAGE_COUNT("ImageCount"),
	IMAGE_WIDTH("ImageWidth"),
	IMAGE_HEIGHT("ImageHeight"),
	PROPERTY_URL("PropertyUrl"),
	REQUEST_SHOWING_URL("RequestShowingUrl"),
	EMAIL_FRIEND_URL("EmailFriendUrl"),
	ID18("Id18"),
	PROPERTY_UID("PropertyUid"),
	ALTERNATE_UID("AlternateUid"),
	FORECLOSURE_STATUS("ForeclosureStatus"),
	OPEN_HOUSE_DATES("OpenHouseDates"),
	BROKER_OPEN_HOUSE_DATES("BrokerOpenHouseDates"),
	STATUS("Status"),
	FAVORITE("Favorite"),
	FEATURED("Featured"),
	FORECLOSED("Foreclosed"),
	CONTINGENCY("Contingency"),
	OPEN_HOUSE("OpenHouse"),
	SHOW_ALL_BUILDINGS("ShowAllBuildings"),
	OPEN_HOUSE_BEGIN_DATE("OpenHouseBeginDate"),
	OPEN_HOUSE_END_DATE("OpenHouseEndDate"),
	AVAILABLE_ON("AvailableOn"),
	PRICE("Price"),
	RENT("Rent"),
	SQR_FOOTAGE("SqrFootage"),
	ACRES("Acres"),
	YEAR_BUILT("YearBuilt"),
	BEDROOMS("Bedrooms"),
	BATHROOMS("Bathrooms"),
	PROPERTY_STATUS("PropertyStatus"),
	PROPERTY_TYPE("PropertyType"),
	LISTING_DATE("ListingDate"),
	OPEN_HOUSE_TYPE("OpenHousesType"),
	EXTRA_FIELD("");
	
	private final String name;

	private static final Map<String, PropertyField> nameMap = new HashMap<String, PropertyField>();

	/**
	 * The table is filled here and not in the constructor because enum constants are built before
	 * nameMap is initialized, so the map would still be null inside the constructor.
	 */
	static
	{
		for (PropertyField i : values())
		{
			nameMap.put(i.name, i);
		}
	}

	PropertyField(String name)
	{
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	@Override
	public String toString()
	{
		return name;
	}

	public static PropertyField fromString(String value)
	{
		// Lookup is case-sensitive, so "mls" returns EXTRA_FIELD, as do null, unknown names and
		// the empty string.
		return nameMap.containsKey(value) ? nameMap.get(value) : EXTRA_FIELD;
	}
}
