/*
 * Static helpers that prepare photos. One resolves a file or media content URI to a file path, one
 * decodes that file subsampled to roughly the needed size, and one shrinks a bitmap to fit a box.
 * Decoding with a sample size keeps memory low while loading; resizeBitmap then sets the exact
 * dimensions.
 */
package com.aldevex.commutehelpers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Prepares photos for upload: decoding a file at reduced size and fitting a bitmap into a box,
 * keeping its proportions.
 */
public final class BitmapUtils {

	private BitmapUtils() {
	}

	/**
	 * Decodes the image file, skipping pixels by the largest power of two that still leaves it
	 * at least width x height; null when the file cannot be decoded.
	 */
	public static Bitmap decodeScaledBitmap(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass fills only outWidth and outHeight and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		int sampleSize = 1;
		// Doubles the sample size while the next halving still covers the target in both
		// directions. For a 4000x3000 file and a 1000x1000 target, 2 passes (2000x1500) but 4
		// fails (1000x750), so the image decodes at 2000x1500.
		while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
			sampleSize *= 2;
		}

		// Fresh options so inJustDecodeBounds is off and this second pass decodes the pixels.
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	public static Bitmap loadScaledBitmap(String path, int width, int height) {
		return decodeScaledBitmap(path, width, height);
	}

	/**
	 * Scales the bitmap to fit inside width x height with its proportions kept; a bitmap that
	 * already fits is returned as it is.
	 */
	public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
		// Only shrinks: a bitmap that already fits is never enlarged, and the same object comes
		// back.
		if (bitmap.getWidth() <= width && bitmap.getHeight() <= height) {
			return bitmap;
		}
		// The smaller ratio makes both sides fit. For example, 2000x1500 into 1000x1000 gives
		// min(0.5, 0.667) = 0.5, which is 1000x750.
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		// At least 1 pixel on each side, so a very thin bitmap cannot round to a zero dimension,
		// which createScaledBitmap rejects.
		int scaledWidth = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int scaledHeight = Math.max(1, Math.round(bitmap.getHeight() * scale));
		return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
	}

	public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
		return resizeBitmap(bitmap, width, height);
	}

	/**
	 * The local file behind a file: or media content: URI, or null when it has none.
	 */
	public static String getFilePath(Context context, Uri uri) {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			String[] projection = { MediaStore.MediaColumns.DATA };
			// Asks the provider for the DATA column. When the provider has no such column, the
			// index is negative and the method falls through to null.
			Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
			if (cursor != null) {
				try {
					int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
					if (column >= 0 && cursor.moveToFirst()) {
						return cursor.getString(column);
					}
				} finally {
					// Closed in finally, so the cursor is released on the early return too.
					cursor.close();
				}
			}
		}
		return null;
	}
}
