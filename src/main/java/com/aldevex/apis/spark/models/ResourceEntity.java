/*
 * Base model for Spark resources. Jackson fills the Id, and the Parcel constructor and
 * writeToParcel extend Base's parcel layout with the id. Subclasses therefore call both supers
 * before reading or writing their own fields.
 */
package com.aldevex.apis.spark.models;

import android.os.Parcel;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A Spark resource: its Id, with every other field of the answer kept in the attribute map.
 */
public class ResourceEntity extends Base {
    @JsonProperty("Id")
    private String id;

    public ResourceEntity() {
    }

    public String getId() {
        return id;
    }

    /**
     * Everything below are parcelable methods
     */
    protected ResourceEntity(Parcel in) {
        super(in);
        // Read after the parent's fields, matching the order in writeToParcel.
        id = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(id);
    }
}
