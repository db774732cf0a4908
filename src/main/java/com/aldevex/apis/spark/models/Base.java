/*
 * Holds arbitrary JSON properties in a map and carries them across Parcel boundaries. Jackson
 * routes every property without a matching field to setAttribute and writes the map back out
 * through getAttributes. In parcel form the object is the entry count followed by key and value
 * pairs, which the Parcel constructor reads back in the same order.
 */
package com.aldevex.apis.spark.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.HashMap;
import java.util.Map;

public class Base implements Parcelable {
    private static final String TAG = Base.class.getSimpleName();

    private Map<String, Object> attributes;

    public Base() {
        attributes = new HashMap<String, Object>();
    }

    @JsonAnySetter
    public void setAttribute(String name, Object value) {
        this.attributes.put(name, value);
    }

    public Object getAttribute(String name) {
        return this.attributes.get(name);
    }

    /**
     * Returns the live map, so changes made by callers alter this object.
     */
    @JsonAnyGetter
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    /**
     * Everything below are parcelable methods
     */
    protected Base(Parcel in) {
        attributes = new HashMap<String, Object>();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            Object value = in.readValue(null);
            attributes.put(key, value);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        final int mapSize = attributes.size();
        dest.writeInt(mapSize);
        if (mapSize > 0) {
            for (Map.Entry<String, Object> entry : attributes.entrySet()) {
                dest.writeString(entry.getKey());
                // writeValue accepts only types Parcel supports, such as strings, numbers, lists
                // and maps; any other value type throws RuntimeException.
                dest.writeValue(entry.getValue());
            }
        }
    }

    public static final Parcelable.Creator<Base> CREATOR = new Parcelable.Creator<Base>() {
        @Override
        public Base createFromParcel(Parcel in) {
            return new Base(in);
        }

        @Override
        public Base[] newArray(int size) {
            return new Base[size];
        }
    };
}
