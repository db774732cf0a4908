/*
 * Holds an agent or office profile: names, contact numbers, office, photo and logo sizes, colors
 * and links. Instances travel between Android components through a Parcel, or through Java
 * serialization. The name and phone getters pick the first usable field from several candidates,
 * and some getters turn null into an empty string while the rest return the raw field. The Parcel
 * constructor and writeToParcel must read and write the same fields in the same order.
 */
package com.aldevex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.config.BrandConfig;

import java.io.Serializable;

public class Agent implements Parcelable, Serializable {

	/**
	 * Changing this value stops previously serialized instances from deserializing into this
	 * class.
	 */
	private static final long serialVersionUID = 6329457399379776232L;
	private String agent_id;
	private String first_name;
	private String last_name;
	private String email_address;
	private String primary_phone;
	private String cell_phone;
	private String office_id;
	private String city;
	private String office_full_name;
	private String office_phone;		
	private String photo_url;
	private int photo_width;
	private int photo_height;
	private String logo_url;
	private int logo_width;
	private int logo_height;
	private String is_company;
	private String bg_color;
	private String header_color;
	private String header_text;
	private String text_color;
	private String url;
	private String phone;
	private String short_url;
	private String marketing_name;
	private String agent_website;
	private String enabled;
	private String is_office;
	private String app_dist;
	private String host_name;
	
	/**
	 * Reads strings and ints in exactly the order writeToParcel writes them; adding, removing or
	 * reordering a field on only one side shifts every later read onto the wrong field.
	 */
	public Agent(Parcel in) {
		agent_id = in.readString();
		first_name = in.readString();
		last_name = in.readString();
		email_address = in.readString();
		primary_phone = in.readString();
		cell_phone = in.readString();		
		office_id = in.readString();
		city = in.readString();
		office_full_name = in.readString();
		office_phone = in.readString();		
		photo_url = in.readString();
		photo_width = in.readInt();
		photo_height = in.readInt();
		logo_url = in.readString();
		logo_width = in.readInt();
		logo_height = in.readInt();
		is_company = in.readString();
		bg_color = in.readString();
		header_color = in.readString();
		header_text = in.readString();
		text_color = in.readString();
		url = in.readString();
		phone = in.readString();
		short_url = in.readString();
		marketing_name = in.readString();
		agent_website = in.readString();
		enabled = in.readString();
		is_office = in.readString();
		app_dist = in.readString();
		host_name = in.readString();
	}
	
	/**
	 * Leaves every String null and every int 0, so the getters below must cope with null fields.
	 */
	public Agent() { }	
	
	public String getAgentId() {
		return agent_id;
	}
	
	public String getShortUrl() {
		return short_url;
	}
	
	public String getIsCompany() {
		return is_company;
	}
	
	public String getName() {
		// Uses the marketing name when it is non-empty; otherwise formats "first last" with any
		// null part replaced by an empty string, so first "Ann" and last null give "Ann " with a
		// trailing space.
		return (marketing_name != null && marketing_name.length() > 0 ) ? marketing_name : String.format("%s %s", first_name != null ? first_name : "", last_name != null ? last_name : "");
	}
	
	public String getNameForDirectory() {
		// Same as getName, except that the marketing name is also skipped when BrandConfig returns
		// true for "mraAgentDisableMarketingName".
		return (marketing_name != null && marketing_name.length() > 0 && !BrandConfig.getInstance().getBoolean("mraAgentDisableMarketingName")) ? marketing_name : String.format("%s %s", first_name != null ? first_name : "", last_name != null ? last_name : "");
	}
		
	public String getDisplayName() {
		// Uses the marketing name when it is non-empty; with both names non-empty it gives "Last,
		// First", for example "Smith, Ann"; otherwise it gives the first name if it is non-null,
		// else the last name, else "".
		return ( marketing_name != null && marketing_name.length() > 0) ? marketing_name : last_name != null && !last_name.equals("") && first_name != null && !first_name.equals("") ? String.format("%s, %s", last_name, first_name) : String.format("%s", first_name != null ? first_name : last_name != null ? last_name : "");
	}

	public String getDisplayNameForDirectory() {
		// Same fallback as getDisplayName but with the BrandConfig flag check, and in "First Last"
		// order, so "Ann" and "Smith" give "Ann Smith".
		return (marketing_name != null && marketing_name.length() > 0 && !BrandConfig.getInstance().getBoolean("mraAgentDisableMarketingName")) ? marketing_name : last_name != null && !last_name.equals("") && first_name != null && !first_name.equals("") ? String.format("%s %s", first_name, last_name) : String.format("%s", first_name != null ? first_name : last_name != null ? last_name : "");
	}
	public String isOffice() {
		return (is_office != null) ? is_office : "";
	}
	
	public String getEmail() {
		return (email_address != null) ? email_address : "";
	}

	public String getCellPhone() {
		return (cell_phone != null) ? cell_phone : "";
	}
	
	public String getPrimaryPhone() {
		return (primary_phone != null) ? primary_phone : "";
	}
	
	public String getOfficeName() {
		return (office_full_name != null) ? office_full_name : "";
	}
	
	public String getOfficePhone() {
		return (office_phone != null) ? office_phone : "";
	}
	
	/**
	 * Priority order is cell, then primary, then the generic phone field, each only when
	 * non-empty, then office phone even if empty; for example, cell "" and primary "555" give
	 * "555", and all null gives "".
	 */
	public String getPhoneNumber() {
		return ( cell_phone != null && cell_phone.length() > 0 ) ? cell_phone :
			( primary_phone != null && primary_phone.length() > 0 ) ? primary_phone :
				( phone != null && phone.length() > 0 ) ? phone :
					( office_phone != null ) ? office_phone :
						"";
	}
	
	public String getOfficeId() {
		return office_id;
	}
	
	public String getCity() {
		return city;
	}
	
	public String getPhotoUrl() {
		return photo_url;
	}
	
	public int getPhotoWidth() {
		return photo_width;
	}
	
	public int getPhotoHeight() {
		return photo_height;
	}
	
	public String getLogoUrl() {
		return logo_url;
	}
	
	public int getLogoWidth() {
		return logo_width;
	}
	
	public int getLogoHeight() {
		return logo_height;
	}
	
	public String getBgColor() {
		return bg_color;
	}
	
	public String getHeaderColor() {
		return header_color;
	}
	
	public String getHeaderText() {
		return header_text;
	}
	
	public String getTextColor() {
		return text_color;
	}
	
	public String getUrl () {
		return url;
	}
	
	public String getAgentWebsite() {
		return this.agent_website;
	}
	
	public boolean isAgentEnabled() {
		// True only for the exact string "1"; null, "0" or "true" give false.
		return "1".equals(this.enabled);
	}
	
	public boolean appDist() {
		return "1".equals(this.app_dist);
	}
	
	public String getHostName(){
		return host_name;
	}
	
	@Override
	public int describeContents() {
		// No file descriptors are written, so 0 is the required value.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int arg1) {
		
		dest.writeString(agent_id);
		dest.writeString(first_name);
		dest.writeString(last_name);
		dest.writeString(email_address);
		dest.writeString(primary_phone);
		dest.writeString(cell_phone);		
		dest.writeString(office_id);
		dest.writeString(city);
		dest.writeString(office_full_name);
		dest.writeString(office_phone);
		dest.writeString(photo_url);
		dest.writeInt(photo_width);
		dest.writeInt(photo_height);
		dest.writeString(logo_url);
		dest.writeInt(logo_width);
		dest.writeInt(logo_height);
		dest.writeString(is_company);
		dest.writeString(bg_color);
		dest.writeString(header_color);
		dest.writeString(header_text);
		dest.writeString(text_color); 
		dest.writeString(url);
		dest.writeString(phone);
		dest.writeString(short_url);
		dest.writeString(marketing_name);
		dest.writeString(agent_website);
		dest.writeString(enabled);
		dest.writeString(is_office);	
		dest.writeString(app_dist);
		dest.writeString(host_name);
	}
	
	/**
	 * Android looks up this static field by name to rebuild an Agent from a Parcel through the
	 * Parcel constructor.
	 */
	public static final Parcelable.Creator<Agent> CREATOR =
		      new Parcelable.Creator<Agent>() {
		          public Agent createFromParcel(Parcel in) {
		              return new Agent(in);
		          }

		          public Agent[] newArray(int size) {
		              return new Agent[size];
		          }
		      };

	public String toString() {
		// Prints only the id, the two name fields and the city, and shows "null" for unset values.
		return String.format("agentId: %s firstName: %s lastName: %s city: %s",agent_id,first_name,last_name,city);
	}
}
