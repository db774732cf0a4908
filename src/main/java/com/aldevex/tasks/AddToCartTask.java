/*
 * Saves one listing to a cart on a background thread while a progress dialog is shown. The target
 * is a contact's cart when a contact id is given, otherwise the cross-property cart read from
 * brand config. A cart id passed as the first execute parameter overrides that default.
 * doInBackground returns any caught exception instead of throwing it, and onPostExecute branches
 * on it: success shows a toast, matrix error 8120 offers a Yes/Cancel dialog that calls back the
 * listener, and any other error goes to listener.onError. The context is nulled in both
 * onPostExecute and onCancelled, so nothing may use it after either runs.
 */
package com.aldevex.tasks;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.aldevex.R;
import com.aldevex.apis.ApiRouter;
import com.aldevex.apis.matrix.MatrixApiException;
import com.aldevex.config.BrandConfig;
import com.aldevex.fragments.WebFragment;
import com.aldevex.search.IHomeAnnotation;

public class AddToCartTask extends AsyncTask<String, Void, Exception> {
	
	private ProgressDialog progressDialog;
	
	private Context context;
	private IHomeAnnotation property;
	private String cartId;
	private String contactId;
	
	private WebFragment.SaveToListener listener;
	
	public AddToCartTask(Context context, String contactId, IHomeAnnotation property, WebFragment.SaveToListener listener) {
		
		this.context = context;
		this.contactId = contactId;
		this.property = property;
		this.listener = listener;
		BrandConfig config = BrandConfig.getInstance();
		// This default cart is also the one handed to onMissMatchClick, even when execute supplied
		// a different cart.
		this.cartId = config.getString("mraMatrixCrossPropertyCartId");
	}
	
	@Override
	public void onPreExecute() {
		
		int stringResId = 0;
		
		// Both null and "" count as no contact, so either one picks the cart message.
		if (!TextUtils.isEmpty(contactId)) {
			
			stringResId = R.string.saving_to_contact;
		} 
		else {
			
			stringResId = R.string.saving_to_cart;
		}
		
		progressDialog = ProgressDialog.show(
				context, "", context.getString(stringResId));
	}
	
	@Override
	protected Exception doInBackground(String... params) {
		
		ApiRouter router = ApiRouter.getInstance();
		String propertyUid;
		// save with the alternate id when the brand is configured to
		boolean isInternationalCart = BrandConfig.getInstance().getBoolean("mraSaveToCartWithAlternateId");
		// Only the id sent to the API changes here; the property object itself is passed along as
		// well.
		if(isInternationalCart){
			propertyUid = property.getAlternateUid();
		}else{
			propertyUid = property.getPropertyUid();
		}
		Exception exception = null;
		String cart = cartId;
		
		// A null or empty params array, or a null first element, keeps the configured default
		// cart.
		if (params != null && params.length != 0 && params[0] != null) {
			
			cart = params[0];
		}
		
		// Any exception, checked or runtime, is caught and returned so onPostExecute can choose
		// how to report it on the UI thread.
		try {
			router.addToCart(property, propertyUid, contactId, cart);
			
		} catch (Exception eAddCart) {

			exception = eAddCart;
		}
		
		return exception;
	}
	
	@Override 
	public void onCancelled() {
		
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// Only the context is dropped on cancel; the listener is not notified.
		context = null;
	}
	
	@Override
	public void onPostExecute(Exception exception) {
		
		progressDialog.dismiss();
		
		boolean isContactCart = !TextUtils.isEmpty(contactId);
		// contactId is cleared before the dialog below is built. The mismatch callback therefore
		// receives the contact captured here.
		final String mismatchContactId = contactId;
		contactId = null;
		
		if (exception == null) {
			
			if (isContactCart) {
				FlurryAgent.logEvent("SaveListingToContact");
			} else {
				FlurryAgent.logEvent("SaveListingToMyCart");
			}
			
			Toast.makeText(
					context, 
					"Listing successfully saved to cart!",
					Toast.LENGTH_LONG).show();
			
		} else if (exception instanceof MatrixApiException
				&& (((MatrixApiException)exception).getError().getErrorNumber() == 8120)
				){
			
			// Only a MatrixApiException with error number 8120 reaches this dialog. Yes hands the
			// captured contact, the property and the default cartId to the listener, and Cancel
			// just closes the dialog.
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle("Type Mismatch");
			alert.setMessage("The property type and cart type don't match. Would you like to save this property to your Cross Property Cart?");
			alert.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null) {
						listener.onMissMatchClick(mismatchContactId, property, cartId);
					}
				}
			});
			alert.setNegativeButton("Cancel", null);
			alert.create().show();
			
		} else {
			
			if (listener != null) {
				// The listener receives null as its first argument, together with the raw
				// exception.
				listener.onError(null, exception);
			}
		}
		
		this.context = null;
	}	
}
