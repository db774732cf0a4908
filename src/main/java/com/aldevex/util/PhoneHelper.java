/*
 * Starts phone calls and text messages through the system dialer and messaging apps, and shows an
 * alert dialog instead when the device has no telephony. The agency and agent entry points log an
 * analytics event through FlurryAgent. They then either dial directly or, when the brand's
 * mraPromptCallOrTextAgent flag is set, show a dialog whose two buttons route to callNumber or
 * textNumber. Letters are turned into keypad digits only on the call path, so texts receive the
 * number as given.
 */
package com.aldevex.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.aldevex.R;
import com.aldevex.config.BrandConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper class for making phone calls
 *
 */
public class PhoneHelper {

    /**
     * Call number (opens up dialer)
     * @param context
     * @param number
     */
    public static void callNumber(Context context, String number) {
    	// A null context or number returns quietly, with no dialog.
    	if (context == null || number == null) {
    		return;
    	}
    	
        TelephonyManager telephonyManager =
            (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE means the device has no telephony radio, so the user gets an explanatory
        // dialog instead of an intent that nothing could handle.
        if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
        	// ACTION_DIAL opens the dialer with the number filled in and leaves placing the call
        	// to the user. For example "1-800-FLOWERS" becomes "tel:1-800-3569377".
        	String uri = "tel:" + toKeypadNumber(number);
        	Intent intent = new Intent(android.content.Intent.ACTION_DIAL, Uri.parse(uri));
        	context.startActivity(intent);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.no_phone_available_title)
                .setMessage(R.string.no_phone_available_message)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    // The empty listener makes the button simply dismiss the dialog.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
        }
    }
    
    /**
     * Text number (opens up text message dialog) 
     * @param context
     * @param number
     */
    public static void textNumber(Context context, String number) {
    	if (context == null || number == null) {
    		return;
    	}

        TelephonyManager telephonyManager =
            (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
        	Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        	// The SMS MIME type routes the intent to the messaging app, and the "address" extra
        	// fills in the recipient.
        	intent.setType("vnd.android-dir/mms-sms");	
        	intent.putExtra("address", number);
        	context.startActivity(intent);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            
            builder.setTitle(R.string.no_sms_available_title)
                .setMessage(R.string.no_sms_available_message)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
        }
        
    }
    
    /**
     * Show dialog prompting user to choose whether to call or text.  
     * Calls or texts depending on user choice.
     * @param context
     * @param number
     */
    public static void promptCallOrText(Context context, String number) {
    	// The context must not be null here, because getString runs before the null check inside
    	// showCallOrTextDialog.
    	String title = context.getString(R.string.call_or_text_title);
    	showCallOrTextDialog(context, title, number);
    }
    
	/**
	 * context and number are final so the anonymous button listeners can capture them.
	 */
	public static void showCallOrTextDialog(final Context context, String title, final String number) {
        if (context == null || number == null) {
        	return;
        }
		
		Resources res = context.getResources();
		String msg = res.getString(R.string.call_or_text_messsage);

		AlertDialog.Builder callBrandedAgentDialog = new AlertDialog.Builder(context);

        // With a null title the dialog is shown without one.
        if (title != null) {
            callBrandedAgentDialog.setTitle(title);
        }
        
        callBrandedAgentDialog.setMessage(msg)
            .setPositiveButton(R.string.call_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	PhoneHelper.callNumber(context, number);
                }
            })
            .setNegativeButton(R.string.sms_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	PhoneHelper.textNumber(context, number);
                }
            });
        
        callBrandedAgentDialog.show();
	}
	
	/**
	 * Reads the number from the AgencyPhoneNumber config key and dials it through
	 * dialAgencyNumber.
	 */
	public static void callAgency(Context context) {
        BrandConfig config = BrandConfig.getInstance();
        String number = config.getString("AgencyPhoneNumber");
        dialAgencyNumber(context, number);
        Map<String, String> params = new HashMap<String, String>(); 
        params.put(" Agency Phone Number", number);
        FlurryAgent.logEvent("CallCompany", params);
	}
	
	public static void dialAgencyNumber(Context context, String agencyNumber) 
	{
        Map<String, String> params = new HashMap<String, String>(); 
        params.put(" Agency Phone Number", agencyNumber);
        FlurryAgent.logEvent("CallCompany", params);
        // The event is logged before this check. A null or empty number is only logged as an
        // error, with nothing shown to the user.
        if (agencyNumber != null && agencyNumber.length() > 0) {
			PhoneHelper.callNumber(context, agencyNumber);
		} else {
			Log.e("PhoneDialer", "Could not find agency phone number");
		}
	}	
	
	public static void callBrandedAgent(Context context, String phoneNumber) {
        Map<String, String> params = new HashMap<String, String>(); 
        params.put("Branded Agent Phone Number", phoneNumber);
        FlurryAgent.logEvent("CallBrandedAgent", params);
		BrandConfig brandConfig = BrandConfig.getInstance();
		// When the flag is on, the user chooses between call and text under the contact-agent
		// title. Otherwise the dialer opens directly.
		boolean promptCallOrTextAgent = brandConfig.getBoolean("mraPromptCallOrTextAgent");
		if (promptCallOrTextAgent) {
			String title = context.getResources().getString(R.string.contact_agent_title);
			PhoneHelper.showCallOrTextDialog(context, title, phoneNumber);
		} else {
			PhoneHelper.callNumber(context, phoneNumber);
		}
	}	
	
	/**
	 * Follows the same flag-driven flow as callBrandedAgent, including the contact-agent title,
	 * but logs a CallCompany event.
	 */
	public static void callCompany(Context context, String phoneNumber) {
        Map<String, String> params = new HashMap<String, String>(); 
        params.put("Agency Phone Number", phoneNumber);
        FlurryAgent.logEvent("CallCompany", params);
		BrandConfig brandConfig = BrandConfig.getInstance();
		boolean promptCallOrTextAgent = brandConfig.getBoolean("mraPromptCallOrTextAgent");
		if (promptCallOrTextAgent) {
			String title = context.getResources().getString(R.string.contact_agent_title);
			PhoneHelper.showCallOrTextDialog(context, title, phoneNumber);
		} else {
			PhoneHelper.callNumber(context, phoneNumber);			
		}
	}	
	
	/**
	 * Maps letters to the standard phone keypad groups, with PQRS on 7 and WXYZ on 9. Digits,
	 * spaces, dashes and other characters pass through unchanged.
	 */
	public static String toKeypadNumber(String number) {
		return	number
    		.replaceAll("[ABCabc]", "2")
    		.replaceAll("[DEFdef]", "3")
    		.replaceAll("[GHIghi]", "4")
    		.replaceAll("[JKLjkl]", "5")
    		.replaceAll("[MNOmno]", "6")
    		.replaceAll("[PQRSpqrs]", "7")
    		.replaceAll("[TUVtuv]", "8")
    		.replaceAll("[WXYZwxyz]", "9");
    }
}
