/*
 * Shows one listing's details: an image pager, an info overlay bar, contact or agent branding, a
 * detail panel and a web view filled by a background task. In portrait the detail panel opens at
 * once and touch handling is left to the parent class. In landscape this view measures its
 * children itself and runs its own vertical drag of detailsLayout. onInterceptTouchEvent decides
 * from the child under the finger whether to take a gesture, the GestureDetector callbacks drag or
 * fling, and showDetails with scrollToOffset snaps the panel open or closed, animated through
 * Scroller and computeScroll. scrollState is the shared state tying these steps together, and
 * initializeProperty binds a HomeAnnotation and fills phone and email from preferences or app
 * configuration.
 */
package com.aldevex.widgets;

import com.aldevex.R;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.TextView;

import com.aldevex.BaseApplication;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.CookieHttpApi;
import com.aldevex.http.RequestResponsePair;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.AgentUtil;
import com.aldevex.util.MlsManager;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

public class PropertyDetailsViewSingleColumn extends AbsPropertyDetailsView implements GestureDetector.OnGestureListener {

    protected static final String TAG = PropertyDetailsViewSingleColumn.class.getSimpleName();

	private View propertyInfoView;
    private View contactInfoView;
    private View detailView;
    private WebImagePager imagePager;
    private View overlayInfoBar;
    private View agentView;
    private int orientation;
	
    private ImageView favoriteButton;
    private SharedPreferences prefs;
    
	public PropertyDetailsViewSingleColumn(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		setupViews(context);
	}

	public PropertyDetailsViewSingleColumn(Context context) {
		this(context, null, 0);
	}
	
	public PropertyDetailsViewSingleColumn(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Set by setupAgentBranding; while true, showDetails keeps contactInfoView invisible so
	 * branding and contact info are not both shown.
	 */
	private boolean agentBrandingShown;

	private Scroller scroller;

    private GestureDetectorCompat gestureDetector;
    /**
     * Only set in landscape; the distance in pixels a vertical move must exceed before a drag
     * starts.
     */
    private int touchSlop;

	private float touchDownX;

	private float touchDownY;

	/**
	 * IDLE before a gesture is classified, DRAGGING while this view moves detailsLayout with the
	 * finger, SETTLING while the Scroller animates, IGNORE_EVENT when the gesture belongs to a
	 * child.
	 */
	private ScrollState scrollState = ScrollState.IDLE;

	private ScrollDirection scrollDirection;

	/**
	 * Fraction of this view's height given to the detail view in landscape, computed once by
	 * getDetailsHeight.
	 */
	private float detailsHeight;

	/**
	 * Measured height of the detail view; half of it is the open-or-close threshold when a drag
	 * ends.
	 */
	private int detailHeightPx;

	/**
	 * Measured height of detailsLayout, used by showDetails to compute the scroll offset that
	 * reveals the panel.
	 */
	private int scrollContentHeight;
	
    private void setupViews(Context context) {
        detailsHeight = getDetailsHeight();

		overlayInfoBar = findViewById(R.id.property_overlay_info_bar);
        propertyInfoView = findViewById(R.id.property_info);
        contactInfoView = findViewById(R.id.contact_info);
        detailView = findViewById(R.id.property_info_details);
        
        webView = (WebView) findViewById(R.id.web_view);
        WebSettings webSettings = webView.getSettings();
        // JavaScript is enabled for pages that PageLoadTask loads into webView.
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(webViewClient);
        
        prefs = getContext().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
        
        imagePager = (WebImagePager) findViewById(R.id.image_pager);
        imagePager.setOnImageClickListener(new WebImagePager.OnImageClickListener() {
			@Override
			public void onImageClick(WebImagePager pager, int position) {
				// In landscape, tapping an image while the detail panel is shown hides it with
				// animation.
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					if (detailView.isShown()) {
						showDetails(false, true);
					}
				}
			}
		});
        
        // In the layout editor setup stops here, so orientation stays 0 and neither the gesture
        // detector nor the scroller is created.
        if (isInEditMode()) {
            return;
        }
        
        setupAgentBranding();

        favoriteButton = (ImageView) overlayInfoBar.findViewById(R.id.btn_listing_favorite);
        
    	// Orientation is read once; measuring and every touch method branch on this stored value,
    	// not on later configuration.
    	orientation = context.getResources().getConfiguration().orientation;
        // In portrait the details open without animation, so no Scroller is needed, and the touch
        // methods hand off to the superclass before touching gestureDetector.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
        	showDetails(true, false);
        } else {
            final ViewConfiguration configuration = ViewConfiguration.get(context);
            touchSlop = configuration.getScaledTouchSlop();
            
            gestureDetector = new GestureDetectorCompat(context, this);
            scroller = new Scroller(context);
        	// In landscape the panel starts closed, with detailsLayout scrolled to offset 0.
        	showDetails(false, false);
        }
	}

    @Override
    public void initializeProperty(HomeAnnotation anno, int imageOrder) {
		super.initializeProperty(anno, imageOrder);
		
        // The same listing fields are bound into both the detail panel and the overlay bar.
        fieldOverlay.bindFields(detailView, anno);
        fieldOverlay.bindFields(overlayInfoBar, anno);
		
        SharedPreferences pref = BaseApplication.getInstance().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);

        // Phone number and email
        String phoneNumber = pref.getString("agentPhoneNumber", "");
    	String email = pref.getString("agentEmail", "");
    	
    	// Fallback order: the saved agent phone; if empty, the current office phone when both
    	// office branding and MLS switching are on, otherwise the agency number from app config.
    	// Email follows the same order.
    	if (TextUtils.isEmpty(phoneNumber)) {
        	if (appConfig.getBoolean("mraOfficeBrandingEnabled") && appConfig.getBoolean("mraMlsSwitchingEnabled")) {
        	    phoneNumber = MlsManager.getInstance().getCurrentOfficePhone();
        	} else {
        	    phoneNumber = appConfig.getString("AgencyPhoneNumber");
        	}
    	}

    	if (TextUtils.isEmpty(email)) {
    		if (appConfig.getBoolean("mraOfficeBrandingEnabled") && appConfig.getBoolean("mraMlsSwitchingEnabled")) {
        	    email = MlsManager.getInstance().getCurrentOfficeEmail();
        	} else {
		    email = appConfig.getString("AgencyEmailAddress");
    		}
    	}

        // Branding is rebuilt here because its choice depends on annotation as well as the saved
        // agentId.
        setupAgentBranding();
        setPhoneNumber(phoneNumber);
        setEmail(email);
    }

	@Override
	public void setupAgentBranding() {
		agentView = findViewById(R.id.agent_brand_info);
        SharedPreferences pref = BaseApplication.getInstance().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
        String agentId = pref.getString("agentId", "");
        
        if (agentView != null) {
        	// With no saved agent and a listing present, branding comes from the listing agent's
        	// id; an empty id clears the agent views and agent. Otherwise, whether because an
        	// agent is saved or no listing is set yet, the saved agent and office name are shown
        	// from preferences, with the broker phone added when
        	// mraRequireBrokersNumberForBranding is set.
        	if (annotation != null && TextUtils.isEmpty(agentId)) {
        		String laAgentId = annotation.getListingAgentId();
    			if (!TextUtils.isEmpty(laAgentId)) {
    				agent = AgentUtil.loadAgent(laAgentId, agentView, 
    						R.id.agent_name, R.id.agent_thumbnail, 
    						R.id.agent_phone, R.id.agent_email, true);
    				agentBrandingShown = true;
    			} else {
					AgentUtil.clearAgentViews();
					agentBrandingShown = false;
					agent = null;
    			}
        	} else {
        		TextView companyName = (TextView) agentView.findViewById(R.id.agent_company_name);
        		companyName.setText(pref.getString("agentOfficeName", ""));

        		if (appConfig.getBoolean("mraRequireBrokersNumberForBranding")) {
        			AgentUtil.showAgentFromPreferences(agentView, 
                			R.id.agent_name, R.id.agent_thumbnail, 
                			R.id.agent_phone, R.id.agent_email, R.id.broker_phone, true);
        		} else {
        			AgentUtil.showAgentFromPreferences(agentView, 
                			R.id.agent_name, R.id.agent_thumbnail, 
                			R.id.agent_phone, R.id.agent_email, true);
        		}
        		
        		agentBrandingShown = true;
        	}
        }
	}
    
	/**
	 * Keeps only the digits of the string resource and reads them as a percent, e.g. "45%" becomes
	 * "45" and then 0.45. If no digits remain or the number is too large for an int, parseInt
	 * throws and 0.6 is kept.
	 */
	private float getDetailsHeight() {
		float detailsHeight = 0.6f;
		try {
			String percentStr = getResources().getString(R.string.property_overlay_details_height).replaceAll("[^\\d]", "");
			detailsHeight = (float) Integer.parseInt(percentStr) / 100f;
		} catch (NumberFormatException e) {
			Log.e(TAG, "NumberFormatException trying to get the details view height. Defaulting to 60%");
		}
		
		return detailsHeight;
	}
	
    @Override
    public HomeAnnotation getAnnotation() {
    	return annotation;
    }
    
	@Override
	public void updateFavoriteButton(boolean checked) {
    	// favoriteButton is only found outside edit mode.
    	if (checked) {
    		favoriteButton.setImageResource(R.drawable.favorite_checked);
    	} else {
    		favoriteButton.setImageResource(R.drawable.favorite_unchecked);
    	}
    }
	
	/**
     * Loads a given url into the web view
     * @param url The url to load
     */
	@Override
	public void loadWebViewUrl(String url, HashMap<String, String> headers) {
		// Fetching runs off the UI thread and the result reaches webView in onPostExecute;
		// useNetwork true selects a real fetch rather than the NO_DATA path.
		PageLoadTask pageTask = new PageLoadTask();
		pageTask.setUseNetwork(true);
		pageTask.execute(url);
	}
	
	/**
	 * Read an HTTP response into a String
	 * 
	 * @param response - HttpResponse to read
	 * @return the HttpResponse as a string
	 * @throws IOException if the response cant be read for any reason
	 */
	private String readResponse(HttpResponse response) throws IOException {
		// The body is decoded as UTF-8 and read one char at a time until read returns -1; the
		// finally closes the reader even when a read throws.
		InputStreamReader reader = new InputStreamReader(response.getEntity().getContent(), "UTF-8");
		try {
	        StringBuffer text = new StringBuffer();
	        int ch;
	        while ((ch = reader.read()) >= 0) {
	            text.append((char)ch);
	        }
	
	        return text.toString();
		} finally {
			reader.close();
		}
	}
	
	/**
	 * fetchPage runs on a background thread and displayPage on the UI thread; the url, headers and
	 * response fields carry state from one to the other. As with any AsyncTask, an instance can be
	 * executed only once.
	 */
	protected class PageLoadTask extends AsyncTask<String, Void, String> {
		
		private boolean useNetwork = false;
		private String url;
		private Map<String, String> headers;
		private RequestResponsePair response;
		
		public PageLoadTask() {
			// headers starts empty, so a logged-out request and the loadUrl fallback both use an
			// empty map.
			headers = new HashMap<String, String>();
		}
		
		@Override
		protected String doInBackground(String... params) {
			return fetchPage(params);
		}
		
		@Override
		protected void onPostExecute(String result) {
			displayPage(result);
		}
		
		public void setUseNetwork(boolean useNetwork) {
			this.useNetwork = useNetwork;
		}
		
		protected String fetchPage(String... params) {
			String result = null;
			url = params[0];
			// When logged in, headers is replaced by the app config request headers, and identity
			// headers from preferences are added, each only when its value is non-empty.
			if (prefs.getBoolean("loggedIn", false)) {
				headers = appConfig.getRequestHeaders(url);		
				
				String username = prefs.getString("username", null);
				if (!TextUtils.isEmpty(username)) {
					headers.put("X-Email-Address", username);
				}
				
				String firstName = prefs.getString("firstName", null);
				if (!TextUtils.isEmpty(firstName)) {
					headers.put("X-First-Name", firstName);					
				}
				
				String lastName = prefs.getString("lasstName", null);
				if (!TextUtils.isEmpty(lastName)) {
					headers.put("X-Last-Name", lastName);
				}
			}
			
			// An IOException, AldeVexException or IllegalArgumentException is printed and result
			// stays null, so displayPage loads nothing.
			if (useNetwork) {
				CookieHttpApi client = new CookieHttpApi();
				try {
					response = client.fetchResponse(url, headers);
					result = readResponse(response.getResponse());
				} catch (IOException e) {
					e.printStackTrace();
				} catch (AldeVexException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			} else {
				// NO_DATA is a marker telling displayPage to let webView fetch url itself with the
				// headers.
				result = "NO_DATA";
			}
			
			return result;
		}

		protected void displayPage(String result) {
			if (result != null) {
				// Fetched HTML is loaded with the request URI as both base URL and history URL, so
				// relative links resolve against the page's address.
				if (!result.equals("NO_DATA") && response != null) {
					String baseUrl = response.getRequest().getRequestLine().getUri();
					webView.loadDataWithBaseURL(baseUrl, result, "text/html", "utf-8", baseUrl);
				} else {
					// just load the page
					webView.loadUrl(url, headers);
				}
			}
		}
	}
	
    protected void setPhoneNumber(String phoneNumber) {
    	// contactInfoView must already have been found in setupViews.
    	TextView phoneNumberText = (TextView) contactInfoView.findViewById(R.id.phone_number);
    	phoneNumberText.setText(phoneNumber);
	}

	protected void setEmail(String emailAddress) {
    	TextView emailText = (TextView) contactInfoView.findViewById(R.id.email_address);
    	emailText.setText(emailAddress);
    	// A tap opens a chooser for ACTION_SEND addressed to whatever text the view shows at that
    	// moment.
    	emailText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    Intent i = new Intent(android.content.Intent.ACTION_SEND);
			    i.setType("text/html");
			    i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{((TextView) v).getText().toString()});
			    getContext().startActivity(Intent.createChooser(i, "Send Email"));
			}
		});
	}
		
	@Override
	protected void setPropertyImages(List<String> images) {
		// Clearing first makes the new list replace the previous listing's images instead of
		// appending.
		imagePager.clearImages();
		imagePager.addImages(images);
	}
	
	@Override
	protected void setCurrentImageIndex(int index) {
		imagePager.setCurrentImage(index, false);
	}
	
	@Override
	public int getCurrentImageIndex() {
		// Returns 0 before imagePager exists.
		return (imagePager != null) ? imagePager.getCurrentImage() : 0;
	}
	
	@Override
	public void setOnPropertyOptionsButtonsClickedListener(PropertyOptionsListener l) {
		super.setOnPropertyOptionsButtonsClickedListener(l);
	}

	@Override
	protected View getAgentView() {
		return agentView;
	}

	@Override
	protected View getDetailView() {
		return detailView;
	}

	@Override
	protected View getContactInfoView() {
		return contactInfoView;
	}

	/**
	 * This layout has no close button, save-to button or URL, so these return null and
	 * webViewGoBack reports false.
	 */
	@Override
	protected View getCloseButton() {
		return null;
	}

	@Override
	public boolean webViewGoBack() {
		return false;
	}

	@Override
	public View getSaveToButton() {
		return null;
	}

	@Override
	public void setOnPropertyImageClickedListener(PropertyImageListener l) { }
	
	@Override
	public String getUrl() {
		return null;
	}

	private void showDetails(boolean show, boolean animate) {
		// Opening scrolls detailsLayout so its bottom meets this view's bottom, e.g. content 1500
		// and view 900 give offset 600; closing scrolls to 0.
		final int newStart = show ? scrollContentHeight - getHeight() : 0;
        final boolean wasShown = detailView.isShown();
        propertyInfoView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        // Contact info is visible only while details are shown and no agent branding is shown.
        contactInfoView.setVisibility(show && !agentBrandingShown ? View.VISIBLE : View.INVISIBLE);
        detailView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        // Only a change of visibility rebinds; in landscape, when the branding view is INVISIBLE,
        // leftContent gets bottom padding of a fifth of the view height, e.g. 900 gives 180, with
        // top and right padding set to 0.
        if (wasShown != show) {
        	if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                final View leftContent = detailView.findViewById(R.id.left_content);
                final boolean displayAgentBrandingInline = findViewById(R.id.agent_brand_info).getVisibility() == View.INVISIBLE;
        		if (displayAgentBrandingInline) {
        			leftContent.setPadding(leftContent.getPaddingLeft(), 0, 0, getHeight()/5);
        		}
        		fieldOverlay.bindFields(leftContent, annotation);
        	}
        	showContactInfoBasedOnBranding();    	
        }
        
        // The scroll runs even when visibility did not change, so a drag released partway snaps
        // back to the open or closed offset.
        scrollToOffset(newStart, animate);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		// Disallow UNSPECIFIED dimensions of either type.
		if (widthMode == MeasureSpec.UNSPECIFIED || heightMode == MeasureSpec.UNSPECIFIED) {
			throw new RuntimeException("PropertyListingView cannot have UNSPECIFIED dimensions");
		}
		
		// In landscape the overlay bar is measured first; its height plus margin is taken from the
		// height left for the image pager, and the width becomes the wider of pager and bar when
		// the pager has width.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
    		int infoBarWidth = 0;
    		int infoBarHeight = 0;
			if (overlayInfoBar != null) {
				final int maxHalfWidthSpec = widthMeasureSpec;
				final int unspecifiedHeightSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST);
				overlayInfoBar.measure(maxHalfWidthSpec, unspecifiedHeightSpec);
				
				infoBarWidth = overlayInfoBar.getMeasuredWidth();
				infoBarHeight = overlayInfoBar.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.property_info_bar_margin);
			}
			
			int imageWidth = 0;
			if (imagePager != null) {
				int widthSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST);
				int heightSpec = MeasureSpec.makeMeasureSpec(heightSize - infoBarHeight, MeasureSpec.AT_MOST);
				imagePager.measure(widthSpec, heightSpec);
				imageWidth = imagePager.getMeasuredWidth();
				ViewGroup.LayoutParams layoutParams = imagePager.getLayoutParams();
				if (layoutParams != null) {
					layoutParams.width = imageWidth;
				}
			}
			
			if (imageWidth > 0) {
				// make width = widest of image pager and info bar
				int maxWidth = Math.max(imageWidth, infoBarWidth);
				widthSize = maxWidth;
			}
			
    		ViewGroup.LayoutParams lps = detailView.getLayoutParams();
    		if (lps != null) {
    			// The detail view's height is set before detailsLayout is measured, e.g. 1000 px
    			// times 0.6 gives 600.
    			lps.height = (int) ((float) heightSize * detailsHeight);
    		}
    		
    		// An unspecified height lets detailsLayout measure taller than this view, which is
    		// what makes room to scroll the panel in.
    		final int unspecifiedHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    		final int maxHalfWidthSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
			detailsLayout.measure(maxHalfWidthSpec, unspecifiedHeightSpec);
			detailHeightPx = detailView.getMeasuredHeight();
			setMeasuredDimension(widthSize, heightSize);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		// Read in both orientations, since showDetails uses it in either.
		scrollContentHeight = detailsLayout.getMeasuredHeight();
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			return super.onInterceptTouchEvent(ev);
		}
		
        final float x = ev.getX();
        final float y = ev.getY();
        switch (MotionEventCompat.getActionMasked(ev)) {
            // On a down event, the kind of child under the finger is found; over a vertical
            // scroller the whole gesture is ignored so the child keeps it, otherwise the down is
            // fed to gestureDetector so its later callbacks have a start event.
            case MotionEvent.ACTION_DOWN:
            	scrollState = ScrollState.IDLE;
            	
            	touchDownX = x;
            	touchDownY = y;

            	scrollDirection = findScrollDirection((ViewGroup) detailsLayout, (int) x, (int) y);
            	if (scrollDirection == ScrollDirection.SCROLL_VERTICAL) {
            		scrollState = ScrollState.IGNORE_EVENT;
            	} else {
            		gestureDetector.onTouchEvent(ev);
            	}
                break;
                
            case MotionEvent.ACTION_MOVE:
            	scrollState = updateScrollState(scrollState, x - touchDownX, y - touchDownY);
                break;
        }
        
        // The gesture is taken from children only once the state reaches DRAGGING.
        return scrollState == ScrollState.DRAGGING;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			return super.onTouchEvent(ev);
		}

		boolean handled = false;
        
        final int action = MotionEventCompat.getActionMasked(ev);
        
        handled = gestureDetector.onTouchEvent(ev);

        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            	// On release or cancel after a drag, the panel snaps open if scrolled past half
            	// the detail height, e.g. height 600 and scrollY 350 (over 300) opens it,
            	// otherwise it closes.
            	if (scrollState == ScrollState.DRAGGING) {
            		showDetails(detailsLayout.getScrollY() > detailHeightPx / 2, true);
            	}
                break;
        }
        
        return handled || scrollState == ScrollState.DRAGGING;
    }
	
	/**
	 * Only changes IDLE. A vertical-dominant move beyond touchSlop starts DRAGGING, e.g. dx 3, dy
	 * 20, slop 16. A horizontal-dominant or equal move over a horizontal scroller gives
	 * IGNORE_EVENT; over anything else the state stays IDLE.
	 */
	private ScrollState updateScrollState(ScrollState scrollState, float dx, float dy) {
		if (scrollState == ScrollState.IDLE) {
			final float absDx = Math.abs(dx);
			final float absDy = Math.abs(dy);
			if (absDy > absDx) {
				if (absDy > touchSlop) {
					scrollState = ScrollState.DRAGGING;
				}
			} else {			
				if (scrollDirection == ScrollDirection.SCROLL_HORIZONTAL) {
					scrollState = ScrollState.IGNORE_EVENT;
				}
			}
		}
		
		return scrollState;
	}
	
	private ScrollDirection findScrollDirection(ViewGroup parent, int x, int y) {
		// y is shifted by the parent's scroll so it matches child coordinates; x is not shifted.
		y += parent.getScrollY();
		// Children are scanned from last to first and the first one containing the point decides.
		// Vertical and horizontal scrolling types answer directly, other ViewGroups recurse with
		// coordinates relative to the child, and plain views are skipped; with no match the result
		// is SCROLL_NONE.
		for (int i = parent.getChildCount() - 1; i >= 0; i--) {
			final View child = parent.getChildAt(i);
			
			if (	x >= child.getLeft() && 
					x < child.getRight() &&
					y >= child.getTop() &&
					y < child.getBottom()) {
				
				if (child instanceof ScrollView || 
						child instanceof ListView || 
						child instanceof GridView ||
						child instanceof WebView) {
					
					return ScrollDirection.SCROLL_VERTICAL;
				} else if (child instanceof HorizontalScrollView || 
						child instanceof ViewPager || 
						child instanceof WebImagePager ||
						child instanceof HorizontalSlidingPane) {
					
					return ScrollDirection.SCROLL_HORIZONTAL;
				} else if (child instanceof ViewGroup) {
					return findScrollDirection((ViewGroup) child, x - child.getLeft(), y - child.getTop());
				}
			} 
		}
		
		return ScrollDirection.SCROLL_NONE;
	}

	private void scrollToOffset(int offset, boolean animate) {		
		// Animated scrolling starts the Scroller from the current offset, moves to SETTLING and
		// invalidates so computeScroll drives it; a zero distance goes straight to IDLE.
		// Non-animated scrolling jumps at once.
		if (animate) {
			int dy = offset - detailsLayout.getScrollY();
			if (dy != 0) {
				scroller.startScroll(detailsLayout.getScrollX(), detailsLayout.getScrollY(), 0, dy);
	            scrollState = ScrollState.SETTLING;
	            invalidate();
			} else {
	            scrollState = ScrollState.IDLE;
			}
		} else {
			detailsLayout.scrollTo(detailsLayout.getScrollX(), offset);
	        scrollState = ScrollState.IDLE;
		}
	}

	@Override
	public void computeScroll() {
        // Runs only while SETTLING. Each frame copies the Scroller position to detailsLayout and
        // posts another frame until the scroll ends, then returns to IDLE.
        if (scrollState == ScrollState.SETTLING) {
	        boolean keepGoing = scroller.computeScrollOffset();
	        
	        // Keep on drawing until the animation has finished.
	        int oldY = detailsLayout.getScrollY();
	        int x = scroller.getCurrX();
	        int y = scroller.getCurrY();
	        
	        if (y != oldY) {
	        	detailsLayout.scrollTo(x, y);
	        }

	        if (keepGoing && x == scroller.getFinalX() && y == scroller.getFinalY()) {
	            // Close enough. The interpolator/scroller might think we're still moving
	            // but the user sure doesn't.
	            scroller.abortAnimation();
	            keepGoing = scroller.isFinished();
	        }
	        
	        if (keepGoing) {
                ViewCompat.postInvalidateOnAnimation(this);
	        } else if (scrollState != ScrollState.IDLE) {
	        	scrollState = ScrollState.IDLE;
            }
        }
    }

	private enum ScrollState {
		IDLE, DRAGGING, SETTLING, IGNORE_EVENT
	}
	
	private enum ScrollDirection {
		SCROLL_NONE, SCROLL_VERTICAL, SCROLL_HORIZONTAL
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true marks the down event handled, so onTouchEvent returns true and this view
		// keeps receiving the gesture when no child takes it.
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		boolean handled = true;
		// In landscape, a tap while the panel is hidden opens it with animation; any other tap is
		// left unhandled.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE && !detailView.isShown()) {
			showDetails(true, true);
		} else {
			handled = false;
		}
		
		return handled;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		boolean handled = false;
		// distanceY is the previous y minus the current y, so it is positive when the finger moves
		// up; scrolling by it moves the content up and draws the panel into view.
		scrollState = updateScrollState(scrollState, distanceX, distanceY);
		if (scrollState == ScrollState.DRAGGING) {
			detailsLayout.scrollBy(0, (int) distanceY);
			handled = true;
		}
		
		return handled;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Only vertical-dominant flings act: negative velocityY, an upward fling, opens the panel
		// and a downward one closes it. Every fling is reported as handled.
		if (Math.abs(velocityY) > Math.abs(velocityX)) {
			showDetails(velocityY < 0, true);
		}

		return true;
	}
}
