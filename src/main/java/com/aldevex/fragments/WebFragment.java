/*
 * Hosts a WebView that shows either a plain URL or a listing detail page, and turns custom link
 * schemes from that page into native actions. Loading starts in createContentView, through
 * loadPage(String) for a URL or loadPage(IHomeAnnotation) for a listing. The listing path's
 * PageLoadTask either hands the URL straight to the WebView or fetches the page itself and loads
 * the body as data. PageViewClient intercepts each navigation in shouldOverrideUrlLoading,
 * dispatching on the text before the first colon to phone, SMS, mail, photo, agent and calculator
 * actions, and injects commute-time and mortgage scripts when a page finishes. The favorite,
 * share, directions and save-to buttons route through onClick to FavoritesManager and the parent
 * activity, which must implement the three listener interfaces cast in onAttach. The flags
 * loadingListing and backNavigating are set by the load and back paths and cleared by the
 * page-finished and progress callbacks, which then clear the WebView history.
 */
package com.aldevex.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.ProgressCallback;
import com.aldevex.activities.AgentListActivity;
import com.aldevex.activities.ListingPhotosActivity;
import com.aldevex.activities.WebActivity;
import com.aldevex.apis.ApiRouter;
import com.aldevex.commutehelpers.CommuteUrls;
import com.aldevex.commutehelpers.WalkScoreUrls;
import com.aldevex.config.BrandConfig;
import com.aldevex.constants.CommuteType;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.favorites.CommuteTimeStore;
import com.aldevex.favorites.FavoritesListener;
import com.aldevex.favorites.FavoritesManager;
import com.aldevex.http.CookieHttpApi;
import com.aldevex.http.RequestResponsePair;
import com.aldevex.http.InrixHttpApi;
import com.aldevex.http.WalkScoreApi;
import com.aldevex.models.Agent;
import com.aldevex.models.CommuteTime;
import com.aldevex.search.Coordinate;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.IHomeAnnotation;
import com.aldevex.tasks.InrixRouteTask;
import com.aldevex.tasks.WalkScoreTravelTimeTask;
import com.aldevex.util.ListingIntents;
import com.aldevex.util.MortgageUtils;
import com.aldevex.util.PhoneHelper;
import com.aldevex.util.PropertyDetailsUtil;
import com.inrix.model.InrixRequest;
import com.walkscore.api.WalkScoreRequest;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;

/**
 * Extends BaseDialogFragment, so it can be shown as a dialog. It is also the click listener for
 * the listing option buttons and a FavoritesManager listener that reacts to failed favorite adds
 * and removes.
 */
@SuppressLint("SetJavaScriptEnabled") 
public class WebFragment extends BaseDialogFragment 
implements View.OnClickListener, FavoritesListener
{
    private static final String LOG_TAG = WebFragment.class.getSimpleName();

    // parent activity listener
    public interface WebFragmentListener
    {
        /**
         * 
         * @param webFragment CancelCallback Handler
         */
        public void onCancelButtonPressed(Fragment webFragment);
        /**
         * Receives the agent_id value decoded from a setagent: link.
         */
        public void onAgentBrandSelected(String agentId);
        /**
         * Called when the favorite button is pressed while the user is not logged in;
         * onSignInSuccessful is the way back into the favorite flow.
         */
        public void onSignInButtonClicked();
        /**
         * Receives the error-loading string when a remote PageLoadTask fetch produces no content.
         */
        public void onWebLoadError(String message);
    }

    // adding mls number and addresses to cart
    public interface SaveToListener
    {
    	/**
    	 * Called with the cart name picked in CartsListFragment. When MRA or Fusion is enabled and
    	 * no cart picker is shown, it gets a null dialog and an empty name instead.
    	 */
    	public void onCartSelected(BaseDialogFragment dialogFragment, IHomeAnnotation annotation, String cartName);
    	/**
    	 * Called with the contact picked in ContactsFragment, together with the listing being
    	 * saved.
    	 */
    	public void onContactSelected(BaseDialogFragment dialogFragment, IHomeAnnotation annotation, String cartName);
    	public void onMissMatchClick(String mlsNumber, IHomeAnnotation annotation, String feed);
    	public void onError(BaseDialogFragment dialogFragment, Exception e);
    }
    
    /**
     * Passed to the contact or cart picker; the implementation built in showOptionDialog forwards
     * each choice to SaveToListener along with the current annotation.
     */
    public interface SelectionCallback
    {
    	public void onCartChosen(BaseDialogFragment dialogFragment, String selection);
    	public void onContactChosen(BaseDialogFragment dialogFragment, String selection);
    }
    
    /**
     * Replaced in loadPage(String) when the layout holds an MLS license view, so view lookups go
     * through this field each time rather than through a cached child.
     */
    protected View rootView;
    /**
     * Bound by setupWebView from the current rootView, and bound again whenever rootView is
     * replaced.
     */
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * The listener fields are assigned in onAttach from the host activity. Each one stays null
     * when its own cast, or an earlier one, fails.
     */
    private WebFragmentListener webFragmentListener;
    private SaveToListener saveToListener;
    private MortgageUtils.MortgageCalculatorListener mortgageListener;   
    /**
     * The host activity captured in onCreate; used for toasts, dialogs and phone intents.
     */
    private Context context;
    /**
     * Brand-wide settings singleton that supplies flags, header builders and the listing button
     * layout bundle.
     */
    private BrandConfig appConfig;
    
	/*
	 * Listing detail fields
	 */
    protected HashMap<Integer, Bundle> buttonBundles;
	/**
	 * The APP_PREFS store, read for login state, user identity, stored credentials, agent id and
	 * app version.
	 */
	private SharedPreferences prefs;
	/**
	 * The listing being shown. It is set by loadPage(IHomeAnnotation) or restored in onCreate, and
	 * read by the button handlers and by link actions that need listing details.
	 */
	protected IHomeAnnotation annotation;
    /**
     * Plain URL to load when the view is created; saved and restored under the key webUrl.
     */
    private String url;
    /**
     * Source label for analytics; onPageStarted fills in MapOrListView when it is empty.
     */
    private String openedFrom;

    /*
     * State Fields
     */
	private int layoutId = 0;
	private boolean hideHeader = false;
	private boolean loggedIn = false;
	/**
	 * Combined with the listing host in onPageFinished to set openAgentSite.
	 */
	private boolean openInBrowser = false;
	/**
	 * Recomputed each time a page finishes. While true, plain http links open in an external
	 * browser.
	 */
	private boolean openAgentSite = false;
	/**
	 * True from loadPage(IHomeAnnotation) until the next page finish, which clears history and
	 * reveals the hidden WebView.
	 */
	private boolean loadingListing = false;
	/**
	 * True from a goBack jump until that page reaches 100% progress. While true, goBack declines
	 * to jump again.
	 */
	private boolean backNavigating = false;
    /**
     * Only used to add the agent's name to the branding analytics event.
     */
    private Agent agent;
    
	public WebFragment()
	{
		// Default layout; setLayoutId or restored state may replace it before the view is created.
		layoutId = R.layout.web_property;
	}

	/**
	 * 
	 * @param layoutId The layout id to load for the content view
	 */
	public void setLayoutId(int layoutId)
	{
		this.layoutId = layoutId;
	}

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The casts run in order, so a failure leaves that listener and every later one null. The
        // error is only logged, and attachment continues.
        try
        {
        	webFragmentListener = (WebFragmentListener)activity;
        	saveToListener = (SaveToListener)activity;
        	mortgageListener = (MortgageUtils.MortgageCalculatorListener)activity;
        }
        catch(ClassCastException e)
        {
            Log.e(LOG_TAG, "Parent activity must implement WebFragmentListener, SaveToListener, and MortgageCalculatorListener");
        }
    }

    @Override
    public void onDetach() 
    {
        super.onDetach();
        // Balances the addListener calls made when a listing is loaded or its favorite button is
        // pressed.
        FavoritesManager.getInstance().removeListener(this);

        try 
        {
            // Looks up the support Fragment class's declared field named E by reflection and sets
            // it to null on this instance. If the field is missing or not writable, the stack
            // trace is printed and detach carries on.
            Field childFragmentManager = Fragment.class.getDeclaredField("E");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } 
        catch (NoSuchFieldException e)
        {
            e.printStackTrace();
        } 
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
    }	
    
    @Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Stores the same three values that onCreate reads back. The annotation must be a
		// HomeAnnotation or null, since it is cast so it can be written as a Parcelable.
		savedInstanceState.putInt("layoutId", layoutId);
		savedInstanceState.putString("webUrl", url);
		savedInstanceState.putParcelable("annotation", (HomeAnnotation)annotation);
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
		// Restores state only when the fragment is re-created; a fresh instance keeps whatever the
		// constructor, setLayoutId or setUrl put in place.
		if(savedInstanceState != null)
		{
			this.layoutId = savedInstanceState.getInt("layoutId");
			this.url = savedInstanceState.getString("webUrl");
			this.annotation = (HomeAnnotation)savedInstanceState.getParcelable("annotation");
		}

        // getActivity is available here because onCreate follows onAttach in the fragment
        // lifecycle.
        context = getActivity();
        prefs = context.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
        this.appConfig = BrandConfig.getInstance();
    }

    /**
     * Creates the view content and sets the members rootView
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        rootView = inflater.inflate(layoutId, container, false);

        // setupWebView binds webView and progressBar, which both loadPage overloads rely on.
        if (rootView != null)
        {
            setupWebView();
        }

        // Both loads can run. When url and annotation are both set, the listing load is issued
        // after the URL load.
        if (url != null)
        {
            loadPage(url);
        }

        if (annotation != null)
        {
            loadPage(annotation);
        }

        return rootView;
    }

    /**
     * Configures the webView.
     */
    private void setupWebView()
    {
        // Clients and settings are applied only when both views exist, because
        // ProgressChromeClient updates progressBar on every progress change.
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        webView = (WebView) rootView.findViewById(R.id.web_view);

        // setup web view parameters
        if (progressBar != null && webView != null)
        {
            // JavaScript is needed for the javascript: URLs this fragment loads to show commute
            // times and the mortgage calculator.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new PageViewClient());
            webView.setWebChromeClient(new ProgressChromeClient());

			// Wide-viewport mode with overview mode lays pages out at their declared width and
			// zooms out to fit the screen.
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(true);
        }

        // update the UI
		View titleView = rootView.findViewById(R.id.title);
        if (titleView != null)
        {
			// Applies hideHeader as it stands at setup time, so setHideHeader must be called
			// before the view is created or rebuilt.
			titleView.setVisibility(hideHeader ? View.GONE : View.VISIBLE);
        }

		Button btnBack = (Button) rootView.findViewById(R.id.btn_back);
        if (btnBack != null)
        {
			// The back button only tells the parent activity; the fragment does not remove itself.
			btnBack.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					webFragmentListener.onCancelButtonPressed(WebFragment.this);
				}
			});
        }
    }

	/**
	 * Sets the value for hideHeader, which is applied to the
	 * title header view when the web view is set up.
	 */
	protected void setHideHeader(boolean hideHeader)
	{
		this.hideHeader = hideHeader;
	}
	
	/**
	 * Called with YES on each intercepted navigation and after a goBack jump, and with
	 * requestashowing or requestinformation for those pages. It does nothing here; a subclass may
	 * override it.
	 */
	protected void shouldShowFooter(String showFooter) 
	{
		
	}
	
    /**
     * 
     * @param useBrowser T/F for setting wheather to open the web page in a browser or in app.
     */
	public void setOpenInBrowser(boolean useBrowser)
	{
		openInBrowser = useBrowser;
	}

	/**
	 *  An agent object to be used when this WebFragment is opened from the directory
	 *  @param agent Agent Object
	 */
	public void setAgent(Agent agent)
	{
		this.agent = agent;
	}	
	
	/**
	 * Flattens the app's current filter into one string for the ViewListingDetails event, visiting
	 * date fields, then range fields, then option fields. Each non-empty value adds "
	 * option<Name>: <value>;". For example, a range field Price with value 100000-200000 adds "
	 * optionPrice: 100000-200000;". The result is an empty string when there is no filter or every
	 * value is empty.
	 */
	public String addSearchCriteriaParam()
	{
		String optionCriteria = "";
		FilterCriteria filterCriteria = BaseApplication.getInstance().getFilterCriteria();
		
		if(filterCriteria != null)
		{
			Set<String> dateFieldNames = filterCriteria.getDateFieldNames();
			
			if(dateFieldNames != null)
			{
				for(String fieldName : dateFieldNames)
				{
					// Each value is turned into text with toString, so every field listed by name
					// must have a value.
					String dateValue = filterCriteria.getDateValue(fieldName).toString();
					
					if(!TextUtils.isEmpty(dateValue))
					{
						optionCriteria += " option" + fieldName + ": " + dateValue + ";";
					}
				}
			}
				
			Set<String> rangeFieldNames = filterCriteria.getRangeFieldNames();
			
			if(rangeFieldNames != null)
			{
				for(String fieldName : rangeFieldNames)
				{
					String rangeValue = filterCriteria.getRangeValue(fieldName).toString();
					
					if(!TextUtils.isEmpty(rangeValue))
					{
						optionCriteria += " option" + fieldName + ": " + rangeValue + ";";
					}
				}
			}
			
			Set<String> optionFieldNames = filterCriteria.getOptionFieldNames();
			
			if(optionFieldNames != null)
			{
				for(String fieldName : optionFieldNames)
				{
					String optionValue = filterCriteria.getOptionValues(fieldName).toString();
					
					if(!TextUtils.isEmpty(optionValue))
					{
						optionCriteria += " option" + fieldName + ": " + optionValue + ";";
					}
				}
			}
		}
		return optionCriteria;
	}
	 
	/**
	 * Label logged with the ViewListingDetails event in onPageStarted.
	 */
	public void setOpenedFrom(String openFrom)
	{
		this.openedFrom = openFrom;
	}
	
	/**
	 * Dispatches option-button taps. The view id selects a bundle from buttonBundles, and that
	 * bundle's buttonFunction string names a ButtonType. Taps on views without a bundle are
	 * ignored.
	 */
	public void onClick(View view)
	{
		if(view != null)
		{
			Bundle buttonBundle = null;
			if(buttonBundles != null)
			{
				buttonBundle = buttonBundles.get(view.getId());
			}
			
			if(buttonBundle != null)
			{
				// valueOf throws IllegalArgumentException when the stored name matches no
				// ButtonType constant.
				PropertyDetailsUtil.ButtonType buttonType = PropertyDetailsUtil.ButtonType.valueOf(buttonBundle.getString("buttonFunction"));
				switch(buttonType)
				{
					case Directions:
						startActivity(ListingIntents.getDirectionsIntent(annotation));
						break;
					case Favorite:
						onFavoriteButtonClicked(view);
						break;
					case Share:
						// Sharing needs an email-to-friend URL; without one, the user gets an
						// apology toast instead of the share intent.
						if(!TextUtils.isEmpty(annotation.getEmailToFriendUrl()))
						{
							startActivity(ListingIntents.getShareIntent(prefs, annotation));
						}
						else
						{
							Toast.makeText(getActivity(), "We're sorry, this property can't be shared at this time.", Toast.LENGTH_LONG).show();
						}
						break;
					case SaveTo:
						onSaveButtonClicked(view);
						break;
					default:
						break;
				}
			}		
		}
	}
	
	 /**
     * Called when the user clicks the save button.
     * @param view The save button.
     */
    public void onFavoriteButtonClicked(View view)
    {
		FavoritesManager favoritesManager = FavoritesManager.getInstance();
		// Registers for failedWithError callbacks, so a failed add or remove can reset the icon.
		favoritesManager.addListener(this);

    	// show or hide the pending update indicator
		boolean pendingFavorite = favoritesManager.isPending(annotation.getMlsNumber());
		setFavoriteIcon(pendingFavorite);
		
    	// Checks run in this order: listings that cannot be favorited are refused first, then a
    	// logged-out user is sent to sign in, and only a logged-in user toggles the favorite.
    	if(!annotation.canBeFavorited())
    	{
    		Toast.makeText(context, "This property cannot be saved to your account", Toast.LENGTH_SHORT).show();
    	}
        else if(loggedIn)
        {
            // we are logged in, so handle the symbol display and auth tokens
            String mlsNumber = annotation.getMlsNumber();
            int mlsId = annotation.getMlsId();

            // A listing pending in FavoritesManager is treated as already favorited, so the tap
            // removes it; otherwise the tap logs an analytics event and adds it. The icon is
            // flipped before the request is made, and failedWithError resets it if the request
            // fails.
            if (favoritesManager.isPending(mlsNumber))
            {
                setFavoriteIcon(false);

                // user wants to remove this item from favorites
                favoritesManager.removeFavorite(mlsId, mlsNumber);
            }
            else
            {
            	HashMap<String, String> parameters = new HashMap<String, String>();
				parameters.put("MLS Number", mlsNumber);
				FlurryAgent.logEvent("FavoritedListing", parameters);

                setFavoriteIcon(true);

                // user wants to add this item to favorite listings
                favoritesManager.addFavorite(mlsId, mlsNumber);
            }
        }
        else
        {
            webFragmentListener.onSignInButtonClicked();
        }
    }
    
	private void setFavoriteIcon(boolean value)
	{
		// Uses the selected state of the favorite button to show favorite status; layouts without
		// that button are skipped.
		TextView tvFavorite = (TextView)rootView.findViewById(R.id.btn_listing_favorite);
		if(tvFavorite != null)
		{
			tvFavorite.setSelected(value);
		}
	}
    
    public void onSaveButtonClicked(View view)
    {
    	// PopupMenu exists only from API 11 (Honeycomb), so older devices get an AlertDialog list
    	// with the same choices.
    	if(Build.VERSION.SDK_INT >= 11)
    	{
    		showSaveToPopupMenu(view);
    	}
    	else
    	{
    		showSaveToDialogMenu();	
    	}
    }
    
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void showSaveToPopupMenu(View view)
    {
    	PopupMenu popupMenu = new PopupMenu(getActivity(), view);
    	Menu menu = popupMenu.getMenu();
    	menu.clear();
    	
    	// The click handler only tests for SAVE_TO_CONTACT, so any other item id is treated as a
    	// cart save.
    	final int SAVE_TO_CART = 1;
    	final int SAVE_TO_CONTACT = 2;
    	
    	// Contact is offered only when Fusion or Matrix is enabled; the cart option is always
    	// present.
    	if(ApiRouter.getInstance().isFusionOrMatrixEnabled())
		{
    		menu.add(1, SAVE_TO_CONTACT, 0, "Contact");	
		}
		
    	menu.add(1, SAVE_TO_CART, 0, getResources().getString(R.string.save_to_my_carts));
		
		
    	popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			
			@Override
			public boolean onMenuItemClick(MenuItem arg0)
			{
				final int itemId = arg0.getItemId();
				boolean contactSelected = itemId == SAVE_TO_CONTACT;
	            showOptionDialog(contactSelected);
				// Returning false leaves the menu event unconsumed; the follow-up dialog has
				// already been started above.
				return false;
			}
		});
		
    	popupMenu.show();
    }
    
    /**
     * Shows the save to list dialog.
     */
	protected void showSaveToDialogMenu()
	{
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Save To...");

        // The items mirror the popup menu. The chosen row is matched back by its label, so the
        // text Contact means a contact save and any other label means a cart save.
        final String[] items;
    	if(ApiRouter.getInstance().isFusionOrMatrixEnabled())
		{
    		items = new String[2];
    		items[0] = "Contact";
    		items[1] = getResources().getString(R.string.save_to_my_carts);
		}
    	else
    	{
    		items = new String[1];
    		items[0] = getResources().getString(R.string.save_to_my_carts);
    	}
		
        // -1 means no row starts checked, and the dialog is dismissed on the first tap.
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                boolean contactSelected = items[which].equals("Contact");
                showOptionDialog(contactSelected);
            }
        });

        builder.show();
	}
	
	/**
	 * Shows the contact or cart selection dialog, or saves straight to the
	 * cart when no cart selection is needed.
	 * @param savingToContact True to select a contact, false to select a cart
	 */
    private void showOptionDialog(boolean savingToContact)
    {
    	ApiRouter apiRouter = ApiRouter.getInstance();
    	
		// With MRA or Fusion enabled, a cart save needs no picker: the listener gets a null dialog
		// and an empty cart name. Contact saves always go through a picker.
		if((apiRouter.isMraEnabled() || apiRouter.isFusionEnabled()) && !savingToContact)
		{
			 if(saveToListener != null)
			 {
				 saveToListener.onCartSelected(null, annotation, "");
			 }
		}
		else
		{
			String selectionTitle = String.format("Select a %s...", (savingToContact) ? "Contact" : "Cart");
			
			SelectionCallback selectionCallback = new SelectionCallback()
			{	
				@Override
				public void onCartChosen(BaseDialogFragment dialogFragment, String selection)
				{
					if(saveToListener != null)
					{
						saveToListener.onCartSelected(dialogFragment, annotation, selection);
					}
				}
				
				@Override
				public void onContactChosen(BaseDialogFragment dialogFragment, String selection)
				{
					if(saveToListener != null)
					{
						saveToListener.onContactSelected(dialogFragment, annotation, selection);
					}
				}
			};
			
			// The picker is shown as an alert-style child dialog of this fragment, with an empty
			// tag. Its choice comes back through selectionCallback together with the current
			// annotation.
			BaseDialogFragment selectListFragment = null;
			if(savingToContact)
			{
				selectListFragment = ContactsFragment.newInstance(true);
				((ContactsFragment) selectListFragment).setWebListener(selectionCallback);
			}
			else
			{
				selectListFragment = CartsListFragment.newInstance(true);
				((CartsListFragment) selectListFragment).setWebListener(selectionCallback);
			}
			 
			selectListFragment.setDialogTitle(selectionTitle);
			selectListFragment.setIsAlertDialog(true);
			selectListFragment.show(getChildFragmentManager(), "");
		}
    }    
     
    /**
     * Sets the url field value and creates the arguments object if necessary.
     * @param url The url to load
     */
    public void setUrl(String url)
    {
        this.url = url;
        
        // Only records the URL, mirroring it into the arguments under webUrl, the same key used
        // for saved state; createContentView does the loading. Fragment.setArguments is meant to
        // be called before the fragment is added, so call this before showing it.
        Bundle arguments = getArguments();
        if(arguments == null)
        {
            arguments = new Bundle();
        }
        
        arguments.putString("webUrl", this.url);
        setArguments(arguments);
    }
    
    /**
     * loads a web page from the given url
     *
     * @param url A URL.
     */
    public void loadPage(String url)
    {
        // show the loading message
		TextView title = (TextView) rootView.findViewById(R.id.title);
        // Shows the loading text for real pages and leaves the title blank for about:blank.
        // onPageFinished later replaces it with the page title.
        if (title != null)
        {
			title.setText(url.equals("about:blank") ? "" : getString(R.string.loading));
        }

        // check to see if we need to load the web layout
        if (rootView.findViewById(R.id.mls_license_info) != null)
        {
            // A layout containing the MLS license view is swapped for the plain web layout, and
            // setupWebView rebinds webView and progressBar to that layout before the load below.
            rootView = getActivity().getLayoutInflater().inflate(R.layout.web, null, false);
            setupWebView();
        }

        // Every load through here carries X-APP-THEME from the mraAppInterfaceVersion setting and
        // X-App-Version from preferences, which is empty when unset.
        int interfaceVersion = appConfig.getInt("mraAppInterfaceVersion");
        
        Map<String,String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("X-APP-THEME", interfaceVersion + "");
        extraHeaders.put("X-App-Version", prefs.getString("appVersion", ""));

        // load the url
        webView.loadUrl(url, extraHeaders);
    }
    
    /**
     * Builds the seven listing fields logged with call and email events. It returns an empty map
     * when annotation is null, so callers can still add their own keys.
     */
    public HashMap<String,String> setFlurryParams(IHomeAnnotation annotation)
 	{
 		HashMap<String,String> parameters = new HashMap<String,String>();
 		if(null != annotation)
 		{
 			parameters.put("MLS ID", Integer.toString(annotation.getMlsId()));
 			parameters.put("MLS Number", annotation.getMlsNumber());
 			parameters.put("Address", annotation.getAddress());
 			parameters.put("City", annotation.getCity());
 			parameters.put("State", annotation.getState());
 			parameters.put("Zip", annotation.getZipCode());
 			parameters.put("Listing Coordinates", annotation.getCoordinate().toString());
 		}
 		
 		return parameters;
 	} 

    public void loadPage(IHomeAnnotation annotation)
    {
    	View titleView = rootView.findViewById(R.id.title);
    	if(titleView != null)
    	{
    		titleView.setVisibility(View.GONE);
    	}
    	
    	// Option buttons are built from the mraListingDetailLayout bundle with this fragment as
    	// their click listener. The returned id-to-bundle map is what onClick reads.
    	buttonBundles = PropertyDetailsUtil.setupOptionButtons(appConfig.getBundle("mraListingDetailLayout"), rootView, this);
    	
		// import the necessary values from the annotation
	       String url = annotation.getUrl();
	       this.annotation = annotation;

	       // Login state is read once per listing load; onSignInSuccessful updates it afterwards.
	       loggedIn = prefs.getBoolean("loggedIn", false);
	       // loadingListing keeps the WebView invisible until onPageFinished, which then clears
	       // history so the listing becomes the first entry.
	       loadingListing = true;

	       FavoritesManager favoritesManager = FavoritesManager.getInstance();
	       favoritesManager.addListener(this);
	       setFavoriteIcon(favoritesManager.isPending(this.annotation.getMlsNumber()));
	       
	       PropertyDetailsUtil.applyButtonVisibility(rootView, this.annotation, buttonBundles);

           webView.setVisibility(View.INVISIBLE);

           // start an async task to load the content
           PageLoadTask loadTask = new PageLoadTask();
           // With fetchRemote false, the task does no network work, and onContentLoaded passes the
           // URL and brand headers straight to the WebView.
           loadTask.setFetchRemote(false);
           loadTask.execute(url);
    }
 
    
    /**
     * Navigates back to the previous page in the web view.
     *
     * @return True if the back button was processed, false if it wasn't a valid back.
     */
    public boolean goBack()
    {
        boolean processedBack = false;

        // Only handled when the WebView has history, the current page is not a listing detail
        // page, and no earlier jump is still loading. Otherwise the method returns false, so the
        // caller can run its own back behaviour.
        if (webView != null && webView.canGoBack())
    	{
            // Before API 13, a touch listener is installed that clears focus on every touch and
            // never consumes the event.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
            {
                webView.setOnTouchListener(new View.OnTouchListener()
                {
                    public boolean onTouch(View view, MotionEvent event)
                    {
                        view.clearFocus();
                        return false;
                    }
                });
            }

            // Index 0 of the copied list is the oldest entry, so this jumps to the first page of
            // the session, not one step back; with history A, B, C it loads A.
            WebBackForwardList backForwardList = webView.copyBackForwardList();
            String previousUrl = backForwardList.getItemAtIndex(0).getUrl();
            String url = webView.getUrl();

            // make sure we dont go back from a listing detail page
            if ((url == null || !url.contains("listinghost.example/listing/view/"))
            	&& !TextUtils.isEmpty(previousUrl) && !backNavigating)
            {
            	// Zoom is turned off when the target is on the listing host; the realist path in
            	// shouldOverrideUrlLoading can turn it on.
            	if(previousUrl.contains("listinghost.example"))
				{
            		webView.getSettings().setBuiltInZoomControls(false);
                	webView.getSettings().setSupportZoom(false);
				}            	
            	
            	// Headers come from the brand config for the target URL, the same way PageLoadTask
            	// builds them.
            	Map<String,String> headers = appConfig.buildHeaders(previousUrl);
            	webView.loadUrl(previousUrl, headers);
            	// History is cleared now and again at 100% progress in ProgressChromeClient, so
            	// after the reload the target page is the only entry.
            	webView.clearHistory();
            	backNavigating = true;
            	
            	// make sure the footer is hidden
            	shouldShowFooter("YES");
            	
                processedBack = true;
            }
    	}

    	return processedBack;
    }
    
    /**
     * Starts one travel-time lookup for the stored commute at index i and writes the result into
     * the page. Inrix handles drive-only commute types when its flag is set; otherwise WalkScore
     * handles the types it supports. A type matching neither does nothing.
     */
    private void commuteTimeJS(int i, final CommuteTime time, double lat, double lng)
	{
    	boolean inrixEnabled = appConfig.getFlag("mraEnableCommuteTimeInrix");
    	boolean walkscoreEnabled = appConfig.getFlag("mraEnableCommuteTimeWalkScore");
    	
		CommuteType commuteType = time.getCommuteType();
		
		final int index = i;
		if(inrixEnabled && CommuteUrls.DRIVE_ONLY.contains(commuteType))
		{
			
			String inrixVendorId = getString(R.string.inrix_vendor_id);
			String inrixConsumerId = getString(R.string.inrix_consumer_id);
			
			InrixHttpApi inrixApi = new InrixHttpApi(inrixVendorId, inrixConsumerId, null);
			InrixRequest inrixRouteRequest = CommuteUrls.createRouteParams(time, lat, lng);
					
			InrixRouteTask task = new InrixRouteTask(inrixApi, null, index);
			// Each onProgressDetail call turns its detail and total into a script for this commute
			// and runs it by loading that script into the WebView; onProgress is ignored.
			task.setListener(new ProgressCallback()
			{	
				@Override
				public void onProgressDetail(int detail, int total)
				{	
					String css = CommuteTimeStore.buildTravelTimeScript(time, detail, total);
					webView.loadUrl(css);
				}
				
				@Override
				public void onProgress(int total)
				{
				}
			});

			task.execute(inrixRouteRequest);
		}
		else if(walkscoreEnabled && WalkScoreUrls.ALL_MODES.contains(commuteType))
		{
			String walkscoreApiKey = getString(R.string.walkscore_api_key);
			WalkScoreApi walkScoreApi = new WalkScoreApi(walkscoreApiKey, null);
			WalkScoreRequest walkScoreRequest = WalkScoreUrls.createRouteParams(time, lat, lng);
			
			WalkScoreTravelTimeTask task = new WalkScoreTravelTimeTask(walkScoreApi, index);
			task.setListener(new ProgressCallback()
			{	
				@Override
				public void onProgressDetail(int detail, int total)
				{
					String css = CommuteTimeStore.buildTravelTimeScript(time, detail, total);
					webView.loadUrl(css);
				}
				
				@Override
				public void onProgress(int total)
				{
				}
			});

			task.execute(walkScoreRequest);
		}
	}
 	
    @Override
    public void failedWithError(Exception error)
    {
    	FavoritesManager favoritesManager = FavoritesManager.getInstance();

        // Failures whose message says the listing is in favorites already are ignored. For any
        // other failure, a listing still pending has its icon reset to selected and gets the
        // removal error; otherwise the icon is reset to unselected and the user gets the add
        // error.
        if (!error.getMessage().contains("favorites already!"))
        {
            String message = null;
            if (favoritesManager.isPending(annotation.getMlsNumber()))
            {
            	setFavoriteIcon(true);
                message = getString(R.string.error_removing_favorite);
            }
            else
            {
            	setFavoriteIcon(false);
                message = getString(R.string.error_adding_favorite);
            }

            // Time-outs get a generic server message instead. Either way the loop queues the same
            // toast twice, so it appears twice in a row.
            if (error instanceof SocketTimeoutException)
            {
                // toast the time out
                int i;
                for(i = 0; i < 2; i++)
                {
                    Toast.makeText(context, "The server took too long to respond, it may be down. Please try again later.", Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                // toast the favorite error message
                int i;
                for(i = 0; i < 2; i++)
				{
                	Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				}
            }
        }
    }
    
    @Override
     public void favoritesModified(Object object)
    {
    }
    
    public void onSignInSuccessful(boolean loggedIn)
	{
    	// Stores the new login state, then clicks the favorite button programmatically so that its
    	// listener runs again with that state. The layout must contain the favorite button.
    	this.loggedIn = loggedIn;
		TextView tvFavorite = (TextView)rootView.findViewById(R.id.btn_listing_favorite);
		tvFavorite.performClick();
	}

    /**
     * Configures an WebChromeClient so we can intercept JS alerts.
     */
    public class ProgressChromeClient extends WebChromeClient
    {
        public void onProgressChanged(WebView webView, int newProgress)
        {
            // The bar is visible only while loading, strictly between 0 and 100.
            progressBar.setVisibility(newProgress > 0 && newProgress < 100 ? View.VISIBLE : View.INVISIBLE);
            progressBar.setProgress(newProgress);

            // clear the history if we are navigating back
            if (newProgress == 100 && backNavigating)
            {
                // Second half of the goBack jump: clearing history once the page is complete
                // leaves it as the only entry, and resetting the flag allows the next goBack.
                WebFragment.this.webView.clearHistory();
                backNavigating = false;
            }
        }


        /**
         * Shows the JS alert message in a native dialog; OK confirms it and Back cancels it.
         */
        @Override
        public boolean onJsAlert(WebView webView, String url, String message, final JsResult jsResult)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(message);
            builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    jsResult.confirm();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    jsResult.cancel();
                }
            });

            builder.show();

            // Returning true tells the WebView the alert is handled here. The page's script waits
            // until the JsResult is confirmed or cancelled, which is why both dialog paths resolve
            // it.
            return true;
        }
    }

    /**
     * This class handles hrefs in web content.
     */
    public class PageViewClient extends WebViewClient
    {   
    	/**
    	 * Runs on every page start but acts only on listing detail URLs. It logs the view with its
    	 * source and the search criteria, and strips the agent cookie when the stored agent id is
    	 * 0, which is also the default when unset.
    	 */
    	@Override
    	public void onPageStarted(WebView view, String url, Bitmap favicon)
    	{
    		// log the listing view and handle the agent cookie if this is a listing view
    		if(url.contains("listinghost.example/listing/view/"))
    		{
    			HashMap<String,String> parameters = new HashMap<String,String>();
                if(TextUtils.isEmpty(openedFrom))
                {
                	openedFrom = "MapOrListView";
                }

                parameters.put("Open From", openedFrom);
                parameters.put("criteria", addSearchCriteriaParam());
				FlurryAgent.logEvent("ViewListingDetails", parameters);
    			
    			String agentId = prefs.getString("agentId", "0");
    			
    			CookieManager cookieManager = CookieManager.getInstance();
    			
    			// remove the agent cookie if the user is in MLS Branding mode
    			if ("0".equals(agentId) && cookieManager.hasCookies())
    			{
    				String curCookie = cookieManager.getCookie(url);
    				if (curCookie != null)
    				{
    					// Removes each "agent_id=<digits>;" pair from the cookie string; for
    					// example, "a=1; agent_id=42; b=2" becomes "a=1;  b=2".
    					cookieManager.setCookie(url, curCookie.replaceAll("agent_id=\\d*;", ""));
    				}
    			}
    		}
    	}
    	
        @Override
        public void onPageFinished(WebView webView, String url)
        {
			// check for listing detail
			if(!TextUtils.isEmpty(url) && url.contains("listinghost.example/listing/view/") && annotation != null)
			{
				Coordinate coord = annotation.getCoordinate();
				double lat = coord.getLatitude();
				double lng = coord.getLongitude();
				
				// Commute scripts run only while the fragment is attached to an activity. Each
				// active commute in CommuteTimeStore gets its own lookup, identified by its store
				// index.
				Activity context = getActivity(); 
				if(context != null)
				{
					CommuteTimeStore store = new CommuteTimeStore(prefs);
					
					// setup the commute times
					for(int i = 0; i < store.getCount(); i++)
					{
						CommuteTime time = store.getCommuteTime(i);
						if(time != null && time.isActive())
						{
							commuteTimeJS(i, time, lat, lng);
						}
					}
				}
				
                // Inject mortgage calculator data
                if (appConfig.getFlag("mraHasMortgageCalculator") &&
                		MortgageUtils.isAvailableForPurchase(annotation))
                {
                    // Buyer settings come from MortgageUtils, tax and dues come from the listing,
                    // and a fixed 35% maximum debt ratio is used. A down payment under 20 sets
                    // isFH, so 10.0 sets it and 20.0 does not.
                    double downPayment = MortgageUtils.getDownPayment(getContext());
                    double interestRate = MortgageUtils.getInterestRate(getContext());
                    int loanTerm = MortgageUtils.getLoanTerm(getContext());
                    double propertyTaxRate = MortgageUtils.getPropertyTaxRate(annotation);
                    int associationDues = MortgageUtils.getAssociationDues(annotation);
                    double maxDebt = .35;
                    boolean isFH = false;
                    if (downPayment < 20.0)
                    {
                        isFH = true;
                    }
                    
                    String payment = MortgageUtils.formattedMonthlyPayment(annotation.getListingPrice(),
                    		downPayment, interestRate, loanTerm, propertyTaxRate, maxDebt, associationDues, isFH);
                    
                    // The formatted payment is passed as a quoted string to the page's
                    // hsMortgageCalculator function, deferred by 1 ms with setTimeout.
                    String jsToMortgage = String.format("javascript:setTimeout(function () {hsMortgageCalculator(\"%s\");}, 1);", payment);
                    WebFragment.this.webView.loadUrl(jsToMortgage);
                }
			}

            // set the title
            TextView title = (TextView) rootView.findViewById(R.id.title);
            String webViewTitle = webView.getTitle();

            if (title != null && webViewTitle != null)
            {
                title.setText(webViewTitle);
            }

            // openAgentSite is true only for pages on the listing host while openInBrowser is set;
            // shouldOverrideUrlLoading then sends plain http links from such pages to a browser.
            if (url.contains("listinghost.example") && openInBrowser)
            {
            	openAgentSite = true;
            }
            else
            {
                openAgentSite = false;            	
            }
            
            // show the page
            if (loadingListing)
            {
                // Clears the history from before the listing so the listing is the first entry,
                // then shows the WebView that loadPage(IHomeAnnotation) hid.
                WebFragment.this.webView.clearHistory();
                loadingListing = false;
                WebFragment.this.webView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url)
        {
        	// Returning true means the fragment handled the link and the WebView stays where it
        	// is. Returning false lets the WebView load the URL itself, which only happens for
        	// ordinary http(s) links in the last branch. Empty URLs are swallowed.
        	if(!TextUtils.isEmpty(url))
        	{
            	// Parse the URI parameters
                int protEnd = url.indexOf(":");
                // The scheme is everything before the first colon; for example,
                // "launch:tel:5551234" gives "launch".
                String protocol = url.substring(0, protEnd);

                // make sure the footer is always hidden
                shouldShowFooter("YES");
                
                // Checked before the scheme, so any URL containing youtube, in any letter case,
                // goes to an external viewer.
                if (url.toLowerCase().contains("youtube"))
                {
                    Intent videoIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url));
                    startActivity(videoIntent);
                }
                else if(url.equals("http://www.bookashowing.com/?sua=Y"))
                {
                	// Only that exact URL, with its sua=Y query, is refused; other pages on that
                	// site reach the http branch.
                	Toast.makeText(context, "The main BAS site is currently unavailable", Toast.LENGTH_SHORT).show();
                }
                else if(protocol.equals("launch"))
                {
                	// launch: wraps a second URL. For "launch:tel:5551234?smsAvailable=true",
                	// linkRef is "tel:5551234?smsAvailable=true" and paramsProtocol is "tel". The
                	// query is cut off, and the user is offered a call or a text to 5551234;
                	// without that flag the number is dialled directly. launch:http and
                	// launch:https links open in an external app.
                	String linkRef = url.substring(protEnd + 1);
                	int paramsEnd = linkRef.indexOf(":");
                	String paramsProtocol = linkRef.substring(0, paramsEnd);
                	
                	if( paramsProtocol.equals("tel") || paramsProtocol.equals("telprompt") )
            		{
                		String phoneNumber = linkRef.substring(paramsProtocol.length() + 1);
                		HashMap<String,String> parameters = setFlurryParams(annotation);
                		
                		int queryIndex = phoneNumber.indexOf('?');
                		
                		if (queryIndex >= 0
                		        && phoneNumber.indexOf("smsAvailable=true", queryIndex) >= 0)
                		{
                		    phoneNumber = phoneNumber.substring(0, queryIndex);
                		    PhoneHelper.promptCallOrText(context, phoneNumber);
                		}
                		else
                        {
                            PhoneHelper.callNumber(context, phoneNumber);
                        }

                		parameters.put("Listing Agent Number", phoneNumber);
						FlurryAgent.logEvent("CallListingAgent", parameters);
            		}
                	else if(paramsProtocol.equals("http") || paramsProtocol.equals("https"))
					{
                		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkRef));
                		startActivity(intent);
					}
                }
                else if(protocol.equals("edit"))
                {
                	// The edit activity is resolved by name through BaseApplication.findClass and
                	// receives the listing as a Parcelable extra. If the class cannot be found,
                	// the error is logged and the link is dropped.
                	try
                    {
                		BaseApplication app = BaseApplication.getInstance();              		
                    	Class<?> clazz = app.findClass("activities.EditListingActivity");
                        Intent intent = new Intent(context, clazz);
                        intent.putExtra("com.aldevex.ANNOTATION", (Parcelable)annotation);
                        startActivity(intent);
                    }
                    catch (ClassNotFoundException e)
                    {
                        Log.e(LOG_TAG, "Unable to find ListingPhotosActivity.", e);
                    }
                }
                else if(protocol.equals("sms"))
                {
                	// Everything after the colon is used as the address, so "sms:5551234" gives
                	// "5551234", which is sent to the SMS/MMS viewer type.
                	int paramsStart = protEnd + 1;
                	String phoneNumber = url.substring(paramsStart);
                	
                	// Send the url to SMS/MMS Messaging intent
                	String smsToUri = "vnd.android-dir/mms-sms";
            		Intent sendToSms = new Intent(Intent.ACTION_VIEW);
            		sendToSms.setType(smsToUri);
            		sendToSms.putExtra("address", phoneNumber);
            		startActivity(sendToSms);
                }
                else if (protocol.equals("mailto"))
                {
					// Always shows a chooser. The full mailto URL, not just the address, is logged
					// as the agent email.
					Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));

					HashMap<String,String> parameters = setFlurryParams(annotation);
					parameters.put("Listing Agent Email",url);
					FlurryAgent.logEvent("EmailListingAgent", parameters);
                }
                else if (protocol.equals("setagent"))
                {
                	try
					{
                		String httpFormattedUrl = String.format("http%s", url.substring(protEnd));
						URL escapedUrl = new URL(httpFormattedUrl);
						String queryString = escapedUrl.getQuery();
						String[] params = queryString.split("&");
						
						for(String param : params)
						{
							try
							{
								String key = URLDecoder.decode(param.split("=")[0], "UTF-8");
								String val = URLDecoder.decode(param.split("=")[1], "UTF-8");
								
								if(key.equals("agent_id"))
								{
									String agentId = val;
									webFragmentListener.onAgentBrandSelected(agentId);
									
									HashMap<String, String> parameters = new HashMap<String, String>();
									parameters.put("Agent Id", val);
									if (agent != null)
									{
										parameters.put("Agent Name", agent.getName());
									}
									
									FlurryAgent.logEvent("AgentBrandingViaDirectory", parameters);
									
									break;
								}
							}
							catch (UnsupportedEncodingException e)
							{
								e.printStackTrace();
							}
						}
					}
					catch (MalformedURLException e)
					{
						e.printStackTrace();
					}
                }
                else if(protocol.equals("agents"))
				{
					try
					{
						// Same parsing as setagent, keyed on office_id; the first match opens the
						// agent list for that office.
						String httpFormattedUrl = String.format("http%s", url.substring(protEnd));
						URL escapedUrl = new URL(httpFormattedUrl);
						String queryString = escapedUrl.getQuery();
						String[] params = queryString.split("&");
						
						for(String param : params)
						{
							try
							{
								String key = URLDecoder.decode(param.split("=")[0], "UTF-8");
								String val = URLDecoder.decode(param.split("=")[1], "UTF-8");
								
								if(key.equals("office_id"))
								{
									String officeId = val;
									Intent agentList = new Intent(context.getApplicationContext(), AgentListActivity.class);
									agentList.putExtra("com.aldevex.OFFICEID", officeId);
									startActivity(agentList);
									break;
								}
							}
							catch (UnsupportedEncodingException e)
							{
								e.printStackTrace();
							}
						}
					}
					catch (MalformedURLException e)
					{

						Log.e(LOG_TAG, "MalformedURLException! Url: " + url);
					}
				}
                else if(protocol.equals("photos"))
				{
                	try
					{
                		BaseApplication app = BaseApplication.getInstance();
						Class<?> webActivity = app.findClass("activities.PropertyImageGalleryActivity");
						Intent intent = new Intent(context, webActivity);
						intent.putExtra("com.aldevex.ANNOTATION", (Parcelable)annotation);
						
						// use large images on xhdpi and denser screens
						DisplayMetrics metrics = new DisplayMetrics();
						getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
						
						ArrayList<String> urlList = new ArrayList<String>();
						
						// Falls back to parsing the link's own query when the listing has no
						// images or no image base URL is configured.
						if(annotation.getImageCount() > 0 && !TextUtils.isEmpty(appConfig.getString("mraPropertyImageBaseUrl")))
						{
							// A densityDpi of 320 (DENSITY_XHIGH) or more picks l2x; 240, for
							// example, picks m2x.
							String size = (metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH) ? "l2x" : "m2x";
							for(int x = 0; x < annotation.getImageCount(); x++)
							{
								urlList.add(annotation.getImageUrl(size, x));								
							}
						}
						else
						{
							urlList = getPhotosFromUrl(url);
						}
						
						
						intent.putStringArrayListExtra("com.aldevex.PHOTOS", urlList);
						
						// flurry logging
						Map<String, String> parameters = new HashMap<String, String>();
						parameters.put("mlsNumber", annotation.getMlsNumber());
						FlurryAgent.logEvent("ViewMorePhotos", parameters);
						
						startActivity(intent);
					}
					catch (ClassNotFoundException e)
					{
						Log.e(LOG_TAG, "Could not start picture viewer activity");
					}
				}
                else if(protocol.equals("photoupload"))
                {
                    // Opens the upload screen with the listing in an extras bundle under the same
                    // ANNOTATION key the other actions use.
                    Intent intent = new Intent(getContext(), ListingPhotosActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("com.aldevex.ANNOTATION", annotation);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                else if(protocol.equals("hsmortgagecalculator"))
                {
                    // Hands the listing to the parent activity's mortgage calculator listener set
                    // in onAttach.
                    mortgageListener.onMortgageCalculatorClicked(annotation);
                }
                else if(protocol.equals("geo"))
                {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
                }
                else if(protocol.equals("tel"))
            	{
                	// A plain tel: link dials directly with no text option, unlike launch:tel:,
                	// and logs the same CallListingAgent event.
                	int paramsStart = protEnd + 1;
                	String phoneNumber = url.substring(paramsStart);

                	PhoneHelper.callNumber(context, phoneNumber);

                	HashMap<String,String> parameters = setFlurryParams(annotation);
                	parameters.put("Listing Agent Number", phoneNumber);
                	FlurryAgent.logEvent("CallListingAgent", parameters);
            	}
                else if (protocol.startsWith("http"))
                {
                    // Covers both http and https. Request-a-showing and request-information pages
                    // are fetched by PageLoadTask with fetchRemote true, so the request carries
                    // the brand headers and, when logged in, the user's email and names. The
                    // returned HTML is loaded as data, and true is returned so the WebView does
                    // not also load it.
                    if (url.contains("requestashowing") || url.contains("requestinformation"))
                    {
                        HashMap<String, String> parameters = new HashMap<String, String>();
                        parameters.put("mlsNumber", annotation.getMlsNumber());

                        if (url.contains("requestashowing"))
                        {
                        	// shouldShowFooter receives the page kind here, after the YES call
                        	// above.
                        	shouldShowFooter("requestashowing");
							FlurryAgent.logEvent("RequestAShowingClicked", parameters);
                        }
                        else if (url.contains("requestinformation"))
                        {
                        	shouldShowFooter("requestinformation");
							FlurryAgent.logEvent("RequestInfoClicked", parameters);
                        }

                        // start an async task to load the content
                        PageLoadTask loadTask = new PageLoadTask();
                        loadTask.setFetchRemote(true);
                        loadTask.execute(url);

                        // Before API 13, a touch listener requests focus for the WebView on touch
                        // down and up when it lacks focus, and never consumes the event.
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
                        {
                            WebFragment.this.webView.setOnTouchListener(new View.OnTouchListener()
                            {
                                public boolean onTouch(View view, MotionEvent event)
                                {
                                    switch(event.getAction())
                                    {
                                        case MotionEvent.ACTION_DOWN:
                                        case MotionEvent.ACTION_UP:
                                            if (!view.hasFocus())
                                            {
                                                view.requestFocus();
                                            }
                                            break;
                                    }
                                    return false;
                                }
                            });
                        }
                    }
                    else if (appConfig.getFlag("mraOpenAgentSiteInBrowser") || openAgentSite)
                    {
                        // Either the brand flag or an openAgentSite page sends the link to an
                        // external browser.
                        Intent brower = new Intent(Intent.ACTION_VIEW);
                        brower.setData(Uri.parse(url));
                        startActivity(brower);
                    }
                    else
                    {
                        // Realist links open in a separate WebActivity while the fragment is
                        // attached. When it is detached, zoom is enabled and the link falls
                        // through to load in this WebView.
                        if(url.contains("realist"))
                        {
                        	FlurryAgent.logEvent("OpenRealistLDP");
                        	if(getActivity() != null)
                        	{
                        		// open realist LDP 
                        		Intent LDP = new Intent(WebFragment.this.getActivity(), WebActivity.class);
                        		LDP.putExtra("com.aldevex.URL", url);
                        		startActivity(LDP);
                        		
                        		return true;
                        	}
                        	else
                        	{
                        		WebFragment.this.webView.getSettings().setBuiltInZoomControls(true);
                        		WebFragment.this.webView.getSettings().setSupportZoom(true);
                        	}
                        }

                        // keep this data in the webview
                        String bookActShowing = "http://www.bookashowing.com/";
                        // Book-a-showing pages are only logged; like every other link reaching
                        // this point, they load in place.
                        if(url.contains(bookActShowing))
                        {
							FlurryAgent.logEvent("OpenBookAShowingLDP");
                        }
                        
                        return false;
                    }
                }
        	}
        	
        	// Reached by every branch that did not return, so custom schemes, youtube links,
        	// unknown schemes and the intercepted http cases all stay out of the WebView's own
        	// navigation.
        	return true;
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
        {
            // Stored credentials, which are empty strings when unset, are sent only to hosts that
            // isAppHost accepts; other hosts get the default WebViewClient handling.
            if (isAppHost(host))
            {
                handler.proceed(prefs.getString("username", ""), prefs.getString("password", ""));
            }
            else
            {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
        }
    }

    /**
     * Returns true when the host is the listing host or the host of a page this fragment was asked to load.
     */
    private boolean isAppHost(String host)
    {
        if (TextUtils.isEmpty(host))
        {
            return false;
        }

        String lowerHost = host.toLowerCase();
        if (lowerHost.equals("listinghost.example") || lowerHost.endsWith(".listinghost.example"))
        {
            return true;
        }

        // Otherwise the host must equal, ignoring case, the host of the URL or listing URL this
        // fragment was given.
        return hostMatches(url, lowerHost)
                || (annotation != null && hostMatches(annotation.getUrl(), lowerHost));
    }

    private boolean hostMatches(String pageUrl, String lowerHost)
    {
        if (TextUtils.isEmpty(pageUrl))
        {
            return false;
        }

        // URLs without a host, such as about:blank, parse to a null host and never match.
        String pageHost = Uri.parse(pageUrl).getHost();
        return pageHost != null && pageHost.toLowerCase().equals(lowerHost);
    }

    /**
     * This task executes the HTTP request required to retrieve the contents of a web page.
     */
    protected class PageLoadTask extends AsyncTask<String, Void, String>
    {
        /**
         * Set from the first argument in loadContent and reused by onContentLoaded on the
         * direct-load path.
         */
        private String url;
        /**
         * Built in loadContent; the same headers go with the URL when it is handed to the WebView.
         */
        private Map<String,String> requestHeaders = new HashMap<String, String>();
        /**
         * Stays null unless a remote fetch succeeds; onContentLoaded then takes the base URL from
         * its request.
         */
        private RequestResponsePair response;
        /**
         * False skips the network and lets the WebView load the URL; true fetches the page here
         * first.
         */
        private boolean fetchRemote = false;

        @Override
        protected String doInBackground(String... urls)
        {
            // Runs on a background thread; onPostExecute runs on the main thread, where the
            // WebView can be touched.
            return loadContent(urls);
        }

        @Override
        protected void onPostExecute(String content)
        {
            onContentLoaded(content);
        }
        
        public void setFetchRemote(boolean remote)
    	{
        	fetchRemote = remote;
    	}

        protected String loadContent(String... urls)
        {
        	// Only the first URL passed to execute is used.
        	this.url = urls[0];
        	
			// Brand headers come first. When logged in, the stored email and names are added, each
			// only if it is non-empty.
			requestHeaders = appConfig.buildHeaders(url);
			
			if(loggedIn)
			{
				String username = prefs.getString("username", null);
				if(!TextUtils.isEmpty(username))
				{
					requestHeaders.put("X-Email-Address", username);
				}
				
				String firstName = prefs.getString("firstName", null);
				if(!TextUtils.isEmpty(firstName))
				{
					requestHeaders.put("X-First-Name", firstName);
				}
				
				String lastName = prefs.getString("lasstName", null);
				if(!TextUtils.isEmpty(lastName))
				{
					requestHeaders.put("X-Last-Name", lastName);
				}
			}
            
            String content = null;
        	// Any IO, app-specific or argument error is printed and leaves content null, which
        	// onContentLoaded reports as a load error.
        	if(fetchRemote)
        	{ 
	            CookieHttpApi httpClient = new CookieHttpApi();

	            try
	            {
                	response = httpClient.fetchResponse(url, requestHeaders);
	                content = readStringFromResponse(response.getResponse());
	            }
	            catch (IOException ioe)
	            {
	                ioe.printStackTrace();
	            }
	            catch (AldeVexException mre)
	            {
	                mre.printStackTrace();
	            }
	            catch (IllegalArgumentException e)
				{
					e.printStackTrace();
				}
        	}
        	else
        	{
        		// NO_DATA is a marker, not page content: it tells onContentLoaded to load the URL
        		// directly.
        		content = "NO_DATA";
        	}
            
            return content;
        }

        protected void onContentLoaded(String content)
        {
            if (content != null)
            {
            	// Loads the URL directly for the marker or when no response was kept. Otherwise
            	// the fetched HTML is loaded with the request URI as both the base URL and the
            	// history URL, so relative links resolve against it.
            	if(content.equals("NO_DATA") || response == null)
            	{
            		webView.loadUrl(url, requestHeaders);
            	}
            	else
                {
            		String contentUrl = response.getRequest().getRequestLine().getUri();
            		webView.loadDataWithBaseURL(contentUrl, content, "text/html", "utf-8", contentUrl);
                }                
            }
            else
            {
                webFragmentListener.onWebLoadError(getString(R.string.error_loading_web_page));
            }
        }
    }
    
    private ArrayList<String> getPhotosFromUrl(String url)
    {
    	ArrayList<String> photos = new ArrayList<String>();
    	// looking for custom-scheme in the URL
    	// photos://?p1=val1&p2=val2etc
    	url = url.replace("photos://", "http://");
    	
    	try
		{
			// java.net.URL rejects unknown schemes with MalformedURLException, which is why the
			// scheme is swapped to http above; a parse error is printed and the list comes back
			// empty.
			URL escapedUrl = new URL(url);
			String queryString = escapedUrl.getQuery();
		
			// URL must have a query string and the query string must have at least
			// two URL parameters
			if (queryString != null && queryString.length() > 0 && queryString.contains("&")) {
				String[] params = queryString.split("&");
				for(int x = 0; x < params.length; ++x) {
					// only the odd-indexed parameters carry an encoded photo URL
					if(x % 2 != 0) {
						String key = params[x];
						// decode the URL parameter
						String photoUrl = URLDecoder.decode(key.split("=")[1], "UTF-8");
						photos.add(photoUrl);
					} 
				}
			}
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
    	
    	return photos;
    }
    
    private String readStringFromResponse(HttpResponse response) throws IOException
    {
        // Decodes the entity as UTF-8 whatever charset the response declares, appending one char
        // at a time until read returns -1. The reader is closed even when reading fails.
        InputStreamReader reader = new InputStreamReader(response.getEntity().getContent(), "UTF-8");

        StringBuffer buffer = new StringBuffer();
        int byteRead;

        try
        {
            while((byteRead = reader.read()) >= 0)
            {
                buffer.append((char)byteRead);
            }
        }
        finally
        {
            reader.close();
        }

        return buffer.toString();
    }
}
