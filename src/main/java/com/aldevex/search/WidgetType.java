/*
 * Names the input widgets a search field can use, each with a display string. toString returns
 * that string and fromString maps it back to the constant. getFieldWidgetType uses the named
 * widget when the name is known, and otherwise picks one from the field's type.
 */
package com.aldevex.search;

import java.util.HashMap;
import java.util.Map;

public enum WidgetType {
	UNKNOWN("Unknown"),
	OPTION_PICKER("OptionPicker"),
	DATE_PICKER("DatePicker"),
	CHECKBOX("Checkbox"),
	RANGE_PICKER("RangePicker"),
	SLIDER("Slider");
	
	private static final Map<String, WidgetType> nameMap = new HashMap<String, WidgetType>();
	static {
		for (WidgetType type: values()) {
			nameMap.put(type.name, type);
		}
	}
	
	private final String name;
	
	WidgetType(String name) {
		this.name = name;
	}
	
	public String toString() {
		return name;
	}
	
	public static WidgetType fromString(String name) {
		WidgetType type = UNKNOWN;
		// A null or unrecognized name gives UNKNOWN, and so does a name in the wrong case such as
		// "slider".
		if (name != null && nameMap.containsKey(name))
			type = nameMap.get(name);
		return type;
	}
	
	public static WidgetType getFieldWidgetType(String name, SearchFieldType fieldType) {
		WidgetType widgetType = fromString(name);
		if (widgetType == UNKNOWN) {
			// fall back to field type
			switch (fieldType) {
			case CHECKBOX:
				widgetType = CHECKBOX;
				break;
			case DATE:
				widgetType = DATE_PICKER;
				break;
			case MIN_RANGE:
			case MAX_RANGE:
			case MIN_MAX_RANGE:
				widgetType = RANGE_PICKER;
				break;
			case OPTION_LIST:
				widgetType = OPTION_PICKER;
				break;
			default:
				break;
			}
		}
		return widgetType;
	}
}
