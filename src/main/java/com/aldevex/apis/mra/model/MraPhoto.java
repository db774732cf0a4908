/*
 * A photo record whose fields are set only by its constructors, exposed through IMraPhoto and made
 * Parcelable so Android can pass it between components. writeToParcel and the private Parcel
 * constructor form a matched pair, and CREATOR is what the platform calls to rebuild an instance
 * from a Parcel.
 */
package com.aldevex.apis.mra.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.apis.IMraPhoto;
import com.aldevex.models.BaseModel;

public class MraPhoto extends BaseModel implements Parcelable, IMraPhoto {
    private String mId;
    private String mUrl;
    private String mThumbnailUrl;
    private String mName;
    private String mDescription;
    private int mViewId;
    
    public MraPhoto(String id, String url, String thumbnailUrl, String name, String description, int viewId) {
        mId = id;
        mUrl = url;
        mThumbnailUrl = thumbnailUrl;
        mName = name;
        mDescription = description;
        mViewId = viewId;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public String getUrl() {
        return mUrl;
    }

    @Override
    public String getThumbnailUrl() {
        return mThumbnailUrl;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    @Override
    public int getViewId() {
        return mViewId;
    }
    
    /**
     * Returns 0 because nothing but strings and an int is written, so no file descriptors are in
     * the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes five strings and then the view id in a fixed order; the private Parcel constructor
     * reads them back in exactly this order, so any added, removed or reordered field must change
     * in both places or values land in the wrong fields.
     */
    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeString(mId);
        p.writeString(mUrl);
        p.writeString(mThumbnailUrl);
        p.writeString(mName);
        p.writeString(mDescription);
        p.writeInt(mViewId);
    }
    
    /**
     * Reached only through CREATOR; it mirrors writeToParcel field for field.
     */
    private MraPhoto(Parcel p) {
        mId = p.readString();
        mUrl = p.readString();
        mThumbnailUrl = p.readString();
        mName = p.readString();
        mDescription = p.readString();
        mViewId = p.readInt();
    }

    /**
     * Android finds this public static field by its name when unmarshalling, so it must stay named
     * CREATOR; newArray only allocates an array of null slots of the requested size.
     */
    public static final Parcelable.Creator<MraPhoto> CREATOR = new Parcelable.Creator<MraPhoto>() {
        public MraPhoto createFromParcel(Parcel p) {
            return new MraPhoto(p);
        }

        public MraPhoto[] newArray(int size) {
            return new MraPhoto[size];
        }
    };
    
}
