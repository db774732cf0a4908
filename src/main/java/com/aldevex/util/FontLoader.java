/*
 * Builds Typeface objects. It first tries assets/fonts/<name>. If that throws, it loads a raw
 * resource named after the filename up to its first dot. The raw data is copied to a temporary
 * cache file, because Typeface.createFromFile needs a file path.
 */
package com.aldevex.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FontLoader {

    private static final String TAG = FontLoader.class.getSimpleName();

    public static Typeface loadAssetTypeface(Context context, String assetFilename) {
        Typeface typeface = null;

        if (assetFilename != null) {
            try {
                String filePath = "fonts/" + assetFilename;
                // createFromAsset throws a RuntimeException when the asset can't be loaded, which
                // leads to the raw resource fallback.
                typeface = Typeface.createFromAsset(context.getAssets(), filePath);
            } catch (RuntimeException e) {
                // For example, "Roboto.ttf" looks up the raw resource "Roboto". If no such
                // resource exists, getIdentifier returns 0, openRawResource then throws
                // NotFoundException, and the result is null.
                String rawFontFilename = assetFilename.substring(0, assetFilename.indexOf('.'));
                int rawFileId = context.getResources().getIdentifier(rawFontFilename, "raw", context.getPackageName());
                typeface = loadRawTypeface(context, rawFileId);
            }
        }

        return typeface;
    }

    public static Typeface loadRawTypeface(Context context, int fontFile) {
        try {
            // Load in the raw font data
            Resources resources = context.getResources();
            InputStream inputStream = resources.openRawResource(fontFile);

            // Copy the font data to a readable temp location
            String filePath = context.getCacheDir() + "/tmp" + System.currentTimeMillis() + ".raw";
            try {
                byte[] buffer = new byte[inputStream.available()];
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath));
                int len;
                // Keeps reading until read reports no bytes, so the copy does not depend on one
                // read filling the buffer.
                while ((len = inputStream.read(buffer)) > 0) {
                    bos.write(buffer, 0, len);
                }
                bos.close();
                Typeface typeface = Typeface.createFromFile(filePath);

                // The temporary file is removed once the typeface has been built; a failed delete
                // is only skipped, not reported.
                File file = new File(filePath);
                if(file.delete()) {
                    Log.v(TAG, "Temporary font file was successfully deleted");
                }

                return typeface;
            } catch (IOException e) {
                Log.e(TAG, "Error reading in font!");
            }
        } catch (Resources.NotFoundException e) {
            Log.e(TAG, "Could not find font in resources!");
        }

        // Reached on a read error or a missing resource; callers get null instead of an exception.
        return null;
    }
}
