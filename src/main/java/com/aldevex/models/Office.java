/*
 * Holds an office's identity, contact details, address and text coordinates, and is stored through
 * Java serialization. Setters store empty strings instead of null, and the address, city, state
 * and zip getters also return empty for fields that were never set. getLocation parses the
 * coordinate strings into a Coordinate, and getDescription combines that with the caller's
 * location to put a mileage before the address.
 */
package com.aldevex.models;

import android.text.TextUtils;

import com.aldevex.commutehelpers.GeoDistance;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.search.Coordinate;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class Office implements Serializable {
  /**
   * Pinned so that Java serialization, which MLS uses to parcel its office, checks against this
   * value instead of one computed from the class shape.
   */
  private static final long serialVersionUID = 5199823457325084480L;

  private String officeId;
  private String agentId;
  private String officeFullName;
  private String address;
  private String city;
  private String state;
  private String zip;
  private String officePhone;
  private String officeEmail;
  private String url;
  private String photoUrl;
  /**
   * Coordinates are kept as text and parsed on demand by getLocation.
   */
  private String lat;
  private String lon;
  
  /**
   * @return the officeId
   */
  public String getOfficeId() {
    return officeId;
  }

  /**
   * @return the agentId
   */
  public String getAgentId() {
    return agentId;
  }

  /**
   * @return the officeFullName
   */
  public String getName() {
    return officeFullName;
  }

  /**
   * @return the address
   */
  public String getAddress() {
    return !TextUtils.isEmpty(address) ? address : "";
  }

  /**
   * @return the phoneNumber
   */
  public String getPhoneNumber() {
    return officePhone;
  }

  /**
   * @return the email
   */
  public String getEmail() {
    return officeEmail;
  }

  /**
   * @return Office's city
   */
  public String getCity() {
    return !TextUtils.isEmpty(city) ? city : "";
  }

  /**
   * @return Office's state
   */
  public String getState() {
    return !TextUtils.isEmpty(state) ? state : "";
  }

  /**
   * @return Office's zip code
   */
  public String getZipCode() {
    return !TextUtils.isEmpty(zip) ? zip : "";
  }

  /**
   * @return the Url
   */
  public String getUrl() {
    return url;
  }

  /**
   * @return Office's location
   */
  public Coordinate getLocation() {
    // Null when either coordinate is missing or either fails to parse, e.g. lat "37.42" with lon
    // "abc".
    Coordinate location = null;
    if (lat == null || lon == null) {
      return location;
    }
    try {
      double latitude = Double.parseDouble(lat);
      double longitude = Double.parseDouble(lon);
      location = new Coordinate(latitude, longitude);
    }
    catch (NumberFormatException nex) {
      // do nothing
    }
    return location;
  }

  public String getDescription(Coordinate currentLocation) {
    String distance = "";
    // Two decimals with at least one integer digit: 0.5 formats as 0.50 and 3.14159 as 3.14.
    NumberFormat format = new DecimalFormat("#0.00");
    try {
      double aDistance = GeoDistance.distanceInMiles(getLocation(), currentLocation);
      // A distance of zero or less adds no prefix, so the result is just the address; otherwise
      // 1.234 gives "1.23 mi - 12 Main St".
      if (aDistance > 0) {
        distance = String.format("%s mi - ", format.format(aDistance));
      }
    }
    catch (AldeVexException e) {
      // the distance is left out when it can't be computed
    }
    
    return String.format("%s%s", distance, getAddress());
  }

  public void setOfficeId(String officeId) {
    // Null becomes empty, so later reads of this field need no null check.
    this.officeId = (officeId == null) ? "" : officeId;
  }
  
  public void setAgentId(String agentId) {
    this.agentId = (agentId == null) ? "" : agentId;
  }
  
  public void setOfficeFullName(String officeFullName) {
    this.officeFullName = (officeFullName == null) ? "" : officeFullName;
  }
  
  public void setAddress(String address) {
    this.address = (address == null) ? "" : address;
  }
  
  public void setCity(String city) {
    this.city = (city == null) ? "" : city;
  }

  public void setState(String state) {
    this.state = (state == null) ? "" : state;
  }

  public void setZipCode(String zipCode) {
    this.zip = (zipCode == null) ? "" : zipCode;
  }

  public void setPhone(String phone) {
    this.officePhone = (phone == null) ? "" : phone;
  }

  public void setEmail(String email) {
    this.officeEmail = (email == null) ? "" : email;
  }

  public void setPhotoUrl(String photoUrl) {
    this.photoUrl = (photoUrl == null) ? "" : photoUrl;
  }
}
