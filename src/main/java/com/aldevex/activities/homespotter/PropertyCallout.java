/*
 * Draws a rounded callout for a cluster of property annotations. It shows the first annotation's
 * address, a single price or a min-max price range, and the cluster's slant distance in feet,
 * yards or miles. Selection is held only in the fill colour, yellow when selected and grey
 * otherwise. On tablets the callout widens to the left for a thumbnail: the first draw installs a
 * placeholder bitmap, and later draws start a background loader for the first annotation's image.
 * That loader swaps in the scaled result and invalidates the view.
 */
package com.aldevex.activities.homespotter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.search.AnnotationCluster;
import com.aldevex.search.IHomeAnnotation;

import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class PropertyCallout extends View {

    private AnnotationCluster cluster;
    private int color;
    private Bitmap thumbnail;
    /**
     * Read at construction, so dp and toPx use the density of the context's resources.
     */
    final float density = getResources().getDisplayMetrics().density;

    private boolean useThumbnails = false;
    private boolean thumbnailLoaded = false;

    protected Paint paint = new Paint();

    public PropertyCallout(Context context, AnnotationCluster annotation) {
        super(context);
        this.cluster = annotation;
        color = 0xFF888888;

        useThumbnails = BaseApplication.getInstance().isTablet();
    }

    public AnnotationCluster getCoordinate() {
        return cluster;
    }

    private float dp(float pixels) {
        return pixels * density;
    }

    /**
     * Rounds to the nearest pixel: at density 1.5, 110 becomes 165 + 0.5, which truncates to 165.
     */
    private int toPx(float pixels) {
        return (int) (dp(pixels) + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text;
        // Distance is in meters: 100 m shows as 328 feet, 500 m as 546 yards and 1000 m as 0.62
        // miles.
        double distance = cluster.getSlantDistance();

        if (distance < 152.4) {
            // Display in feet if less than 500 feet
            text = String.format("%d feet", (int)(distance * 3.2808399));

        } else if (distance < 822) {
            // Display in yards if less than 822 meters
            text = String.format("%d yards", (int)(distance * 1.0936133));

        } else {
            // Display in miles
            text = String.format("%.2f miles", distance * 0.000621371192);
        }

        RectF r;
        if (useThumbnails) {
            // The rectangle extends toPx(110) past the view's left edge, matching the scaled
            // thumbnail width, so the image drawn at r.left fills that extra strip.
            r = new RectF(getLeft() - toPx(110), getTop(), getRight(), getBottom());

            // Show a placeholder first, then start loading the real thumbnail
            if (thumbnail == null) {
                thumbnail = BitmapFactory.decodeResource(getResources(), R.drawable.loading_photo);
                thumbnail = Bitmap.createScaledBitmap(thumbnail, toPx(110), toPx(80), false);
            } else {
                // A loader is started on each draw once a thumbnail exists. After the first
                // successful load, thumbnailLoaded makes later loaders return null, which leaves
                // the bitmap as it is.
                new ThumbnailLoader(cluster.getAnnotations().get(0).getImageUrl()).execute();
            }
        } else {
            r = new RectF(getLeft(), getTop(), getRight(), getBottom());
        }

        // Draw callout background
        paint.setColor(color);
        // Alpha is set after setColor because setColor replaces alpha with the colour's own; 80 of
        // 255 gives a translucent fill.
        paint.setAlpha(80);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(r, dp(10), dp(10), paint);

        // Draw callout thumbnail
        if (useThumbnails) {
            paint.setAlpha(255);
            canvas.drawBitmap(thumbnail, r.left, r.top, paint);
        }

        // Draw callout border
        paint.setColor(0xFFFFFFFF);
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        canvas.drawRoundRect(r, dp(10), dp(10), paint);

        // Setup text style
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(80);
        paint.setColor(0xFFFFFFFF);
        paint.setTextSize(dp(14));
        paint.setFakeBoldText(true);

        ArrayList<IHomeAnnotation> prop = cluster.getAnnotations();

        // Draw address
        String address = prop.get(0).getAddress();
        if (!TextUtils.isEmpty(address)) {
        	// Addresses longer than 22 characters are cut to 22 and given an ellipsis, 25
        	// characters in all.
        	int max = 22;
            if (address.length() > max)
                address = address.substring(0, max) + "...";

            // Text baselines sit 16 dp apart below the view's top-left: address at 20 dp, price at
            // 36 and distance at 52.
            canvas.drawText(address, getLeft() + dp(5), getTop() + dp(20), paint);
        }

        int num = prop.size();
        // For clusters the count is appended to the distance line, for example "546 yards (3
        // properties)".
        if (num > 1) {
            text = text.concat(String.format(" (%d properties)", num));
        }

        // Draw price
        NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.getDefault());
        // Prices are shown in whole currency units, formatted for the device locale.
        nf.setMaximumFractionDigits(0);

        String price;
        if (num == 1) {
            price = nf.format(prop.get(0).getListingPrice());

        } else {
            // min starts at Integer.MAX_VALUE and max at 0, so the first price replaces both.
            // Prices 410000 and 250000 then give the range from 250000 to 410000.
            int min = Integer.MAX_VALUE;
            int max = 0;
            int val;

            for (IHomeAnnotation property : prop) {
                val = property.getListingPrice();
                if (val < min) {
                    min = val;
                }
                if (val > max) {
                    max = val;
                }
            }

            price = nf.format(min) + " - " + nf.format(max);
        }
        canvas.drawText(price, getLeft() + dp(5), getTop() + dp(36), paint);

        // Draw distance
        canvas.drawText(text, getLeft() + dp(5), getTop() + dp(52), paint);
    }

    @Override
    public void setSelected(boolean selected) {
        // Selection is stored only as the colour: the View's own selected state is not updated,
        // and no redraw is requested here.
        color = (selected) ? 0xFFFFFF00 : 0xFF888888;
    }

    @Override
    public boolean isSelected() {
        return color == 0xFFFFFF00;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Calls onLayout on the superclass; the view keeps the bounds it is given.
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Fetches the image in doInBackground off the main thread, and applies it in onPostExecute on
     * the main thread.
     */
    private class ThumbnailLoader extends AsyncTask<Void, Void, Bitmap> {

        private String url;
        private Bitmap bitmap;

        public ThumbnailLoader(String url)  {
            this.url = url;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return loadImage(params);
        }

        protected Bitmap loadImage(Void... params) {
            // Once a thumbnail has been applied this returns null. A download failure falls back
            // to the bundled no-photo image, which is then applied like a real one.
            if (!thumbnailLoaded) {
                try {
                    bitmap = BitmapFactory.decodeStream(new URL(url).openConnection().getInputStream());
                    return bitmap;

                } catch (Exception e) {
                    e.printStackTrace();
                    return BitmapFactory.decodeResource(getResources(), R.drawable.no_photo_listview);
                }
            }
            return null; // if there is a returned bitmap, we know there are changes
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            onImageLoaded(result);
        }

        protected void onImageLoaded(Bitmap result) {
            // Null means nothing new, so the current thumbnail and the thumbnailLoaded flag are
            // kept.
            if (result != null) {
                setBitmapThumbnail(result);
                thumbnailLoaded = true;
            }
        }
    }

    private void setBitmapThumbnail(Bitmap bitmap) {
        // Scales to the same 110 by 80 dp box as the placeholder, then requests a redraw.
        thumbnail = Bitmap.createScaledBitmap(bitmap, toPx(110), toPx(80), false);
        invalidate(getLeft(), getTop(), getRight(), getBottom());
    }
}
