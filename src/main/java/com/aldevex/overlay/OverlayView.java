/*
 * Maps short resource names to overlay field constants, using a lookup table built once when the
 * enum class initialises. fromString returns null for a name that is not in the table, and
 * toString gives the constant name rather than the resource name.
 */
package com.aldevex.overlay;

import java.util.HashMap;
import java.util.Map;

/**
 * Overlay fields, each keyed by its resource name.
 */
public enum OverlayView {
    MLS_NUMBER("mls_num"),
    STATUS("status"),
    PRICE("price"),
    ADDRESS("address"),
    CITY("city"),
    STATE("state"),
    STYLE("style"),
    REALTOR("realtor"),
    BROKER_RECIPROCITY("broker_reciprocity"),
    FINISHED_SQUARE_FEET("sf"),
    YEAR_BUILT("yb"),
    BEDROOMS("br"),
    BATHROOMS("ba");

    private String mResourceName;

    /**
     * Keys are resource names; a duplicate would let the later constant replace the earlier one.
     */
    private static final Map<String, OverlayView> nameMap = new HashMap<String, OverlayView>();

    static {
        for (OverlayView item : OverlayView.values()) {
            nameMap.put(item.mResourceName, item);
        }
    }


    OverlayView(String resourceName) {
        mResourceName = resourceName;
    }

    public String getResourceName() {
        return mResourceName;
    }

    @Override
    public String toString() {
        return name();
    }

    public static OverlayView fromString(String s) {
        return nameMap.containsKey(s) ? nameMap.get(s) : null;
    }
}
