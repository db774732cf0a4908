/*
 * Holds a saved search's id, name and contact id as an MraKeyValue that can be parcelled,
 * overriding the parent's id accessors.
 */
package com.aldevex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.apis.MraKeyValue;

public class SavedSearch extends MraKeyValue implements Parcelable {
  private String mId = null;
  private String mName = null;
  private String mContactId = null;

  public SavedSearch() {
  }

  public SavedSearch(String id, String name) {
    mId = id;
    mName = name;
    mContactId = "";
  }

  @Override
  public void setId(String id) {
    mId = id;
  }

  public void setName(String name) {
    mName = name;
  }

  public void setContactId(String contactId) {
    mContactId = contactId;
  }

  @Override
  public String getId() {
    return mId;
  }

  public String getName() {
    return mName;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Only the id and name are written, so the contact id is not parcelled and comes back as an
    // empty string from the two-argument constructor.
    dest.writeString(mId);
    dest.writeString(mName);
  }

  public static final Parcelable.Creator<SavedSearch> CREATOR = new Parcelable.Creator() {
    public SavedSearch parseParcel(Parcel in) {
      // Java evaluates arguments left to right, so the first string read becomes the id and the
      // second the name, matching the write order.
      return new SavedSearch(in.readString(), in.readString());
    }

    @Override
    public Object createFromParcel(Parcel source) {
      return parseParcel(source);
    }

    @Override
    public Object[] newArray(int size) {
      return createArray(size);
    }

    public SavedSearch[] createArray(int size) {
      return new SavedSearch[size];
    }
  };
}
