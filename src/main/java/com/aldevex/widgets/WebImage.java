/*
 * An ImageView that fetches a bitmap from a URL on a background AsyncTask, shows a loading
 * drawable while it runs, and shows an error drawable if the result is null. loadImage first looks
 * in a process-wide LRU cache measured in kilobytes. On a miss it starts an ImageLoadTask, which
 * downloads and decodes the bitmap, and then setLoadedBitmap caches the result and fades it in.
 * The view can also size itself to a fixed or image-derived aspect ratio in onMeasure. It adds a
 * TOP_CROP mode, drawn through an image matrix in setFrame. setImageDrawable and requestLayout
 * share the skipNextLayout flag, so a drawable swap can drop one layout pass.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.aldevex.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

public class WebImage extends ImageView {	
	
	private final static String		TAG = WebImage.class.getSimpleName();
	
	/**
	 * Constant order must match SCALE_TYPES and the integer values of the scaleType XML attribute,
	 * which index that array.
	 */
	public enum ScaleType {
		MATRIX 			(0),
        FIT_XY 			(1),
        FIT_START 		(2),
        FIT_CENTER 		(3),
        FIT_END 		(4),
        CENTER 			(5),
        CENTER_CROP 	(6),
        CENTER_INSIDE 	(7),
        TOP_CROP		(8);

		ScaleType(int ni) {
            nativeInt = ni;
        }
        final int nativeInt;
	}
	
	/**
	 * Indexed directly by the scaleType attribute value, so that value must lie in 0..8 or the
	 * lookup throws ArrayIndexOutOfBoundsException.
	 */
	private static final ScaleType[] SCALE_TYPES = {
        ScaleType.MATRIX,
        ScaleType.FIT_XY,
        ScaleType.FIT_START,
        ScaleType.FIT_CENTER,
        ScaleType.FIT_END,
        ScaleType.CENTER,
        ScaleType.CENTER_CROP,
        ScaleType.CENTER_INSIDE,
        ScaleType.TOP_CROP
	};
	
	
	// In-memory cache
	private static LruCache<String, BitmapDrawable> memoryCache = null;
	
	// Static initialization of in-memory cache
	static {
		
		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = (int)(Runtime.getRuntime().maxMemory() / 1024) / 8;
	
		// Static, so every WebImage in the process shares it. The budget is in KB: with a 64 MB
		// heap, 65536 KB / 8 gives 8192 KB.
		memoryCache = new LruCache<String, BitmapDrawable>(cacheSize) {
		    @Override
			protected int sizeOf(String key, BitmapDrawable bitmap) {
		        // The cache size will be measured in kilobytes rather than number of items.
		        Bitmap b = bitmap.getBitmap();
		        // Pixel bytes in KB, for example 100 rows of 400 bytes (100 px wide, ARGB_8888) is
		        // 40000 / 1024 = 39.
		        return (b.getHeight() * b.getRowBytes()) / 1024;
		    }
		};
	}
	
	
	
	
	protected String			imageUrl;
	/**
	 * Both must be above zero before the decoded bitmap is rescaled to them; -1 keeps the decoded
	 * size.
	 */
	protected int				requestedWidth = -1;
	protected int				requestedHeight = -1;
	/**
	 * Passed to BitmapFactory: 2 decodes at half width and half height, so a quarter of the
	 * pixels.
	 */
	protected int				inSampleSize = 1;
	protected ScaleType			scaleType = ScaleType.FIT_CENTER;	// default matches parent's configuration
	protected Drawable			loadingDrawable;
	protected Drawable			errorDrawable;

	/**
	 * Set when a drawable swap should not trigger a relayout; requestLayout consumes it once and
	 * clears it.
	 */
	private boolean			skipNextLayout;
	/**
	 * 0 means onMeasure derives the ratio from the current drawable; a positive value is width
	 * divided by height.
	 */
	private double			aspectRatio;
	private ImageLoadTask 	loadTask;
	private Bitmap.Config 	bitmapConfig = Bitmap.Config.ARGB_8888;
	private boolean 		loadedFromNetwork;
	
	
	public WebImage(Context context) {
		super(context);
		
		initDrawables(context);
	}
	
	public WebImage(Context context, String imageUrl) {
		super(context);
		
		this.imageUrl = imageUrl;
		initDrawables(context);
	}

	public WebImage(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public WebImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// In layout-editor previews, drawables and styled attributes are not read.
		if(isInEditMode())
			return;

		initDrawables(context);
		
		TypedArray appearance = context.obtainStyledAttributes(attrs, R.styleable.WebImage, defStyle, 0);
		
		this.setUse16BitColor(appearance.getBoolean(R.styleable.WebImage_use16BitColor, false));
		this.aspectRatio = appearance.getFloat(R.styleable.WebImage_aspectRatio, 0);
		
		// -1 when the attribute is absent, which keeps the FIT_CENTER default.
		int scaleIndex = appearance.getInt(R.styleable.WebImage_scaleType, -1);
		if(scaleIndex >= 0) {
			setWebImageScaleType(SCALE_TYPES[scaleIndex]);
		}
		
		Drawable drawable = appearance.getDrawable(R.styleable.WebImage_loadingDrawable);
		if(drawable != null)
			this.loadingDrawable = drawable;
		
		drawable = appearance.getDrawable(R.styleable.WebImage_errorDrawable);
		if(drawable != null)
			this.errorDrawable = drawable;
		
		appearance.recycle();
	}
	
	private void initDrawables(Context context) {
		loadingDrawable = context.getResources().getDrawable(R.drawable.loading_photo);
		errorDrawable = context.getResources().getDrawable(R.drawable.no_photo_listview);
		
		// Only the URL constructor has set imageUrl before this runs, so only it can show a cached
		// image at once.
		if (imageUrl != null) {
			Drawable d = memoryCache.get(imageUrl);
			if (d != null) {
				setImageDrawable(d);
			}
		}
	}
	
	/**
	 * Reload the image at the last specified URL.
	 */
	public void reload() {
		// A cached URL is just re-shown from memory with no network request.
		if (imageUrl != null) {
			loadImage(imageUrl);
		}
	}
	
	/**
	 * Set the image at the specified URL in this image view. If the image exists in cache then
	 * it will be immediately set. If the image does not exist in cache, then a loading
	 * image will be displayed until it is retrieved from the network.
	 */
	public void loadImage(String url) {
		
		// LruCache rejects a null key, so url must be non-null.
		Drawable d = memoryCache.get(url);
		if(d != null) {
			// Stops any pending download so its result cannot overwrite the cached image just set.
			cancelLoad();
			
			imageUrl = url;
			setImageDrawable(d);
			
		} else {
		
			// Calling with the URL already loading is a no-op; a different URL, or the same one
			// after its task finished, cancels and restarts.
			if(!url.equals(imageUrl) || !isTaskRunning(loadTask)) {	// prevent reloading the same images
				
				imageUrl = url;
	
				cancelLoad();
				
				loadTask = createLoadTask(url);
				
				
			}
		}
		
	}
	
	/**
	 * Starts the task right away; its onPreExecute runs on the calling thread before this returns.
	 */
	protected ImageLoadTask createLoadTask(String url) {
		// Create and start loading the image
		ImageLoadTask task = new ImageLoadTask();
		task.execute(url);
		
		return task;
	}
	
	/**
	 * Checks the loadTask field, which is also what every caller here passes; a cancelled task
	 * still counts as running until it reaches FINISHED.
	 */
	protected boolean isTaskRunning(ImageLoadTask loadTask) {
		return this.loadTask != null && this.loadTask.getStatus() != AsyncTask.Status.FINISHED;
	}
	
	@Override
	public void setImageDrawable(Drawable drawable) {
		// With a set aspect ratio the measured size does not depend on the drawable, so the
		// relayout the base call asks for is skipped.
		if(aspectRatio > 0) {
			skipNextLayout = true;
		}
		
		super.setImageDrawable(drawable);
	}
	
	@Override
	public void requestLayout() {
		if(!skipNextLayout) {
			super.requestLayout();
		} else {
			skipNextLayout = false;
		}
	}
	
	
	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		// Scale to fill the width or height and align the image to the top
		if(scaleType == ScaleType.TOP_CROP)
		{
			Matrix matrix = getImageMatrix();
			float scale;
			float dx = 0;
			final int viewWidth = (r - l) - getPaddingRight() - getPaddingLeft();
			final int viewHeight = (b - t) - getPaddingBottom() - getPaddingTop();

			// Showing the error drawable here means an empty TOP_CROP view gets a matrix fitted to
			// that fallback.
			if(getDrawable() == null && errorDrawable != null) {
				setImageDrawable(errorDrawable);
			}
			
			if(getDrawable() != null) {
			
				float scaleX = (float) viewWidth / (float) getDrawable().getIntrinsicWidth();
				float scaleY = (float) viewHeight / (float) getDrawable().getIntrinsicHeight();
				// Uses the larger factor so the image covers the view. A wide image, such as
				// 400x100 in a 200x100 view, gets scale 1 and dx = 0.5 * (200 - 400) = -100, which
				// centres it. A tall one, such as 100x100 in 200x100, gets scale 2 with no
				// vertical shift, so its bottom is cropped.
				if(scaleY > scaleX) {
					scale = scaleY;
					dx = 0.5f * (viewWidth - scale * (float) getDrawable().getIntrinsicWidth());
				} else {
					scale = scaleX;
				}
	        
				matrix.setScale(scale, scale);
				matrix.postTranslate(dx, 0);
				
				setImageMatrix(matrix);
			}
		}
		
		return super.setFrame(l, t, r, b);
	}
	
	public void cancelLoad() {
		// cancel(true) interrupts the worker, and AsyncTask then calls onCancelled instead of
		// onPostExecute.
		if(loadTask != null)
			loadTask.cancel(true);
	}
	
	public String getImageUrl() {
		return this.imageUrl;
	}
	
	/**
	 * Only stores the URL; nothing is loaded until reload or loadImage.
	 */
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	
	public void setWebImageScaleType(ScaleType webScaleType)
	{
		scaleType = webScaleType;
		// TOP_CROP becomes MATRIX on the base view, so the matrix built in setFrame is what is
		// drawn.
		setScaleType(toViewScaleType(scaleType));
	}
	
	public void setBitmapInSample(int inSample) {
		inSampleSize = inSample;
	}
	
	public void setUse16BitColor(boolean use16BitColor) {
		// RGB_565 uses 2 bytes per pixel against 4 and has no alpha; it affects only bitmaps
		// decoded afterwards.
		bitmapConfig = use16BitColor ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
	}
	
	public double getImageAspectRatio() {
		return aspectRatio;
	}
	
	public void setImageAspectRatio(double aspectRatio) {
		this.aspectRatio = aspectRatio;
	}
	
	public Drawable getLoadingDrawable() {
		return loadingDrawable;
	}
	
	public void setLoadingDrawable(Drawable loadingDrawable) {
		this.loadingDrawable = loadingDrawable;
	}
	
	public Drawable getErrorDrawable() {
		return errorDrawable;
	}
	
	public void setErrorDrawable(Drawable errorDrawable) {
		this.errorDrawable = errorDrawable;
	}
	
	/**
	 * This is the same as calling setImageResource.
	 * @param resId The resource ID to set.
	 */
	public void setWebImageResource(int resId) {
		setImageResource(resId);
	}
	
	/**
	 * This is the same as calling setImageDrawable.
	 * @param drawable The drawable to set.
	 */
	public void setWebImageDrawable(Drawable drawable) {
		setImageDrawable(drawable);
	}
	
	public void setWebImageWidth(int width) {
		requestedWidth = width;
	}
	
	public void setWebImageHeight(int height) {
		requestedHeight = height;
	}
	
	protected BitmapDrawable getCachedDrawable(String key) {
		
		// A null key returns null rather than reaching LruCache, which would throw.
		return key != null ? memoryCache.get(key) : null;
			
	}
	
	protected void setLoadedBitmap(String key, Bitmap loaded) {
		
		if(key != null) {
		
			if (loaded != null) {
				
				// Store bitmap in cache
				BitmapDrawable resultDrawable = new BitmapDrawable(getContext().getResources(), loaded);
				// Cached under the requested URL string, the same key loadImage looks up.
				memoryCache.put(key, resultDrawable);
				
				// Fade in the loaded image
				Animation alphaAnimation = new AlphaAnimation(0, 1);
				// Fades from alpha 0 to 1 over 350 ms; fillAfter keeps the view fully opaque once
				// it ends.
				alphaAnimation.setDuration(350);
				alphaAnimation.setFillAfter(true);
				startAnimation(alphaAnimation);
				
				setImageDrawable(resultDrawable);
				
				loadedFromNetwork = true;
				
			} else {
				
				// Load failed, show the error drawable
				if(errorDrawable != null)
					setImageDrawable(errorDrawable);
			}
		}
		
	}
	
	protected void showErrorDrawable(String urlString) {
		// Only show the error drawable if this is still the current image
		// and no load for it is running anymore
		
		if(	urlString != null && 
			urlString.equals(imageUrl) && 
			errorDrawable != null && 
			!isTaskRunning(loadTask)) {
		
			setImageDrawable(errorDrawable);
		}	
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		double ratio = aspectRatio;
		Drawable drawable = getDrawable();
		
		// Without a set ratio, the drawable gives one: 300x150, or at least the suggested
		// minimums, yields 2.0.
		if(ratio == 0 && drawable != null) {
			final int drawableWidth = Math.max(drawable.getIntrinsicWidth(), getSuggestedMinimumWidth());
			final int drawableHeight = Math.max(drawable.getIntrinsicHeight(), getSuggestedMinimumHeight());
			if(drawableHeight > 0)
				ratio = (double) drawableWidth / drawableHeight;
		}
		
		int specModeWidth = View.MeasureSpec.getMode(widthMeasureSpec);
		int specModeHeight = View.MeasureSpec.getMode(heightMeasureSpec);
		int specSizeWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		int specSizeHeight = View.MeasureSpec.getSize(heightMeasureSpec);
		// The size bits of FILL_PARENT (-1), that is 1073741823, are treated as an unusable size.
		int parentWidthSize =  View.MeasureSpec.getSize(LayoutParams.FILL_PARENT);
		// Width drives the height when width is bounded with a usable size and height is not fixed
		// exactly.
		boolean scaleByWidth = specModeWidth != View.MeasureSpec.UNSPECIFIED 
							&& specSizeWidth != parentWidthSize
							&& specModeHeight != View.MeasureSpec.EXACTLY;
		
		if(ratio > 0.0 &&
		   (scaleByWidth || (specModeHeight != View.MeasureSpec.UNSPECIFIED 
		   		&& specSizeHeight != parentWidthSize 
		   		&& specModeWidth != View.MeasureSpec.EXACTLY))) 
		{
			// We should scale this view to the specified aspect ratio
			if(scaleByWidth)
				specSizeHeight = (int) (specSizeWidth / ratio);
			else
				specSizeWidth = (int) (specSizeHeight * ratio);
				
			setMeasuredDimension(specSizeWidth, specSizeHeight);

		} else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
	}

	private ImageView.ScaleType toViewScaleType(WebImage.ScaleType webScaleType) {
		
		ImageView.ScaleType viewScaleType;
    
        switch (webScaleType) {
        
        	case MATRIX:
        	case TOP_CROP:
        		viewScaleType = ImageView.ScaleType.MATRIX;
        		break;
        		
	        case FIT_XY:
	        	viewScaleType = ImageView.ScaleType.FIT_XY;
	        	break;
	        	
	        case FIT_START:
	        	viewScaleType = ImageView.ScaleType.FIT_START;
	        	break;
	        	
	        case FIT_END:
	        	viewScaleType = ImageView.ScaleType.FIT_END;
	        	break;
	        	
	        case CENTER:
	        	viewScaleType = ImageView.ScaleType.CENTER;
	        	break;
	        	
	        case CENTER_CROP:
	        	viewScaleType = ImageView.ScaleType.CENTER_CROP;
	        	break;
	        	
	        case CENTER_INSIDE:
	        	viewScaleType = ImageView.ScaleType.CENTER_INSIDE;
	        	break;
	        	
            default:
            	viewScaleType = ImageView.ScaleType.FIT_CENTER;
        }
		
		return viewScaleType;
	}
	/**
	 * Inner class, so it reads and writes the enclosing view's fields. doInBackground runs on a
	 * worker thread; the other callbacks run on the UI thread.
	 */
	protected class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

	    private String url;
	    
        @Override
        protected void onPreExecute() {
        	
        	Log.d(TAG, "Starting to load image " + imageUrl);
        	
			// Show the loading drawable while the image loads
			if(loadingDrawable != null) {
				// Set before the swap so showing the placeholder does not force a relayout.
				skipNextLayout = true;
				WebImage.this.setImageDrawable(loadingDrawable);
			}
        }
        
		@Override
		protected Bitmap doInBackground(String... params) {
			return download(params);
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			deliverBitmap(result);
		}

		protected Bitmap download(String... urls) {

			Bitmap loaded = null;
			
		    // url stays null if the task is cancelled before this runs, and showErrorDrawable then
		    // does nothing.
		    if(urls == null)
		    	return null;
		    
		    url = urls[0];
		    BufferedInputStream in = null;
		    
		    try {
		    	// The string is URL-decoded first, so percent escapes are resolved and '+' becomes
		    	// a space before the URL is built.
		    	URL decoded = new URL(URLDecoder.decode(url, "utf-8"));
		        URLConnection connection = decoded.openConnection();
		        in = new BufferedInputStream(connection.getInputStream());
		        boolean outOfMemory = false;
		        BitmapFactory.Options options = new BitmapFactory.Options();
	        	options.inSampleSize = inSampleSize;
	        	options.inPreferredConfig = bitmapConfig;
	        	// inPurgeable lets the system reclaim the pixel memory of the decoded bitmap.
	        	options.inPurgeable = true;
	        	
	        	
	        	if(!isCancelled()) {
			        try {
				        loaded = BitmapFactory.decodeStream(in, null, options);
				        
			        } catch(OutOfMemoryError e) {
			        	// On the first OutOfMemoryError the whole shared cache is emptied and the
			        	// decode is tried once more on the same stream.
			        	outOfMemory = true;
			        	memoryCache.evictAll();	// clear the cache to free some heap space
			        }
		        
			        try {
				        if(outOfMemory) {
				        	loaded = BitmapFactory.decodeStream(in, null, options);
				        }
					} catch(OutOfMemoryError e) {
						Log.e(TAG, "Error downloading image: " + urls[0], e);
					}
	        	}
			        
	        	try {
					in.close();
				} catch (IOException e) {
					// ignore
				}
				
				// Rescales only when both requested dimensions are set, and not after a cancel.
				if(!isCancelled() && requestedWidth > 0 && requestedHeight > 0) {
			        loaded = Bitmap.createScaledBitmap(loaded, requestedWidth, requestedHeight, false);
				}
					
		    } catch (Exception e) {
		    	Log.e(TAG, "Error downloading image: " + urls[0], e);
		    }
		    
		    return loaded;
		}
		
		@Override
        protected void onCancelled() {
			showErrorDrawable(url);
        }
		
		/**
		 * Keyed by the URL this task downloaded, not the view's current imageUrl, so the cache
		 * entry always matches its source.
		 */
		protected void deliverBitmap(Bitmap result) {
			setLoadedBitmap(url, result);
		}
		
	}
}
