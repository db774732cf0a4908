/*
 * Lists four commute modes that Gson reads from the lowercase JSON strings in @SerializedName,
 * while fromName looks them up by constant name and toString gives a capitalized label.
 */
package com.aldevex.constants;

import com.google.gson.annotations.SerializedName;

public enum CommuteType {
    @SerializedName("drive") DRIVE,
    @SerializedName("transit") TRANSIT,
    @SerializedName("bike") BIKE,
    @SerializedName("walk") WALK;

    /**
     * Matches only the exact constant name: "BIKE" gives BIKE, but "bike" or null falls through
     * the loop and throws.
     */
    public static CommuteType fromName(String name) {
        for (CommuteType ct : CommuteType.values()) {
            if(ct.name().equals(name))
                return ct;
        }

        throw new RuntimeException("Unknown CommuteType");
    }

    @Override
    public String toString() {
        switch (this) {
            case DRIVE:
                return "Drive";
            case TRANSIT:
                return "Transit";
            case BIKE:
                return "Bike";
            case WALK:
                return "Walk";
        }

        return "Unknown";
    }
}
