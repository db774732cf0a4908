/*
 * Opens a mailto: intent through an app chooser. The three shorter overloads all pass through
 * sendEmailFromResourceWithSubject, where -1 stands for the default chooser title.
 */
package com.aldevex.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.aldevex.R;

import java.util.regex.Pattern;

@SuppressWarnings("deprecation")
public class EmailIntents {

	public static void sendEmail(Context context, String email) {
		sendEmailFromResourceWithSubject(context, -1, email, null);
	}
	
	public static void sendEmailWithSubject(Context context, String email, String subject) {
		sendEmailFromResourceWithSubject(context, -1, email, subject);
	}

	public static void sendEmailFromResource(Context context, int resId, String email) {
		sendEmailFromResourceWithSubject(context, resId, email, null);
	}

	public static void sendEmailFromResourceWithSubject(Context context, int resId, String email, String subject) {
		// Any value other than -1 must be a valid string resource id, or getString throws.
		final String title = context.getString(resId == -1 ? R.string.send_email : resId);
		sendEmailChooser(context, title, email, subject);
	}
	
	public static void sendEmailChooser(Context context, String title, String email, String subject) {
		// The address is put into the URI as given, without any encoding.
		final String uri = String.format("mailto:%s", email);
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		// A null or empty subject adds no subject extra at all.
		if (!TextUtils.isEmpty(subject)) {
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		context.startActivity(Intent.createChooser(intent, title));
	}

	public static boolean isValidEmail(String email) {

		String domainPattern =".+@.*\\..{2,}";

		//Require emails to be in the form of name@domain.tld
		return Pattern.compile(domainPattern).matcher(email).matches();
	}
	

}
