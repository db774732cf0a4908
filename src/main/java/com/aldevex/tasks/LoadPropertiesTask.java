/*
 * Loads the property ids for a saved search, cart, auto-email search or contact cart on a
 * background thread behind a cancelable progress dialog. doInBackground stores the ids in the
 * properties field and returns any exception. Unless the task was cancelled, onPostExecute turns
 * that exception into either a localized string from ApiRouter's resource id or the raw message.
 * It then passes the ids and the error to the callback.
 */
package com.aldevex.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.aldevex.R;
import com.aldevex.apis.ApiRouter;

import java.util.ArrayList;

public class LoadPropertiesTask extends AsyncTask<String, Void, Exception> {

	public static interface LoadCallback {

		public void onPropertiesLoaded(
			ArrayList<String> properties, String errorMessage, boolean isStringId);
	}

	public static enum Search {
		AutoEmails,
		Cart,
		SavedSearch,
		MatrixContactCart
	}
	
	private static final String TAG = LoadPropertiesTask.class.getSimpleName();
	
	private Context context;
	private String searchId;
	private Search search;
	private ArrayList<String> properties;

	private ProgressDialog progressDialog;

	private LoadCallback callback;

	public LoadPropertiesTask(Context context, Search search, String searchId, LoadCallback callback) {

		this.context = context;
		this.searchId = searchId;
		this.search = search;
		this.callback = callback;
		// If the API call throws, the callback still receives this empty list along with the
		// error.
		this.properties = new ArrayList<String>();
	}

	@Override
	public void onPreExecute() {
		
		Log.d(TAG, "Download task started");
		Log.d(TAG, "SearchId: " + this.searchId);

		int stringResId = 0;
		// Only SavedSearch uses the search-results message; every other kind shares the cart
		// message.
		if (search == Search.SavedSearch) {
			stringResId = R.string.loading_search_results;
		} else {
			stringResId = R.string.loading_cart_results;
		}
		progressDialog = ProgressDialog.show(
			this.context, "", this.context.getResources().getString(stringResId));	
		progressDialog.setCancelable(true);
		
		// Backing out of the dialog cancels the task with interruption, so onCancelled runs
		// instead of onPostExecute.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				cancel(true);
			}
		});
	}

	@Override
	public Exception doInBackground(String... params) {

		Exception error = null;

		try {
			
			ApiRouter api = ApiRouter.getInstance();
			this.properties = api.listIdsForSearch(searchId, search);
			
		} catch (Exception eDownload) {
			error = eDownload;
			eDownload.printStackTrace();
		}

		return error;
	}

	@Override
	public void onCancelled() {

		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		this.context = null;
	}

	@Override
	public void onPostExecute(Exception exception) {

		progressDialog.dismiss();

		if (!isCancelled()) {

			boolean isStringResId = false;
			String error = null;

			if (exception != null) {

				error = exception.getMessage();

				int stringResId = ApiRouter.getErrorMessageResId(exception);

				// -1 means ApiRouter has no resource for this exception, so the raw message
				// (possibly null) is sent with isStringResId false.
				if (stringResId == -1) {
					error = exception.getMessage();
				} else {
					// The resolved text is sent with isStringResId true.
					error = context.getResources().getString(stringResId);
					isStringResId = true;
				}
			}

			if (callback != null) {
				callback.onPropertiesLoaded(this.properties, error, isStringResId);
			}
		}

		this.context = null;
	}
}
