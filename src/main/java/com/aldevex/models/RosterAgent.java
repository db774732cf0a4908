/*
 * Models one roster agent with personal contact and address fields plus office fallbacks, and
 * moves between Android components as a Parcel. Fields start empty, but setters and the Parcel
 * constructor may store null, so every getter passes through checkValue, which maps null to an
 * empty string and trims everything else. Composite getters build display strings and fall back to
 * the office counterpart when the agent's own city, state, zip or fax is empty. The Parcel
 * constructor and writeToParcel handle all 27 strings in one fixed order that must stay matched.
 */
package com.aldevex.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class RosterAgent implements Parcelable {
  /**
   * Defaults are empty strings, so an agent made with the no-argument constructor formats without
   * nulls.
   */
  private String mAgentId = "";
  private String mFirstName = "";
  private String mLastName = "";
  private String mPhone = "";
  private String mCellPhone = "";
  private String mEmailAddress = "";
  private String mPreferredPhone = "";
  private String mAddress = "";
  private String mAddress2 = "";
  private String mStreetNumber = "";
  private String mStreetName = "";
  private String mStreetDirection = "";
  private String mCity = "";
  private String mState = "";
  private String mZipCode = "";
  private String mFax = "";
  private String mMls = "";
  private String mEscrow = "";
  private String mOfficeName = "";
  private String mOfficeAddress1 = "";
  private String mOfficeAddress2 = "";
  private String mOfficeCity = "";
  private String mOfficeState = "";
  private String mOfficeZip = "";
  private String mOfficePhone = "";
  private String mOfficeFax = "";
  private String mOfficeId = "";

  public RosterAgent() {
  }

  /**
   * Reads the strings in exactly the order writeToParcel writes them; adding or moving a field on
   * one side only would shift every later value into the wrong field.
   */
  public RosterAgent(Parcel parcel) {
    mAgentId = parcel.readString();
    mFirstName = parcel.readString();
    mLastName = parcel.readString();
    mPhone = parcel.readString();
    mCellPhone = parcel.readString();
    mEmailAddress = parcel.readString();
    mPreferredPhone = parcel.readString();
    mAddress = parcel.readString();
    mAddress2 = parcel.readString();
    mStreetNumber = parcel.readString();
    mStreetName = parcel.readString();
    mStreetDirection = parcel.readString();
    mCity = parcel.readString();
    mState = parcel.readString();
    mZipCode = parcel.readString();
    mFax = parcel.readString();
    mMls = parcel.readString();
    mEscrow = parcel.readString();
    mOfficeName = parcel.readString();
    mOfficeAddress1 = parcel.readString();
    mOfficeAddress2 = parcel.readString();
    mOfficeCity = parcel.readString();
    mOfficeState = parcel.readString();
    mOfficeZip = parcel.readString();
    mOfficePhone = parcel.readString();
    mOfficeFax = parcel.readString();
    mOfficeId = parcel.readString();
  }

  public String getAgentId() {
    return checkValue(mAgentId);
  }
  
  public String getPreferredPhone() {
    return checkValue(mPreferredPhone);
  }
  
  public String getName() {
    // First name then last, e.g. "Jane Smith"; when both are empty this yields a single space.
    return String.format("%s %s", checkValue(mFirstName), checkValue(mLastName));
  }

  public String getDisplayName() {
    // Last name, comma, first name, e.g. "Smith, Jane"; when both are empty this yields ", ".
    return String.format("%s, %s", checkValue(mLastName), checkValue(mFirstName));
  }

  public String getEmail() {
    return checkValue(mEmailAddress);
  }
  
  public String getFirstName() {
    return checkValue(mFirstName);
  }
  
  public String getPhoneNumber() {
    return checkValue(mPhone);
  }
  
  public String getOfficePhone() {
    return checkValue(mOfficePhone);
  }
  
  public String getStreetNumber() {
    return checkValue(mStreetNumber);
  }
  
  public String getStreetName() {
    return checkValue(mStreetName);
  }
  
  public String getStreetDirection() {
    return checkValue(mStreetDirection);
  }
  
  public String getCity() {
    return checkValue(mCity);
  }
  
  public String getEscrow() {
    return checkValue(mEscrow);
  }

  public String getOfficeId() {
    return checkValue(mOfficeId);
  }

  public String getFullAddress() {
    // These checks use the raw fields, so an address of only spaces counts as present and then
    // trims to empty in the output.
    if (TextUtils.isEmpty(mAddress) && TextUtils.isEmpty(mAddress2)) {
      // Street parts are used only when both the number and the name are non-empty after trimming.
      if ((!TextUtils.isEmpty(getStreetName())) && (!TextUtils.isEmpty(getStreetNumber()))) {
        // The direction may be empty, which leaves a double space: number 12 and name Main give
        // "12  Main".
        return String.format("%s %s %s", getStreetNumber(), getStreetDirection(), getStreetName());
      }
    }
    else {
      // Each line is trimmed and the two are joined by a space, so an empty second line leaves a
      // trailing space, as in "12 Main St ".
      return String.format("%s %s", checkValue(mAddress), checkValue(mAddress2));
    }
    // Reached when no address line is set and the street number or name is missing.
    return "";
  }

  public String getFullCity() {
    String city = checkValue(mCity);
    String state = checkValue(mState);
    String zip = checkValue(mZipCode);
    // Each part falls back to its office value separately: empty city, state TX and empty zip,
    // with office city Austin and office zip 78701, give "Austin, TX 78701".
    return String.format("%s, %s %s", (!TextUtils.isEmpty(city) ? city : checkValue(mOfficeCity)), (!TextUtils.isEmpty(state) ? state : checkValue(mOfficeState)), (!TextUtils.isEmpty(zip) ? zip : checkValue(mOfficeZip)));
  }

  public String getOfficeName() {
    return checkValue(mOfficeName);
  }
  
  public String getOfficeAddress1() {
    return checkValue(mOfficeAddress1);
  }
  
  public String getOfficeAddress2() {
    return checkValue(mOfficeAddress2);
  }

  public String getFax() {
    String fax = checkValue(mFax);
    // Uses the office fax only when the agent's own fax is empty after trimming.
    return !TextUtils.isEmpty(fax) ? fax : checkValue(mOfficeFax);
  }

  public String getCellNumber() {
    return checkValue(mCellPhone);
  }

  public String getState() {
    return checkValue(mState);
  }

  public String getZip() {
    return checkValue(mZipCode);
  }
  
  public String getMlsMemberships() {
    return checkValue(mMls);
  }

  /**
   * Setters store values as given, including null and untrimmed text; the getters normalize them
   * later.
   */
  public void setAgentId(String agentId) {
    mAgentId = agentId;
  }
  
  public void setFirstName(String firstName) {
    mFirstName = firstName;
  }

  public void setLastName(String lastName) {
    mLastName = lastName;
  }

  public void setPhone(String phone) {
    mPhone = phone;
  }

  public void setCellPhone(String cellPhone) {
    mCellPhone = cellPhone;
  }

  public void setEmailAddress(String emailAddress) {
    mEmailAddress = emailAddress;
  }
  
  public void setPreferredPhone(String phone) {
    mPreferredPhone = phone;
  }
  
  public void setAddress(String address) {
    mAddress = address;
  }
  
  public void setAddress2(String address2) {
    mAddress2 = address2;
  }
  
  public void setStreetNumber(String number) {
    mStreetNumber = number;
  }
    
  public void setStreetName(String name) {
    mStreetName = name;
  }

  public void setStreetDirection(String direction) {
    mStreetDirection = direction;
  }
  
  public void setCity(String city) {
    mCity = city;
  }
  
  public void setState(String state) {
    mState = state;
  }
  
  public void setZipCode(String zipcode) {
    mZipCode = zipcode;
  }
  
  public void setFax(String fax) {
    mFax = fax;
  }
  
  public void setMls(String mls) {
    mMls = mls;
  }

  public void setEscrow(String escrow) {
    mEscrow = escrow;
  }

  public void setOfficeName(String officeName) {
    mOfficeName = officeName;
  }

  public void setOfficeAddress1(String address) {
    mOfficeAddress1 = address;
  }
  
  public void setOfficeAddress2(String address) {
    mOfficeAddress2 = address;
  }
  
  public void setOfficeCity(String city) {
    mOfficeCity = city;
  }

  public void setOfficeState(String state) {
    mOfficeState = state;
  }

  public void setOfficeZip(String zip) {
    mOfficeZip = zip;
  }

  public void setOfficePhone(String phoneNumber) {
    mOfficePhone = phoneNumber;
  }

  public void setOfficeFax(String fax) {
    mOfficeFax = fax;
  }

  public void setOfficeId(String officeId) {
    mOfficeId = officeId;
  }

  /**
   * Shared by all getters: null becomes empty and surrounding whitespace is removed, so "  Jane "
   * reads as "Jane".
   */
  private String checkValue(String value) {
    return (value != null) ? value.trim() : "";
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // writeString accepts null, which the Parcel constructor reads back as null and checkValue
    // later maps to empty.
    dest.writeString(mAgentId);
    dest.writeString(mFirstName);
    dest.writeString(mLastName);
    dest.writeString(mPhone);
    dest.writeString(mCellPhone);
    dest.writeString(mEmailAddress);
    dest.writeString(mPreferredPhone);
    dest.writeString(mAddress);
    dest.writeString(mAddress2);
    dest.writeString(mStreetNumber);
    dest.writeString(mStreetName);
    dest.writeString(mStreetDirection);
    dest.writeString(mCity);
    dest.writeString(mState);
    dest.writeString(mZipCode);
    dest.writeString(mFax);
    dest.writeString(mMls);
    dest.writeString(mEscrow);
    dest.writeString(mOfficeName);
    dest.writeString(mOfficeAddress1);
    dest.writeString(mOfficeAddress2);
    dest.writeString(mOfficeCity);
    dest.writeString(mOfficeState);
    dest.writeString(mOfficeZip);
    dest.writeString(mOfficePhone);
    dest.writeString(mOfficeFax);
    dest.writeString(mOfficeId);
  }

  /**
   * Raw Creator whose createFromParcel delegates to the Parcel constructor and whose newArray
   * returns a typed array.
   */
  public static final Parcelable.Creator<RosterAgent> CREATOR = new Parcelable.Creator() {
    public RosterAgent parseParcel(Parcel in) {
      return new RosterAgent(in);
    }

    @Override
    public Object createFromParcel(Parcel source) {
      return parseParcel(source);
    }

    @Override
    public Object[] newArray(int size) {
      return createArray(size);
    }

    public RosterAgent[] createArray(int size) {
      return new RosterAgent[size];
    }
  };
}
