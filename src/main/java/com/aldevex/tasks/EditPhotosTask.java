/*
 * Runs one photo edit (add, delete, update or reorder) for a property on a background thread
 * behind a progress dialog. The private constructor is reached through four factory methods. Each
 * one fills only the fields its edit type needs and passes null or -1 for the rest. onPreExecute
 * and doInBackground both switch on editType, to pick the progress message and the ApiRouter call.
 * Errors are caught and returned. Unless the task was cancelled, onPostExecute then reports
 * success with the edit type, or the exception's message, to the listener.
 */
package com.aldevex.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.aldevex.R;
import com.aldevex.apis.ApiRouter;

public class EditPhotosTask extends AsyncTask<String, Void, Exception> {

	public enum EditType {
		AddPhoto,
		DeletePhoto,
		EditPhoto,
		ReorderPhotos
	}

	public static interface EditListener {
		
		public void onEditSuccess(EditType editType);
		public void onEditError(String error, boolean isStringId);
	}
	
	private static final String TAG = EditPhotosTask.class.getSimpleName();

	private ProgressDialog progressDialog;
	
	private Context context;
	private EditType editType;
	
	private EditListener listener;

	private String propertyId;
	private String photoId;
	private String photoPath;
	private String caption;
	private String description;
	/**
	 * index is used only by delete; position is used by add and edit. Either one is -1 when
	 * unused.
	 */
	private int index;
	private int position;
	private String photoTag;

	private EditPhotosTask(
		Context context, EditType editType, String propertyId, String photoId, 
		String photoPath, String caption, String description, int position, int index, String photoTag, 
		EditListener listener) {
		
		this.context = context;
		this.editType = editType;
		this.propertyId = propertyId;
		this.photoId = photoId;
		this.photoPath = photoPath;
		this.caption = caption;
		this.description = description;
		this.index = index;
		this.position = position;
		this.photoTag = photoTag;
		this.listener = listener;
	}
	
	/**
	 * An add carries no photoId or tag, and its index is -1.
	 */
	public static EditPhotosTask newAddTask(
		Context context, String propertyId, String photoPath, String caption, String description, 
		int position, EditListener listener) {
		
		return new EditPhotosTask(context, EditType.AddPhoto, propertyId, null, 
			photoPath, caption, description, position, -1, null, listener);
	}
	
	/**
	 * A delete carries the photo index and tag but no path, caption, description or position.
	 */
	public static EditPhotosTask newDeleteTask(
		Context context, String propertyId, String photoId, int index, String photoTag, 
		EditListener listener) {
		
		return new EditPhotosTask(context, EditType.DeletePhoto, propertyId, photoId, 
			null, null, null, -1, index, photoTag, listener);
	}

	public static EditPhotosTask newEditTask(
		Context context, String propertyId, String photoId, String caption, String description,
		int position, String photoTag, EditListener listener) {
		
		return new EditPhotosTask(context, EditType.EditPhoto, propertyId, photoId, 
			null, caption, description, position, -1, photoTag, listener);
	}
	
	/**
	 * A reorder carries only the property id. The new order must be passed as the first execute
	 * parameter, because doInBackground reads params[0].
	 */
	public static EditPhotosTask newReorderTask(Context context, String propertyId, EditListener listener) {
		
		return new EditPhotosTask(context, EditType.ReorderPhotos, propertyId, null, 
			null, null, null, -1, -1, null, listener);
	}

	@Override
	public void onPreExecute() {

		Log.d(TAG, "Edit photos task started");

		// Every enum value has a case, so stringResId is always set before the dialog is shown.
		int stringResId = 0;

		switch (editType) {

			case AddPhoto:
				stringResId = R.string.upload_photo_progress;
				break;

			case DeletePhoto:
				stringResId = R.string.delete_photo_progress;
				break;

			case EditPhoto:
				stringResId = R.string.update_photo_progress;
				break;

			case ReorderPhotos:
				stringResId = R.string.save_photo_order_progress;
				break;
		}

		this.progressDialog = ProgressDialog.show(
			this.context, "", context.getResources().getString(stringResId));
	}

	@Override
	public Exception doInBackground(String... params) {
		
		Exception error = null;

		try {
			
			ApiRouter api = ApiRouter.getInstance();

			switch (editType) {

				case AddPhoto:
					api.uploadPhoto(propertyId, photoPath, caption, description, position);
					break;

				case DeletePhoto:
					api.deletePhoto(propertyId, photoId, index, photoTag);
					break;

				case EditPhoto:
					api.updatePhoto(propertyId, photoId, caption, description, position, photoTag);
					break;

				case ReorderPhotos:
					// Only the reorder case reads params. If it is executed with no parameters,
					// the resulting ArrayIndexOutOfBoundsException is caught and reported like any
					// other error.
					api.reorderPhotos(propertyId, params[0]);
					break;
			}
			
		} catch (Exception eDownload) {
			error = eDownload;
			eDownload.printStackTrace();
		}

		return error;
	}

	@Override
	public void onCancelled() {

		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
		}

		this.context = null;
	}

	@Override
	public void onPostExecute(Exception exception) {

		progressDialog.dismiss();

		if (!isCancelled() && listener != null) {

			if (exception == null) {

				listener.onEditSuccess(editType);

			} else {

				// isStringId is false because the text is the exception's own message, which may
				// be null.
				listener.onEditError(exception.getMessage(), false);
			}
		}

		this.context = null;
	}
}
