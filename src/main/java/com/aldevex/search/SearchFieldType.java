/*
 * Maps field-type name strings to constants through a lookup table built once in a static block,
 * with UNKNOWN as the fallback.
 */
package com.aldevex.search;

import java.util.HashMap;
import java.util.Map;

public enum SearchFieldType
{
	UNKNOWN("Unknown"),
	OPTION_LIST("OptionList"),
	DATE("Date"),
	CHECKBOX("Checkbox"),
	MIN_RANGE("MinRange"),
	MAX_RANGE("MaxRange"),
	MIN_MAX_RANGE("MinMaxRange");
	
	private final String name;

	private static final Map<String, SearchFieldType> nameMap = new HashMap<String, SearchFieldType>();

	static
	{
		for (SearchFieldType i : values())
		{
			nameMap.put(i.name, i);
		}
	}

	SearchFieldType(String name)
	{
		this.name = name;
	}

	@Override
	public String toString()
	{
		return name;
	}

	public static SearchFieldType fromString(String value)
	{
		// Null and unmatched strings, including case variants such as "date", resolve to UNKNOWN.
		return value != null && nameMap.containsKey(value) ? nameMap.get(value) : UNKNOWN;
	}
}
