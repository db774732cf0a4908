/*
 * Builds intents for a listing. One is a maps directions view to the listing's address, starting
 * from the last known location when there is one. The other is a share chooser whose text comes
 * from the annotation's email subject and HTML body. Brand settings choose between an email-only
 * chooser and a general text share, decide whether the subject is kept, and decide whether an
 * agent website link is passed to the body. Each path logs a Flurry analytics event.
 */
package com.aldevex.util;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.config.BrandConfig;
import com.aldevex.search.IHomeAnnotation;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class ListingIntents {

	public static Intent getDirectionsIntent(IHomeAnnotation annotation) {
		final Intent intent;
		BaseApplication app = BaseApplication.getInstance();
		// The destination text is "address, city, state", URL-encoded as UTF-8 below.
		final String addr = String.format("%s, %s, %s", annotation.getAddress(), annotation.getCity(), annotation.getState());
		Location location = new LocationHelper(app).findLastKnownLocation();
		String url = null;
		try {
			if (location != null) {
				// %f is formatted with Locale.US, so the coordinates always use a decimal point.
				url = String.format(Locale.US, "http://maps.google.com/maps?saddr=%f,%f&daddr=%s", location.getLatitude(), location.getLongitude(), URLEncoder.encode(addr, "utf-8"));
			} else {
				// Without a location only the destination parameter is sent; this format has no
				// %f, so the locale does not matter here.
				url = String.format("http://maps.google.com/maps?daddr=%s", URLEncoder.encode(addr, "utf-8"));
			}
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			com.flurry.android.FlurryAgent.logEvent("RequestedDirectionsToListing");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		return intent;
	}

	public static Intent getShareIntent(SharedPreferences prefs, IHomeAnnotation annotation) {
		Intent intent;
		BrandConfig brandInfo = BrandConfig.getInstance();
		final String mlsNumber = annotation.getMlsNumber();
		final String appName = brandInfo.getBrandName();
		
		String agentWebsite = null;
		if (brandInfo.getBoolean("mraShareEmailUseAgentWebsiteUrl")) {
			agentWebsite = prefs.getString("agentWebsite", null);
			if (!TextUtils.isEmpty(agentWebsite)) {
				// For example, a site "x/agent" and MLS number 123 give "x/agent/123". A site that
				// already ends in "/" gets no second slash.
				if (!agentWebsite.endsWith("/")) {
					agentWebsite += "/";
				}
				agentWebsite += mlsNumber;
			}
		}
		// Appended to the subject with no space before it, e.g. "Subject(MLS#: 123)".
		final String idDetails = "(MLS#: " + mlsNumber + ")";

		if (brandInfo.isShareDirectlyToEmail()) {
			// SENDTO with a bare mailto: URI limits the possible targets to email apps.
			intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
			String emailSubject = annotation.getEmailSubject(appName);
			intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject+idDetails);
			// This branch passes the styled Spanned; the other branch calls toString() and sends
			// plain text.
			intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(annotation.getEmailBodyHtml(appName, agentWebsite)));
			com.flurry.android.FlurryAgent.logEvent("SentEmailWithListingDetails");

			// The subject is set first and then overwritten with an empty string, not removed.
			if (!brandInfo.isShareEmailIncludeSubject()) {
				intent.putExtra(Intent.EXTRA_SUBJECT, "");
			}

			// Show a chooser so the user can pick a mail app
			intent = Intent.createChooser(intent, "Send email...");
		} else {
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			String emailSubject = annotation.getEmailSubject(appName);
			intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject+idDetails);
			intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(annotation.getEmailBodyHtml(appName, agentWebsite)).toString());
			com.flurry.android.FlurryAgent.logEvent("SharingListingDetailsToAndroidApp");

			if (!brandInfo.isShareEmailIncludeSubject()) {
				intent.putExtra(Intent.EXTRA_SUBJECT, "");
			}

			// Chooser titles here are fixed English strings, not string resources.
			intent = Intent.createChooser(intent, "Share Via...");
		}
		
		return intent;
	}

}
