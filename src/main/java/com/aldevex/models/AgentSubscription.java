/*
 * Holds an agent's subscription and trial status as strings, exposed through boolean getters that
 * treat only "1" as true, and can be passed through a Parcel. The static helpers store the trial
 * email and a trial-active flag in the "APP_PREFS" shared preferences file, so those values live
 * outside any instance and persist across launches. needsToStartTrial reads the error text rather
 * than a flag.
 */
package com.aldevex.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.BaseApplication;

public class AgentSubscription extends BaseModel implements Parcelable {

	private String first_name;
	private String last_name;
	private String username;
	private String email_address;
	private String trial;
	private String trial_expired;
	private String subscription;
	private String paying_member;
	private String error;
	
	/**
	 * Every field starts as "", so the string getters return "" and every boolean getter returns
	 * false until a setter runs.
	 */
	public AgentSubscription() {
		this.first_name = "";
		this.last_name = "";
		this.username = "";
		this.email_address = "";
		this.trial = "";
		this.trial_expired = "";
		this.subscription = "";
		this.paying_member = "";
		this.error = "";
	}
	
	/**
	 * Must read the fields in the same order writeToParcel writes them.
	 */
	public AgentSubscription(Parcel in) {
		first_name = in.readString();
		last_name = in.readString();
		username = in.readString();
		email_address = in.readString();
		trial = in.readString();
		trial_expired = in.readString();
		subscription = in.readString();
		paying_member = in.readString();
		error = in.readString();
	}	
	
	public String getFirstName() {
		return this.first_name;
	}
	
	public void setFirstName(String first_name) {
		this.first_name = first_name;
	}
	
	public String getLastName() {
		return this.last_name;
	}
	
	public void setLastName(String last_name) {
		this.last_name = last_name;
	}
	
	public String getUsername() {
		return this.username;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}
	
	public String getEmailAddress() {
		return this.email_address;
	}
	
	public void setEmailAddress(String email_address) {
		this.email_address = email_address;
	}
	
	public boolean hasTrial() {
		// Only the exact string "1" counts as true; null, "", "0" and "true" all give false, and
		// the other three flags follow the same rule.
		return "1".equals(this.trial);
	}
	
	public void setTrial(String trial) {
		this.trial = trial;
	}
	
	public boolean hasTrialExpired() {
		return "1".equals(this.trial_expired);
	}
	
	public void setTrialExpired(String trial_expired) {
		this.trial_expired = trial_expired;
	}
	
	public boolean hasSubscription() {
		return "1".equals(this.subscription);
	}
	
	public void setSubscription(String subscription) {
		this.subscription = subscription;
	}
	
	public boolean isAPayingMember() {
		return "1".equals(this.paying_member);
	}
	
	public void setPayingMember(String paying_member) {
		this.paying_member = paying_member;
	}
	
	public boolean needsToStartTrial() {
		// Matches the whole error text exactly, including case; any other wording, or null, gives
		// false.
		return "User does not exist".equals(this.error);
	}
	
	public void setError(String error) {
		this.error = error;
	}
	
	public static void setTrialEmail(String email) {
		// Uses the application instance rather than a passed Context, so the application must
		// already be created; commit writes synchronously on the calling thread.
		SharedPreferences settings = BaseApplication.getInstance().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = settings.edit();
		ed.putString("trialEmail",email);
		ed.commit();
	}
	
	public static String getTrialEmail() {
		SharedPreferences settings = BaseApplication.getInstance().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
		// Returns "" if setTrialEmail has never been called.
		return settings.getString("trialEmail", "");			
	}

	public static void setTrialStatus(boolean isCurrent) {
		SharedPreferences settings = BaseApplication.getInstance().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = settings.edit();
		ed.putBoolean("trialIsActive", isCurrent);
		ed.commit();	
	}
	
	public static boolean isTrialActive() {
		SharedPreferences settings = BaseApplication.getInstance().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
		// Returns false until setTrialStatus has stored a value.
		return settings.getBoolean("trialIsActive", false);			
	}
	
	public String toString() {
		return String.format("first_name: %s\nlast_name: %s\nusername: %s\nemail_address: %s\ntrial: %s\ntrial_expired: %s\nsubscription: %s\npaying_member: %s\nerror: %s",first_name,last_name,username,email_address,trial,trial_expired,subscription,paying_member,error);
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int arg1) {
		dest.writeString(first_name);
		dest.writeString(last_name);
		dest.writeString(username);
		dest.writeString(email_address);
		dest.writeString(trial);
		dest.writeString(trial_expired);
		dest.writeString(subscription);
		dest.writeString(paying_member);
		dest.writeString(error);
	}
	
	/**
	 * Android looks up this static field to rebuild an instance through the Parcel constructor.
	 */
	public static final Parcelable.Creator<AgentSubscription> CREATOR =
		      new Parcelable.Creator<AgentSubscription>() {
		          public AgentSubscription createFromParcel(Parcel in) {
		              return new AgentSubscription(in);
		          }

		          public AgentSubscription[] newArray(int size) {
		              return new AgentSubscription[size];
		          }
		      };		
}
