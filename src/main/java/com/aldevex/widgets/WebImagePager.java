package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.EdgeEffectCompat;
import android.support.v4.widget.ScrollerCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A Pager-like view that manages displaying multiple web images.
 */
public class WebImagePager extends ViewGroup {
	protected static final String logTag = WebImagePager.class.getSimpleName();

	protected Context context;
	protected PageNavigationView pageNavigation;
	protected TextView imageCountView;
	protected List<String> imageUrls = new ArrayList<String>();
	/**
	 * Page whose number is shown in the count text and navigation dots; during a drag it can run
	 * ahead of currentPage once the drag passes half a page.
	 */
	protected int displayedPage = 0;
	protected int currentPage = 0;
	protected boolean showImageCount = false;
	protected boolean fadeImageCount = true;
	protected boolean showNavigationDots = false;
	protected boolean pagingEnabled = true;
	protected boolean use16BitColor = false;
	protected double aspectRatio;
	protected Drawable loadingDrawable;
	protected Drawable errorDrawable;
	protected WebImage currentImage;
	protected WebImage nextImage;
	protected WebImage previousImage;
	protected int imageSpacing;
	protected int touchSlop;

	protected android.support.v4.view.GestureDetectorCompat gestureDetector;
	protected ScrollerCompat scroller;
	/**
	 * Horizontal offset in pixels of the visible content from the current page's position;
	 * positive means moving toward the next page. Children are drawn translated by -dragOffset.
	 */
	protected int dragOffset;
	protected float touchStartX;
	protected float touchStartY;
	/**
	 * Posted when a settle animation ends, so the page swap and reload happen after the current
	 * frame finishes drawing.
	 */
	protected Runnable pageSyncTask;

	protected EdgeEffectCompat leftEdgeEffect;

	protected EdgeEffectCompat rightEdgeEffect;

	private ScrollState scrollState = ScrollState.IDLE;

	protected OnImageClickListener imageClickListener;
	protected OnImageChangeListener imageChangeListener;

	private enum ScrollState {
		IDLE,
		DRAGGING,
		SETTLING
	}

	/**
	 * A callback to be invoked when an image in this WebImagePager is clicked.
	 */
	public interface OnImageClickListener {
		/**
		 * Called when an image has been clicked.
		 * @param view	the pager in which the image was clicked
		 * @param index the index of the clicked image
		 */
		void onImageClick(WebImagePager view, int index);
	}

	/**
	 * A callback to be invoked when the visible image in this WebImagePager has changed.
	 */
	public interface OnImageChangeListener {
		/**
		 * Called when the current image has changed.
		 * @param view	the pager in which the image changed
		 * @param index the index of the new image
		 */
		void onImageChanged(WebImagePager view, int index);
	}

	/**
	 * Constructor used when instantiating a WebImagePager programmatically.
	 * @param context	The parent Context object.
	 */
	public WebImagePager(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Constructor
	 * @param context  The parent Context object
	 * @param attrs    The AttributeSet to use
	 */
	public WebImagePager(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Constructor
	 * @param context		The parent Context object
	 * @param attrs			The AttributeSet to use
	 * @param defStyle		The default style to apply
	 */
	public WebImagePager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);

		// Styled attributes are read before init() so that createPageImage later sees the
		// configured drawables, aspect ratio and color depth.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WebImagePager, defStyle, 0);

		showImageCount = a.getBoolean(R.styleable.WebImagePager_showImageCount, true);
		fadeImageCount = a.getBoolean(R.styleable.WebImagePager_fadeImageCount, true);
		showNavigationDots = a.getBoolean(R.styleable.WebImagePager_showNavigationDots, false);
		use16BitColor = a.getBoolean(R.styleable.WebImagePager_use16BitColor, false);
		aspectRatio = a.getFloat(R.styleable.WebImagePager_aspectRatio, 0.0f);

		Drawable d = a.getDrawable(R.styleable.WebImagePager_loadingDrawable);
		if (d != null) loadingDrawable = d;

		d = a.getDrawable(R.styleable.WebImagePager_errorDrawable);
		if (d != null) errorDrawable = d;

		init(context);

		// Override this after calling init() so that the view's density is
		// used as the default.
		imageSpacing = a.getDimensionPixelSize(R.styleable.WebImagePager_imageSpacing, imageSpacing);

		a.recycle();
	}

	/**
	 * Common initialization code for all constructors.
	 * @param context	The parent Context object.
	 */
	protected void init(Context context) {
		this.context = context;
		setWillNotDraw(false);

		ViewConfiguration config = ViewConfiguration.get(context);
		touchSlop = config.getScaledTouchSlop();

		gestureDetector = new android.support.v4.view.GestureDetectorCompat(context, new PagerGestureListener());

		scroller = ScrollerCompat.create(context);
		leftEdgeEffect = new EdgeEffectCompat(context);
		rightEdgeEffect = new EdgeEffectCompat(context);

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Default gap between neighbouring pages is 4dp; at density 2.0 this is 8 pixels.
		imageSpacing = (int) (4 * dm.density);

		pageSyncTask = new Runnable() {
			public void run() {
				swapPagesIfNeeded();

				if (currentPage >= imageUrls.size())
					return;

				// After swapping all of the images will be set with the correct content.
				// However if the scrolling was stopped before the correct image was selected
				// then the current image will be incorrect. To fix this condition always verify
				// that the current image matches currentPage.
				String imageUrl = imageUrls.get(currentPage);
				if (imageUrl != null && !imageUrl.equals(currentImage.getImageUrl())) {
					currentImage.setImageUrl(imageUrl);
					currentImage.reload();
					invalidate();
				}
			}
		};
	}

	/* (non-Javadoc)
	 * @see android.view.ViewGroup#onFinishInflate()
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		Context context = getContext();

		// Each child is inserted at index 0, so the final order puts currentImage first, then
		// previousImage, then nextImage, all drawn below any overlay views inflated from the
		// layout.
		nextImage = createPageImage(context);
		addView(nextImage, 0);

		previousImage = createPageImage(context);
		addView(previousImage, 0);

		currentImage = createPageImage(context);
		addView(currentImage, 0);

		// If the attached layout does not have a PageNavigationView then
		// the dots can't be shown.
		View v = findViewById(R.id.page_navigation);
		if (v instanceof PageNavigationView) {
			pageNavigation = (PageNavigationView)v;
			pageNavigation.setOnPageChangeListener(new PageNavigationView.OnPageChangeListener() {
				public void onPageSelected(int page) {
					setCurrentImage(page, true);
				}
			});
		} else {
			// Without a navigation view in the layout, the dots are forced off whatever the
			// attribute asked for.
			showNavigationDots = false;
		}

		// If the attached layout does not have a TextView to display the image count
		// then don't display it.
		v = findViewById(R.id.image_count_text);
		if (v instanceof TextView) {
			setupImageCountView((TextView)v);
		} else {
			showImageCount = false;
		}
	}

	/**
	 * Creates an ImageView that can be used to render a page image. This
	 * method may be overridden to create custom page views.
	 * @param context  The parent Context object
	 * @return A new ImageView for displaying a page image.
	 */
	protected WebImage createPageImage(Context context) {
		WebImage image = new WebImage(context);
		image.setImageAspectRatio(aspectRatio);
		image.setUse16BitColor(use16BitColor);

		if (loadingDrawable != null)
			image.setLoadingDrawable(loadingDrawable);
		if (errorDrawable != null)
			image.setErrorDrawable(errorDrawable);

		return image;
	}

	/**
	 * Configure the "image of image count" text view. If the text view's layout
	 * parameters are FrameLayout.LayoutParams.WRAP_CONTENT then its width and
	 * height will be set to the minimum size needed to show the text "99 of 99"
	 * using the current text size.
	 * @param imageCountView	A TextView to use for displaying the image count.
	 */
	protected void setupImageCountView(TextView imageCountView) {
		this.imageCountView = imageCountView;
		this.imageCountView.setClickable(false);
		this.imageCountView.setSingleLine(true);
		this.imageCountView.setEllipsize(null);
		this.imageCountView.setVisibility(INVISIBLE);

		ViewGroup.LayoutParams params = this.imageCountView.getLayoutParams();
		// The "99 of 99" size is applied to both dimensions even if only one of them is
		// WRAP_CONTENT.
		if (params.width == LayoutParams.WRAP_CONTENT || params.height == LayoutParams.WRAP_CONTENT) {
			// Measure the minimum bounding box to hold the longest permissible
			// string that this view will display: "99 of 99"
			Paint pt = this.imageCountView.getPaint();
			pt.setTextSize(this.imageCountView.getTextSize());
			Paint.FontMetrics fm = pt.getFontMetrics();

			// Width is the measured text plus horizontal padding; height is one line (descent
			// minus ascent plus leading) plus vertical padding.
			params.width = (int) Math.ceil(pt.measureText("99 of 99"))
						 + this.imageCountView.getPaddingLeft() + this.imageCountView.getPaddingRight();
			params.height = Math.round(fm.descent - fm.ascent + fm.leading)
						  + this.imageCountView.getPaddingTop() + this.imageCountView.getPaddingBottom();

			this.imageCountView.setLayoutParams(params);
		}
	}

	/**
	 * Adds an image to the end of the image list.
	 * @param imageUrl	url of the image to add.
	 * @see #clearImages
	 */
	public void addImage(String imageUrl) {
		// Index -1 appends to the end of the list.
		addImageAt(-1, imageUrl);
	}

	/**
	 * Adds an image to the list at the specified index.
	 * @param index		position in the list at which to add the image, or -1
	 *					to add the image to the end of the list.
	 * @param imageUrl	url of the image to add.
	 * @see #clearImages
	 */
	public void addImageAt(int index, String imageUrl) {
		// Null or empty URLs are silently ignored so that the list never holds a blank page.
		if (imageUrl == null || imageUrl.length() <= 0)
			return;

		if (index != -1) {
			// Inserting at or before currentPage shifts the list under the current image, but
			// currentPage itself is not adjusted.
			imageUrls.add(index, imageUrl);
		} else {
			imageUrls.add(imageUrl);
		}

		if (pageNavigation != null) {
			pageNavigation.setPageCount(imageUrls.size());
		}

		invalidate();
	}

	/**
	 * Adds a list of images to the end of the image list.
	 * @param imageUrls	list of image urls to add.
	 * @see #clearImages
	 */
	public void addImages(List<String> imageUrls) {
		if (imageUrls != null) {
			for (String imageUrl : imageUrls) {
				// Null and empty entries are skipped, as in addImageAt.
				if (!TextUtils.isEmpty(imageUrl)) {
					this.imageUrls.add(imageUrl);
				}
			}

			if (pageNavigation != null) {
				pageNavigation.setPageCount(this.imageUrls.size());
			}

			invalidate();
		}
	}

	/**
	 * Sets the currently selected image directly by resource id. This
	 * will disable multiple images by clearing the image URL list.
	 * @param resId the resource identifier of the drawable
	 * @see #setImageDrawable(Drawable)
	 * @see #clearImages()
	 * @see #addImage(String)
	 */
	public void setImageResource(int resId) {
		// A large resource can exhaust memory while decoding; the error is logged and the URL list
		// is still cleared.
		try {
			currentImage.setImageResource(resId);
		} catch (OutOfMemoryError e) {
			Log.e(logTag, "Error setting image", e);
		}

		clearImages();
	}

	/**
	 * Sets the currently selected image directly by Drawable.
	 * @param drawable the Drawable to set
	 * @see #setImageResource(int)
	 * @see #addImage(String)
	 */
	public void setImageDrawable(Drawable drawable) {
		currentImage.setImageDrawable(drawable);
	}

	/**
	 * Gets the loading indicator to use as a placeholder image when
	 * a page image download is in progress.
	 * @return the loading image indicator
	 * @see #setLoadingDrawable
	 * @see #getErrorDrawable
	 */
	public Drawable getLoadingDrawable() {
		return loadingDrawable;
	}

	/**
	 * Sets the loading indicator to use as a placeholder image when
	 * a page image download is in progress.
	 * @param d a Drawable used as a placeholder
	 * @see #getLoadingDrawable
	 * @see #setErrorDrawable
	 */
	public void setLoadingDrawable(Drawable d) {
		loadingDrawable = d;
	}

	/**
	 * Gets the error indicator to use as a placeholder image when
	 * a page image download fails.
	 * @return the error image indicator
	 * @see #setErrorDrawable
	 * @see #getLoadingDrawable
	 */
	public Drawable getErrorDrawable() {
		return errorDrawable;
	}

	/**
	 * Sets the error indicator to use as a placeholder image when
	 * a page image download fails.
	 * @param d a Drawable used as a placeholder
	 * @see #getErrorDrawable
	 * @see #setLoadingDrawable
	 */
	public void setErrorDrawable(Drawable d) {
		errorDrawable = d;
	}

	/**
	 * Removes all image URLs from the image list.
	 * @see #addImage
	 * @see #addImages
	 */
	public void clearImages() {
		// Only the list and the page index are reset; the three image views keep whatever they
		// last showed.
		imageUrls.clear();
		currentPage = 0;
		if (pageNavigation != null)
			pageNavigation.setPageCount(0);
	}

	/**
	 * Gets the number of images in the image list.
	 * @return the number of images in the image list.
	 */
	public int getImageCount() {
		return imageUrls.size();
	}

	/**
	 * Gets the index of the currently selected image in the image list.
	 * @return the index of the currently selected image.
	 * @see WebImagePager#setCurrentImage
	 */
	public int getCurrentImage() {
		return currentPage;
	}

	/**
	 * Gets the url of the image at the specified index.
	 * @param index		index of the image in the image list
	 * @return the url of the image at the specified index.
	 */
	public String getImageUrl(int index) {
		return imageUrls.get(index);
	}

	/**
	 * Sets the current image to the image immediately preceding the
	 * currently selected image. This function returns immediately if
	 * the current image is already the first image in the image list.
	 */
	public void showPreviousImage() {
		setCurrentImage(currentPage - 1, true);
	}

	/**
	 * Sets the current image to the image immediately after the
	 * currently selected image.
	 */
	public void showNextImage() {
		setCurrentImage(currentPage + 1, true);
	}

	/**
	 * Sets the current image to a different image in the image list.
	 * @param index		index of the image to select
	 * @param animated	true to animate the change from the current image to
	 *					the new image, false to select the new image immediately.
	 * @see WebImagePager#getCurrentImage
	 */
	public void setCurrentImage(int index, boolean animated) {
		// Indices past the end clamp to the last page; a negative index or an empty list makes
		// this a no-op, so showPreviousImage at page 0 does nothing.
		index = Math.min(index, imageUrls.size() - 1);
		if (index < 0)
			return;

		// Animation needs a laid-out width to compute page offsets; before layout the change is
		// applied immediately.
		if (animated && getWidth() > 0) {
			int startX = getPageOffset(currentPage) + dragOffset;
			int endX = getPageOffset(index);
			int dx = endX - startX;
			// Duration is 100 ms per page jumped, clamped to 500..2000 ms; a 3-page jump takes 500
			// ms and a 30-page jump 2000 ms.
			int dy = Math.abs(index - currentPage) * 100;
			scroller.startScroll(startX, 0, dx, 0, Math.min(2000, Math.max(500, dy)));
			setScrollState(ScrollState.SETTLING);
		} else {
			setScrollState(ScrollState.IDLE);
			currentImage.loadImage(imageUrls.get(index));
			currentPage = index;
			dragOffset = 0;

			if (pageNavigation != null)
				pageNavigation.setCurrentPage(currentPage);
		}

		invalidate();

		// The listener fires as soon as the change is requested, so with animation on it is called
		// before the scroll reaches the new page.
		if (imageChangeListener != null)
			imageChangeListener.onImageChanged(this, index);
	}

	/**
	 * Sets the spacing between the pager's images when scrolling in
	 * pixels.
	 * @param spacing the number of pixels between images when scrolling.
	 */
	public void setImageSpacing(int spacing) {
		imageSpacing = spacing;
	}

	/**
	 * Sets the scale type of the pager's images.
	 * @param scaleType the new scale type of the pager's images
	 * @see ImageView#setScaleType
	 */
	public void setScaleType(ImageView.ScaleType scaleType) {
		currentImage.setScaleType(scaleType);
		previousImage.setScaleType(scaleType);
		nextImage.setScaleType(scaleType);
	}

	/**
	 * Enables the image count overlay.
	 * @param enabled	Set to true to enable the image count overlay or false to disable it.
	 * @see #setEnableOverlayFade
	 */
	public void setImageCountOverlayEnabled(boolean enabled) {
		showImageCount = enabled;
		// Enabling the overlay also enables fading, and disabling it turns fading off too.
		fadeImageCount = enabled;
	}

	/**
	 * Enables or disables overlay fading. If enabled then the image number
	 * text view will be faded in and out. If not enabled then the image number
	 * is shown and hidden without animation.
	 * @param enabled	true to fade the image count overlay
	 * @see #setImageCountOverlayEnabled
	 */
	public void setEnableOverlayFade(boolean enabled) {
		fadeImageCount = enabled;
	}

	/**
	 * Sets the callback that will be invoked for image change events.
	 * @param listener the listener to invoke
	 */
	public void setOnImageChangeListener(OnImageChangeListener listener) {
		this.imageChangeListener = listener;
	}

	/**
	 * Sets the callback that will be invoked for image click events.
	 * @param listener the listener to invoke
	 */
	public void setOnImageClickListener(OnImageClickListener listener) {
		this.imageClickListener = listener;
	}

	/**
	 * Gets the preferred aspect ratio of the image. The default is 0
	 * for dynamic aspect ratio.
	 */
	public double getImageAspectRatio() {
		return aspectRatio;
	}

	/**
	 * Sets the preferred aspect ratio of the image to be a specific
	 * ratio of width to height. Set to 0 for dynamic aspect ratio. The
	 * default is 0.
	 */
	public void setImageAspectRatio(double ratio) {
		this.aspectRatio = ratio;
	}

	/**
	 * Updates the displayed "current image / total number of images"
	 * text, and the current page of the page navigation, if there is one.
	 * @param page	index of the current page being displayed.
	 */
	protected void updateCurrentPage(int page) {
		// Skipped when unchanged so that the text and dots are not reset on every drag frame.
		if (page != displayedPage) {
			displayedPage = page;
			if (imageCountView != null)
				imageCountView.setText((displayedPage + 1) + " of " + imageUrls.size());
			if (pageNavigation != null)
				pageNavigation.setCurrentPage(displayedPage);
		}
	}

	/**
	 * Starts a fade in animation on the image count overlay.
	 */
	protected void fadeInImageCount() {
		// A single image has nothing to page through, so the count is never shown for it.
		if (showImageCount && imageCountView != null && imageUrls.size() > 1) {
			imageCountView.setText((displayedPage + 1) + " of " + imageUrls.size());
			imageCountView.setVisibility(VISIBLE);

			if (fadeImageCount) {
				AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
				anim.setDuration(1000);
				// setFillAfter keeps the view at the final alpha once the animation ends.
				anim.setFillAfter(true);
				imageCountView.clearAnimation();
				imageCountView.startAnimation(anim);
			}
		}
	}

	/**
	 * Starts a fade out animation on the image count overlay.
	 * @param delay time in milliseconds before the fade out animation starts
	 */
	protected void fadeOutImageCount(int delay) {
		if (showImageCount &&
			imageCountView != null &&
			imageUrls.size() > 1 &&
			imageCountView.isShown()) {
			if (fadeImageCount) {
				AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
				anim.setDuration(1000);
				anim.setStartOffset(delay);
				anim.setFillAfter(true);
				imageCountView.clearAnimation();
				imageCountView.startAnimation(anim);
				// The visibility flag is set right away, but the running animation keeps drawing
				// the view until the fade completes.
				imageCountView.setVisibility(INVISIBLE);
			} else {
				postDelayed(new Runnable() {
					public void run() {
						imageCountView.setVisibility(INVISIBLE);
					}
				}, delay);
			}
		}
	}


	/* (non-Javadoc)
	 * @see android.view.View#onAttachedToWindow()
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		if (!imageUrls.isEmpty())
			currentImage.loadImage(imageUrls.get(currentPage));
	}

	/* (non-Javadoc)
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int specWidth = MeasureSpec.getSize(widthMeasureSpec);
		int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		int specHeight = MeasureSpec.getSize(heightMeasureSpec);
		int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);
		int width;
		int height;

		// A fixed ratio is used only when at least one dimension is constrained; with both
		// unspecified there is nothing to derive the other dimension from.
		if (aspectRatio > 0.0 &&
			(specWidthMode != MeasureSpec.UNSPECIFIED || specHeightMode != MeasureSpec.UNSPECIFIED)) {
			width = specWidth;
			height = specHeight;
			if (specHeightMode != MeasureSpec.UNSPECIFIED) {
				// Ratio is width over height: with ratio 1.5 and height 200, width is 300, capped
				// by the spec width when that is positive.
				width = (int) Math.round(specHeight * aspectRatio);
				if (specWidth > 0)
					width = Math.min(specWidth, width);
			}
			if (specWidthMode != MeasureSpec.UNSPECIFIED) {
				height = (int) Math.round(specWidth / aspectRatio);
				if (specHeight > 0)
					height = Math.min(specHeight, height);
			}

			// If only one dimension was constrained, the other may still be the raw spec size
			// (often 0), so the ratio is applied once more to the smaller side to keep both in
			// proportion.
			double targetRatio = ((double)width/height);
			if (aspectRatio < targetRatio) {
				width = (int) Math.round(height * aspectRatio);
			} else {
				height = (int) Math.round(width / aspectRatio);
			}

			int specW = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			int specH = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
			currentImage.measure(specW, specH);
			previousImage.measure(specW, specH);
			nextImage.measure(specW, specH);
		} else {
			currentImage.measure(widthMeasureSpec, heightMeasureSpec);
			previousImage.measure(widthMeasureSpec, heightMeasureSpec);
			nextImage.measure(widthMeasureSpec, heightMeasureSpec);
			width = currentImage.getMeasuredWidth();
			height = currentImage.getMeasuredHeight();
		}

		if (imageCountView != null) {
			ViewGroup.LayoutParams params = imageCountView.getLayoutParams();
			// Uses the layout params directly as exact sizes; setupImageCountView must already
			// have turned any WRAP_CONTENT into pixels.
			int specW = MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY);
			int specH = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
			imageCountView.measure(specW, specH);
		}

		if (pageNavigation != null) {
			int specW = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
			int specH = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);

			pageNavigation.measure(specW, specH);
		}

		setMeasuredDimension(width, height);
	}

	/* (non-Javadoc)
	 * @see android.view.View#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r - l;
		int h = b - t;

		// Lay out the center image at 0,0 and put the neighbors so that their
		// edges will be just out of the left/right bounds of the widget.
		currentImage.layout(0, 0, w, h);
		// Neighbours sit one page width plus the spacing off each side, matching getPageOffset, so
		// dragging by that amount brings one exactly into view.
		previousImage.layout(-w - imageSpacing, 0, -imageSpacing, h);
		nextImage.layout(w + imageSpacing, 0, (w * 2) + imageSpacing, h);

		// Lay out text view at bottom of bounds. The requested size was already
		// calculated based on the assumption that it is "99 of 99" if it wraps
		// its content.
		if (imageCountView != null) {
			// Count text is pinned to the bottom right corner.
			imageCountView.layout(w - imageCountView.getMeasuredWidth(),
								  h - imageCountView.getMeasuredHeight(),
								  w,
								  h);
		}

		// Page navigation is centered at the bottom of the image bounds.
		if (pageNavigation != null) {
			int dw = pageNavigation.getMeasuredWidth();
			int dh = pageNavigation.getMeasuredHeight();
			int dl = (w - dw) / 2;
			int dt = h - dh;

			pageNavigation.layout(dl, dt, dl + dw, dt + dh);
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View#draw(android.graphics.Canvas)
	 */
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		boolean needsInvalidate = false;

		if (!leftEdgeEffect.isFinished()) {
			final int restoreCount = canvas.save();
			final int height = getHeight() - getPaddingTop() - getPaddingBottom();
			final int width = getWidth();

			// Edge effects draw along the top edge, so the canvas is rotated to place the glow on
			// the left or right side.
			canvas.rotate(270);
			canvas.translate(-height + getPaddingTop(), 0);
			leftEdgeEffect.setSize(height, width);
			needsInvalidate |= leftEdgeEffect.draw(canvas);
			canvas.restoreToCount(restoreCount);
		}
		if (!rightEdgeEffect.isFinished()) {
			final int restoreCount = canvas.save();
			final int width = getWidth();
			final int height = getHeight() - getPaddingTop() - getPaddingBottom();

			canvas.rotate(90);
			canvas.translate(-getPaddingTop(), -width);
			rightEdgeEffect.setSize(height, width);
			needsInvalidate |= rightEdgeEffect.draw(canvas);
			canvas.restoreToCount(restoreCount);
		}
		if (needsInvalidate) {
			// Keeps redrawing while either edge glow is still animating.
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	/**
	 * Overridden to offset the page images horizontally by the current
	 * drag offset.
	 */
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean result;

		// Only page images follow the drag; the count text and dots stay fixed.
		if (child instanceof WebImage) {
			canvas.save();
			canvas.translate(-dragOffset, 0);
			result = super.drawChild(canvas, child, drawingTime);
			canvas.restore();
		} else {
			result = super.drawChild(canvas, child, drawingTime);
		}

		return result;
	}

	/**
	 * Override onInterceptTouchEvent so that drag operations are stopped
	 * as soon as possible and also so that the parent view doesn't intercept
	 * the drag operations that this view needs to process.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = MotionEventCompat.getActionMasked(ev);

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// A new touch stops any settle animation so that the finger takes over at once.
			setScrollState(ScrollState.IDLE);
			touchStartX = ev.getX();
			touchStartY = ev.getY();
			break;

		case MotionEvent.ACTION_MOVE:
			if (pagingEnabled) {
				ScrollState newState = computeScrollState(scrollState,
						ev.getX() - touchStartX,
						ev.getY() - touchStartY);
				setScrollState(newState);
				if (newState == ScrollState.DRAGGING) {
					// Once a horizontal drag is recognised, ancestors such as scrolling containers
					// may no longer steal the gesture.
					getParent().requestDisallowInterceptTouchEvent(true);
				}
			}
			break;

		case MotionEvent.ACTION_CANCEL:	// drop thru
		case MotionEvent.ACTION_UP:
			getParent().requestDisallowInterceptTouchEvent(false);
			break;
		}

		// Events are intercepted only while dragging, so taps still reach child views.
		if (scrollState != ScrollState.DRAGGING)
			return false;

		return true;
	}

	/* (non-Javadoc)
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handledEvent = gestureDetector.onTouchEvent(ev);

		final int action = MotionEventCompat.getActionMasked(ev);
		switch (action) {
		case MotionEvent.ACTION_CANCEL:	// drop thru
		case MotionEvent.ACTION_UP:
		{
			if (scrollState == ScrollState.DRAGGING) {
				int width = getWidth();

				// Releasing under half a page snaps back; past half a page, the drag moves to the
				// neighbour in the drag direction.
				if (Math.abs(dragOffset) < (width / 2)) {
					setCurrentImage(currentPage, true);
				} else {
					setCurrentImage((dragOffset > 0) ? currentPage + 1 : currentPage - 1, true);
				}

				// Non-short-circuit OR so that both edge effects receive their release.
				if ((leftEdgeEffect.onRelease() | rightEdgeEffect.onRelease())) {
					ViewCompat.postInvalidateOnAnimation(this);
				}
			} else if (dragOffset != 0) {
				// A touch that stopped a settle without dragging leaves the content between
				// pages, so it is settled again to the nearer page.
				int width = getWidth();
				if (Math.abs(dragOffset) < (width / 2)) {
					setCurrentImage(currentPage, true);
				} else {
					setCurrentImage((dragOffset > 0) ? currentPage + 1 : currentPage - 1, true);
				}
			}
		}
		break;
		}

		return handledEvent || (scrollState == ScrollState.DRAGGING);
	}

	/**
	 * Determines ScrollState to apply based on relevant input values.
	 * @param oldScrollState current ScrollState
	 * @param dx distance moved in x
	 * @param dy distance moved in y
	 * @return resulting ScrollState
	 */
	private ScrollState computeScrollState(ScrollState oldScrollState, float dx, float dy) {
		ScrollState newState = oldScrollState;

		if (oldScrollState == ScrollState.IDLE) {
			float absdx = Math.abs(dx);
			// A drag starts only when horizontal motion beats vertical and exceeds the touch slop;
			// once dragging, the state stays until something else resets it.
			if (absdx > Math.abs(dy) && absdx > touchSlop) {
				newState = ScrollState.DRAGGING;
			}
		}

		return newState;
	}

	/**
	 * Sets the current scroll state of the pager.
	 * @param s	the new scroll state.
	 */
	protected void setScrollState(ScrollState s) {
		switch (s) {
		case IDLE:
			// The "currentImage" field is not changed here even if the scroller
			// passed the current image boundary before rebounding. The content
			// of currentImage is updated when page syncing is complete (in
			// swapPagesIfNeeded or setCurrentImage).
			if (scrollState == ScrollState.SETTLING) {
				// Stops the scroller where it is so that computeScroll does not keep moving the
				// content after a touch interrupts the settle.
				scroller.abortAnimation();
				fadeOutImageCount(1000);
			}
			break;

		case DRAGGING:
			if (scrollState != ScrollState.DRAGGING)
				fadeInImageCount();
			break;
		}

		scrollState = s;
	}

	/* (non-Javadoc)
	 * @see android.view.View#computeScroll()
	 */
	@Override
	public void computeScroll() {
		if (scrollState == ScrollState.SETTLING) {
			boolean more = scroller.computeScrollOffset();
			int x = scroller.getCurrX();
			int y = scroller.getCurrY();
			// The scroller reports an absolute position; subtracting the current page offset and
			// the existing drag gives the step to apply. This stays correct after
			// swapPagesIfNeeded changes currentPage.
			int dx = x - getPageOffset(currentPage) - dragOffset;
			if (dx != 0) {
				dragContent(dx);
			}
			// When the scroller is already at its end it is stopped early, instead of spending
			// frames on zero movement.
			if (more && x == scroller.getFinalX() && y == scroller.getFinalY()) {
				scroller.abortAnimation();
				more = scroller.isFinished();
			}
			if (more) {
				// Keep on drawing until the animation has finished.
				ViewCompat.postInvalidateOnAnimation(this);
			} else {
				// Reset page images
				if (scrollState != ScrollState.IDLE) {
					setScrollState(ScrollState.IDLE);
					post(pageSyncTask);
				}
			}
		}
	}

	/**
	 * Gives the x offset of the content view for the specified page.
	 * @param page	the page index of the view whose position is desired
	 * @return the x coordinate of the view at page
	 */
	protected final int getPageOffset(int page) {
		// With width 400 and spacing 8, page 2 starts at 816.
		return (getWidth() + imageSpacing) * page;
	}

	/**
	 * Drags and repositions images based on dragOffset by dx.
	 * @param dx	horizontal distance to drag in pixels
	 */
	protected void dragContent(int dx) {
		dragOffset += dx;
		int width = getWidth();

		// Strict greater-than, while swapPagesIfNeeded swaps at greater-or-equal; the swap happens
		// only after the drag goes past a full page.
		if (Math.abs(dragOffset) > (imageSpacing + width)) {
			swapPagesIfNeeded();
		}

		boolean loadPage = false;

		// At either end the offset is turned into edge glow and cleared, so the content never
		// moves beyond the first or last page.
		if (currentPage == 0 && dragOffset < 0) {
			// Dragging left at first page
			float f = (float)Math.abs(dragOffset) / width;
			leftEdgeEffect.onPull(f);
			dragOffset = 0;
		} else if (currentPage >= imageUrls.size() - 1 && dragOffset > 0) {
			// Dragging right at last page
			float f = (float)(dragOffset) / width;
			rightEdgeEffect.onPull(f);
			dragOffset = 0;
		} else {
			loadPage = true;
		}

		if (loadPage) {
			WebImage nextPage = (dragOffset < 0) ? previousImage : nextImage;
			String pageImageUrl = null;

			if (dragOffset > 0 && currentPage < imageUrls.size() - 1) {
				pageImageUrl = imageUrls.get(currentPage + 1);
			} else if (dragOffset < 0 && currentPage > 0) {
				pageImageUrl = imageUrls.get(currentPage - 1);
			}

			if (pageImageUrl != null && !pageImageUrl.equals(nextPage.getImageUrl())) {
				// To avoid jittery scrolling only check memory cache when
				// scrolling and reload if needed.
				if (scrollState == ScrollState.SETTLING) {
					Drawable d = nextPage.getCachedDrawable(pageImageUrl);
					if (d == null)
						d = loadingDrawable;
					nextPage.setImageDrawable(d);
				} else {
					nextPage.setImageUrl(pageImageUrl);
					nextPage.reload();
				}
			}
		}

		// Figure out what page we're scrolling toward based on the drag offset.
		// Once we are halfway to another page focus the target page.
		int dest = currentPage;
		int halfWidth = width / 2;
		// Past half a width the count switches to the target page ahead of the swap; with width
		// 400, a drag of 201 shows the next page.
		if (dragOffset < 0 && -dragOffset > halfWidth) {
			dest = currentPage - 1;
		} else if (dragOffset > 0 && dragOffset > halfWidth) {
			dest = currentPage + 1;
		}

		updateCurrentPage(dest);
		invalidate();
	}

	/**
	 * If the dragging distance is at least a full page plus the image spacing
	 * in either direction, swap the neighbouring page in as the current page.
	 */
	protected void swapPagesIfNeeded() {
		int width = getWidth();

		if (Math.abs(dragOffset) >= (imageSpacing + width)) {
			WebImage temp = currentImage;

			if (dragOffset < 0) {
				// Previous -> current
				currentPage--;
				currentImage = previousImage;
				previousImage = temp;
				dragOffset += width + imageSpacing;
			} else {
				// Next -> current
				currentPage++;
				currentImage = nextImage;
				nextImage = temp;
				dragOffset -= width + imageSpacing;
			}

			updateCurrentPage(currentPage);
			// Re-lays the children directly so the swapped views take their new positions without
			// waiting for a layout pass.
			onLayout(false, getLeft(), getTop(), getRight(), getBottom());
		}
	}

	protected class PagerGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true from onDown is required for GestureDetector to report later scroll
			// and fling events.
			setScrollState(ScrollState.IDLE);
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (imageClickListener != null)
				imageClickListener.onImageClick(WebImagePager.this, currentPage);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (pagingEnabled) {
				ScrollState newState = computeScrollState(scrollState, distanceX, distanceY);
				setScrollState(newState);
				if (scrollState == ScrollState.DRAGGING) {
					// distanceX is the finger movement since the last event, positive when the
					// finger moves left, so it advances toward the next page.
					dragContent((int)distanceX);
					return true;
				}
			}

			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean handledEvent = false;

			if (pagingEnabled && Math.abs(velocityX) > Math.abs(velocityY)) {
				// A positive X velocity means the finger moved right, which reveals the previous
				// page.
				if (velocityX > 0) {
					showPreviousImage();
				} else {
					showNextImage();
				}
				handledEvent = true;
			}

			return handledEvent;
		}
	}
}
