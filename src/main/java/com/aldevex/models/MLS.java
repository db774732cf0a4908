/*
 * Represents a listing service entry that Android components can pass in a Parcel. It holds an id
 * and name, a state label, an optional icon URL, coordinates kept as integer microdegrees, two
 * flags, an Office whose details it exposes through delegating getters, and a list of annotations
 * with no duplicates. The Parcel constructor and writeToParcel must read and write the same fields
 * in the same order, and CREATOR links the two for Android unparceling.
 */
package com.aldevex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.search.IHomeAnnotation;

import java.util.ArrayList;
import java.util.List;

public class MLS implements Parcelable {
  /**
   * -1 and null mark an entry built only from a state label by the single-argument constructor.
   */
  private int mId = -1;
  private String mName = null;
  private String mBrIconUrl;
  private String mState;
  private Office mOffice;
  /**
   * Degrees times one million, truncated toward zero; see setLatitude.
   */
  private int mLatitude;
  private int mLongitude;
  private boolean mFreeEnabled;
  private boolean mIsNearby;
  private ArrayList<IHomeAnnotation> mAnnotations;

  public MLS(String state) {
    mState = state;
    mOffice = new Office();
    // Only this constructor derives the nearby flag, and it matches the label case-insensitively,
    // so "NEARBY" also sets it.
    mIsNearby = "Nearby".equalsIgnoreCase(state);
    mAnnotations = new ArrayList<IHomeAnnotation>();
  }

  public MLS(int id, String name) {
    mId = id;
    mName = name;
    mOffice = new Office();
    mAnnotations = new ArrayList<IHomeAnnotation>();
  }

  public MLS(int id, String name, String brIconUrl) {
    mId = id;
    mName = name;
    mBrIconUrl = brIconUrl;
    mOffice = new Office();
    mAnnotations = new ArrayList<IHomeAnnotation>();
  }

  public MLS(int id, String name, Office office) {
    mId = id;
    mName = name;
    mOffice = office;
    mAnnotations = new ArrayList<IHomeAnnotation>();
  }

  /**
   * Reads fields in exactly the order writeToParcel wrote them. The office comes back through Java
   * serialization, and the annotations are loaded with IHomeAnnotation's class loader.
   */
  public MLS(Parcel source) {
    mId = source.readInt();
    mLatitude = source.readInt();
    mLongitude = source.readInt();
    mFreeEnabled = (source.readInt() == 1);
    mIsNearby = (source.readInt() == 1);
    mState = source.readString();
    mName = source.readString();
    mBrIconUrl = source.readString();
    mOffice = (Office) source.readSerializable();
    mAnnotations = source.readArrayList(IHomeAnnotation.class.getClassLoader());
  }

  /**
   * Skips an annotation the list already contains by equals, so adding the same one twice keeps
   * one copy.
   */
  public void addAnnotation(IHomeAnnotation annotation) {
    if (!mAnnotations.contains(annotation)) {
      mAnnotations.add(annotation);
    }
  }

  public void setState(String state) {
    mState = state;
  }
  
  public void setLatitude(double latitude) {
    // Stored as integer microdegrees: 37.4219999 becomes 37421999 because the cast drops the
    // fraction.
    mLatitude = (int) (latitude * 1E6);
  }
  
  public void setLongitude(double longitude) {
    mLongitude = (int) (longitude * 1E6);
  }

  public void setIsFreeEnabled(boolean freeEnabled) {
    mFreeEnabled = freeEnabled;
  }

  public void setIsNearby(boolean isNearby) {
    mIsNearby = isNearby;
  }

  public void setOffice(Office office) {
    mOffice = office;
  }

  public boolean isFreeEnabled() {
    return mFreeEnabled;
  }

  public boolean isNearby() {
    return mIsNearby;
  }

  public int getId() {
    return mId;
  }

  public String getName() {
    return mName;
  }

  public String getState() {
    return mState;
  }

  public String getBrIconUrl() {
    return mBrIconUrl;
  }

  /**
   * The office getters dereference mOffice, so it must not be null; only setOffice or the Office
   * constructor argument can make it null.
   */
  public String getOfficeId() {
    return mOffice.getOfficeId();
  }

  public String getAgentId() {
    return mOffice.getAgentId();
  }

  public String getOfficeName() {
    return mOffice.getName();
  }

  public String getOfficePhone() {
    return mOffice.getPhoneNumber();
  }

  public String getOfficeEmail() {
    return mOffice.getEmail();
  }

  public String getOfficeAddress() {
    return mOffice.getAddress();
  }

  public String getOfficeCityStateZip() {
    // Office returns empty strings for missing parts, giving e.g. "Austin, TX 78701", or ",  "
    // when all three are missing.
    return mOffice.getCity() + ", " + mOffice.getState() + " " + mOffice.getZipCode();
  }

  /**
   * Returns null rather than throwing when the list is empty.
   */
  public IHomeAnnotation getFirstAnnotation() {
    return (mAnnotations.size() > 0) ? mAnnotations.get(0) : null;
  }

  /**
   * Returns the live list, so changes made by the caller alter this entry.
   */
  public List<IHomeAnnotation> getAnnotations() {
    return mAnnotations;
  }

  public int getAnnotationCount() {
    return mAnnotations.size();
  }

  public void clearAnnotations() {
    mAnnotations.clear();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(mId);
    dest.writeInt(mLatitude);
    dest.writeInt(mLongitude);
    dest.writeInt(mFreeEnabled ? 1 : 0);
    dest.writeInt(mIsNearby ? 1 : 0);
    dest.writeString(mState);
    dest.writeString(mName);
    dest.writeString(mBrIconUrl);
    dest.writeSerializable(mOffice);
    dest.writeList(mAnnotations);
  }

  /**
   * Raw Creator whose typed helpers parseParcel and createArray back the two required methods.
   */
  public static final Parcelable.Creator<MLS> CREATOR = new Parcelable.Creator() {
    public MLS parseParcel(Parcel in) {
      return new MLS(in);
    }

    @Override
    public Object createFromParcel(Parcel source) {
      return parseParcel(source);
    }

    @Override
    public Object[] newArray(int size) {
      return createArray(size);
    }

    public MLS[] createArray(int size) {
      return new MLS[size];
    }
  };
}
