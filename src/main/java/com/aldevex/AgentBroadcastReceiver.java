/*
 * Reads the install referrer broadcast, parses its query-style key/value pairs, and stores the
 * agent's branding and contact details in the APP_PREFS preferences when an agent id is present.
 * Those stored preferences are then passed to an optional device registration step. A Flurry
 * analytics event records the agent id and name. A referrer with no agent id, or one that cannot
 * be URL-decoded, leaves preferences untouched.
 */
package com.aldevex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.aldevex.config.BrandConfig;
import com.aldevex.http.DeviceRegistrationApi;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class AgentBroadcastReceiver extends BroadcastReceiver {

	public AgentBroadcastReceiver() {
		
	}
			
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		Log.d("AgentBroadcastReceiver","Inspecting referrer");
		
		if(extras != null) {
			String referrer = extras.getString("referrer");

			if(referrer != null) {
				try {
					// A malformed percent escape throws IllegalArgumentException, and the receiver
					// then drops the whole referrer rather than parsing part of it.
					referrer = URLDecoder.decode(referrer);
				} catch(IllegalArgumentException e) {
					Log.d("AgentBroadcastReceiver", "Referral string could not be decoded");
					return;
				}
				Log.d("AgentBroadcastReceiver", "Decoded referrer: " + referrer);
				
				// Pairs are split on "&" and then on "="; only pieces with exactly one "=" are
				// kept, so "a=b=c" or a bare "flag" is dropped, and a repeated key keeps its last
				// value.
				String[] propStr = referrer.split("&");
				HashMap<String, String> props = new HashMap<String, String>();

				for(String p: propStr) {
					String[] prop = p.split("=");
					if(prop.length == 2) {
						props.put(prop[0], prop[1]);
					}
				}

				String userId = props.get("user_id");
				// A missing or empty user_id becomes "0", so a user id is always stored.
				if(userId == null || userId.length() == 0) {
					userId = "0";
				}
				Log.d("AgentBroadCastReceiver","userId found: "+ userId);

				String agentId = props.get("agent[agent_id]");

				// An agent id of "0" is treated the same as no agent: nothing is written, and
				// neither registration nor the analytics event happens.
				if(agentId == null || "0".equals(agentId)) {
					Log.d("AgentBroadcastReceiver", "Referral string found, but there was no agent number");
				} else {
					Log.d("AgentBroadcastReceiver", "Set agent number to " + agentId);
					String agentFirst = props.get("agent[first_name]");
					String agentLast = props.get("agent[last_name]");
					String agentName = props.get("agent[marketing_name]");
					// The display name prefers the marketing name; otherwise both first and last
					// name are needed, e.g. "Ann" and "Lee" give "Ann Lee", and if either is
					// missing the name is "".
					if(agentName == null || agentName.length() <= 0) {
						if(agentFirst != null && agentLast != null) {
							agentName = String.format("%s %s", agentFirst, agentLast);
						} else {
							agentName = "";
						}
					}
					String agentEmail = props.get("agent[email_address]");
					if(agentEmail == null) {
						agentEmail = "";
					}
					String agentCellPhone = props.get("agent[cell_phone]");
					String agentOfficePhone = props.get("agent[office_phone]");
					// The phone is chosen in this order: the cell phone, or the primary phone when
					// the brand flag is set; then the primary phone; then the office phone. Each
					// later step applies only if the result so far is null or empty.
					String agentPhoneNumber = agentCellPhone;
			        // try to determine proper default agent phone to use.
					if(BrandConfig.getInstance().getBoolean("mraAgentBrandUsePrimaryPhone")) {
						agentPhoneNumber = props.get("agent[primary_phone]");
					}
				    if(TextUtils.isEmpty(agentPhoneNumber)) {
				    	agentPhoneNumber = props.get("agent[primary_phone]");
				    }
				    if(TextUtils.isEmpty(agentPhoneNumber)) {
				    	agentPhoneNumber = props.get("agent[office_phone]");
				    }

					String agentPhoto = props.get("agent[photo_url]");
					if(agentPhoto == null) {
						agentPhoto = "";
					}

					// Width and height default to 0 and stay 0 when the text is missing or not a
					// valid integer, because parse errors are swallowed.
					int agentPhotoWidth = 0;
					String agentPhotoWidthStr = props.get("agent[photo_width]");
					if(agentPhotoWidthStr != null) {
						try {
							agentPhotoWidth = Integer.parseInt(agentPhotoWidthStr);
						} catch(Exception e) {
						}
					}

					int agentPhotoHeight = 0;
					String agentPhotoHeightStr = props.get("agent[photo_height]");
					if(agentPhotoHeightStr != null) {
						try {
							agentPhotoHeight = Integer.parseInt(agentPhotoHeightStr);
						} catch(Exception e) {
						}
					}

					String agentLogo = props.get("agent[logo_url]");
					if(agentLogo == null) {
						agentLogo = "";
					}

					int agentLogoWidth = 0;
					String agentLogoWidthStr = props.get("agent[logo_width]");
					if(agentLogoWidthStr != null) {
						try {
							agentLogoWidth = Integer.parseInt(agentLogoWidthStr);
						} catch(Exception e) {
						}
					}

					int agentLogoHeight = 0;
					String agentLogoHeightStr = props.get("agent[logo_height]");
					if(agentLogoHeightStr != null) {
						try {
							agentLogoHeight = Integer.parseInt(agentLogoHeightStr);
						} catch(Exception e) {
						}
					}

					String agentIsCompany = props.get("agent[is_company]");
					String agentHeaderColor = props.get("agent[header_color]");
					if(agentHeaderColor == null) {
						agentHeaderColor = "";
					}
					String agentBgColor = props.get("agent[bg_color]");
					if(agentBgColor == null) {
						agentBgColor = "";
					}
					String agentTxtColor = props.get("agent[text_color]");
					if(agentTxtColor == null) {
						agentTxtColor = "";
					}
					
					String agentShortUrl = props.get("agent[short_url]");
					if(agentShortUrl == null) {
						agentShortUrl = "";
					}
					
					String agentWebsite = props.get("agent[agent_website]");
					if(agentWebsite == null) {
						agentWebsite = "";
					}
					
					String agentHostName = props.get("agent[host_name]");
					if(agentHostName == null) {
						agentHostName = "";
					}
					
					// Only the exact text "1" enables the agent; any other value, or none, gives
					// false.
					boolean agentEnabled = "1".equals(props.get("agent[enabled]"));

					SharedPreferences appPrefs = context.getSharedPreferences("APP_PREFS", 0);
					SharedPreferences.Editor appPrefsEdit = appPrefs.edit();

					// The chosen, cell and office phones and is_company are stored as found and
					// may be null; the other strings were defaulted to "" above.
					appPrefsEdit.putString("agentId", agentId);
					appPrefsEdit.putString("userId", userId);
					appPrefsEdit.putString("agentName", agentName);
					appPrefsEdit.putString("agentEmail", agentEmail);
					appPrefsEdit.putString("agentPhoneNumber", agentPhoneNumber);
					appPrefsEdit.putString("agentOfficePhone", agentOfficePhone);
					appPrefsEdit.putString("agentCellPhone", agentCellPhone);
					appPrefsEdit.putString("agentPhoto", agentPhoto);
					appPrefsEdit.putInt("agentPhotoWidth", agentPhotoWidth);
					appPrefsEdit.putInt("agentPhotoHeight", agentPhotoHeight);
					appPrefsEdit.putString("agentLogo", agentLogo);
					appPrefsEdit.putInt("agentLogoWidth", agentLogoWidth);
					appPrefsEdit.putInt("agentLogoHeight", agentLogoHeight);
					appPrefsEdit.putString("agentIsCompany", agentIsCompany);
					appPrefsEdit.putString("agentHeaderColor", agentHeaderColor);
					appPrefsEdit.putString("agentBackgroundColor", agentBgColor);
					appPrefsEdit.putString("agentTextColor", agentTxtColor);
					appPrefsEdit.putString("agentShortUrl", agentShortUrl);
					appPrefsEdit.putString("agentWebsite", agentWebsite);
					appPrefsEdit.putString("agentHostName", agentHostName);
					appPrefsEdit.putBoolean("agentEnabled", agentEnabled);
					// commit writes synchronously, so the values are persisted before the same
					// preferences object is handed to the registration step below.
					appPrefsEdit.commit();

					BaseApplication app = (BaseApplication) context.getApplicationContext();

					// Registration only runs when this brand configuration flag is set.
					if(BrandConfig.getInstance().getBoolean("mraRegisterUserDevice")) {
						// now register the device!
						DeviceRegistrationApi deviceRegistrationApi = new DeviceRegistrationApi(appPrefs);
						deviceRegistrationApi.registerDeviceAsync();
					}
					
					// The event fires for every stored agent, whether or not registration ran.
					Map<String, String> flurryParams = new HashMap<String, String>();
					flurryParams.put("Agent Id", agentId);
					flurryParams.put("Agent Name", agentName);
					FlurryAgent.logEvent("AgentBrandingViaDownload", flurryParams);
				}
			} else {
				Log.d("AgentBroadcastReceiver", "No referral string found");
			}
		} else {
			Log.d("AgentBroadcastReceiver", "No referral string found");
		}
	}

}
