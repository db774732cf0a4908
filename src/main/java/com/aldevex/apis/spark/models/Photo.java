/*
 * Jackson fills this photo model from Spark's capitalised JSON keys, and the getters expose it
 * through IMraPhoto. The large URL serves as the photo URL and the caption as its description. It
 * also travels between screens as a Parcelable, writing its parent's fields first and then its own
 * five strings.
 */
package com.aldevex.apis.spark.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.aldevex.apis.IMraPhoto;

/**
 * A photo of a Spark listing. Spark serves each photo in several sizes; the largest is the photo's
 * URL and the thumbnail size its thumbnail. Spark photos have no view id, so getViewId is -1.
 */
public class Photo extends ResourceEntity implements Parcelable, IMraPhoto {
    @JsonProperty("Name")
    private String name;

    @JsonProperty("Caption")
    private String caption;

    @JsonProperty("UriThumb")
    private String uriThumb;

    @JsonProperty("Uri300")
    private String uri300;

    @JsonProperty("UriLarge")
    private String uriLarge;

    /**
     * Jackson uses the no-argument constructor to create the object before filling the annotated
     * fields.
     */
    public Photo() {
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return caption;
    }

    @Override
    public String getThumbnailUrl() {
        return uriThumb;
    }

    /**
     * Mid-size URL; it is not part of IMraPhoto.
     */
    public String getUri300() {
        return uri300;
    }

    @Override
    public String getUrl() {
        return uriLarge;
    }

    @Override
    public int getViewId() {
        return -1;
    }

    /**
     * Everything below are parcelable methods
     */
    protected Photo(Parcel in) {
        // Reads must follow writeToParcel's order exactly: the parent's fields, then name,
        // caption, uriThumb, uri300, uriLarge. A new field has to go in at the same position in
        // both methods.
        super(in);
        name = in.readString();
        caption = in.readString();
        uriThumb = in.readString();
        uri300 = in.readString();
        uriLarge = in.readString();
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        dest.writeString(caption);
        dest.writeString(uriThumb);
        dest.writeString(uri300);
        dest.writeString(uriLarge);
    }

    /**
     * Android looks up this field by the name CREATOR to rebuild photos from a parcel, so it must
     * stay public, static and named this way.
     */
    public static final Parcelable.Creator<Photo> CREATOR = new Parcelable.Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel in) {
            return new Photo(in);
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };
}
