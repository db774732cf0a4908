package com.aldevex.apis.fusion.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.apis.IMraPhoto;

/**
 * A photo of a Fusion listing. Ints default to -1, meaning "not set".
 */
public class FusionPhoto implements Parcelable, IMraPhoto {
	
	/** URL of the image */
	private String mUrl = null;
	
	/** Fusion ID of the image */
	private String mSysId = null;
	
	/** Name of the image assigned in Fusion */
	private String  mViewName = null;
	
	/** Custom description of the image */
	private String mDescription = null;
	
	/** Position (slot) of the image */
	private int mPosition = -1;
	
	/** The ID assigned to the image by Fusion. */
	private int mViewPictureId = -1;
	
	/** Width of the image in pixels */
	private int mWidth = -1;
	
	/** Height of the image in pixels */
	private int mHeight = -1;
	
	/** Whether the image has changed */
	private boolean mHasChanged = false;
	
	@Override
	public String toString() {
		String desc = "";
		desc += "Image ID (mSysId): " + mSysId + "\n";
		desc += "URL: " + mUrl + "\n";
		desc += "View Name: " + mViewName + "\n";
		desc += "Description: " + mDescription + "\n";
		desc += "Position (Slot): " + mPosition + "\n";
		desc += "View Picture ID: " + mViewPictureId + "\n";
		return desc;
	}

	public String getId() {
		return mSysId;
	}
	
	public String getUrl() {
		return mUrl;
	}

	/**
	 * No separate thumbnail is kept; the full image URL is returned.
	 */
	public String getThumbnailUrl() {
		return mUrl;
	}

	public String getName() {
		return mViewName;
	}

	public int getViewId() {
		return mViewPictureId;
	}

	public FusionPhoto() {
	}
	
	/**
	 * Constructor for our Fusion implementation of IMraPhoto
	 * 
	 * @param url: URL of the image
	 * @param width: the width of the image in pixels
	 * @param height: the height of the image in pixels
	 * @param id: the Fusion system ID of the image
	 * @param name: the name assigned to the image in Fusion
	 * @param description: the custom description of the image
	 * 
	 * */
	public FusionPhoto(String url, int width, int height, String id, String name, String description, int position, int viewPictureId, boolean hasChanged) {
		mUrl = url;
		mSysId = id;
		mViewName = name;
		mDescription = description;
		mPosition = position;
		mViewPictureId = viewPictureId;
		mWidth = width;
		mHeight = height;
		mHasChanged = hasChanged;
	}
	
	/**
	 * Sets the URL (internet address) of the photo.
	 * @param url the URL input
	 */
	public void setUrl(String url) {
		mUrl = url;
	}

	/**
	 * Sets the ID of the photo.
	 * @param id identifier input
	 */
	public void setId(String id) {
		mSysId = id;
	}
	
	public void setName(String name) {
		mViewName = name;
	}
		
	public int getWidth() {
		return mWidth;
	}
	
	public void setWidth(int width) {
		mWidth = width;
	}
	
	public int getHeight() {
		return mHeight;
	}
	
	public void setHeight(int height) {
		mHeight = height;
	}
	
	public String getDescription() {
		return mDescription;
	}
	
	public void setDescription(String description) {
		mDescription = description;
	}
	
	public int getPosition() {
		return mPosition;
	}

	public void setPosition(int position) {
		mPosition = position;
	}
	
	public int getViewPictureId() {
		return mViewPictureId;
	}

	public void setViewPictureId(int viewPictureId) {
		mViewPictureId = viewPictureId;
	}

	public boolean imageHasChanged() {
		return mHasChanged;
	}
	
	public void setHasChanged(boolean hasChanged){
		mHasChanged = hasChanged;
	}
	
	/**
	 * Unlike the annotation's Creator, this one is typed.
	 */
	public static final Parcelable.Creator<FusionPhoto> CREATOR = new Creator<FusionPhoto>() {
		@Override
		public FusionPhoto[] newArray(int size) {
			return new FusionPhoto[size];
		}

		@Override
		public FusionPhoto createFromParcel(Parcel source) {
			return new FusionPhoto(source);
		}
	};

	/**
	 * Reads the fields in the same order writeToParcel writes them. mHasChanged is not parceled,
	 * so after unparceling it is always false.
	 */
	private FusionPhoto(Parcel source) {
		mUrl = source.readString();
		mSysId = source.readString();
		mViewName = source.readString();
		mDescription = source.readString();
		mPosition = source.readInt();
		mViewPictureId = source.readInt();
		mWidth = source.readInt();
		mHeight = source.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mUrl);
		dest.writeString(mSysId);
		dest.writeString(mViewName);
		dest.writeString(mDescription);
		dest.writeInt(mPosition);
		dest.writeInt(mViewPictureId);
		dest.writeInt(mWidth);
		dest.writeInt(mHeight);
	}
}
