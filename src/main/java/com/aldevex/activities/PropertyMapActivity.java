package com.aldevex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.os.StatFs;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.R;
import com.aldevex.activities.homespotter.HomeSpotterSplashActivity;
import com.aldevex.api.AgentFacade;
import com.aldevex.commute.CommuteTimeOverlayManager;
import com.aldevex.commutehelpers.NetworkUtil;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.favorites.CommuteTimeStore;
import com.aldevex.favorites.FavoriteEvent;
import com.aldevex.favorites.FavoritesListener;
import com.aldevex.favorites.FavoritesManager;
import com.aldevex.fragments.AccountFragment;
import com.aldevex.fragments.AgentListFragment;
import com.aldevex.fragments.BaseDialogFragment;
import com.aldevex.fragments.ClusterListFragment;
import com.aldevex.fragments.CommuteTimeFragment;
import com.aldevex.fragments.MapLegendFragment;
import com.aldevex.fragments.MraMapFragment;
import com.aldevex.fragments.PropertyListFragment;
import com.aldevex.fragments.RegistrationDialogFragment;
import com.aldevex.fragments.RequestInfoFragment;
import com.aldevex.fragments.SavedSearchesDialogFragment;
import com.aldevex.fragments.SearchCriteriaFragment;
import com.aldevex.fragments.SignInFragment;
import com.aldevex.fragments.VowDialogFragment;
import com.aldevex.maps.MapProvider;
import com.aldevex.maps.ValueHolder;
import com.aldevex.models.Agent;
import com.aldevex.models.CommuteTime;
import com.aldevex.overlay.OverlayFactory;
import com.aldevex.overlay.OverlayRenderer;
import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegionCenterSpan;
import com.aldevex.search.CoordinateRegionMinMax;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.search.GeoBounds;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.HomeOptions;
import com.aldevex.search.HomeOptions.SearchType;
import com.aldevex.search.IHomeAnnotation;
import com.aldevex.search.PropertyField;
import com.aldevex.search.PropertySearchManager;
import com.aldevex.search.PropertySearchListener;
import com.aldevex.search.SearchCriteriaBuilder;
import com.aldevex.search.SortField;
import com.aldevex.auth.SessionManager;
import com.aldevex.tasks.GeocodeTask;
import com.aldevex.util.AgentUtil;
import com.aldevex.util.DevToolTrigger;
import com.aldevex.util.EmailIntents;
import com.aldevex.util.ListingIntents;
import com.aldevex.util.LocationHelper;
import com.aldevex.util.MlsSearchHelper;
import com.aldevex.util.RateAppDialog;
import com.aldevex.widgets.AbsPropertyDetailsView;
import com.aldevex.widgets.ContactInfoView;
import com.aldevex.widgets.HorizontalSlidingPane;
import com.aldevex.widgets.ISlidingPane;
import com.aldevex.widgets.PageChangeListener;
import com.aldevex.widgets.PropertyGalleryGridView;
import com.aldevex.widgets.SearchBar;
import com.aldevex.widgets.WebImagePager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLException;

/**
 * The activity is the single listener for the map fragment and its tools, the list fragment,
 * search criteria and agent list fragments, the search service, the location helper, the search
 * bar and the commute overlay manager, so every one of those callbacks works on the fields
 * declared below.
 */
@SuppressWarnings("deprecation")
public class PropertyMapActivity extends BaseFragmentActivity implements
        CommuteTimeOverlayManager.OverlayListener, MraMapFragment.MapListener, MraMapFragment.MapToolListener,
        PropertyListFragment.PropertyListListener, SearchCriteriaFragment.SearchCriteriaListener, AgentListFragment.AgentListListener,
		PropertySearchListener,
		LocationHelper.LocationCallback, SearchBar.SearchBarListener {

	protected static final String TAG = PropertyMapActivity.class
			.getSimpleName();
	/**
	 * Fallback sort used whenever the criteria carry no first sort field: listing price, highest
	 * first.
	 */
	protected static final SortField DEFAULT_SORT = new SortField(
			PropertyField.PRICE.getName(), SortField.SortOrder.DESCENDING);
	/**
	 * Request codes for startActivityForResult. This class itself starts only the sign-in and
	 * commute-time requests for a result; onActivityResult dispatches on every code listed here,
	 * plus 1 and 1001.
	 */
	protected static final int ACTIVITY_SIGN_IN = 2;
	protected static final int ACTIVITY_QUICK_SEARCH = 3;
	protected static final int ACTIVITY_SAVED_SEARCHES = 4;
	protected static final int ACTIVITY_PROPERTY_SEARCH = 5;
	protected static final int ACTIVITY_COMMUTE_TIME = 6;
	/**
	 * Tag of the dialog that lists the units of a marker with no listing URL.
	 */
	protected static final String FRAGMENT_TAG_EXPANDED_LIST = "expanded_list_fragment";
    /**
     * Tag used to add the tablet commute fragment and to find it again after the activity is
     * recreated.
     */
    protected static final String FRAGMENT_TAG_COMMUTE = "commute";

	/**
	 * SATELLITE is not a separate fragment; it is the map fragment with satellite imagery switched
	 * on.
	 */
	protected enum PropertyViewType {
		MAP, SATELLITE, LIST
	};

	/**
	 * Polygons the user has drawn. onPolygonDrawn appends to the list, showPolygonDrawView(false)
	 * clears it, and searchForProperties copies it into the criteria of any search whenever it is
	 * not empty.
	 */
	protected ArrayList<CoordinateRegionPolygon> polygons = new ArrayList<CoordinateRegionPolygon>();

	/**
	 * Latest result set as it is displayed; in map search mode it holds only the listings inside
	 * the visible region. It stays null until the first search completes, and onResume refreshes
	 * the views only when it is non-null.
	 */
	protected List<IHomeAnnotation> annotations;
	/**
	 * Total count reported by the search service; downloadMoreProperties compares it with
	 * getAnnotationCount to decide whether another page exists.
	 */
	protected int totalResultCount;
	protected PropertyViewType currentViewType = PropertyViewType.MAP;
	/**
	 * Criteria of the current search. Category, saved-search, account and criteria callbacks
	 * replace it outright, while the location, draw-tool and geocode handlers change it in place.
	 */
	protected FilterCriteria filterCriteria;
	protected FavoritesManager favoritesManager;
	private FavoritesListener favoritesListener;
	/**
	 * Builds the preview balloon view for a selected marker; showPinPreviewBubble does nothing
	 * while it is null.
	 */
	protected OverlayRenderer overlayRenderer;
	protected SharedPreferences prefs;
	protected BrandConfig brandConfig;
	protected LocationHelper locationHelper;
	/**
	 * Draws and clears commute-time regions; it also listens to the shared preferences that hold
	 * the stored commute times.
	 */
	protected CommuteTimeOverlayManager commuteManager;
	/**
	 * Label of the active search category, put back on the category button after draw mode is
	 * left.
	 */
	protected String searchCategory;
	protected ContactInfoView contactInfoView;
	// dynamic content
	protected ISlidingPane slidingPane;
	/**
	 * Tablet pane that hosts propertyDetailsView; expandProperty opens it and the back key, close
	 * button or a background tap closes it.
	 */
	protected HorizontalSlidingPane overlayPane;
	protected ViewGroup fragmentContainer;
	protected AbsPropertyDetailsView propertyDetailsView;
	protected AgentListFragment agentListFragment;
	protected PropertyListFragment listFragment;
	protected MraMapFragment mapFragment;
	protected CommuteTimeFragment commuteFragment;
	protected View loadingView;
	protected SearchBar searchBar;
	/**
	 * Marker that was selected before the activity was recreated; the next completed search
	 * reselects it and then clears it.
	 */
	protected IHomeAnnotation pendingAnnotation;
	/**
	 * Exists only when a fresh setup creates a map of type GOOGLE_MAPS_V1. It is registered for
	 * the local "onBackPressed" broadcast in onResume and unregistered in onPause.
	 */
	protected BroadcastReceiver backPressReceiver;

    // search category and tab buttons
    protected Button searchCategoryButton;
    protected Button listButton;
    protected Button mapButton;
    protected Button searchCriteriaButton;
    protected Button commuteTimeButton;
    protected Button homeSpotterButton;

    // draw tool buttons
    protected View drawToolButtons;
    protected View drawToolButton;
    protected View drawToolApplyButton;
    protected View drawToolListButton;
    protected View drawToolClearButton;
    protected View drawToolCancelButton;

	/**
	 * Layout generation taken from brand configuration. Branches compare it against 1 and 2 to
	 * choose button styling, the balloon layout, tablet panes and toast behaviour.
	 */
	protected int interfaceVersion = 0;
	/**
	 * Map center at which the last movement-triggered search ran; onMapViewChanged measures new
	 * centers against it.
	 */
	protected Coordinate mapCenterCoordinate;
	/**
	 * Degree spans used whenever the map is centered on a single point, such as a location fix or
	 * a criteria center.
	 */
	protected double latitudeSpan;
	protected double longitudeSpan;
	/**
	 * Zoom level at which the last movement-triggered search ran.
	 */
	protected float lastZoomLevel;
	/**
	 * Milliseconds timestamp of the last search call; onResume re-runs the search once it is more
	 * than 15 minutes old.
	 */
	protected long lastSearchTime = 0L;
	/**
	 * Throttle state for showToastMessage: the nanoTime of the last toast shown and its text.
	 */
	protected long lastToastTime = 0L;
	protected String lastToastMessage = "";
	protected boolean showFavoriteIcon = false;
	protected boolean showPriceOnMarker = false;
	/**
	 * True while continuous location updates are wanted. start/stopLocationTracking change it only
	 * when the state really changes, and onPause stops the updates without clearing it so that
	 * onResume can request them again.
	 */
	protected boolean locationTracking;
	/**
	 * Becomes true once the map has been placed, whether by configuration, a location fix or the
	 * user. While false, onResume calls initializeMapLocation and the "no results" and "too many
	 * results" toasts are suppressed.
	 */
	protected boolean mapLocationInitialized;
	/**
	 * Gates toasts and view switching; onPause clears it, onResume sets it, and onCreate clears it
	 * when it sends the user to agent login.
	 */
	protected boolean resumed;
	/**
	 * Counts listing detail screens opened from the map or list on phones; nothing in this class
	 * reads it.
	 */
	protected int openCount = 0;
	protected boolean commuteInrixEnabled;
	protected boolean commuteWalkScoreEnabled;
	/**
	 * Chooses colored label markers over drawable-resource markers in addMarkerToMapFragment.
	 */
	protected boolean useDynamicMarkerColors = false;
	/**
	 * Cached copy of the "loggedIn" preference; setFavoritePlace and onYourAccountClicked read it
	 * again before using it.
	 */
	protected boolean loggedIn = false;
	protected boolean tabletMode;
	/**
	 * Sliding pane anchor recorded by expandProperty before it widens the pane, so that closing
	 * the details overlay can return to it.
	 */
	protected int previousAnchorIndex;

	/**
	 * Setup runs in a fixed order: configuration flags, favorites listener, footer styling,
	 * criteria, fragments, buttons, initial view, then the optional draw tool, commute time,
	 * category button and tablet views. Later steps read fields set by earlier ones.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.property_map);
		BaseApplication propertyMapApp = BaseApplication.getInstance();
		tabletMode = propertyMapApp.isTablet();
		brandConfig = BrandConfig.getInstance();

		// Set early so that the showPropertyView call further down actually switches fragments; it
		// is cleared again when the agent login screen is started, which makes showPropertyView
		// return early.
		this.resumed = true;
		// When the brand restricts the app to agents and no agent is logged in, the login screen
		// is started but the rest of the setup still runs.
		if (brandConfig.getBoolean("mraAgentAccessOnly")) {
			SessionManager sessionManager = SessionManager.getInstance();
			if (!sessionManager.getLoginResult().isAgentLoggedIn()) {
				startAgentLoginActivity();
				resumed = false;
			}
		}

		// Read once here; the value decides several layout branches for the life of the activity.
		interfaceVersion = brandConfig.getInt("mraAppInterfaceVersion");
		// Both spans fall back to 0.01 degrees when the brand sets no value.
		this.latitudeSpan = brandConfig.getDoubleOrDefault(
				"mraMapSearchLatitudeSpan", 0.01);
		this.longitudeSpan = brandConfig.getDoubleOrDefault(
				"mraMapSearchLongitudeSpan", 0.01);
		commuteInrixEnabled = brandConfig
				.getBoolean("mraEnableCommuteTimeInrix");
		commuteWalkScoreEnabled = brandConfig
				.getBoolean("mraEnableCommuteTimeWalkScore");

		// determine which map domain-specific properties to show
		Bundle bundle = brandConfig.getBundle("mraMapPropertyMarkers");
		if (bundle != null) {
			showFavoriteIcon = bundle.getBoolean("showFavoriteIconOnMarker");
			showPriceOnMarker = bundle.getBoolean("showPriceOnMarker");
		}

		useDynamicMarkerColors = brandConfig
				.getBoolean("mraUseDynamicMarkerColors");

		// The activity is both the context and the callback, so fixes arrive in onLocationUpdate
		// and onLocationTimeout.
		this.locationHelper = new LocationHelper(this, this);
		this.locationTracking = false;
		this.mapLocationInitialized = false;
		// The starting center is the market zoom region's center; onMapViewChanged overwrites it
		// each time movement triggers a search.
		CoordinateRegionCenterSpan defaultMapRegion = brandConfig
				.getCenterSpanRegion("mraMarketZoomRegion");
		this.mapCenterCoordinate = new Coordinate(
				defaultMapRegion.getCenterLatitude(),
				defaultMapRegion.getCenterLongitude());
		// Interface versions above 0 use the second balloon layout for marker previews.
		this.overlayRenderer = OverlayFactory.createOverlay(this, brandConfig,
				"mraMapOverlayFieldList");
        if (interfaceVersion > 0) overlayRenderer.inflateBalloonLayout(R.layout.balloon_map_property_v2);
		// Mode 0 is Context.MODE_PRIVATE; the same preferences file holds login state, agent
		// colors and the stored commute times.
		this.prefs = getSharedPreferences("APP_PREFS", 0);
		this.loggedIn = prefs.getBoolean("loggedIn", false);
        favoritesManager = FavoritesManager.getInstance();
		// Only failures are acted on: the details favorite button is reset and a toast explains
		// the error; successful changes need no handling here.
		favoritesListener = new FavoritesListener() {

			@Override
			public void failedWithError(Exception e) {
                String message;
                // On tablets an "inactive" message (any letter case) maps to a string resource; a
                // null message simply fails this comparison. The project's own exception type
                // shows its message as it is, and any other error gets a generic text.
                if (tabletMode && "inactive".equalsIgnoreCase(e.getMessage())) {
                    message = getString(R.string.inactive_favorites_error);
                } else if (e instanceof AldeVexException) {
					message = e.getMessage();
				} else {
					message = "There was an error with saving/removing this property from your Favorites";
				}

                // update the favorite button back to unfavorite
                if (propertyDetailsView != null) {
                    // Always passes false, so the button shows the listing as not favorited after
                    // any failure.
                    propertyDetailsView.updateFavoriteButton(false);
                }

				Toast.makeText(PropertyMapActivity.this, message,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void favoritesModified(Object obj) {
			}
		};
		// Paired with removeListener in onDestroy so the shared manager stops calling back into a
		// destroyed activity.
		favoritesManager.addListener(favoritesListener);

		// map footer background
		View footer = findViewById(R.id.map_footer);
		if (footer != null) {
			GradientDrawable drawable = brandConfig
					.createThemeGradient("backgroundGradient");
			if (brandConfig.getBoolean("mraUseBrandedAgentForColor")
					&& !TextUtils.isEmpty(prefs.getString("agentHeaderColor", ""))) {
				// Uses the stored agent color; without one the theme gradient applies.
				int color = Color.parseColor(prefs.getString(
						"agentHeaderColor", ""));
				footer.setBackgroundColor(color);
			} else if (drawable != null) {
				footer.setBackgroundDrawable(drawable);
			}
		}

		// find the loading indicator
		this.loadingView = findViewById(R.id.loader);

		// process intent extras first to get filter criteria
		getParameters(getIntent());
		
		// On tablets, criteria saved before recreation take precedence over the intent; if none
		// were saved, the criteria kept by the application are used.
		if (tabletMode && savedInstanceState != null) {
			filterCriteria = (FilterCriteria) savedInstanceState.getParcelable("com.aldevex.FILTER_CRITERIA");
			if (filterCriteria == null) {
				filterCriteria = propertyMapApp.getFilterCriteria();
			}
		}
		
		// Fragments must exist before the buttons and showPropertyView run, since both dereference
		// mapFragment and listFragment.
		setupFragments(savedInstanceState);
		setupActivityButtons();

        // A LIST search type opens on the list; every other type opens on the map.
        if (filterCriteria.getLocationSearchType() == HomeOptions.SearchType.LIST) {
            currentViewType = PropertyViewType.LIST;
        } else {
            currentViewType = PropertyViewType.MAP;
        }
        showPropertyView(currentViewType);

		// initialize draw tool if enabled
		if (brandConfig.getBoolean("mraEnableDrawingTool")) {
			setupDrawToolButtons();
		}

		// initialize commute time if enabled
		if (commuteInrixEnabled || commuteWalkScoreEnabled) {
			setupCommuteTime(savedInstanceState);
		}

		if (interfaceVersion >= 1) {
			setupSearchCategoryButton();
		}
		
		// Tablet views come last because restoreSavedInstanceState uses slidingPane, searchBar and
		// overlayPane, which setupTabletViews assigns.
		if (tabletMode) {
			setupTabletViews();
			restoreSavedInstanceState(savedInstanceState);
		}
	}

	/**
	 * State is saved only on tablets. It covers pane anchors, the details overlay, satellite mode,
	 * the criteria, the serialized commute manager, drawn polygons, current annotations and the
	 * selected marker.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outSate) {
		super.onSaveInstanceState(outSate);
		
		// only used by tablet devices
		if (tabletMode) {
			// Restored through a 50 ms delayed runnable in restoreSavedInstanceState.
			outSate.putInt("expandingDrawerAnchor", slidingPane.getCurrentAnchorIndex());
			// Stored without the map page that leads the gallery outside interface 2; the restore
			// path passes this value straight to expandProperty.
			outSate.putInt("propertyOverlayImageIndex", propertyDetailsView.getCurrentImageIndex() - (interfaceVersion != 2 ? 1 : 0));
			outSate.putBoolean("mapLocationInitialized", mapLocationInitialized);
			outSate.putBoolean("mapLocationSatellite", mapFragment.isSatelliteEnabled());
			outSate.putBoolean("savedPropertiesSearch", searchBar.isSearchDisabled());
			outSate.putParcelable("com.aldevex.FILTER_CRITERIA", filterCriteria);
			
			if (propertyDetailsView != null && overlayPane != null) {
				outSate.putBoolean("propertyOverlayShown", overlayPane.isPaneOpen());
				outSate.putParcelable("propertyOverlayAnnotation", propertyDetailsView.getAnnotation());
				outSate.putString("propertyOverlayUrl", propertyDetailsView.getUrl());
			}
			
			// also save the commute time manager if enabled
			if (commuteInrixEnabled || commuteWalkScoreEnabled) {
				// The manager stops listening to preferences before it is serialized; onResume
				// registers it again.
				prefs.unregisterOnSharedPreferenceChangeListener(commuteManager);
				outSate.putSerializable("commuteTimeOverlayManager", commuteManager);
				// setupCommuteTime reads this flag to hide the restored commute fragment again.
				outSate.putBoolean("commuteTimeOverlayControlsHidden", commuteFragment != null && commuteFragment.isHidden());
			}

			// save any manually-drawn regions the user may have drawn
			if (polygons != null && !polygons.isEmpty()) {
				outSate.putParcelableArrayList("mapPolygonArea", polygons);
			}

			// persist current annotations and save the selected map marker
			// for restoration if the app is killed
			if (annotations != null) {
				// Copied into an ArrayList because the Bundle only accepts that type for
				// parcelable lists.
				outSate.putParcelableArrayList("mapAnnotations", new ArrayList(annotations));
			}
			// The selected marker's value is cast to HomeAnnotation so it can be stored as a
			// Parcelable.
			ValueHolder selectedMarker = mapFragment.getSelectedMarker();
			if (selectedMarker != null) {
                outSate.putParcelable("selectedAnnotation", (HomeAnnotation) selectedMarker.getValue());
			}
		}
	}
	
	/**
	 * Fields are restored immediately, but anything that needs laid-out panes or the map is
	 * deferred to a runnable posted with a 50 ms delay.
	 */
	protected void restoreSavedInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// restore the current slider anchor point and property query (tablet only)
			mapLocationInitialized = savedInstanceState.getBoolean("mapLocationInitialized", false);
			pendingAnnotation = (IHomeAnnotation) savedInstanceState.getParcelable("selectedAnnotation");

			// A saved-properties search is not replayed from stored results; it runs again with
			// the restored criteria.
			if (filterCriteria != null && savedInstanceState.getBoolean("savedPropertiesSearch", false)) {
				searchBar.setSearchText("My Saved Properties", false);
				stopLocationTracking();
				searchForProperties();
			}

			// gather anchor and overlay info for recreating activity
			final int anchorIndex = savedInstanceState.getInt("expandingDrawerAnchor");
			final int imageIndex = savedInstanceState.getInt("propertyOverlayImageIndex", 0);
			final boolean propertyOverlayShowing = savedInstanceState.getBoolean("propertyOverlayShown", false);
			final boolean satelliteEnabled = savedInstanceState.getBoolean("mapLocationSatellite", false);
			final String url = DevToolTrigger.applyDevUrlOverride(savedInstanceState.getString("propertyOverlayUrl"));
			final IHomeAnnotation annotation = (HomeAnnotation) savedInstanceState.getParcelable("propertyOverlayAnnotation");
			final ArrayList<CoordinateRegionPolygon> polygonArea = savedInstanceState.getParcelableArrayList("mapPolygonArea");
			// Raw list as stored by onSaveInstanceState; assigned to annotations only when the
			// pane was open.
			final List restored = savedInstanceState.getParcelableArrayList("mapAnnotations");

			// allow some initiation to finish
			final Handler handler = new Handler();
			// The values above are captured in final locals because the runnable reads them after
			// this method has returned.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// re-populate the listing screen if it was previously expanded
					if (anchorIndex > 0) {
						// restore the annotations
						if (restored != null) {
							// Anchor 0 means the pane was closed, so restored results are pushed
							// to the list only when the pane was open.
							PropertyMapActivity.this.annotations = restored;
							displayPropertyCount(annotations.size());
							updatePropertyListFragment(annotations, true);
						}

						// The pane is reopened after the list is filled, so it opens onto
						// populated content.
						slidingPane.openToAnchor(anchorIndex);
					}

					// re-expand the overlay property view
					if (propertyOverlayShowing && annotation != null) {
						// imageIndex was stored already adjusted for the leading map page, so it
						// is passed on unchanged.
						expandProperty(annotation, imageIndex, url);
					}

					// enable the map's satellite view
					if (mapFragment != null && satelliteEnabled) {
						showPropertyView(PropertyViewType.SATELLITE);
					}

					// restore manually-drawn polygon draw
					if (polygonArea != null && !polygonArea.isEmpty()) {
						polygons = polygonArea;
						// For unbounded searches the drawn polygons are replayed by clicking
						// Apply, which zooms to them, redraws them and starts a search.
						if (!filterCriteria.isBoundedSearch()) {
							drawToolButtons.setVisibility(View.VISIBLE);
							showPolygonDrawView(true);
							drawToolApplyButton.performClick();
						}
					}

					// update commute times
					if (commuteInrixEnabled || commuteWalkScoreEnabled) {
						// false is passed through as the remove flag of each loadOverlayState
						// call.
						loadCommuteTimes(false);
					}
				}
			}, 50);
		}
	}

	/**
	 * Reattaches everything onPause detached, positions the map on first use, and refreshes
	 * results that are stale or whose favorite state may have changed.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the null assignment in onPause.
		if (mapFragment != null) {
            mapFragment.setToolListener(this);
        }

		// prompt the user to rate the app if they have been using it a while
		Integer days = brandConfig.getInt("mraDaysUntilAskToRateApp");
		// The rate prompt is considered only when the brand configures a positive number of days.
		if (days > 0) {
			RateAppDialog.showRateDialogIfDue(this, days);
		}

		((BaseApplication) getApplicationContext()).getSearchService()
				.setListener(this);	
		// Paired with setCompassEnabled(false) in onPause.
		mapFragment.setCompassEnabled(true);		


		// The map is positioned only once; later resumes just restart tracking if it was active
		// when the activity paused.
		if (!mapLocationInitialized) {
			initializeMapLocation();
		} else if (locationTracking) {
			mapFragment.setMyLocationSelected(true);
			locationHelper.requestUpdates();
		}

		// Skipped until a search has completed and filled annotations.
		if (this.annotations != null) {
			// For favorites-only searches, listings that stopped being favorites while the screen
			// was away are dropped.
			if (filterCriteria.getBooleanValue(PropertyField.FAVORITE)) {
				this.annotations = updateFavoriteProperties(this.annotations);
			}

			// Markers and rows are redrawn whenever favorite state can affect them: in a favorites
			// search, or when markers carry a favorite icon.
			if (filterCriteria.getBooleanValue(PropertyField.FAVORITE)
					|| showFavoriteIcon) {
				updatePropertyMapFragment(this.annotations);
				updatePropertyListFragment(this.annotations, true);
				displayPropertyCount(this.annotations.size());
			}

			// 15 * 60 * 1000 = 900000 ms, so a result set 16 minutes old triggers a new search and
			// one 10 minutes old does not.
			long timeDifference = System.currentTimeMillis() - lastSearchTime;
			if (timeDifference > 15 * 60 * 1000)
				searchForProperties();
		}

		// indicate that the UI is ready for toast messages and dialogs
		this.resumed = true;

        // Re-registers the commute manager that onSaveInstanceState unregistered.
        if (commuteInrixEnabled || commuteWalkScoreEnabled) {
            prefs.registerOnSharedPreferenceChangeListener(commuteManager);
        }

        // Only set up for the GOOGLE_MAPS_V1 provider; the receiver forwards the broadcast to
        // onBackPressed.
        if (backPressReceiver != null) {
            LocalBroadcastManager.getInstance(this).registerReceiver(backPressReceiver, new IntentFilter("onBackPressed"));
        }
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Updates stop, but locationTracking keeps its value so onResume can request them again.
		if (locationHelper != null) {
			locationHelper.stopUpdates();
		}
		// Tool listener, location marker, compass and traffic are switched off, and the visible
		// region is stored in the application, where the LAST_MAP case of initializeMapLocation
		// reads it back.
		if (mapFragment != null) {
			// The cast picks the tool-listener overload of setToolListener when passing null.
			mapFragment.setToolListener((MraMapFragment.MapToolListener) null);
			mapFragment.setMyLocationSelected(false);
			mapFragment.setCompassEnabled(false);
			mapFragment.setTrafficEnabled(false);
			((BaseApplication) getApplicationContext()).setMapRegion(mapFragment.getVisibleRegion());
		}
		// Keeps map-mode criteria in the application before the activity may be stopped.
		saveSearchCriteria();
		// indicate that the UI is not ready for toast messages and dialogs
		this.resumed = false;

        if (backPressReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(backPressReceiver);
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without this, the manager obtained through FavoritesManager.getInstance() would keep
		// calling the listener of a destroyed activity.
		favoritesManager.removeListener(favoritesListener);
	}

	/**
	 * Sets filterCriteria from an intent; onActivityResult reuses it with result data. A search
	 * intent with a query builds a list search by MLS number; otherwise a criteria parcel in the
	 * extras replaces the field. If the extras exist but hold no criteria, the field becomes fresh
	 * default criteria; if there are no extras and no search action, the previous criteria are
	 * kept.
	 */
	protected void getParameters(Intent intent) {
		Bundle params = intent.getExtras();
		// The query must be present as well as the ACTION_SEARCH action.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())
				&& intent.hasExtra(SearchManager.QUERY)) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			filterCriteria = FilterCriteria.createDynamicFilterCriteria();
			filterCriteria.setDefaultValues();
			filterCriteria.setLocationSearchType(HomeOptions.SearchType.LIST);
			filterCriteria.setMapSearchMode(false);
			filterCriteria.setMlsNumber(query);
		} else if (params != null) {
			// A missing parcel yields null here, which the check below replaces.
			filterCriteria = (FilterCriteria) params.getParcelable("com.aldevex.FILTER_CRITERIA");
		}
		// The fallback criteria are created without setDefaultValues, unlike the search-intent
		// branch.
		if (filterCriteria == null) {
			Log.e(TAG,
					"No search criteria passed to property map activity. Using default criteria");
			filterCriteria = FilterCriteria.createDynamicFilterCriteria();
		}
	}

	/**
	 * New fragments are created on a fresh start; after recreation the FragmentManager has already
	 * restored them, so they are only looked up by their "map" and "list" tags.
	 */
	protected void setupFragments(Bundle savedInstanceState) {
		FragmentManager fm = getSupportFragmentManager();

		// Applied to the list fragment on both paths.
		SortField sortField = filterCriteria.getSortField(0);
		if (sortField == null) {
            sortField = DEFAULT_SORT;
        }

		// savedInstanceState is null only on a fresh start.
		if (savedInstanceState == null) {
            MapProvider.MapProviderType mapType = MapProvider.getMapProviderType(this);
			this.mapFragment = MapProvider.createFragment(mapType);
			this.listFragment = createPropertyListFragment();
			listFragment.setSortField(sortField);

			// standard layouts use 2 fragments; other layouts may use 1
			fragmentContainer = (ViewGroup) findViewById(R.id.fragment_container);

			// Layouts with separate map and list containers show both fragments; a single shared
			// container starts with the list hidden until LIST view is chosen.
			if (fragmentContainer == null) {
                fm.beginTransaction()
						.add(R.id.property_map_fragment, mapFragment, "map")
						.add(R.id.property_list_fragment, listFragment, "list")
						.show(mapFragment)
						.show(listFragment)
						.commit();
			} else {
                fm.beginTransaction()
						.add(R.id.fragment_container, mapFragment, "map")
						.add(R.id.fragment_container, listFragment, "list")
						.hide(listFragment)
						.commit();
			}

            // Only the V1 map provider gets the broadcast relay for the back key.
            if (mapType == MapProvider.MapProviderType.GOOGLE_MAPS_V1) {
                // create broadcast receiver to enable back press calls
                backPressReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent.getBooleanExtra("onBackPressed", false)) onBackPressed();
                    }
                };
            }
		} else {
		    // On this path backPressReceiver stays null, so onResume registers nothing.
		    mapFragment = (MraMapFragment) fm.findFragmentByTag("map");
            mapFragment.onPauseMap();
		    listFragment = (PropertyListFragment) fm.findFragmentByTag("list");
            listFragment.setSortField(sortField);
		}
	}

	/**
	 * Looks up a class through BaseApplication.findClass and builds it with its public no-argument
	 * constructor. Any exception, including a failed cast, is logged and the plain
	 * PropertyListFragment is used instead, so the method never returns null.
	 */
	protected PropertyListFragment createPropertyListFragment() {
		PropertyListFragment fragment;
		try {
			Class<?> clazz = BaseApplication.getInstance().findClass(
					"fragments.PropertyListFragment");
			fragment = (PropertyListFragment) clazz.getConstructor()
					.newInstance();
		} catch (Exception e) {
			Log.e(TAG, "Could not create dynamic property list fragment");
			fragment = new PropertyListFragment();
		}
		return fragment;
	}

	/**
	 * Each button may be missing from the layout, hence the null checks before every use.
	 */
	protected void setupActivityButtons() {

		this.listButton = (Button) findViewById(R.id.btn_list);
        this.searchCriteriaButton = (Button) findViewById(R.id.btn_search_criteria);
		this.mapButton = (Button) findViewById(R.id.btn_map);
		this.homeSpotterButton = (Button) findViewById(R.id.btn_home_spotter);

        View infoButton = findViewById(R.id.btn_info);
		// initialize interface 0 buttons
		if (interfaceVersion < 1) {
			// On interface 0 the text color is the stored agent text color (white when none is
			// stored), overridden by the brand theme header color whenever getInt reports a
			// non-zero value.
			int color = Color.parseColor(prefs.getString(
					"agentTextColor", "#ffffff"));
			if (brandConfig.getInt("headerTextColor") != 0)
				color = brandConfig.getThemeInt("headerTextColor");

			if (listButton != null) {
				listButton.setTextColor(color);
				listButton.setBackgroundDrawable(brandConfig.createButtonBackground());
			}
			if (mapButton != null) {
				mapButton.setTextColor(color);
				mapButton.setBackgroundDrawable(brandConfig.createButtonBackground());
			}
			if (homeSpotterButton != null) {
				homeSpotterButton.setTextColor(color);
				homeSpotterButton.setBackgroundDrawable(brandConfig.createButtonBackground());
			}
		}

		// tab listeners
		if (listButton != null) {
			listButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    onListViewButtonClick();
                }
            });
		}
		if (mapButton != null) {
			mapButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    onMapViewButtonClick();
                }
            });
		}
		if (homeSpotterButton != null) {
            homeSpotterButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    onHomeSpotterClicked();
                }
            });
		}
		// A long press shows the app version (debug mode); a short press shows the map legend.
		if (infoButton != null) {
			infoButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View v) {
                    onInfoButtonClick(v, true);
                    return true;
                }
            });
			infoButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    onInfoButtonClick(v, false);
                }
            });
		}
		if (searchCriteriaButton != null) {
            setupSearchCriteriaButton(searchCriteriaButton);
		}
	}

	/**
	 * Only the first button is null-checked; apply, cancel, clear and list are dereferenced
	 * directly, so a layout that enables the draw tool must contain all of them.
	 */
	protected void setupDrawToolButtons() {
		// parent wrapper for the draw tool buttons
		this.drawToolButtons = findViewById(R.id.draw_tool_buttons);

		// first button opens draw functionality
		this.drawToolButton = findViewById(R.id.btn_map_draw_tool);
		if (drawToolButton != null) {
			drawToolButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    onDrawToolButtonClicked(v);
                }
            });
		}
		// apply button triggers search for drawn area
		this.drawToolApplyButton = findViewById(R.id.btn_draw_tool_apply);
		drawToolApplyButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onDrawToolApplyButtonClick(v);
            }
        });

		// cancel draw function button
		this.drawToolCancelButton = findViewById(R.id.btn_draw_tool_cancel);
		drawToolCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onDrawToolCancelButtonClick(v);
            }
        });

		// clear current drawn polygon
		this.drawToolClearButton = findViewById(R.id.btn_draw_tool_clear);
		drawToolClearButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onDrawToolClearButtonClick(v);
            }
        });

		// take user to list view
		this.drawToolListButton = findViewById(R.id.btn_draw_tool_list);
		// Tablets keep the draw-tool list button hidden; onDrawToolApplyButtonClick likewise shows
		// it only on phones.
		if (tabletMode) {
			drawToolListButton.setVisibility(View.GONE);
		}
		drawToolListButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onDrawToolListButtonClick(v);
            }
        });
	}

	/**
	 * Reuses the commute manager serialized in onSaveInstanceState when one was saved, otherwise
	 * creates one, then wires it to this activity and to the preferences. Tablets get a hidden
	 * commute fragment; phones get a button that opens the commute list screen.
	 */
	protected void setupCommuteTime(Bundle savedInstanceState) {

		// if the activity is being recreated, restore commute manager
		if (savedInstanceState != null) {
			// Present only when the tablet path saved it; on phones this yields null and a new
			// manager is built below.
			commuteManager = (CommuteTimeOverlayManager) savedInstanceState.getSerializable("commuteTimeOverlayManager");
		}

		// create a new commute time manager if one does not already exist
		if (commuteManager == null) {
			this.commuteManager = new CommuteTimeOverlayManager(
					this,
					commuteInrixEnabled,
					commuteWalkScoreEnabled);
		}

		// Set on both paths, since a deserialized manager must be pointed at the current activity
		// for applyState, clearState and the progress callbacks.
		commuteManager.setCommuteTimeOverlayListener(this);

		// register the commute manager as a shared preference listener
		this.prefs.registerOnSharedPreferenceChangeListener(commuteManager);

		// add commute fragment and hide it
		if (tabletMode) {
			// The fragment is added only on a fresh start; after recreation it is found again by
			// FRAGMENT_TAG_COMMUTE.
			if (savedInstanceState == null) {
				this.commuteFragment = new CommuteTimeFragment();
				// Only layouts with separate containers have a commute slot; with a single shared
				// container no fragment is added and commuteFragment stays null.
				if (fragmentContainer == null) {
				    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.add(R.id.commute_time_fragment, commuteFragment, FRAGMENT_TAG_COMMUTE).hide(commuteFragment);
					ft.commit();
				} else {
					// not implemented for all themes yet
					Log.w(TAG, "COMMUTE TIME NOT IMPLEMENTED FOR THIS THEME");
				}
			} else {
				commuteFragment = (CommuteTimeFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_COMMUTE);
                // The saved flag decides whether the restored fragment is hidden again.
                if (savedInstanceState.getBoolean("commuteTimeOverlayControlsHidden")) {
                    getSupportFragmentManager().beginTransaction().hide(commuteFragment).commit();
                }
			}
		} else {
			// Phones show a commute button, and its separator, only when the layout contains them.
			this.commuteTimeButton = (Button) findViewById(R.id.btn_commute_time);
			if (commuteTimeButton != null) {
				View commuteTimeSeparator = findViewById(R.id.btn_commute_time_separator);
				if (commuteTimeSeparator != null) {
					commuteTimeSeparator.setVisibility(View.VISIBLE);
				}
				commuteTimeButton.setVisibility(View.VISIBLE);
				commuteTimeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startCommuteTimeActivity();
					}
				});
			}
		}
	}

	/**
	 * Interface 0 also styles the button like the other header buttons and hides it, with its
	 * spacer, for searches it cannot refine. The click listener is attached in every case.
	 */
	protected void setupSearchCriteriaButton(Button button) {
		if (interfaceVersion < 1) {
			int color = Color.parseColor(prefs.getString(
					"agentTextColor", "#ffffff"));
			if (brandConfig.getInt("headerTextColor") != 0)
				color = brandConfig.getThemeInt("headerTextColor");
			button.setTextColor(color);
			button.setBackgroundDrawable(brandConfig.createButtonBackground());

			String agent = filterCriteria.getAgent();
			boolean hideButton = false;
			// Hidden for a list search by MLS number outside map mode, for a search tied to an
			// agent, or for a favorites-only search.
			hideButton = (!filterCriteria.isMapSearchMode()
					&& filterCriteria.getLocationSearchType() == HomeOptions.SearchType.LIST
					&& !TextUtils.isEmpty(filterCriteria.getMlsNumber()));
			hideButton = hideButton || (agent != null && agent.length() > 0);
			hideButton = hideButton || filterCriteria.isFavoritesOnly();
			// The visibility check keeps the spacer from being looked up again once the button is
			// already gone.
			if (hideButton && button.getVisibility() != View.GONE) {
				button.setVisibility(View.GONE);
				View searchButtonSpacer = findViewById(R.id.button_spacer);
				if (searchButtonSpacer != null) {
					searchButtonSpacer.setVisibility(View.GONE);
				}
			}
		}
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSearchCriteriaButtonClick();
			}
		});
	}

	/**
	 * Sets up the tablet agent list pane and the contact info footer, which lets the user open
	 * that pane or remove the current agent.
	 */
	protected void setupTabletFragments() {

		final HorizontalSlidingPane agentPane = (HorizontalSlidingPane) findViewById(R.id.agent_sliding_pane);

		// initialize Find an Agent list fragment
		agentListFragment = (AgentListFragment) getSupportFragmentManager()
				.findFragmentByTag("agents");
		// After recreation the fragment is found by its "agents" tag; otherwise BaseApplication
		// builds it by simple class name, and only that new instance gets this activity as its
		// listener.
		if (agentListFragment == null) {
			agentListFragment = (AgentListFragment) BaseApplication
					.getInstance().createFragment(
							AgentListFragment.class.getSimpleName());
			agentListFragment.setListener(this);
		}
		agentPane.setOnPanePositionChangedListener(new PageChangeListener() {
			@Override
			public void onPageChanged(int anchorIndex) {
				// hide the agent list fragment to refresh data if pane is closed
				if (anchorIndex == 0) {
					// Removing the fragment when the pane closes means the next open adds it again
					// with fresh data.
					displayAgentListFragment(false);
				}
			}
		});

		// initialize contact info
		contactInfoView = (ContactInfoView) findViewById(R.id.contact_info_view);
		if (contactInfoView != null) {
			contactInfoView.setContactInfoViewListener(new ContactInfoView.ContactInfoViewListener() {
				@Override
				public void onContactInfoViewVisibilityChanged(boolean visible) {
					// allow the agent pane to be displayed only if the footer is visible
					agentPane.setVisibility(visible ? View.VISIBLE : View.GONE);
				}

				@Override
				public void onContactInfoViewButtonClick(ContactInfoView.ContactButtonType buttonType) {
					switch (buttonType) {
						// Find an Agent toggles the pane: it closes an open pane, otherwise it
						// adds the list fragment and opens the pane fully.
						case FindAnAgent:
							if (agentPane.isPaneOpen()) {
								agentPane.close();
							} else {
								displayAgentListFragment(true);
								agentPane.openFully();
							}
							break;
						case RemoveAgent:
							AgentUtil.clearAgentViews();
							break;
						default:
							break;
					}
				}
			});
		}
	}

	/**
	 * Phones only: the category label comes from the intent extra first, then the criteria's
	 * category, then the open-house category when that flag is set, then the default category.
	 */
	protected void setupSearchCategoryButton() {
		if (!tabletMode) {
			this.searchCategoryButton = (Button) findViewById(R.id.btn_search_category);
			if (searchCategoryButton != null) {
				String criteriaCategory = filterCriteria.getSearchCategory();
				Bundle bundle = getIntent().getExtras();
				if (bundle != null && bundle.containsKey("com.aldevex.SEARCHCATEGORY")) {
					searchCategory = bundle.getString("com.aldevex.SEARCHCATEGORY");
				} else if (!TextUtils.isEmpty(criteriaCategory)) {
					searchCategory = criteriaCategory;
				} else if (filterCriteria.getBooleanValue(PropertyField.OPEN_HOUSE)) {
					searchCategory = getString(R.string.open_house_category);
				} else {
					searchCategory = getString(R.string.default_search_category);
				}
				searchCategoryButton.setText(searchCategory);
				searchCategoryButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showSearchCategoryDialog();
					}
				});
			}
		}

		// hide the button container if the criteria stipulates
		View buttonBar = findViewById(R.id.button_bar);
		if (buttonBar != null) {
			// The button bar is hidden on tablets and whenever the criteria ask for it, here and
			// again in updateSearchCategory.
			buttonBar.setVisibility(filterCriteria.getHideButtonBar() || tabletMode ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Wires the tablet sliding pane, search bar and agent overlay, then the property details
	 * overlay; the agent pane and contact footer exist only below interface 2.
	 */
	protected void setupTabletViews() {

		// initialize sliding panes
		slidingPane = (ISlidingPane) findViewById(R.id.sliding_pane);
		// Each anchor change recomputes the grid columns and rebuilds the selected marker's
		// balloon, because showPinPreviewBubble picks its layout from whether the pane is open.
		slidingPane.setOnPanePositionChangedListener(new PageChangeListener() {
			@Override
			public void onPageChanged(int anchorIndex) {
				setupPropertyGridColumns(anchorIndex);

				// toggle visibility of selected pin preview bubble
				ValueHolder holder = mapFragment.getSelectedMarker();
				// Nothing to redraw when no marker is selected.
				if (holder != null) {
					showPinPreviewBubble(holder);
				}

			}
		});
		slidingPane.setOnPaneSizeChangedListener(new HorizontalSlidingPane.OnPaneSizeChangedListener() {
			@Override
			public void onPaneSizeChanged(int w, int h) {
				setupPropertyGridColumns(slidingPane.getCurrentAnchorIndex());
			}
		});

		// initialize selection UI
		this.searchBar = (SearchBar) findViewById(R.id.title_bar);
		searchBar.setSearchBarListener(this);

		// initialize agent bar
		View agentPane = findViewById(R.id.agent_overlay);
		if (agentPane != null) {
			// Brands that require a broker number pass the broker phone view and false as extra
			// arguments; the same two-way call is repeated after sign-in and after an agent is
			// selected.
			if (brandConfig.getBoolean("mraRequireBrokersNumberForBranding")) {
				AgentUtil.showAgentFromPreferences(
						agentPane,
						R.id.agent_overlay_name,
						R.id.agent_overlay_thumbnail,
						R.id.agent_overlay_phone,
						R.id.agent_overlay_email,
						R.id.broker_overlay_phone,
						false
				);
			} else {
				AgentUtil.showAgentFromPreferences(
						agentPane,
						R.id.agent_overlay_name,
						R.id.agent_overlay_thumbnail,
						R.id.agent_overlay_phone,
						R.id.agent_overlay_email
				);
			}
		}
		
		// Interface 2 tablets have no agent list pane or contact footer.
		if (interfaceVersion < 2) {
			setupTabletFragments();
		}
		setupPropertyOverlay();
	}

	/**
	 * Connects the details overlay pane to the sliding list pane and routes every button of the
	 * details view to this activity's handlers.
	 */
	protected void setupPropertyOverlay() {

		// property overlay pane
		overlayPane = (HorizontalSlidingPane) findViewById(R.id.overlay_sliding_drawer);
		// A 0.1 left drag margin is used until a details view with its own close button is found,
		// which sets it to 0.
		overlayPane.setLeftDragMargin(0.1f);
		overlayPane.setOnPaneDraggedListener(new HorizontalSlidingPane.OnPaneDraggedListener() {
			@Override
			public void onPaneDragged(int pos) {
				// Position 0 means the overlay was dragged fully closed, so the list pane returns
				// to the anchor recorded by expandProperty.
				if (pos == 0) {
					slidingPane.openToAnchor(previousAnchorIndex);
				}
			}
		});
		overlayPane.setOnPaneBackgroundClickedListener(new HorizontalSlidingPane.OnBackgroundClickedListener() {
			@Override
			public void onBackgroundClicked(int x, int y) {
				// Any background tap closes the overlay; the list pane is restored only when the
				// tap falls left of the current anchor's position.
				overlayPane.close();

				// if the background was clicked
				int slideIndex = slidingPane.getCurrentAnchorIndex();
				int anchorPos = slidingPane.getAnchorPosition(slideIndex);
				if (x < anchorPos) {
					slidingPane.openToAnchor(previousAnchorIndex);
				}
			}
		});

		// initialize property details overlay
		propertyDetailsView = (AbsPropertyDetailsView) findViewById(R.id.property_overlay);
		if (propertyDetailsView != null) {
			propertyDetailsView
					.setOnPropertyOptionsButtonsClickedListener(new AbsPropertyDetailsView.PropertyOptionsListener() {
						@Override
						public void onDirections(IHomeAnnotation annotation) {
							handleDirectionsButtonClick(annotation);
						}

						@Override
						public void onRequestInfo(IHomeAnnotation annotation,
								Agent agent) {
							startRequestActivity(annotation, false, agent);
						}

						@Override
						public void onFavorite(IHomeAnnotation annotation) {
							handleFavoritePropertyClick(annotation);
						}

						@Override
						public void onSaveTo(IHomeAnnotation annotation) {
							handleSaveToClick(annotation);
						}

						@Override
						public void onShare(IHomeAnnotation annotation) {
							handleShareButtonClick(annotation);
						}

						@Override
						public void onRequestShowing(IHomeAnnotation annotation, Agent agent) {
							startRequestActivity(annotation, true, agent);
						}

						@Override
						public void onTouchBase(IHomeAnnotation annotation) {
							handleTouchBaseButtonClick(annotation);
						}

						@Override
						public void onOpenUrl(String url) {
							handleLargeWebViewClick(url);
						}

					});

			// The close and image-gallery listeners are attached only when the details view has
			// its own close button; the image listener opens the full-screen gallery at the tapped
			// photo.
			if (propertyDetailsView.hasCloseButton()) {
				propertyDetailsView
						.setOnCloseDetailsViewClicked(new AbsPropertyDetailsView.CloseListener() {
							@Override
							public void onClose() {
								if (overlayPane != null) {
									overlayPane.close();
								}
							}
						});

				propertyDetailsView.setOnPropertyImageClickedListener(new AbsPropertyDetailsView.PropertyImageListener() {

					@Override
					public void onPropertyImageClicked(ArrayList<String> photos,
							int index) {
						Intent intent = new Intent(PropertyMapActivity.this,
								PropertyImageGalleryActivity.class);
						intent.putExtra("com.aldevex.INDEX", index);
						intent.putExtra("com.aldevex.PHOTOS", photos);
						startActivity(intent);
					}
				});

				// re-enable the overlay pane drawer
				overlayPane.setLeftDragMargin(0.0f);
			}
		}
	}

    private void handleLargeWebViewClick(String url) {
        startWebActivity(url);
    }

    /**
     * Column width depends on the anchor. Past anchor 1 the pane's full content width, minus the
     * list margins and one spacing per column, is split evenly; at anchors 0 and 1 one column
     * fills the anchor-1 width minus margins. Example: horizontal pane (4 columns), anchor 2, max
     * content 1200, margins 20 + 20, spacing 10 gives (1200 - 40 - 40) / 4 = 280.
     */
    protected void setupPropertyGridColumns(int anchorIndex) {
		int currentColumns;
		// quad column setup when horizontal
		if (slidingPane.getDirection() == ISlidingPane.Direction.HORIZONTAL) {
			currentColumns = 4;
		} else {
			currentColumns = 3;
		}

		// adjust list view
		ViewGroup.LayoutParams fragmentLayout = listFragment.getCurrentView().getLayoutParams();
		int horizontalMargin = 0;
		// Only margin layout params carry margins; other params leave the margin at 0.
		if (fragmentLayout instanceof ViewGroup.MarginLayoutParams) {
			horizontalMargin = ((ViewGroup.MarginLayoutParams) fragmentLayout).leftMargin + ((ViewGroup.MarginLayoutParams) fragmentLayout).rightMargin;
		}

		// recalculate column width including the spacing between columns
		int columnWidth = (anchorIndex > 1) ? (slidingPane.getMaxContentSize() - horizontalMargin - (listFragment.getHorizontalSpacing() * currentColumns)) / currentColumns : slidingPane.getAnchorContentSize(1) - horizontalMargin;

		// The anchor index itself is passed as the column setting, not the computed column count.
		listFragment.setGridColumns(anchorIndex);
		listFragment.setColumnWidth(columnWidth);

		setupListSortView(anchorIndex);
	}

	/**
	 * Moves the shared sort control between the list header and the separate sort header: at
	 * anchor 1 it sits in the visible sort header without a separator, at other anchors it returns
	 * to the list header and is hidden at anchor 0.
	 */
	private void setupListSortView(int anchorIndex) {
		View sort = findViewById(R.id.property_sort);
		ViewGroup listHeader = (ViewGroup) sort.getParent();
		ViewGroup sortHeader = (ViewGroup) findViewById(R.id.property_list_sort_header);
		View sortSeparator = sort.findViewById(R.id.property_sort_separator);

		// remove the stored sort button from these layouts
		if (listHeader != null) {
			// The control is detached first because a view can have only one parent; addView on a
			// view that still has one throws.
			listHeader.removeView(sort);
		}

		if (anchorIndex == 1) {
			sortHeader.addView(sort);
			sort.setVisibility(View.VISIBLE);
		} else {
			listHeader = (ViewGroup) findViewById(R.id.property_list_header);
			listHeader.addView(sort);
			sort.setVisibility((anchorIndex == 0) ? View.GONE : View.VISIBLE);
		}
		sortHeader.setVisibility((anchorIndex == 1) ? View.VISIBLE : View.GONE);
		sortSeparator.setVisibility((anchorIndex == 1) ? View.GONE : View.VISIBLE);
	}

	/**
	 * Choosing the category already on the button does nothing.
	 */
	protected void showSearchCategoryDialog() {
		final String[] categories = SearchCriteriaBuilder.getSearchCategoryNames();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.property_category_dialog_title));
		builder.setItems(categories, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                String option = categories[which];
                // Compares against the button label, so it needs the button created in
                // setupSearchCategoryButton.
                if (!option.equals(searchCategoryButton.getText())) {
                    updateSearchCategory(option);
                }
            }
        });
		builder.create().show();

	}

	/**
	 * The category's criteria are built first but applied only after two gates: a criteria that
	 * needs a VOW agreement the user has not accepted opens the VOW dialog, and a favorites search
	 * by a user who is not logged in opens sign-in. Either gate leaves the current search
	 * unchanged.
	 */
	protected void updateSearchCategory(String category) {
		// get the predefined search criteria for the given category
		FilterCriteria criteria = SearchCriteriaBuilder.createCategoryCriteria(category);

		// log the category selected by the user
		HashMap<String, String> params = new HashMap<>();
		params.put("QuickSearchName", category);
		// Every category choice is logged as an analytics event, and saved properties also log a
		// second event.
		FlurryAgent.logEvent("QuickSearchRun", params);

		if (category.equalsIgnoreCase("Saved Properties")) {
			FlurryAgent.logEvent("ViewSavedFavorites");
		}

		// leave draw mode when the 'Draw Mode' category is selected
		if (category.equals(getString(R.string.draw_mode_category))) {
			showPolygonDrawView(false);
		}

		// if the criteria requires a VOW agreement, display that mode
		// and do not proceed until it is accepted by the user
		if (criteria.requiresVowAgreement(null) && !VowDialogFragment.isVowReady(this)) {
			startVowDialogActivity(category);

			// if the criteria is a favorites search, check to
			// see if the user has logged in before doing anything else
		} else if (!loggedIn && criteria.getBooleanValue(PropertyField.FAVORITE)) {
			// This path starts the sign-in activity and finishes this one.
			startSignInDialogActivity();

		} else {
			// From here the new category replaces the label, the stored category and the criteria.
			this.searchCategoryButton.setText(category);
			this.searchCategory = category;
			this.filterCriteria = criteria;
			SearchType locationSearchType = filterCriteria
					.getLocationSearchType();

			// set the visibility of the button bar
			View buttonBar = findViewById(R.id.button_bar);
			if (buttonBar != null) {
				buttonBar.setVisibility(filterCriteria.getHideButtonBar() || tabletMode ? View.GONE : View.VISIBLE);
			}

			// get the sort field for the new category (or set to default)
			SortField sortField = filterCriteria.getSortField(0);
			if (sortField == null)
				sortField = DEFAULT_SORT;
			listFragment.setSortField(sortField);

			// List-type categories clear the list and show a count of -1 until the new search
			// completes.
			if (locationSearchType == SearchType.LIST
					|| locationSearchType == SearchType.REGION_LIST) {
				// The cast picks the List overload of updateAnnotations when passing null.
				listFragment.updateAnnotations((List<IHomeAnnotation>) null, false);
				listFragment.updatePropertyCount(-1);
				showPropertyView(PropertyViewType.LIST);
			} else {
				showPropertyView(PropertyViewType.MAP);
				// For GPS categories the stored center is set to 0,0 and the map is marked
				// uninitialized, so the first fix positions the map and the next map change
				// differs by far more than 0.0005 degrees from the stored center, which triggers a
				// search.
				if (filterCriteria.getLocationSearchType() == HomeOptions.SearchType.GPS) {
                    mapLocationInitialized = false;
					mapCenterCoordinate.setLatitude(0);
					mapCenterCoordinate.setLongitude(0);
					startLocationTracking();
				}
			}
			searchForProperties();
		}
	}

	/**
	 * Keeps the current satellite state when returning to the map.
	 */
	protected void onMapViewButtonClick() {
		// temporarily switch to map view
		if (currentViewType == PropertyViewType.LIST
				&& !filterCriteria.isMapSearchMode()) {
			// A list-only search has only paged results, so all remaining results are fetched to
			// plot them before the map appears.
			downloadMoreProperties(true);
			showToastMessage(getString(R.string.result_on_map));
		}
		showPropertyView(mapFragment.isSatelliteEnabled() ? PropertyViewType.SATELLITE : PropertyViewType.MAP);
	}

	/**
	 * Switches phones back to the map first so the commute regions loaded on return are visible;
	 * the result arrives in onActivityResult under ACTIVITY_COMMUTE_TIME.
	 */
	protected void startCommuteTimeActivity() {
		// switch to map view
		if (listFragment.isVisible())
			onMapViewButtonClick();
		// start activity for it to modify shared prefs
		startActivityForResult(new Intent(this, CommuteTimeListActivity.class),
				ACTIVITY_COMMUTE_TIME);
	}

	/**
	 * Replays every stored commute time through the manager by its index in the store; remove is
	 * passed through unchanged to each call.
	 */
	protected void loadCommuteTimes(boolean remove) {
		CommuteTimeStore store = new CommuteTimeStore(prefs);
		for (int i = 0; i < store.getCount(); i++) {
			commuteManager.loadOverlayState(i, store.getCommuteTime(i), remove);
		}
	}

	protected void onListViewButtonClick() {
		// change view to list mode when selected
		showPropertyView(PropertyViewType.LIST);
	}

    protected void onHomeScanButtonClick() {
        HomeSpotterSplashActivity.checkRequirements(this);
    }

	protected void onSearchCriteriaButtonClick() {
		startSearchCriteriaActivity();
	}

	@Override
	public void onInfoButtonClick(View anchor, boolean debugMode) {
		// Debug mode shows the version name followed by "b" and the version code.
		if (debugMode) {
			try {
				Toast.makeText(
								this,
								"Version: " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName +
								"b" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode,
								Toast.LENGTH_LONG
						).show();
			} catch (PackageManager.NameNotFoundException e) {
				Log.v(TAG, String.valueOf(e.getMessage()));
			}
		} else {
			// Tablets show the legend as a dialog fragment; phones open the legend activity.
			if (tabletMode) {
				MapLegendFragment legendFragment = new MapLegendFragment();
                legendFragment.setIsAlertDialog(true);
				legendFragment.setDialogTitle(getString(R.string.more_info));
				legendFragment.show(getSupportFragmentManager(), "");
                // An empty transaction is committed with a "map" back stack entry right after the
                // legend dialog is shown.
                getSupportFragmentManager().beginTransaction().addToBackStack("map").commit();
			} else {
				Intent legendIntent = new Intent(this, MapLegendActivity.class);
				startActivity(legendIntent);
			}
		}
	}

	/**
	 * Reads the map fragment's current satellite flag and switches the view to match it.
	 */
	@Override
	public void onSatelliteButtonClicked() {
		// switch view to satellite mode when selected
		showPropertyView(mapFragment.isSatelliteEnabled() ? PropertyViewType.SATELLITE : PropertyViewType.MAP);
	}

	/**
	 * Only acts in map or satellite view; the button's selected state tells whether tracking is
	 * on.
	 */
	@Override
	public void onMyLocationButtonClick(View view) {
		if (currentViewType == PropertyViewType.MAP || currentViewType == PropertyViewType.SATELLITE) {
			// Turning tracking off falls back to the last map region as the search location;
			// turning it on switches to GPS.
			if (view.isSelected()) {
				filterCriteria.setLocationSearchType(HomeOptions.SearchType.LAST_MAP);
				stopLocationTracking();
			} else {
				filterCriteria.setLocationSearchType(HomeOptions.SearchType.GPS);
				startLocationTracking();
			}
		}
	}

	/**
	 * A selected button means draw mode is active, so a click clears it; otherwise the map enters
	 * draw mode.
	 */
	@Override
	public void onDrawToolButtonClicked(View view) {
		if (view.isSelected()) {
			onDrawToolClearButtonClick(view);
		} else {
			showPolygonDrawView(true);
			if (mapFragment != null) {
				mapFragment.setDrawToolSelected(true);
			}
		}
	}
	
	/**
	 * The active mask from the commute store is 0 when no commute time is active. Hiding the
	 * controls keeps the button selected while any commute is active; showing them enables the
	 * manager and reloads regions only when some commute is active.
	 */
	@Override
	public void onCommuteTimeButtonClicked(View view) {
		CommuteTimeStore store = new CommuteTimeStore(prefs);
		int activeMask = store.getActiveMask();
		if (commuteFragment.isVisible()) {
			getSupportFragmentManager().beginTransaction().hide(commuteFragment).commit();
			if (activeMask == 0) view.setSelected(false);
		} else {
			view.setSelected(true);
			// The previous enabled state decides the remove flag: a manager that was disabled
			// reloads with remove true, one already enabled reloads with remove false.
			boolean manuallyEnabled = commuteManager.isEnabled();
			commuteManager.setEnabled(true);
			getSupportFragmentManager().beginTransaction().show(commuteFragment).commit();
			if (activeMask > 0) loadCommuteTimes(!manuallyEnabled);
		}
	}

	/**
	 * Applies the drawn polygons as a search area: zoom to their bounds, hide the draw controls,
	 * stop drawing, redraw the polygons as fixed shapes, let subclasses add GeoJSON, stop
	 * tracking, then search.
	 */
	protected void onDrawToolApplyButtonClick(View anchor) {
		zoomToPolygons(polygons);
        Resources resources = getResources();
		drawToolButtons.setVisibility(View.GONE);
		drawToolApplyButton.setVisibility(View.GONE);
		drawToolCancelButton.setVisibility(View.GONE);
		if (!tabletMode) {
			drawToolListButton.setVisibility(View.VISIBLE);
		}
		// Drawing is disabled but the tool stays selected, so the next tool click goes to clear.
		mapFragment.disablePolygonDraw();
		mapFragment.setDrawToolSelected(true);
		mapFragment.hideBalloon();

        mapFragment.onResumeMap();

		// display the drawn search polygon regions on the map
		for (CoordinateRegionPolygon polygon : polygons) {
            // Each polygon is drawn with the stroke width and colors from resources.
            mapFragment.drawPolygon(polygon,
                    resources.getDimension(R.dimen.map_polygon_stroke_width),
                    resources.getColor(R.color.map_polygon_stroke_color),
                    resources.getColor(R.color.map_polygon_fill_color));
		}
		// Runs before the search so any parameter a subclass adds is included in it.
		addGeoJsonParameterToDrawSearch();
		// Tracking is stopped so a location fix does not move the map away from the drawn area.
		stopLocationTracking();
		searchForProperties();
	}

	protected void addGeoJsonParameterToDrawSearch() {
		// hook for subclasses
	}

	protected void onDrawToolCancelButtonClick(View anchor) {
		showPolygonDrawView(false);
	}

	/**
	 * Clears the polygons stored in the criteria and its GeoJSON, then leaves draw mode, which
	 * clears the local list and searches again; the list button label is reset to "list".
	 */
	protected void onDrawToolClearButtonClick(View anchor) {
		filterCriteria.resetMapPolygonRegions();
		filterCriteria.setGeoJsonData(null);
		showPolygonDrawView(false);
		if (drawToolListButton != null) {
		    ((Button) drawToolListButton).setText(getString(R.string.list));
		}
	}

	/**
	 * The button's own label records the state: while it reads "list" a click shows the list and
	 * relabels it "map", and the reverse.
	 */
	protected void onDrawToolListButtonClick(View anchor) {
        Button button = (Button) anchor;
		String map = getString(R.string.map);
		String list = getString(R.string.list);
		if (button.getText().toString().equals(list)) {
			button.setText(map);
			onListViewButtonClick();
		} else {
			button.setText(list);
			onMapViewButtonClick();
		}
	}

	/**
	 * Entering draw mode only switches the map to drawing; leaving it resets every draw control,
	 * clears the drawn polygons and always runs a new search.
	 */
	protected void showPolygonDrawView(boolean visible) {
		if (drawToolButton != null) {
			drawToolButton.setSelected(visible);
		}
		if (visible) {
            Resources resources = getResources();
			// Zoom controls are disabled while drawing.
			mapFragment.setZoomControlsEnabled(false);
			mapFragment.setDrawPolygonEnabled(
			        true,
                    resources.getColor(R.color.map_polygon_draw_color),
                    resources.getColor(R.color.map_polygon_stroke_color),
                    resources.getColor(R.color.map_polygon_fill_color));
			if (searchCategoryButton != null) {
				searchCategoryButton.setText(getString(R.string.draw_mode_category));
			}
		} else {
			// drawToolButtons is used without a null check, so this path expects
			// setupDrawToolButtons to have run.
			drawToolButtons.setVisibility(View.GONE);
			mapFragment.setZoomControlsEnabled(true);
			mapFragment.hideBalloon();
			mapFragment.disablePolygonDraw();
			mapFragment.setDrawToolSelected(false);
			mapFragment.onResumeMap();
			// Cleared before the search below so the polygons no longer limit it.
			polygons.clear();
			if (searchCategoryButton != null) {
				searchCategoryButton.setText(searchCategory);
			}

			// if the user disabled draw mode when viewing saved properties
			// disable the draw mode and restore the saved properties
			FilterCriteria criteria = null;
			// A favorites-only search leaving draw mode is replaced by a fresh saved-properties
			// list search instead of the current criteria.
			if (filterCriteria.isFavoritesOnly()) {
				criteria = FilterCriteria.createDynamicFilterCriteria();
				criteria.setSearchCategory(getString(R.string.category_saved_properties));
				criteria.setMapSearchMode(false);
				criteria.setBooleanValue(PropertyField.FAVORITE, true);
				criteria.setLocationSearchType(HomeOptions.SearchType.LIST);
				int maxPlaces = BrandConfig.getInstance().getInt(
						"mraPropertyMapMaxFavoritePlaces");
				// Values below 1 fall back to the search manager's default maximum of favorite
				// places.
				if (maxPlaces < 1) {
					maxPlaces = PropertySearchManager.getMaxFavoritePlaces();
				}
				criteria.setSearchResultsSize(maxPlaces);
			}

			// Unlike the no-argument overload, the non-favorites path passes filterCriteria
			// itself, so the region and polygons set during the search are written into the
			// activity's criteria.
			searchForProperties(criteria == null ? filterCriteria : criteria);
		}
	}

	/**
	 * Searches a copy, so the region and polygons added for this search do not build up in
	 * filterCriteria.
	 */
	protected void searchForProperties() {
		searchForProperties(
				FilterCriteria.createDynamicFilterCriteria(filterCriteria)
		);
	}

	/**
	 * Completes criteria for one search and submits it. Map mode adds the visible region;
	 * otherwise, without an accepted VOW agreement, restricted fields are stripped. Drawn polygons
	 * are added in either mode.
	 */
	protected void searchForProperties(FilterCriteria criteria) {
		// The timestamp is taken before the early return below, so an aborted map search still
		// counts as recent for onResume.
		lastSearchTime = System.currentTimeMillis();

		// get current map region
		if (criteria.isMapSearchMode()) {
			mapFragment.hideBalloon();
			GeoBounds region = mapFragment.getVisibleRegion();
			// Without a visible region (for example before the map is laid out) nothing is
			// submitted and no loading view appears.
			if (region == null) {
                return;
            }
			criteria.setLocationSearchRegion(region);
        } else if (!VowDialogFragment.isVowReady(this)) {
			// Only the non-map branch strips VOW-restricted fields.
			criteria.clearVowRestrictedFields();
		}

		if (polygons != null && !polygons.isEmpty()) {
			criteria.setMapPolygonRegions(polygons);
		}

		// Only a non-zero return code shows the loading view; the result, cancel and error
		// callbacks hide it again.
		int searchCode = ((BaseApplication) getApplicationContext()).getSearchService().search(criteria);
		if (searchCode != 0) {
			showUpdatingView(true);
		}
	}

	/**
	 * Requests the next page from where the current results end. With all true it requests every
	 * remaining result at once. Example: 50 annotations loaded and 120 in total gives start index
	 * 50, and with all true a size of 120 - 50 = 70.
	 */
	public void downloadMoreProperties(boolean all) {
		// Ignored while a search is running, so repeated scroll events do not stack page requests.
		if (((BaseApplication) getApplicationContext()).getSearchService().isSearching())
			return;
		if (filterCriteria != null) {
			int annotationCount = getAnnotationCount(annotations);

			// get more annotations if there are available results
			if (annotationCount < totalResultCount) {
                FilterCriteria filter = FilterCriteria.createDynamicFilterCriteria(filterCriteria);
				filter.setResultsStartIndex(annotationCount);
				if (all)
					filter.setSearchResultsSize(totalResultCount
							- annotationCount);
				searchForProperties(filter);
			}
		}
	}

	/**
	 * Accounts for duplicate annotations in clusters
	 */
	protected int getAnnotationCount(List<IHomeAnnotation> items) {
		int annotationCount;
		// With clusters, each grouped item counts as all its members. Example: 3 items, one
		// grouped with 4 sub-annotations, gives 3 + (4 - 1) = 6.
		if (brandConfig.getBoolean("mraEnableMarkerClusters")) {
			annotationCount = items.size();
			for (IHomeAnnotation item : items) {
				if (item.isGrouped() && item.getSubAnnotations() != null
						&& item.getSubAnnotations().size() > 0) {
					// The group itself is already counted once, hence minus 1.
					annotationCount += item.getSubAnnotations().size() - 1;
				}
			}
		} else {
			annotationCount = items.size();
		}
		return annotationCount;
	}

	@Override
	public List<IHomeAnnotation> onProcessPropertySearchResults(
            FilterCriteria filterCriteria, List<IHomeAnnotation> items, int total) {
        // if a specific MLS query is submitted, drop results that require a VOW
        // agreement the user has not accepted
		if (!TextUtils.isEmpty(filterCriteria.getMlsNumber())
                && !VowDialogFragment.isVowReady(this)) {
			// A new list holds the allowed listings; the input list is not changed.
			List<IHomeAnnotation> result = new ArrayList<>();
			for (IHomeAnnotation annotation : items) {
				if (!filterCriteria.requiresVowAgreement(annotation)) {
					result.add(annotation);
				}
			}
			return result;
		}
		// In every other case the service's list is returned as it is.
		return items;
	}

	/**
	 * Stores the results, redraws both fragments, picks the view to show, restores a pending
	 * selection, updates the count and fits the map. Paged results (start index above 0) are
	 * appended to the list instead of replacing it.
	 */
	@Override
	public void onPropertySearchCompleted(FilterCriteria filterCriteria,
			List<IHomeAnnotation> items, int totalCount) {

		// clear the details view expanded state
		if (tabletMode && interfaceVersion == 1 && overlayPane.isPaneOpen()) {
			// On interface 1 tablets every completed search closes an open details overlay.
			overlayPane.close();
		}

		// update list of annotations
		if (filterCriteria.isMapSearchMode()) {
			// Map-mode results are trimmed to the region visible now, which may differ from the
			// region that was searched; a null region leaves the list untouched.
			annotations = getAnnotationsInRegion(items, mapFragment.getVisibleRegion());

			// The empty-result toast waits until the map has been positioned and shows only while
			// the map is visible.
			if (mapLocationInitialized && annotations.size() == 0
                    && !mapFragment.isHidden()) {
                showToastMessage(getString(R.string.no_results));
            }
		} else {
			// List-mode results are copied into a new list.
			annotations = new ArrayList<>(items);
			if (this.annotations.size() == 0) {
				View noListings = findViewById(R.id.no_listings_found);

				// An empty list search shows a toast on the map, or the no-listings view when the
				// map is hidden.
				if (!mapFragment.isHidden()) {
					showToastMessage(getString(R.string.no_results));
				} else if (noListings != null) {
					noListings.setVisibility(View.VISIBLE);
				}

			}

		}
		// Stored before the views are updated, since showPropertyView reads it.
		this.totalResultCount = totalCount;
		updatePropertyMapFragment(annotations);
		// A start index above 0 marks a paged request from downloadMoreProperties.
		boolean appendListItems = filterCriteria.getResultsStartIndex() > 0;
		updatePropertyListFragment(annotations, appendListItems);

		// LIST searches show the list; other searches keep satellite if it is active and otherwise
		// show the map.
		if (filterCriteria.getLocationSearchType() == HomeOptions.SearchType.LIST) {
			showPropertyView(PropertyViewType.LIST);
		} else if (currentViewType == PropertyViewType.SATELLITE) {
			showPropertyView(PropertyViewType.SATELLITE);
		} else {
			showPropertyView(PropertyViewType.MAP);
		}

		// force map view if tablet view mode is at list
		if (tabletMode) {
			// Tablets never stay in LIST, because their list lives in the sliding pane beside the
			// map.
			if (currentViewType == PropertyViewType.LIST) {
				showPropertyView(PropertyViewType.MAP);
			}
		}

		// Restore selected pin preview bubble as soon as possible
		if (pendingAnnotation != null) {
			// The marker is re-added before it is selected so the balloon has something to anchor
			// to.
			if (mapFragment.isAdded()) {
				ValueHolder valueHolder = mapFragment.addMarker(pendingAnnotation);
				if (valueHolder != null) {
					mapFragment.setSelectedMarker(valueHolder);
					showPinPreviewBubble(valueHolder);
				}
			}
			if (tabletMode && listFragment.isAdded()) {
				listFragment.selectAnnotation(pendingAnnotation);
			}
			// Cleared even when the map was not added, so the restore happens at most once.
			pendingAnnotation = null;
		}

		// Map mode counts what is shown, including cluster members; list mode shows the server
		// total, which covers pages not yet loaded.
		if (filterCriteria.isMapSearchMode()) {
			displayPropertyCount(getAnnotationCount(annotations));
		} else {
			displayPropertyCount(totalResultCount);
		}

		// center map if the total number of properties is small and no
		// polygons are present
		if (!filterCriteria.isMapSearchMode()) {
			zoomToFitAllMarkers(filterCriteria, totalCount);
		}

		showUpdatingView(false);
	}

	/**
	 * The local polygons shadows the field: the polygons stored in the criteria decide whether the
	 * map zooms to all markers.
	 */
	protected void zoomToFitAllMarkers(FilterCriteria filterCriteria, int totalCount) {
		List<CoordinateRegionPolygon> polygons = filterCriteria.getMapPolygonRegions();
		// The map zooms to fit when the total is within the search manager's place limit and the
		// criteria hold no polygons.
		if (totalCount <= PropertySearchManager.getMaxPlaces() &&
				(polygons == null || polygons.isEmpty())) {
			mapFragment.zoomToCurrentRegion();
		}

		// notify tablet users that too many properties are shown
		if (tabletMode) {
			// With 150 or more annotations, tablet users are told only the first 150 are shown,
			// and the map is zoomed anyway.
			if (annotations.size() >= 150) {
				showErrorDialog("Too Many Results",
						"There were too many results found and can't all be "
								+ "shown at once. Only the first "
								+ "150"
								+ " results are shown.",
                        false);
				mapFragment.zoomToCurrentRegion();
			}
		}
	}

	/**
	 * Too many results clears the map and list instead of showing a partial set.
	 */
	@Override
	public void onTooManyPropertySearchResults(FilterCriteria filterCriteria) {
		showUpdatingView(false);
		// An empty list rather than null, so later code can iterate annotations safely.
		annotations = new ArrayList<>(0);

		updatePropertyMapFragment(annotations);
		updatePropertyListFragment(annotations, false);

		// do not notify user of too many map results if map hidden
		if (filterCriteria.isMapSearchMode()) {
			// -1 leaves the count with no usable value; the toast follows the same visibility rule
			// as the empty-result toast.
			displayPropertyCount(-1);
			if (mapLocationInitialized && !mapFragment.isHidden()) {
				showToastMessage(getString(R.string.too_many_results));
			}
		}

	}

	@Override
	public void onPropertySearchCancelled(FilterCriteria filterCriteria) {
		showUpdatingView(false);
	}

	/**
	 * Maps the failure to a message. A FileNotFoundException whose message starts with "http"
	 * means a missing URL; socket, SSL and unknown-host errors mean no network or a network
	 * problem; other IOExceptions mean a database write failure; anything else is a network
	 * problem.
	 */
	@Override
	public void onPropertySearchError(FilterCriteria filterCriteria,
			Exception e) {
		Log.v(TAG, "Property search failed", e);

		String message = e.getMessage();
		String displayMessage;
		// The message is null-checked before startsWith.
		if (e instanceof FileNotFoundException
				&& message != null && message.startsWith("http")) {
            displayMessage = getString(R.string.url_not_found);
        } else if (e instanceof SSLException
				|| e instanceof SocketException
				|| e instanceof SocketTimeoutException
				|| e instanceof UnknownHostException) {
			// Checked here so the user learns whether the device is offline or the server is
			// unreachable.
			if (!NetworkUtil.isNetworkAvailable(this)) {
                displayMessage = getString(R.string.no_network_connection);
			} else {
				displayMessage = getString(R.string.network_problem);
			}
		} else if (e instanceof IOException) {
			displayMessage = getString(R.string.unable_to_write_database);

			// Check to see if the default data directory is full
			File path = Environment.getDataDirectory();
			// Free space is measured on the device's data directory with StatFs.
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();

			// Available blocks times block size, in bytes. Example: 20 blocks of 4096 bytes gives
			// 81920, which is below 100000, so the low disk space note is added.
			if (availableBlocks * blockSize < 100000) {
				displayMessage += " " + getString(R.string.low_disk_space);
			}
		} else {
			displayMessage = getString(R.string.network_problem);
		}
		showUpdatingView(false);
		showErrorDialog(displayMessage, false);
	}

	/**
	 * Redraws all markers only while the map fragment is attached. Null entries are skipped and
	 * left out of the returned list; when the fragment is detached or the list is null or empty,
	 * the input is returned as it is.
	 */
	protected List<IHomeAnnotation> updatePropertyMapFragment(
			List<IHomeAnnotation> items) {
		// The map is reset and its overlays cleared before markers are added, so stale markers do
		// not remain.
		if (mapFragment.isAdded()) {
			mapFragment.resetMap();
			mapFragment.clearMapOverlays();
			mapFragment.refreshMarkers();

			if (items != null && !items.isEmpty()) {
				List<IHomeAnnotation> markers = new ArrayList<>(items.size());

				for (IHomeAnnotation annotation : items) {
					// Null entries are skipped rather than passed to the map.
					if (annotation != null) {
						addMarkerToMapFragment(annotation);
						markers.add(annotation);
					}
				}
				mapFragment.refreshMarkers();
				// The returned list holds only the items that were drawn.
				items = markers;
			}
		}
		return items;
	}

	/**
	 * Draws one marker. The favorite badge appears only when markers show favorites and the
	 * listing is a favorite, and the label is the price or the annotation's own label text
	 * depending on brand settings.
	 */
	protected void addMarkerToMapFragment(IHomeAnnotation annotation) {
		Coordinate coord = annotation.getCoordinate();

		// isPending on the favorites manager is what the screen treats as "is a favorite".
		boolean addFavoriteIcon = showFavoriteIcon
				&& favoritesManager.isPending(annotation.getMlsNumber());

		String label = showPriceOnMarker ? annotation.getMarkerListingPrice() : annotation.getLabelText();

		if (useDynamicMarkerColors) {
			int color = getMapMarkerColor(annotation);
			// A color of 0 means no marker is drawn for this listing.
			if (color != 0) {
				mapFragment.addHomeAnnotationWithLabel(
						coord.getLatitude(),
						coord.getLongitude(),
						annotation,
						label,
						color,
						addFavoriteIcon,
						showPriceOnMarker,
						false
				);
			}
		} else {
			int resourceId = getMapMarkerResourceId(annotation);
			// A resource id of 0 means no marker is drawn; this mode shows a price label only when
			// prices are enabled.
			if (resourceId != 0) {
				mapFragment.addTextMarker(
						coord.getLatitude(),
						coord.getLongitude(),
						annotation,
						resourceId,
						showPriceOnMarker ? annotation.getMarkerListingPrice() : "",
						addFavoriteIcon
				);
			}
		}
	}

	protected int getMapMarkerResourceId(IHomeAnnotation annotation) {
		return annotation.getMarkerResourceId(this, false);
	}

	protected int getMapMarkerColor(IHomeAnnotation annotation) {
		return annotation.getMarkerBackgroundColor();
	}

	/**
	 * Flattens clusters into single listings, then sorts map results locally or hands list results
	 * to the fragment in the order the service returned them. items must not be null. Example:
	 * clusters on, 2 items with one grouped into 3 units gives 1 + 3 = 4 rows.
	 */
	protected void updatePropertyListFragment(List<IHomeAnnotation> items,
			boolean append) {
		if (listFragment.isAdded()) {
			// A new list, so expanding clusters never changes the caller's list.
			List<IHomeAnnotation> allItems = new ArrayList<>(items.size());

			// Handle marker clusters
			if (brandConfig.getBoolean("mraEnableMarkerClusters")) {
				for (IHomeAnnotation item : items) {
					// Only HomeAnnotation instances are checked for grouping; other annotation
					// types are added as single rows.
					if (item instanceof HomeAnnotation) {
						HomeAnnotation annotation = (HomeAnnotation) item;
						if (annotation.isGrouped()) {
							for (IHomeAnnotation subAnnotation : annotation.getSubAnnotations()) {
								allItems.add(subAnnotation);
							}
						} else {
							allItems.add(annotation);
						}
					} else {
						allItems.add(item);
					}
				}
			} else {
				allItems.addAll(items);
			}

			// Always sort items locally for map search mode, otherwise
			// use search service to sort
			if (filterCriteria.isMapSearchMode()) {
                // In map mode the service's order is not used; the fragment's current sort field
                // orders the rows.
                SortField sortField = listFragment.getSortField();
				listFragment.sortAnnotations(allItems, sortField, append);
			} else {
				listFragment.updateAnnotations(allItems, append);
			}
		}
	}

	/**
	 * Callers pass -1 when there is no usable count, as in a too-many-results response or a list
	 * cleared before a new search.
	 */
	protected void displayPropertyCount(int totalResults) {

		if (mapFragment != null && mapFragment.isAdded()) {
			mapFragment.setPropertyCount(totalResults);
		}

		if (listFragment != null && listFragment.isAdded()) {
			listFragment.updatePropertyCount(totalResults);
		}
	}

	/**
	 * Stacks the icon over the marker in a two-layer drawable. The insets place the icon at 66% of
	 * the marker width and 20% of its height above the top. Example: a 40x50 marker and 12x12 icon
	 * give insets left 26, top -10, right 40 - (12 + 26) = 2, bottom 50 - (12 - 10) = 48. A null
	 * marker is returned as it is.
	 */
	protected Drawable createFavoriteMarkerIcon(Drawable icon,
			Drawable markerDrawable) {
		if (markerDrawable != null) {
			Drawable drawable = new LayerDrawable(new Drawable[] {
					markerDrawable, icon });
			LayerDrawable layerDrawable = (LayerDrawable) drawable;
			// The negative factor lifts the icon above the marker's top edge.
			int offsetY = (int) (markerDrawable.getIntrinsicHeight() * -0.20f);
			int offsetX = (int) (markerDrawable.getIntrinsicWidth() * 0.66f);
			layerDrawable.setLayerInset(1, offsetX, // left
					offsetY, // top
					markerDrawable.getIntrinsicWidth()
							- (icon.getIntrinsicWidth() + offsetX), // right
					markerDrawable.getIntrinsicHeight()
							- (icon.getIntrinsicHeight() + offsetY)); // bottom
			return drawable;
		}
		return markerDrawable;
	}

	/**
	 * Outside map search mode the map shows the market region and a search starts at once. In map
	 * mode the search type decides where the map goes, and no search is started here; later
	 * map-view or location callbacks start it.
	 */
	protected void initializeMapLocation() {

		CoordinateRegionCenterSpan defaultMapRegion = brandConfig.getCenterSpanRegion("mraMarketZoomRegion");
		// A non-map search does not depend on the map's region, so the map is marked initialized
		// right away.
		if (!filterCriteria.isMapSearchMode()) {
			this.mapLocationInitialized = true;
			if (defaultMapRegion != null) {
				mapFragment.zoomToBounds(defaultMapRegion.getCenterLatitude(),
						defaultMapRegion.getCenterLongitude(),
						defaultMapRegion.getLatitudeDelta(),
						defaultMapRegion.getLongitudeDelta());
			}
			searchForProperties();
            return;
		}

		// The switch runs only in map search mode.
		SearchType searchType = filterCriteria.getLocationSearchType();
		BaseApplication baseApp = (BaseApplication) getApplicationContext();

		switch (searchType) {
		case REGION_MAP:
		case REGION_LIST:
			// get data from filter criteria
			Coordinate centre = filterCriteria.getMapCenterCoordinate();
			// Region types prefer the criteria's polygons, then its center at the configured
			// spans, then the market zoom region.
			if (!filterCriteria.getMapPolygonRegions().isEmpty()) {
				zoomToPolygons(filterCriteria.getMapPolygonRegions());
			} else if (centre != null) {
				mapFragment.setRegionNoAnimate(centre.getLatitude(),
						centre.getLongitude(),
						latitudeSpan, longitudeSpan);
			} else {
				mapFragment.zoomToBounds(defaultMapRegion.getCenterLatitude(),
						defaultMapRegion.getCenterLongitude(),
						defaultMapRegion.getLatitudeDelta(),
						defaultMapRegion.getLongitudeDelta());
			}
			this.mapLocationInitialized = true;
			break;
		case LAST_MAP:
			// use the last map region, otherwise the market default region
			GeoBounds region = baseApp.getMapRegion();
			// LAST_MAP reuses the region onPause stored in the application.
			if (region != null) {
				mapFragment.setRegionNoAnimate(
						region.getCenterLatitude(),
						region.getCenterLongitude(),
						region.getLatitudeDelta(),
						region.getLongitudeDelta()
				);
				this.mapLocationInitialized = true;
			} else {
				// Without a stored region the market default region is shown and
				// mapLocationInitialized stays false, so the single fix requested below positions
				// the map.
				GeoBounds minMaxRegion = brandConfig
						.getMinMaxRegion("mraMarketDefaultRegion");
				mapFragment.setRegionNoAnimate(
						minMaxRegion.getCenterLatitude(),
						minMaxRegion.getCenterLongitude(),
						minMaxRegion.getLatitudeDelta(),
						minMaxRegion.getLongitudeDelta());
				getCurrentLocation();
			}
			break;
		case GPS:
			// register for location updates
			mapFragment.zoomToBounds(defaultMapRegion.getCenterLatitude(),
					defaultMapRegion.getCenterLongitude(),
					defaultMapRegion.getLatitudeDelta(),
					defaultMapRegion.getLongitudeDelta());
			// The wait message appears only while the map is visible.
			if (!mapFragment.isHidden()) {
				showToastMessage(getString(R.string.please_wait_while));
			}
			startLocationTracking();
			break;
		// Other search types leave the map where it is and mapLocationInitialized unchanged.
		default:
			break;
		}
	}

	/**
	 * Requests one fix; it arrives in onLocationUpdate, or onLocationTimeout is called.
	 */
	public void getCurrentLocation() {
		if (!mapFragment.isHidden()) {
			showToastMessage(getString(R.string.please_wait_while));
		}
		locationHelper.requestSingleUpdate();
	}

	/**
	 * Guarded so repeated calls do not request updates twice.
	 */
	protected void startLocationTracking() {
		if (!locationTracking) {
			locationTracking = true;
			mapFragment.setMyLocationSelected(true);
			locationHelper.requestUpdates();
		}
	}

	/**
	 * Guarded so calls while tracking is off change nothing.
	 */
	protected void stopLocationTracking() {
		if (locationTracking) {
			locationTracking = false;
			mapFragment.setMyLocationSelected(false);
			locationHelper.stopUpdates();
		}
	}

	/**
	 * A null location is checked as 0,0.
	 */
	protected boolean adjustMapForUnsupportedLocation(Coordinate location) {
		if (location == null)
			return adjustMapForUnsupportedLocation(0.0, 0.0);
		return adjustMapForUnsupportedLocation(location.getLatitude(),
				location.getLongitude());
	}

	/**
	 * Returns true when the point lies outside the market: the map jumps to the market zoom
	 * region, the search falls back to the last map region, the user is told (when the map is
	 * visible), and tracking stops. Callers then skip centering on the point.
	 */
	protected boolean adjustMapForUnsupportedLocation(double latitude,
			double longitude) {
		boolean adjustedLocation = false;
		if (!locationHelper.isInMarketRegion(latitude, longitude)) {
			// do not show last searched location either
			CoordinateRegionCenterSpan marketZoomRegion = brandConfig
					.getCenterSpanRegion("mraMarketZoomRegion");
			if (marketZoomRegion != null) {
				mapFragment
						.zoomToBounds(marketZoomRegion.getCenterLatitude(),
								marketZoomRegion.getCenterLongitude(),
								marketZoomRegion.getLatitudeDelta(),
								marketZoomRegion.getLongitudeDelta());
			}
			// Changing the search type stops later GPS handling from pulling the map back out of
			// the market.
			filterCriteria.setLocationSearchType(HomeOptions.SearchType.LAST_MAP);
			if (!mapFragment.isHidden()) {
				showToastMessage(getString(R.string.outside_coordinate_region));
			}
			adjustedLocation = true;
			stopLocationTracking();
		}
		return adjustedLocation;
	}

	/**
	 * Every map starts with zoom controls on and satellite imagery off; satellite is switched on
	 * later through showPropertyView.
	 */
	@Override
	public void onMapInitialized(MraMapFragment supportMapFragment) {

		supportMapFragment.setZoomControlsEnabled(true);
		// disable the satellite view
		supportMapFragment.setSatelliteEnabled(false);
	}

	/**
	 * Any user gesture marks the map as positioned and stops tracking. In map search mode a new
	 * search starts when the change was user-initiated, the center moved more than 0.0005 degrees
	 * in either axis, or the zoom changed.
	 */
	@Override
	public void onMapViewChanged(GeoBounds bounds, float zoomLevel,
			boolean userInitiated) {

		// Stopping tracking keeps the next location fix from undoing the user's pan.
		if (userInitiated) {
			mapLocationInitialized = true;
			stopLocationTracking();
		}

		if (filterCriteria.isMapSearchMode()) {
			// update results if it was a user-requested region change,
			// the center moved more than 0.0005 degrees or the zoom changed
			double latDiff = Math.abs(bounds.getCenterLatitude()
					- mapCenterCoordinate.getLatitude());
			double lngDiff = Math.abs(bounds.getCenterLongitude()
					- mapCenterCoordinate.getLongitude());
			// Distances are measured from the center of the last triggered search, so small drifts
			// add up. Example: three programmatic pans of 0.0002 degrees latitude at the same zoom
			// reach 0.0006 on the third, which exceeds 0.0005 and triggers a search.
			if (userInitiated || latDiff > 0.0005 || lngDiff > 0.0005 || zoomLevel != lastZoomLevel) {
				searchForProperties();
				// The reference center and zoom are updated only when a search was triggered.
				mapCenterCoordinate.setLatitude(bounds.getCenterLatitude());
				mapCenterCoordinate.setLongitude(bounds.getCenterLongitude());
				lastZoomLevel = zoomLevel;
			}
		}
	}

	@Override
	public void onMapTap(double latitude, double longitude) {
	}

	/**
	 * Markers only react when a balloon renderer exists.
	 */
	@Override
	public void onMarkerSelected(ValueHolder annotation) {
		// show the pin preview balloon for the selected marker
		if (overlayRenderer != null) {

			showPinPreviewBubble(annotation);

			// Tablets also scroll the list to the row with the same MLS number.
			if (tabletMode) {
				IHomeAnnotation homeAnnotation = (IHomeAnnotation) annotation.getValue();
				listFragment.scrollToAnnotation(homeAnnotation.getMlsNumber(), false);
			}
		}
	}

	@Override
	public void onMarkerInfoWindowClicked(ValueHolder annotation) {
		onMarkerInfoWindowClicked((IHomeAnnotation) annotation.getValue());
	}

	/**
	 * Tablets expand the listing in the details overlay. Phones open the listing's URL, or for a
	 * marker without a URL a dialog of its units, each opening its own web screen; only phones
	 * count the open and log it.
	 */
	public void onMarkerInfoWindowClicked(IHomeAnnotation annotation) {
		// when a callout is tapped and annotation is not null
		// launch the property view activity
		if (annotation != null) {
			if (tabletMode) {
				expandProperty(annotation, 0);
			} else {
				String url = annotation.getUrl();
				if (!TextUtils.isEmpty(url)) {
					startWebActivity(url, annotation);
				} else {
					// A dialog fragment listing the units of the marker without a URL.
					ClusterListFragment fragment = ClusterListFragment.newInstance(annotation);
					fragment.setDialogTitle("Available Units");
                    fragment.setIsAlertDialog(true);
					fragment.setClusterItemListener(new ClusterListFragment.ClusterItemListener() {
						@Override
						public void onClusterItemClicked(BaseDialogFragment dialogFrag,
								                         IHomeAnnotation annotation) {
							startWebActivity(annotation);
						}
					});
					fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_EXPANDED_LIST);
				}
				openCount++;
				HashMap<String, String> params = new HashMap<>();
				params.put("Open From", "Map");
				FlurryAgent.logEvent("ViewListingDetails", params);
			}
		}
	}

	/**
	 * Clears the list row selection on tablets when the map closes its balloons.
	 */
	@Override
	public void onMarkerInfoWindowsHidden() {
		if (tabletMode && listFragment.isAdded()) {
			listFragment.selectAnnotation((IHomeAnnotation) null);
		}
	}

	/**
	 * The first polygon drawn shows Apply and Cancel and hides List and Clear. Each polygon's
	 * bounds are logged as an analytics event and the polygon is added to the pending list until
	 * Apply, Cancel or Clear.
	 */
	@Override
	public void onPolygonDrawn(CoordinateRegionPolygon polygon) {
		if (drawToolButtons.getVisibility() == View.GONE) {
			drawToolButtons.setVisibility(View.VISIBLE);
			drawToolApplyButton.setVisibility(View.VISIBLE);
			drawToolCancelButton.setVisibility(View.VISIBLE);
			drawToolListButton.setVisibility(View.GONE);
			drawToolClearButton.setVisibility(View.GONE);
		}
		HashMap<String, String> params = new HashMap<>();
		params.put("MaxLng", Double.toString(polygon.getMaxLongitude()));
		params.put("MaxLat", Double.toString(polygon.getMaxLatitude()));
		params.put("MinLng", Double.toString(polygon.getMinLongitude()));
		params.put("MinLat", Double.toString(polygon.getMinLatitude()));
		FlurryAgent.logEvent("CircleDraw", params);
		// Polygons are only collected here; searching waits for Apply.
		polygons.add(polygon);
	}

	/**
	 * Zooms to the box that encloses every point of every polygon. Example: points at latitude 10
	 * and 12 and longitude 18 and 20 give a box of 10..12 by 18..20. With no points the map is not
	 * moved.
	 */
	public void zoomToPolygons(List<CoordinateRegionPolygon> polygons) {
		CoordinateRegionMinMax polygonBounds = null;
		for (CoordinateRegionPolygon polygon : polygons) {
			int count = polygon.size();
			for (int i = 0; i < count; i++) {
				Coordinate coord = polygon.getPoint(i);
				if (polygonBounds == null)
					polygonBounds = new CoordinateRegionMinMax(
							coord.getLatitude(), coord.getLongitude(),
							coord.getLatitude(), coord.getLongitude());
				else {
					if (coord.getLatitude() < polygonBounds.getMinLatitude())
						polygonBounds.setMinLatitude(coord.getLatitude());
					if (coord.getLatitude() > polygonBounds.getMaxLatitude())
						polygonBounds.setMaxLatitude(coord.getLatitude());
					if (coord.getLongitude() < polygonBounds.getMinLongitude())
						polygonBounds.setMinLongitude(coord.getLongitude());
					if (coord.getLongitude() > polygonBounds.getMaxLongitude())
						polygonBounds.setMaxLongitude(coord.getLongitude());
				}
			}
		}
		// Null means no points were found.
		if (polygonBounds != null) {
			mapFragment.zoomToBounds(polygonBounds.getCenterLatitude(),
					polygonBounds.getCenterLongitude(),
					polygonBounds.getLatitudeDelta(),
					polygonBounds.getLongitudeDelta());
		}
	}

	/**
	 * The first fix places the map; later fixes follow the user only while tracking; a fix that
	 * arrives with tracking off turns updates off. Out-of-market fixes are left to
	 * adjustMapForUnsupportedLocation and do not center the map.
	 */
	@Override
	public void onLocationUpdate(Location location) {
		// Covers the single fix requested by getCurrentLocation as well as the first tracked fix.
		if (!mapLocationInitialized) {
			mapLocationInitialized = true;
			if (!adjustMapForUnsupportedLocation(location.getLatitude(),
					location.getLongitude())) {
				mapFragment.setRegionNoAnimate(location.getLatitude(),
						location.getLongitude(), latitudeSpan, longitudeSpan);
			}
		} else if (locationTracking) {
			// While tracking, each fix re-centers the map at the configured spans.
			if (!adjustMapForUnsupportedLocation(location.getLatitude(),
					location.getLongitude())) {
				mapFragment.setRegionNoAnimate(location.getLatitude(),
						location.getLongitude(), latitudeSpan, longitudeSpan);
			}
		} else {
			// A fix that arrives while not tracking stops the updates.
			stopLocationTracking();
		}
	}

	/**
	 * When no fix can be found the user is told, and the search runs with the criteria as they
	 * are.
	 */
	@Override
	public void onLocationTimeout(Location location) {
		showToastMessage(getString(R.string.unable_to_determine));
		searchForProperties();
	}

	/** PropertyListFragment.PropertyListListener methods */

    @Override
    public void onListItemClicked(AdapterView<?> parent, View view, IHomeAnnotation annotation, int position) {

        // Tablets show the listing in place: the thumbnail index currently shown in the row's
        // image pager is carried into the details view. A tap on the selected row, or any tap in a
        // grid with more than one column, expands the details; otherwise the listing is selected
        // on the map.
        if (tabletMode) {
            int thumbIndex = 0;
            int allowedColumns = 1;
            if (view instanceof ViewGroup) {
                View imageView = view.findViewById(R.id.property_thumb);
                if (imageView instanceof WebImagePager) {
                    thumbIndex = ((WebImagePager) imageView).getCurrentImage();
                }
            }
            if (parent instanceof PropertyGalleryGridView) {
                allowedColumns = ((PropertyGalleryGridView) parent).getNumColumns();
            }
            mapFragment.hideBalloon();
            // isSelectedIndex is checked before the marker is selected, so the first tap selects
            // and a second tap expands.
            if (listFragment.isSelectedIndex(position) || allowedColumns > 1) {
                expandProperty(annotation, thumbIndex);
            } else {
                // The marker is added first, since the listing may not be on the map yet.
                ValueHolder markerRect = mapFragment.addMarker(annotation);
                if (markerRect != null) {
                    // this selects the marker on the map which triggers the callout too
                    mapFragment.setSelectedMarker(markerRect);
                    showPinPreviewBubble(markerRect);
                }
            }
        } else {
            startWebActivity(annotation);
            openCount++;
            HashMap<String, String> params = new HashMap<>();
            params.put("Open From", "List");
            FlurryAgent.logEvent("ViewListingDetails", params);
        }
    }

    /**
     * Paging is used only for list searches, and only when the list does not already fit on
     * screen.
     */
    @Override
    public void onListScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
        // load more results when the list is scrolled to the end
        if (!filterCriteria.isMapSearchMode() && visibleItemCount < totalItemCount) {
            final int lastItem = firstVisibleItem + visibleItemCount;
            // Example: first visible 10, 10 visible, 20 in total gives 10 + 10 = 20, the end of
            // the list, so the next page is requested.
            if (lastItem == totalItemCount) {
                downloadMoreProperties(false);
            }
        }
    }

    @Override
    public void onListSortFieldChanged(SortField sortField) {
        filterCriteria.clearSortFields();
        filterCriteria.addSortField(sortField.name, sortField.order);

        // handle sorting client-side for map searches and zoom-enhanced region lists
        boolean localSort = filterCriteria.isMapSearchMode()
                || filterCriteria.getLocationSearchType() == HomeOptions.SearchType.REGION_LIST
                && brandConfig.getBoolean("mraEnableZoomLevelEnhancements");

        // && binds before ||, so sorting is local in map mode, or for REGION_LIST when zoom
        // enhancements are enabled. Example: a REGION_LIST search without enhancements triggers a
        // new server search with the new sort.
        listFragment.setSortField(sortField);
        if (!localSort) {
            searchForProperties();
        } else {
            listFragment.sortBy(sortField);
        }
    }


    /** Utility methods */

    protected List<IHomeAnnotation> getAnnotationsInRegion(List<IHomeAnnotation> items, GeoBounds region) {
        // A null list or region returns the input unchanged; otherwise a new list holds only the
        // items whose coordinate lies in the region.
        if (items != null && region != null) {
            List<IHomeAnnotation> annotations = new ArrayList<>(items.size());
            for (IHomeAnnotation item : items) {
                Coordinate coord = item.getCoordinate();
                if (region.containsPoint(coord.getLatitude(), coord.getLongitude())) {
                    annotations.add(item);
                }
            }
            items = annotations;
        }
        return items;
    }

	/**
	 * Reads login state again, then toggles the listing: a current favorite is removed, anything
	 * else is added and logged. Favorites-only results drop removed listings and both views are
	 * redrawn. Without login, tablets show the sign-in dialog and phones a popup that returns to
	 * this listing.
	 */
	protected void setFavoritePlace(int mlsId, String mls) {
		loggedIn = prefs.getBoolean("loggedIn", false);
		if (loggedIn) {
			// isPending is taken as the listing's current favorite state.
			if (favoritesManager.isPending(mls)) {
				favoritesManager.removeFavorite(mlsId, mls);
				new FavoriteEvent(mlsId, mls, false);
			} else {
				FlurryAgent.logEvent("FavoritedListing");
				favoritesManager.addFavorite(mlsId, mls);
			}

			// remove any favorites that may have been removed
			if (filterCriteria.getBooleanValue(PropertyField.FAVORITE)) {
				// Done before the redraw so a removed favorite disappears from the map and list
				// immediately.
				annotations = updateFavoriteProperties(annotations);
			}

			updatePropertyMapFragment(annotations);
			updatePropertyListFragment(annotations, true);
		} else {
			// The favorite is not changed before signing in.
			if (tabletMode) {
                showSignInDialog();
            } else {
				displaySignInPopup(mlsId, mls);
			}
		}
	}

	/**
	 * Returns a new list holding only favorites; a null input returns null. When the selected
	 * marker's listing is dropped, matched by both MLS id and MLS number, its balloon is hidden.
	 */
	protected List<IHomeAnnotation> updateFavoriteProperties(
			List<IHomeAnnotation> items) {
		List<IHomeAnnotation> newAnnotations = null;
		if (items != null) {
			newAnnotations = new ArrayList<>(items.size());

			// keep only favorites; hide the balloon if the selected one was removed
			ValueHolder marker = mapFragment.getSelectedMarker();
            IHomeAnnotation current = null;
            if (marker != null) current = (IHomeAnnotation) marker.getValue();
            for (IHomeAnnotation item : items
                    ) {
                // Favorites are kept whether or not they are selected.
                if (favoritesManager.isPending(item.getMlsNumber())) {
                    newAnnotations.add(item);
                } else if (current != null && current.getMlsId() == item.getMlsId()
                        && current.getMlsNumber().equals(item.getMlsNumber())) {
                    mapFragment.hideBalloon();
                }
            }
        }
		return newAnnotations;
	}

	/**
	 * Rebuilds the balloon for the selected marker on every call.
	 */
	protected void showPinPreviewBubble(ValueHolder annotation) {
		if (overlayRenderer != null) {
			// The tablet layout is used only while the sliding list pane is open.
			boolean tabletLayout = slidingPane != null && slidingPane.isPaneOpen();
			View view = overlayRenderer
					.createView((IHomeAnnotation) annotation.getValue(), tabletLayout);
			mapFragment.showBalloon(annotation, view);
		}
	}

	/**
	 * Switches between map, satellite and list. On phones this swaps the fragments; on both device
	 * types it updates the draw and sort buttons and satellite mode. Leaving the map for the list
	 * while the total exceeds the place limit shows a warning, and currentViewType then stays
	 * unchanged.
	 */
	protected void showPropertyView(PropertyViewType viewType) {
		// if not resumed, only hide the map button on phones when both tabs are visible
		if (!resumed) {
			if (!tabletMode) {
				if (listButton.getVisibility() == View.VISIBLE
						&& mapButton.getVisibility() == View.VISIBLE) {
                    mapButton.setVisibility(View.GONE);
				}
			}
            return;

		}

		// Tablets show map and list together, so no fragment is hidden.
		if (!tabletMode) {
            switch (viewType) {
                case MAP:
                case SATELLITE:
                    getSupportFragmentManager().beginTransaction().hide(listFragment).show(mapFragment).commit();
                    break;
                case LIST:
                    getSupportFragmentManager().beginTransaction().hide(mapFragment).show(listFragment).commit();
                    break;
                default:
                    break;
            }
        }

		// show or hide buttons according to the view type
		toggleDrawAndSortButtons(viewType == PropertyViewType.LIST);

		// Only map and satellite change the imagery; switching to the list leaves it as it is.
		if (viewType == PropertyViewType.MAP || viewType == PropertyViewType.SATELLITE) {
			mapFragment.setSatelliteEnabled(viewType == PropertyViewType.SATELLITE);
		}

		// Applies below interface 2 for non-LIST searches; the phone fragments have already been
		// swapped above, and pressing OK changes only the buttons.
		if (currentViewType == PropertyViewType.MAP
				&& viewType == PropertyViewType.LIST
				&& filterCriteria.getLocationSearchType() != HomeOptions.SearchType.LIST
				&& brandConfig.getInt(
						"mraAppInterfaceVersion") < 2
                && totalResultCount > PropertySearchManager.getMaxPlaces()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.too_many_list_results));
			builder.setNeutralButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface,
								int i) {
							updateViewSwitcherButtons(PropertyViewType.LIST);
						}
					});
			builder.show();
		} else {
			// Tablets have no view switcher buttons, so only the type is recorded.
			currentViewType = viewType;
			if (!tabletMode) {
				updateViewSwitcherButtons(viewType);
			}
		}
	}

	protected void toggleDrawAndSortButtons(boolean visible) {
		// hook for subclasses
	}

	/**
	 * Interface 1 and up shows only the button for the other view; interface 0 shows both and
	 * marks the current one as selected. The draw tool is enabled only on the map.
	 */
	protected void updateViewSwitcherButtons(PropertyViewType viewType) {
		boolean mapType = viewType == PropertyViewType.MAP
				|| viewType == PropertyViewType.SATELLITE;

		if (drawToolButton != null) {
			drawToolButton.setEnabled(mapType);
		}

		if (listButton != null) {
			if (interfaceVersion >= 1) {
				listButton.setVisibility(mapType ? View.VISIBLE : View.GONE);
			} else {
				listButton.setSelected(!mapType);
			}
		}
		if (mapButton != null) {
			if (interfaceVersion >= 1) {
				mapButton.setVisibility(mapType ? View.GONE : View.VISIBLE);
			} else {
				mapButton.setSelected(mapType);
			}
		}
	}

	/**
	 * Only map-mode criteria without an agent are kept in the application, which
	 * clearSearchCriteria and tablet recreation read back.
	 */
	protected void saveSearchCriteria() {
		if (filterCriteria != null && filterCriteria.isMapSearchMode()) {
			if (TextUtils.isEmpty(filterCriteria.getAgent())) {
                ((BaseApplication) getApplicationContext()).setFilterCriteria(filterCriteria);
            }
		}
	}

	/**
	 * Toasts appear only while resumed, and repeats of the same text are throttled; with interface
	 * 1 and up they are centered vertically, and a positive resource offset moves them down.
	 */
	protected void showToastMessage(String message) {
		// only show toast if the activity is resumed
		if (this.resumed) {
			// can be called within the same tick so use nanotime
			long currentTime = System.nanoTime();

			// repeated messages must be more than 1.75 seconds apart; on interface
			// version 2 and up they are also skipped while the map is not visible
			if (!lastToastMessage.equals(message)) {
                lastToastMessage = message;
            } else if (lastToastTime == 0) {
			    lastToastTime = System.nanoTime();
			} else if ((currentTime - lastToastTime) / 1000000L <= 1750L
					|| interfaceVersion >= 2 && !mapFragment.isVisible()) {
				// The time is measured from the last toast shown, of any text. Example: the same
				// message 1.2 s after it was shown gives 1200 ms, which is at most 1750, so it is
				// skipped; at 2.0 s it is shown unless interface 2+ has the map hidden.
				return;
			}

			Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
			if (interfaceVersion >= 1) {
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			}
			// The resource offset is added to the toast's own Y offset and keeps its gravity.
			int yOffset = (int) getResources().getDimension(R.dimen.map_toast_y_offset);
			if (yOffset > 0) {
				toast.setGravity(toast.getGravity(), toast.getXOffset(),
						yOffset + toast.getYOffset());
			}
			toast.show();
			lastToastTime = System.nanoTime();
		}
	}

	/**
	 * The same loader serves searches and the commute progress callbacks.
	 */
	protected void showUpdatingView(boolean updating) {
		if (loadingView != null) {
			loadingView.setVisibility(updating ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Shows or hides the geocode progress message around a tablet address lookup.
	 */
	protected void toggleProgressDialog(boolean displayPopUp) {
		View geocodeView = findViewById(R.id.geocode_progress_message);
		if (geocodeView != null) {
			geocodeView.setVisibility(displayPopUp ? View.VISIBLE : View.GONE);
		}
	}

    protected void startWebActivity(String url) {
        startWebActivity(url, null);
    }

	/**
	 * A null annotation opens nothing.
	 */
	protected void startWebActivity(IHomeAnnotation annotation) {
		if (annotation != null) {
			startWebActivity(annotation.getUrl(), annotation);
		}
	}

	/**
	 * Opens the listing web screen when an annotation is given, otherwise the generic web screen.
	 * Both classes are found by name through BaseApplication; if the class is not found, nothing
	 * opens. The URL and annotation extras are added only when non-null.
	 */
	protected void startWebActivity(String url, IHomeAnnotation annotation) {
		Class<?> webActivityClass;
		BaseApplication application = BaseApplication.getInstance();
		try {
			webActivityClass = annotation != null ? application.findClass("activities.WebPropertyActivity")
							                      : application.findClass("activities.WebActivity");
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "Web activity class not found");
			return;
		}

		Intent intent = new Intent(this, webActivityClass);
		if (url != null) {
			intent.putExtra("com.aldevex.URL", url);
		}
		if (annotation != null) {
			intent.putExtra("com.aldevex.ANNOTATION", (Parcelable) annotation);
		}
		startActivity(intent);
	}

	/**
	 * Passes the current criteria to the criteria screen; if that class cannot be found, nothing
	 * opens.
	 */
	protected void startSearchCriteriaActivity() {
		Class<?> propertySearchCriteria = null;
		BaseApplication application = BaseApplication.getInstance();
		try {
			propertySearchCriteria = application.findClass(
					"activities.PropertySearchCriteriaActivity");
		} catch (ClassNotFoundException e) {
			Log.e(TAG,
					"Property search criteria activity class not found");
			return;
		}
		Intent searchIntent = new Intent(this, propertySearchCriteria);
		searchIntent.putExtra("com.aldevex.FILTER_CRITERIA", filterCriteria);
		startActivity(searchIntent);
	}

	/**
	 * Shows the VOW agreement dialog.
	 */
	protected void startVowDialogActivity(String pendingCategory) {
		VowDialogFragment fragment = VowDialogFragment.newInstance(true, "");
		fragment.setIsAlertDialog(true);
		fragment.show(getSupportFragmentManager(), "");
	}

	/**
	 * Starts sign-in by class name and then finishes this screen; if the class is not found, only
	 * a log entry is written and this screen stays.
	 */
	protected void startSignInDialogActivity() {
        try {
            BaseApplication app = BaseApplication.getInstance();
            Intent intent = new Intent(getApplicationContext(), app.findClass("activities.SignInActivity"));
            startActivity(intent);
            finish();
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Could not find sign-in activity", e);
        }
    }

	/**
	 * On login the sign-in screen gets the listing's MLS id and number and is asked to return, and
	 * its result is handled under ACTIVITY_SIGN_IN.
	 */
	protected void displaySignInPopup(final int mlsId, final String mls) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("").setMessage(getString(R.string.to_save_favs))
				.setPositiveButton(getString(R.string.login_register),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								Intent intent = null;
								try {
									BaseApplication app = (BaseApplication) getApplicationContext();
									intent = new Intent(
											getApplicationContext(),
											app.findClass("activities.SignInActivity"));

								} catch (ClassNotFoundException e1) {
									// Falls back to the sign-in activity class directly when the
									// lookup by name fails.
									intent = new Intent(
											getApplicationContext(),
											SignInActivity.class);
								}

								intent.putExtra("com.aldevex.NEEDTORETURN", true);
								intent.putExtra("com.aldevex.MLS_ID", mlsId);
								intent.putExtra("com.aldevex.MLS_NUMBER", mls);
								startActivityForResult(intent,
										ACTIVITY_SIGN_IN);
							}
						})
				.setNegativeButton(getString(R.string.cancel),
						null);

		try {
			builder.show();
		} catch (WindowManager.BadTokenException e) {
            // bad token exceptions occur when the builder attempts to show
            // a dialog on an activity not yet ready to launch a dialog
		}
	}

	/**
	 * A non-OK result only matters for request code 1, which finishes this screen. An OK result is
	 * handled only when data is present, except for commute time, which needs none.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
            if (requestCode == 1) {
                finish();
            }

		} else if (data != null || requestCode == ACTIVITY_COMMUTE_TIME) {
			switch (requestCode) {
			case ACTIVITY_SIGN_IN:
				// Sign-in only updates the cached flag; nothing is searched again.
				this.loggedIn = true;
				break;

			case ACTIVITY_QUICK_SEARCH:
				String category = data.getStringExtra("com.aldevex.SEARCHCATEGORY");
				if (category != null) {
					updateSearchCategory(category);
				}
				break;

			case ACTIVITY_SAVED_SEARCHES:
				FilterCriteria filters = (FilterCriteria) data
						.getParcelableExtra("com.aldevex.FILTER_CRITERIA");

				// No criteria in the result reopens the saved searches dialog.
				if (filters == null) {
					showSavedSearchDialog();
				} else {
					filterCriteria = filters;
					searchBar.setSearchText("My Saved Properties", false);
					stopLocationTracking();
					searchForProperties();
				}
				break;

			case ACTIVITY_PROPERTY_SEARCH:
				// getParameters either replaces the criteria from the result or keeps the old
				// ones; the search then runs and the search bar shows the category.
				getParameters(data);
				searchForProperties();
				stopLocationTracking();
				String category2 = filterCriteria.getSearchCategory();
				searchBar.setSearchText(category2, false);
				break;

			case ACTIVITY_COMMUTE_TIME:
				// load overlays since they were modified
				commuteTimeButton.setSelected(new CommuteTimeStore(prefs).getActiveMask() > 0);
				commuteManager.setEnabled(true);
				loadCommuteTimes(true);
				break;
				
			// Request code 1001 loads criteria from the result and searches, with no search bar
			// update.
			case 1001:
				getParameters(data);
				searchForProperties();
				break;

			default:
				break;
			}
		}
	}
	
	/**
	 * Nothing is shown when BaseApplication cannot build the fragment.
	 */
	public void showSearchCriteriaFragment() {
		BaseApplication application = BaseApplication.getInstance();
		String fragmentTag = SearchCriteriaFragment.class.getSimpleName();
		SearchCriteriaFragment searchCriteriaFragment = (SearchCriteriaFragment) application
				.createFragment(fragmentTag);
		if (searchCriteriaFragment != null) {
			searchCriteriaFragment.setSearchCriteria(filterCriteria);
			searchCriteriaFragment.show(getSupportFragmentManager(), fragmentTag);
		}
	}

	/**
	 * Restores the criteria the application kept, or fresh default criteria, centered on the
	 * current map center, and searches again.
	 */
	protected void clearSearchCriteria() {
		// reset the filters
		filterCriteria = BaseApplication.getInstance().getFilterCriteria();
		if (filterCriteria == null) {
			filterCriteria = FilterCriteria.createDynamicFilterCriteria();
			filterCriteria.setDefaultValues();
		}
		filterCriteria.setMapCenterCoordinate(mapCenterCoordinate);
		searchForProperties();
	}

	/**
	 * Opens the details view with no starting URL.
	 */
	protected void expandProperty(IHomeAnnotation annotation, int index) {
		expandProperty(annotation, index, null);
	}

	/**
	 * Records the current anchor so closing the overlay can restore it, widens a horizontal pane
	 * to its last anchor, loads the listing at the given image index, restores the given page if
	 * any, and opens the overlay.
	 */
	protected void expandProperty(IHomeAnnotation annotation, int index, String startingUrl) {
		previousAnchorIndex = slidingPane.getCurrentAnchorIndex();
		int lastAnchor = slidingPane.getAnchorCount() - 1;
		// Only a horizontal pane that is open and not already at its last anchor is widened.
		if (slidingPane.getDirection() == ISlidingPane.Direction.HORIZONTAL
				&& slidingPane.isPaneOpen()
				&& previousAnchorIndex != lastAnchor) {
			slidingPane.openToAnchor(lastAnchor);
		}
		propertyDetailsView.initializeProperty((HomeAnnotation) annotation, index);
		if (startingUrl != null) {
			propertyDetailsView.restoreUrl(startingUrl);
		}
		if (overlayPane != null) {
			overlayPane.openFully();
		}

		HashMap<String, String> params = new HashMap<>();
		params.put("Open From", "map - tablet");
		FlurryAgent.logEvent("ViewListingDetails", params);
	}

	/**
	 * Tablets show a request dialog that includes the agent; phones start the request activity
	 * with only the listing and the showing flag.
	 */
	protected void startRequestActivity(IHomeAnnotation annotation, boolean forShowing, Agent agent) {
		if (tabletMode) {
			RequestInfoFragment requestInfoFragment = RequestInfoFragment.getInstance(annotation, forShowing, agent);
			requestInfoFragment.show(getSupportFragmentManager(), "");
		} else {
			Intent intent = new Intent(this, RequestInfoActivity.class);
			intent.putExtra("ANNOTATION", (Parcelable) annotation);
			intent.putExtra("REQUEST_A_SHOWING", forShowing);
			startActivity(intent);
		}
	}

	/** Sign In Stuff */

    private void showSignInDialog() {
        // Nothing is shown when BaseApplication cannot build the fragment.
        String tag = SignInFragment.class.getSimpleName();
        SignInFragment signInFragment = (SignInFragment) BaseApplication.getInstance().createFragment(tag);
        if (signInFragment != null) {
            signInFragment.setListener(new SignInFragment.SignInListener() {
                // A successful sign-in opens the account dialog and reloads agent branding,
                // because the agent shown may have changed.
                @Override public void onSignInSuccessful(String email, String password) {
                    loggedIn = true;
                    showMyAccountDialog();

                    // reload branding information for a new agent
                    View agentPane = findViewById(R.id.agent_overlay);
                    if (brandConfig.getBoolean("mraRequireBrokersNumberForBranding")) {
                        AgentUtil.showAgentFromPreferences(
                                agentPane,
                                R.id.agent_overlay_name,
                                R.id.agent_overlay_thumbnail,
                                R.id.agent_overlay_phone,
                                R.id.agent_overlay_email,
                                R.id.broker_overlay_phone,
                                false
                        );
                    } else {
                        AgentUtil.showAgentFromPreferences(
                                agentPane,
                                R.id.agent_overlay_name,
                                R.id.agent_overlay_thumbnail,
                                R.id.agent_overlay_phone,
                                R.id.agent_overlay_email
                        );
                    }

                    if (contactInfoView != null) {
                        contactInfoView.refreshContent(false);
                    }
                }

                @Override public void onSignInCancelled() {}

                @Override public void onRegisterButtonClicked() {
                    showRegisterDialog();
                }
            });
            signInFragment.show(getSupportFragmentManager(), tag);
        }
    }

    /**
     * A successful registration closes the form and opens the account dialog.
     */
    private void showRegisterDialog() {
        String tag = RegistrationDialogFragment.class.getSimpleName();
        final RegistrationDialogFragment registrationFragment =
                (RegistrationDialogFragment) BaseApplication.getInstance().createFragment(tag);
        if (registrationFragment != null) {
            registrationFragment.setRegistrationListener(new RegistrationDialogFragment.RegistrationListener() {
                @Override public void onRegistrationSuccessful() {
                    registrationFragment.dismiss();
                    loggedIn = true;
                    showMyAccountDialog();
                }

                @Override
                public void onRegistrationCancelled() {

                }
            });
            registrationFragment.setIsAlertDialog(true);
            registrationFragment.show(getSupportFragmentManager(), tag);
        }
    }

    /**
     * The account dialog's logout clears favorites and saved-search criteria and VOW fields before
     * searching again; favorites and saved-search buttons switch the search.
     */
    private void showMyAccountDialog() {
        String tag = AccountFragment.class.getSimpleName();
        AccountFragment accountFragment = (AccountFragment) BaseApplication.getInstance().createFragment(tag);
        if (accountFragment != null) {
            accountFragment.setListener(new AccountFragment.AccountListener() {
                @Override
                public void onAccountLogoutButtonClicked() {
                    loggedIn = false;

                    // Only searches that depend on the account are reset to defaults on logout.
                    if (filterCriteria.isFavoritesOnly()
                            || filterCriteria.getSavedSearchId() != null) {
                        filterCriteria.setDefaultValues();
                    }
                    filterCriteria.clearVowRestrictedFields();
                    searchForProperties();
                }

                @Override
                public void onAccountFavoriteButtonClicked(FilterCriteria criteria) {
                    searchBar.setSearchText("My Saved Properties", false);
                    // The previous map criteria are kept in the application before filterCriteria
                    // is replaced.
                    saveSearchCriteria();
                    stopLocationTracking();
                    filterCriteria = criteria;
                    searchForProperties();
                }

                @Override
                public void onAccountSavedSearchButtonClicked() {
                    showSavedSearchDialog();
                }
            });
            accountFragment.show(getSupportFragmentManager(), tag);
        }
    }

    /**
     * Choosing a saved search keeps the previous map criteria in the application, stops tracking,
     * shows the category and searches with the chosen criteria.
     */
    private void showSavedSearchDialog() {
        String tag = SavedSearchesDialogFragment.class.getSimpleName();
        SavedSearchesDialogFragment fragment = (SavedSearchesDialogFragment) BaseApplication.getInstance().createFragment(tag);
        if (fragment != null) {
            fragment.setListener(new SavedSearchesDialogFragment.SearchCriteriaListener() {
                @Override
                public void onSearchCriteriaUpdated(FilterCriteria filters) {
                    saveSearchCriteria();
                    stopLocationTracking();
                    searchBar.setSearchText(filters.getSearchCategory(), false);
                    filterCriteria = filters;
                    searchForProperties();
                }
            });
            fragment.show(getSupportFragmentManager(), tag);
        }
    }

    protected void handleDirectionsButtonClick(IHomeAnnotation annotation) {
        Intent directionsIntent = ListingIntents.getDirectionsIntent(annotation);
        startActivity(directionsIntent);
    }

    protected void handleShareButtonClick(IHomeAnnotation annotation) {
        Intent shareIntent = ListingIntents.getShareIntent(prefs, annotation);
        startActivity(shareIntent);
    }

    protected void handleTouchBaseButtonClick(IHomeAnnotation annotation) {
        // optional implementation
    }

	/**
	 * Toggles the favorite, then sets the details button from the new state.
	 */
	protected void handleFavoritePropertyClick(IHomeAnnotation annotation) {
		View button = findViewById(R.id.btn_listing_favorite);
		String mls = annotation.getMlsNumber();

		setFavoritePlace(annotation.getMlsId(), mls);
		// isPending is read after the toggle, so it reflects the change just made.
		setIsFavoriteIcon(button, favoritesManager.isPending(mls));
	}

	protected void handleSaveToClick(IHomeAnnotation annotation) {
		// optional implementation
	}

	/**
	 * Only the keyboard's search action is handled, and only for non-empty text, which hides the
	 * keyboard. MLS numbers that are not zip codes get new criteria and an immediate search;
	 * anything else is geocoded in the background and handled in onTabletLocationGeocoded. The
	 * return value tells the caller whether the action was consumed.
	 */
	protected boolean onTabletSearchFieldAction(TextView textView, int actionId) {
		boolean handled = true;
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(textView.getWindowToken(), 0);
			CharSequence charSequence = textView.getText();
			String address = charSequence != null ? charSequence.toString() : null;
			if (!TextUtils.isEmpty(address)) {
				MlsSearchHelper mlsHelper = new MlsSearchHelper(brandConfig, interfaceVersion);
				// A value that looks like both an MLS number and a zip code is treated as a
				// location.
				if (MlsSearchHelper.isMlsNumber(address) && !MlsSearchHelper.isZipcode(address)) {
					// search by MLS number
					searchBar.setSearchText("MLS #" + address, interfaceVersion != 1);
					saveSearchCriteria();
					filterCriteria = FilterCriteria.createDynamicFilterCriteria();
					mlsHelper.applySearch(address, filterCriteria);
					searchForProperties(filterCriteria);
				} else {
					toggleProgressDialog(true);
					searchBar.setSearchText("", true);
					// For a location, the helper updates the current criteria before the geocode
					// task runs.
					mlsHelper.applySearch(address, filterCriteria);
					GeocodeTask task = new GeocodeTask(this);
					task.setListener(new GeocodeTask.GeocodeListener() {
						@Override
						public void onAddressFound(Address address) {
						    onTabletLocationGeocoded(address);
						}
					});

                    task.execute(address);
				}
				// Tracking stops either way so a fix does not override the new search.
				if (locationTracking) {
					stopLocationTracking();
				}
			}
		} else {
			handled = false;
		}
		return handled;
	}

    /**
     * A null address shows a not-found dialog. Otherwise the criteria center moves to the address,
     * the map zooms to a 0.01 degree span around it and the criteria are kept in the application;
     * no search call is made here.
     */
    protected void onTabletLocationGeocoded(Address address) {
        toggleProgressDialog(false);
        if (address == null) {
            showErrorDialog(getString(R.string.location_not_found_title),
                    getString(R.string.location_not_found),
                    false);
        } else {
            stopLocationTracking();
            filterCriteria.setMapCenterCoordinate(address.getLatitude(), address.getLongitude());
            mapFragment.zoomToBounds(address.getLatitude(), address.getLongitude(), 0.01, 0.01);
            saveSearchCriteria();
        }
    }

	protected void setIsFavoriteIcon(View button, boolean isFavorite) {
		propertyDetailsView.updateFavoriteButton(isFavorite);
	}

	@Override
	public void onAgentEmailSelected(String brand) {
		EmailIntents.sendEmail(this, brand);
	}

	/**
	 * Fetches the chosen agent in the background; when it completes, the agent overlay, details
	 * view branding and contact footer are refreshed and the agent pane closes.
	 */
	@Override
	public void onAgentBrandSelected(String brand) {
		Toast.makeText(this, "Connecting to your agent...", Toast.LENGTH_SHORT).show();
		new AgentFacade().fetchAgentAsync(brand, new AgentFacade.AgentCallback() {
			@Override
			public void onComplete() {

				// reload branding information for a new agent
				View agentPane = findViewById(R.id.agent_overlay);
				if (brandConfig.getBoolean("mraRequireBrokersNumberForBranding")) {
					AgentUtil.showAgentFromPreferences(
							agentPane,
							R.id.agent_overlay_name,
							R.id.agent_overlay_thumbnail,
							R.id.agent_overlay_phone,
							R.id.agent_overlay_email,
							R.id.broker_overlay_phone,
							false
					);
				} else {
					AgentUtil.showAgentFromPreferences(
							agentPane,
							R.id.agent_overlay_name,
							R.id.agent_overlay_thumbnail,
							R.id.agent_overlay_phone,
							R.id.agent_overlay_email
					);
				}

                if (propertyDetailsView != null) {
                    // reload the click listeners to support new branding
                    propertyDetailsView.setupAgentBranding();
                }

				if (contactInfoView != null) {
					contactInfoView.refreshContent(true);
				}

				// close sliding panel after success click
				HorizontalSlidingPane agentSlidingPane =
						(HorizontalSlidingPane) findViewById(R.id.agent_sliding_pane);
				if (agentSlidingPane != null) {
					agentSlidingPane.close();
				}
			}
		});

	}
	
	@Override
	public void onAgentSelected(Agent agent) {
	}

	/**
	 * On tablets the back key closes the innermost layer first: the contact menu (below interface
	 * 2), then the details overlay (after its web view can no longer go back), then the list pane,
	 * then the commute controls. Only when none is open does the activity handle it.
	 */
	@Override
	public void onBackPressed() {
		if (tabletMode) {
			if (interfaceVersion != 2 && contactInfoView != null
					&& contactInfoView.isMenuVisible()) {
				contactInfoView.toggleMenu(false);
            } else if (overlayPane != null && overlayPane.isPaneOpen()) {
                // go back in the details web view or close the details pane
                if (!propertyDetailsView.webViewGoBack()) {
                    overlayPane.close();
                }
            } else if (slidingPane != null && slidingPane.isPaneOpen()) {
                slidingPane.close();
            } else if (commuteFragment != null && commuteFragment.isVisible()) {
				// While commute controls are visible, the back key asks the map for the commute
				// time instead of closing anything.
				mapFragment.requestCommuteTime();
				return;
			} else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Adds the agent list only if it is not already attached; hiding removes it entirely.
	 */
	private void displayAgentListFragment(boolean show) {
		if (agentListFragment != null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			if (show) {
				if (!agentListFragment.isAdded()) {
					ft.add(R.id.agent_list_content, agentListFragment, "agents");
				}
			} else {
				ft.remove(agentListFragment);
			}
			ft.commit();
		}
	}

	/**
	 * Delegates to the overload whose second argument is isMapSearchMode; that flag is not used
	 * there.
	 */
	public void onSearchCriteriaUpdated(FilterCriteria filterCriteria) {
		onSearchCriteriaUpdated(filterCriteria, false);
	}

	@Override
	public void onSearchCriteriaUpdated(FilterCriteria filterCriteria,
			boolean reloadList, boolean isFiltered) {
	}

	@Override
	public void onSearchCriteriaUpdated(FilterCriteria criteria,
			HomeOptions.SearchItem item) {
	}

	/**
	 * Takes the new criteria, hides any balloon and searches again.
	 */
	@Override
	public void onSearchCriteriaUpdated(FilterCriteria criteria,
			boolean isMapSearchMode) {
		this.filterCriteria = criteria;
		mapFragment.hideBalloon();
		searchForProperties();
	}

	@Override
	public void onSearchCriteriaCancelled() {
	}

	@Override
	public void onSearchTextChanged(TextView textView, int actionId) {
		onTabletSearchFieldAction(textView, actionId);
	}
	
	/**
	 * Clearing the search bar restores the criteria kept in the application, or defaults.
	 */
	@Override
	public void onSearchCleared() {
		clearSearchCriteria();
	}

    @Override
    public void onHomeSpotterClicked() {
        HomeSpotterSplashActivity.checkRequirements(this);
        FlurryAgent.logEvent("HomeSpotterLaunched");
    }

    @Override
    public void onRefineHomeClicked() {
        showSearchCriteriaFragment();
    }

    /**
     * Login state is read again from preferences before choosing between account and sign-in
     * dialogs.
     */
    @Override
    public void onYourAccountClicked() {
        loggedIn = prefs.getBoolean("loggedIn", false);
        if (loggedIn) {
            showMyAccountDialog();
        } else {
            showSignInDialog();
        }
    }

	/**
	 * Builds a listings search for the stored username and applies it like any updated criteria.
	 */
	@Override
	public void onMyListingsClicked() {
		SharedPreferences prefs = getSharedPreferences("APP_PREFS", 0);
		String username = prefs.getString("username", "");
		FilterCriteria myListingFilterCriteria = SearchCriteriaBuilder.createMyListingsCriteria(username);
		onSearchCriteriaUpdated(myListingFilterCriteria);
	}

	/**
	 * Logs out, after a confirmation dialog when the brand requires one, and returns to agent
	 * login.
	 */
	@Override
	public void onLogoutClicked() {
		BrandConfig brandConfig = BrandConfig.getInstance();
		if (brandConfig.getBoolean("mraConfirmUserLogout")) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
					.setTitle("Logout?")
					.setMessage("Are you sure you want to logout?")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							SessionManager sessionManager = SessionManager.getInstance();
							sessionManager.logout();
							startAgentLoginActivity();
						}
					})
					.setNegativeButton("No", null);
			AlertDialog alertDialog = dialogBuilder.create();
			alertDialog.show();
		} else {
			SessionManager sessionManager = SessionManager.getInstance();
			sessionManager.logout();
			startAgentLoginActivity();
		}
	}
	
	@Override
	public void onSwitchMlsClicked(View view) {
	}

	/**
	 * Draws one commute region. The first polygon is the main shape and the rest are passed as
	 * extra coordinate rings. The bounding box of all of them sets the zoom span, while the center
	 * comes from the commute time itself. Example: latitudes 10..11 and 10.5..12 give a span of 2.
	 * polygons must hold at least one entry.
	 */
	@Override
	public void applyState(final int index, CommuteTime time,
			List<CoordinateRegionPolygon> polygons, boolean zoomToRegion) {
		// compute the bounds of all polygons and collect the extra polygon rings
		CoordinateRegionPolygon polygon = polygons.get(0);
		double minLat = polygon.getMinLatitude();
		double maxLat = polygon.getMaxLatitude();
		double minLong = polygon.getMinLongitude();
		double maxLong = polygon.getMaxLongitude();
		List<List<Coordinate>> multiPolygon = new ArrayList<>();
		// Starts at 1 because the first polygon is passed separately.
		for (int i = 1; i < polygons.size(); ++i) {
			CoordinateRegionPolygon p = polygons.get(i);
			minLat = getMin(minLat, p.getMinLatitude());
			maxLat = getMax(maxLat, p.getMaxLatitude());
			minLong = getMin(minLong, p.getMinLongitude());
			maxLong = getMax(maxLong, p.getMaxLongitude());
			List<Coordinate> coordinates = new ArrayList<>();
			for (Coordinate coord : p) {
				coordinates.add(coord);
			}
			multiPolygon.add(coordinates);
		}
		// display all polygon regions
		float strokeWidth = CommuteTimeStore.getStrokeWidth();
		int strokeColor = CommuteTimeStore.getCommuteColor(this, index);
		int fillColor = CommuteTimeStore.getCommuteFillColor(this, index);

		mapFragment.drawMultiPolygon(polygon, multiPolygon, strokeWidth,
				strokeColor, fillColor, Integer.toString(index));
		// Without a zoom the map view is redrawn so the new shapes appear.
		if (zoomToRegion) {
			mapFragment.zoomToBounds(time.getLatitude(), time.getLongitude(),
					maxLat - minLat, maxLong - minLong);
		} else {
			mapFragment.getView().invalidate();
		}
	}

	/**
	 * Uses the same index string that applyState passed as the region name.
	 */
	@Override
	public void clearState(final int index) {
		mapFragment.setRegionName(Integer.toString(index));
	}

	/**
	 * Commute loading shares the search loading view.
	 */
	@Override
	public void enableProgressBar() {
		showUpdatingView(true);
	}

	@Override
	public void disableProgressBar() {
		showUpdatingView(false);
	}
	
	private double getMin(double val1, double val2) {
		return val1 <= val2 ? val1 : val2;
	}

	private double getMax(double val1, double val2) {
		return val1 >= val2 ? val1 : val2;
	}

}
