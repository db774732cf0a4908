package com.aldevex.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.apis.SearchSuggestion;
import com.aldevex.http.PropertyDbUpdateWebService;
import com.aldevex.http.PropertyUpdateListener;
import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegionCenterSpan;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.search.GeoBounds;
import com.aldevex.search.HomeOptions;
import com.aldevex.search.IHomeAnnotation;
import com.aldevex.search.PropertyField;
import com.aldevex.search.PropertySearchManager;
import com.aldevex.search.SearchCriteriaBuilder;
import com.aldevex.search.SortField;
import com.aldevex.util.AgentVerifier;
import com.aldevex.util.AnnotationSorter;
import com.aldevex.views.NavigationMenuView;
import com.aldevex.widgets.ContactInfoView;
import com.aldevex.widgets.StatusBarView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class PropertyMapEnhancedActivity extends PropertyMapMayflowerActivity implements PropertyUpdateListener, StatusBarView.ClearResetListener {

    private static final String logTag2 = PropertyMapEnhancedActivity.class.getSimpleName();

    private Handler mainHandler;
    private BroadcastReceiver verificationReceiver;
    private List<IHomeAnnotation> currentAnnotations; // currently shown annotations
    private boolean searchPending;
    private boolean boundedSearchApplied;
    private boolean isZoomedOutMode;
    private boolean isDownloadingProperties;
    private int displayedPropertyCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup new enhanced specific properties
        if (savedInstanceState == null) {
            BaseApplication app = (BaseApplication) getApplicationContext();

            // Use the current active filter for the FilterCriteria object
            if (app.isDynamicFilterActive()) {
                filterCriteria = app.getFilterCriteria();
            } else {
                filterCriteria = FilterCriteria.createDynamicFilterCriteria();
                filterCriteria.setDefaultValues();
                filterCriteria.addSortField("Price", SortField.SortOrder.DESCENDING);
                filterCriteria.setSearchCategory("");
            }

            // Whichever branch supplied the criteria, it is set to resume from the last map
            // position.
            filterCriteria.setLocationSearchType(HomeOptions.SearchType.LAST_MAP);
        }

        mainHandler = new Handler();
        currentAnnotations = new ArrayList<IHomeAnnotation>();

        // Receive the results of the agent verification timer
        // and show a login alert dialog if authentication fails
        if (brandConfig.getBoolean("mraEnableAgentVerificationTimer")) {
            verificationReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    // A missing extra counts as false, so any broadcast without "timeMessage" set
                    // to true shows the login alert.
                    if (!intent.getBooleanExtra("timeMessage", false)) {
                        PropertyMapEnhancedActivity.this.showLoginAlertDialog(
                                R.string.auth_error_title, R.string.auth_error_message);
                    }
                }
            };
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Register the listener for this activity
        BaseApplication.getInstance().addListener(this);

        // Update any handled bounded search if needed
        if (filterCriteria.isBoundedSearch()) {
            updateTitleText(filterCriteria.getSearchTitle());
            if (boundedSearchApplied) {
                polygons.clear();
                mapFragment.clearPolygons();
            }
            addBoundedSearch(filterCriteria);
        }

        // Refresh the marker views
        if (mapFragment != null) {
            mapFragment.refreshMarkers();
        }

        // The receiver only exists when the verification timer is enabled in config. The timer and
        // registration are paired with their stop and unregister in onPause.
        if (verificationReceiver != null) {
            // Start the authentication timer
            AgentVerifier.getInstance().start();
            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(verificationReceiver, new IntentFilter("verificationUpdate"));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregister the listener for this activity
        ((BaseApplication) getApplicationContext()).removeListener(this);
        // Cleared on pause so that showToastMessage and showUpdatingView work again when the
        // activity returns. onStop then cancels the update only if progress arrives after the
        // pause.
        isDownloadingProperties = false;

        if (verificationReceiver != null) {
            // Cancel the authentication timer
            AgentVerifier.getInstance().stop();
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(verificationReceiver);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // If the user leaves before the property download finishes, cancel the update
        if (isDownloadingProperties) {
            BaseApplication app = (BaseApplication) getApplicationContext();
            app.cancelUpdate();
        }
    }

    @Override
    protected void setupNavigationDrawers() {
        super.setupNavigationDrawers();
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Closing a drawer locks it closed, so it can only be reopened by code. Opening
                // unlocks it again.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawerView);

                if (drawerView == rightFragmentContainer) {
                    // If the search criteria has changed, make a new search
                    if (searchFragment != null && !searchPending && filterCriteria.isMapSearchMode()) {
                        FilterCriteria searchCriteria = searchFragment.getSearchCriteria();

                        // Any nonzero return counts as a change. The drawer's criteria are copied
                        // so that edits made later in the fragment don't reach currentCriteria.
                        if (searchCriteria.requiresUpdateSinceLastQuery(filterCriteria) != 0) {
                            filterCriteria = FilterCriteria.createDynamicFilterCriteria(searchCriteria);
                            searchForProperties(filterCriteria);
                            showUpdatingView(true);
                            updateTitleText(filterCriteria.getSearchTitle());
                        }
                    }

                    // Hide keyboard if it is showing
                    InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    keyboard.hideSoftInputFromWindow(drawerView.getWindowToken(), 0);
                }

                if (leftFragmentContainer != null && drawerView == leftFragmentContainer && contactInfoView != null) {
                    contactInfoView.hidePropertyWatchHint();
                }
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                if (drawerView == leftFragmentContainer && navigationBar != null) {
                    navigationBar.translateIcon(slideOffset);
                }
            }
        });
    }

    //--------------------
    // Draw Polygon Methods
    //--------------------

    @Override
    public void onDrawToolButtonClicked(View v) {
        // Remove any bounded search if active
        if (filterCriteria.isBoundedSearch()) {
            clearBoundedSearch();
        }

        super.onDrawToolButtonClicked(v);
    }

    @Override
    protected void onDrawToolApplyButtonClick(View v) {
        // Clear any search field item search if one was active
        clearSearchFieldItemSearch(false);

        // Execute the search
        super.onDrawToolApplyButtonClick(v);

        // Update the title text
        updateTitleText("Draw Tool");
    }

    @Override
    protected void onDrawToolClearButtonClick(View v) {
        super.onDrawToolClearButtonClick(v);

        updateTitleText(filterCriteria.getSearchTitle());

        if (searchFragment != null) {
            searchFragment.setSearchCriteria(filterCriteria);
        }
    }

    @Override
    protected void addGeoJsonParameterToDrawSearch() {
        // Converts the drawn polygons into GeoJSON on the criteria, which the draw search sends.
        String geoJson = FilterCriteria.generateGeoJsonData(polygons);
        filterCriteria.setGeoJsonData(geoJson);
    }

    //--------------------
    // Search helper methods
    //--------------------

    protected void updateTitleText(String title) {
        // Update the status bar
        if (mapFragment != null) {
            // A null title becomes "" so the views never receive null.
            title = !TextUtils.isEmpty(title) ? title : "";
            mapFragment.setTitle(title);
        }

        // Update the list header
        if (listFragment != null) {
            title = TextUtils.isEmpty(title) ? "" : title;
            listFragment.setTitle(title);
        }
    }

    /**
     * polygonRegions is appended to and never cleared here. Callers that replace a bounded search
     * call clearBoundedSearch(false) first, or the old polygons are drawn again.
     */
    protected void addBoundedSearch(FilterCriteria filter) {
        // Remove any active draw searches before adding a new one
        if (polygons.size() > 0) {
            mapFragment.setDrawToolSelected(false);
            showPolygonDrawView(false);
        }

        // Draw any map polygons present in the filter
        polygons.addAll(filter.getMapPolygonRegions());
        Resources r = getResources();

        for (CoordinateRegionPolygon region : polygons) {
            mapFragment.drawPolygon(region, r.getDimension(R.dimen.map_polygon_stroke_width),
                    r.getColor(R.color.map_polygon_stroke_color),
                    r.getColor(R.color.map_polygon_fill_color));
        }

        // Zoom into the new polygons only if not already adjusted from this criteria object
        if (!boundedSearchApplied) {
            zoomToPolygons(polygons);
        }

        // Turn off location tracking
        stopLocationTracking();
        boundedSearchApplied = true;
    }

    protected void clearBoundedSearch() {
        clearBoundedSearch(true);
    }

    /**
     * With clearSearchParams false, only the map overlays and the applied flag are cleared, and
     * the criteria fields are kept. searchFragment must be non-null when this is true, because it
     * is used without a check.
     */
    protected void clearBoundedSearch(boolean clearSearchParams) {
        polygons.clear();
        mapFragment.clearPolygons();

        // Clear any annotations that were added
        mapFragment.resetMap();

        if (clearSearchParams) {
            // Remove any location search geo parameters and update the location search field state
            filterCriteria.setGeoJsonData("");
            filterCriteria.setSearchTitle("");
            filterCriteria.resetMapPolygonRegions();
            filterCriteria.setBoundedSearch(false);

            // Update the search fragment to reset the location search field
            searchFragment.setSearchCriteria(filterCriteria);
            searchFragment.resetLocationSearchField();
        }

        boundedSearchApplied = false;
        updateTitleText("");
        toggleDrawAndSortButtons(false);
    }

    protected void clearSearchFieldItemSearch() {
        clearSearchFieldItemSearch(true);
    }

    /**
     * Copies the fragment's criteria first, so that resetting the search-item fields works on the
     * latest user input. With false, the title, address, UIDs and MLS number are all kept.
     */
    protected void clearSearchFieldItemSearch(boolean clearTitleAndAddress) {
        // Update the current criteria to match the fragment if not nullified
        if (searchFragment != null) {
            filterCriteria = FilterCriteria.createDynamicFilterCriteria(searchFragment.getSearchCriteria());
        }

        // Clear off any of the search item params from the filter criteria
        filterCriteria.resetSearchItemFields(clearTitleAndAddress, clearTitleAndAddress);

        if (clearTitleAndAddress) {
            filterCriteria.setPropertyUids(new String[0]);
            filterCriteria.setMlsNumber(null);
        }

        // Update the search fragment to reset the location search field
        if (searchFragment != null) {
            searchFragment.setSearchCriteria(filterCriteria);
        }
    }

    //--------------------------
    // Status bar listener methods
    //--------------------------

    @Override
    public void onClearButtonClicked() {
        // Priority order: an active draw tool first, then a bounded search, then any agent or
        // listing item filter.
        if (mapFragment.isDrawToolSelected()) {
            onDrawToolClearButtonClick(null);
        } else if (filterCriteria.isBoundedSearch()) {
            clearBoundedSearch();

            // Make the new search with the new fields (through filter criteria object)
            searchForProperties(filterCriteria);
        } else { // Clear the listing or agent specific filter
            clearSearchFieldItemSearch();
            updateTitleText(null);

            // Make the new search with the new fields (through filter criteria object)
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    searchForProperties(filterCriteria);
                }
            }, 350);
        }
    }

    @Override
    public void onResetButtonClicked() {
        resetSearch(null);
        updateTitleText(null);

        if (searchFragment != null) {
            searchFragment.setSearchCriteria(filterCriteria);
        }
    }

    @Override
    public void onContactInfoViewButtonClick(ContactInfoView.ContactButtonType type) {
        if (type == ContactInfoView.ContactButtonType.MyListings) {
            // Request a new Dynamic search for my listings
            String searchParam = brandConfig.getBoolean("mraMyListingsUseAgentId") ?
                    prefs.getString("mraAgentId", "") :
                    prefs.getString("username", "");

            FilterCriteria filterCriteria = SearchCriteriaBuilder.createMyListingsCriteria(searchParam);
            onSearchCriteriaUpdated(filterCriteria);
        } else {
            super.onContactInfoViewButtonClick(type);
        }
    }

    @Override
    protected List<IHomeAnnotation> updatePropertyMapFragment(List<IHomeAnnotation> annotations) {
        // Nothing is drawn or cleared while the map fragment is detached. The input list is
        // returned as it was.
        if (mapFragment.isAdded()) {
            if (annotations != null && !annotations.isEmpty()) {
                List<IHomeAnnotation> displayedAnnotations = annotations;
                // The map counts as zoomed out when the latitude span is 0.085 degrees or more,
                // unless an MLS search is pending. onMapViewChanged must use the same test, or
                // marker styles will fall out of sync.
                boolean isZoomOutView = mapFragment.getVisibleRegion().getLatitudeDelta() >= 0.085f && !pendingMlsSearch;

                // If the zoom mode changed, clear the whole map
                if (isZoomedOutMode != isZoomOutView) {
                    isZoomedOutMode = isZoomOutView;
                    mapFragment.resetMap(); // Clear the current map
                } else {
                    // Otherwise remove only the shown annotations that are no longer in the results
                    currentAnnotations.removeAll(displayedAnnotations);
                    mapFragment.removeAnnotations(currentAnnotations);
                }

                displayedAnnotations = new ArrayList<IHomeAnnotation>(displayedAnnotations.size());

                for (IHomeAnnotation annotation : annotations) {
                    if (annotation != null) {
                        Coordinate coord = annotation.getCoordinate();
                        // The bitwise & evaluates both operands, so isPending is always called, even
                        // when showFavoriteIcon is false.
                        boolean showMls = showFavoriteIcon & favoritesManager.isPending(annotation.getMlsNumber());
                        int markerColor = getMapMarkerColor(annotation);

                        // A marker color of 0 means the annotation is skipped. It is not drawn and
                        // not counted as displayed.
                        if (markerColor != 0) {
                            mapFragment.addHomeAnnotationWithLabel(coord.getLatitude(), coord.getLongitude(),
                                    annotation, annotation.getMarkerListingPrice(), markerColor,
                                    showMls, showPriceOnMarker, isZoomOutView);

                            // Keep track of what annotations are being shown to the screen
                            displayedAnnotations.add(annotation);
                        }
                    }
                }

                // Shows all the annotations
                mapFragment.showAnnotations();
                displayPropertyCount(getAnnotationCount(annotations));

                // Clear and reset the currently shown annotations
                currentAnnotations.clear();
                currentAnnotations.addAll(displayedAnnotations);
                // The caller gets back only the annotations actually drawn, with nulls and
                // zero-color entries left out. An empty or null input is returned unchanged.
                annotations = displayedAnnotations;
            } else { // Remove existing markers and display no count
                mapFragment.resetMap();
                currentAnnotations.clear();
                displayPropertyCount(-1);
            }
        }

        return annotations;
    }

    @Override
    protected void displayPropertyCount(int totalProperties) {
        // Enhanced specific count handling (to handle the max places limit)
        if (displayedPropertyCount > 400 || totalProperties == -1) {
            displayedPropertyCount = 0;
        }

        // Any total at or above the max-places limit is shown as 75, not the real number. The 75
        // is fixed here and is not read from getMaxPlaces().
        if (totalProperties >= PropertySearchManager.getMaxPlaces()) {
            totalProperties = 75;
        }

        // displayedPropertyCount only grows between resets. For example, results of 40 and then 30
        // leave it at 40, and a -1 sets it back to 0.
        if (totalProperties > displayedPropertyCount) {
            displayedPropertyCount = totalProperties;
        }

        if (mapFragment != null && mapFragment.isAdded()) {
            mapFragment.setPropertyCountWithTotal(totalProperties, displayedPropertyCount);
        }

        if (listFragment != null && listFragment.isAdded()) {
            listFragment.updatePropertyCount(totalProperties);
        }
    }

    @Override
    protected void searchForProperties(FilterCriteria filterCriteria) {
        // A plain map search without an agent filter runs only when the visible longitude span is
        // under 2.0 degrees. A null region or a wider span (e.g. 3.5) takes the too-many-results
        // path and never queries.
        if (filterCriteria.isMapSearchMode() && TextUtils.isEmpty(filterCriteria.getAgent()) &&
                (mapFragment.getVisibleRegion() == null || !(mapFragment.getVisibleRegion().getLongitudeDelta() < 2.0))) {
            super.onTooManyPropertySearchResults(filterCriteria);
            // Display the status bar message with a too many results message
            displayPropertyCount(-1);
        } else {
            // Set before the search starts so that closing the right drawer doesn't fire a second
            // search. It is cleared 350 ms after the search completes, is cancelled, or fails.
            searchPending = true;
            super.searchForProperties(filterCriteria);
        }
    }

    @Override
    protected void zoomToFitAllMarkers(FilterCriteria searchCriteria, int totalProperties) {
        List<CoordinateRegionPolygon> regions = searchCriteria.getMapPolygonRegions();

        // Center in on all properties case
        if (!searchCriteria.isMapSearchMode() || (totalProperties <= PropertySearchManager.getMaxPlaces() && (regions == null || regions.isEmpty()))) {
            mapFragment.zoomToCurrentRegion();
        } else if (tabletMode && annotations.size() >= 150) {
            mapFragment.zoomToCurrentRegion();
        }
    }

    @Override
    public void onSearchCriteriaUpdated(FilterCriteria criteria, boolean noDrawerClose) {
        onSearchCriteriaUpdated(criteria, noDrawerClose, false);
    }

    @Override
    public void onSearchCriteriaUpdated(FilterCriteria criteria, boolean noDrawerClose, boolean resetSearch) {
        // Handling polygon additions (from the search fragment).
        if (criteria.isBoundedSearch()) {
            // Reset the bounded search if one was active
            if (boundedSearchApplied) {
                clearBoundedSearch(false);
            }

            addBoundedSearch(criteria);
        } else if (polygons.size() == 0) {
            // Clear the search field item fields if polygon draw off
            onDrawToolClearButtonClick(null);
        }

        // onClearButtonClicked acts on the current criteria before it is replaced further down. It
        // may start its own search as well as the one started here.
        if (resetSearch) {
            onClearButtonClicked();
        }

        // Redraw the map
        mapFragment.clearMapOverlays();

        // Close all the drawers if needed
        if (!noDrawerClose && !resetSearch) {
            closeAllDrawers();
        }

        if (tabletMode && navigationMenu != null && !noDrawerClose && !resetSearch) {
            navigationMenu.selectMenuButton(NavigationMenuView.MenuButton.Map);
        }

        // Clear the backstack on the list and detail views
        clearFragmentBackStack();

        // Save off the last center coordinate (for the case of a location search and new location)
        Coordinate lastCoordinate = filterCriteria.getMapCenterCoordinate();
        Coordinate newCoordinate = criteria.getMapCenterCoordinate();
        String searchedLocation = criteria.getLocationSearchCityOrZipCode();

        // Create a copy of the passed in criteria as the current criteria object
        filterCriteria = FilterCriteria.createDynamicFilterCriteria(criteria);

        // If the coordinate has been updated for a location search, move the map to it
        // Else search with the new criteria
        if (!TextUtils.isEmpty(searchedLocation) && newCoordinate != null && !newCoordinate.equals(lastCoordinate)) {
            if (currentViewType == PropertyViewType.LIST) {
                showPropertyView(PropertyViewType.MAP);
            }

            // Location based search always at detailed view
            double detailedLoc = 0.01;
            mapFragment.setRegionNoAnimate(newCoordinate.getLatitude(),
                    newCoordinate.getLongitude(), detailedLoc, detailedLoc);

            // Clear the city and map center coordinate
            filterCriteria.setLocationSearchCityOrZipCode(null);
            filterCriteria.setMapCenterCoordinate(null);

            // Stop location tracking for the new location search
            if (locationTracking) {
                stopLocationTracking();
            }
        } else {
            // Search with the most recently passed in search criteria from the search fragment
            // Which will also handle the case of removing the search field items and keeping the current map view
            searchForProperties(filterCriteria);
        }

        // For list based location searches, notify a map view change with the current region
        if (filterCriteria.getLocationSearchType() == HomeOptions.SearchType.REGION_LIST ||
                filterCriteria.getLocationSearchType() == HomeOptions.SearchType.LIST) {
            GeoBounds region = mapFragment.getVisibleRegion();
            onMapViewChanged(region, lastZoomLevel, true);
        }

        if (searchFragment != null) {
            searchFragment.setSearchCriteria(filterCriteria);

            // Make sure the search field items are showing in the search field after a new criteria is set
            if (!TextUtils.isEmpty(filterCriteria.getAgent())) {
                SearchSuggestion queryItem = new SearchSuggestion(HomeOptions.SearchItem.LISTING);
                queryItem.setDisplayText(filterCriteria.getSearchTitle());
                searchFragment.setSearchFieldState(true, false, false, queryItem);
            } else if (!criteria.isMapSearchMode() && criteria.getPropertyUids() != null && criteria.getPropertyUids().length > 0) {
                SearchSuggestion queryItem = new SearchSuggestion(HomeOptions.SearchItem.LISTING);
                queryItem.setDisplayText(filterCriteria.getSearchTitle());
                searchFragment.setSearchFieldState(true, false, true, queryItem);
            }
        }

        updateTitleText(criteria.getSearchTitle());
    }

    @Override
    protected void showToastMessage(String message) {
        // Don't show the message while properties are downloading
        if (mapFragment != null && !isDownloadingProperties) {
            mapFragment.showStatus(message);
        }
    }

    @Override
    protected void showUpdatingView(boolean show) {
        // Don't show the updating view while properties are downloading
        if (mapFragment != null && !isDownloadingProperties) {
            mapFragment.setStatusVisible(show);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first clears the search field's focus, and only a second press leaves the screen.
        if (searchFragment != null && searchFragment.searchFieldHasFocus()) {
            // Clear the search field focus instead of going back
            searchFragment.clearSearchFieldFocus();
        } else {
            super.onBackPressed();
        }
    }

    //--------------------------
    // Map view methods
    //--------------------------

    @Override
    public void onMapViewChanged(GeoBounds region, float zoomLevel, boolean resetSort) {
        super.onMapViewChanged(region, zoomLevel, resetSort);

        if (zoomLevel != lastZoomLevel) {
            // If the zoom level has changed update the marker views
            boolean currentZoomMode = region.getLatitudeDelta() >= 0.085f && !pendingMlsSearch;

            if (isZoomedOutMode != currentZoomMode) {
                updatePropertyMapFragment(annotations);
            }
        }
    }

    @Override
    public void onTooManyPropertySearchResults(FilterCriteria criteria) {
        if (mapFragment != null) {
            // If in city view then perform a map search
            if (mapFragment.getVisibleRegion() != null && mapFragment.getVisibleRegion().getLongitudeDelta() < 2.0) {
                // Perform an internal search with a map bounds
                FilterCriteria lastCriteria = FilterCriteria.createDynamicFilterCriteria(criteria);

                // Make a region search with a copy of the filter criteria object
                lastCriteria.setLocationSearchRegion(mapFragment.getVisibleRegion());
                // The region search asks for getMaxPlaces() results, newest listings first, capped
                // at 400. The 400 matches the reset threshold in displayPropertyCount.
                lastCriteria.setMaxSearchResultsCap(400);
                lastCriteria.setSearchResultsSize(PropertySearchManager.getMaxPlaces());
                lastCriteria.setBooleanValue("mraEnableZoomLevelEnhancements", true);
                lastCriteria.clearSortFields();
                lastCriteria.addSortField(PropertyField.LISTING_DATE.getName(), SortField.SortOrder.DESCENDING);
                // A copy is stored so later changes to currentCriteria don't alter lastCriteria.
                filterCriteria = FilterCriteria.createDynamicFilterCriteria(lastCriteria);

                // Make the dynamic search with the optimized criteria
                searchForProperties(filterCriteria);
            } else {
                displayPropertyCount(-1);
                super.onTooManyPropertySearchResults(criteria);
            }
        }
    }

    @Override
    public void onPropertySearchCompleted(FilterCriteria searchCriteria,
                                          List<IHomeAnnotation> annotations, int totalProperties) {
        final int sizeLimit = PropertySearchManager.getMaxPlaces();

        // Perform additional sorting to make sure the most recent are those being displayed
        if (annotations.size() >= sizeLimit && searchCriteria.getLocationSearchType() != HomeOptions.SearchType.REGION_LIST) {
            SortField sortField = new SortField(PropertyField.LISTING_DATE.getName(),
                    SortField.SortOrder.DESCENDING);
            AnnotationSorter sorter = AnnotationSorter.create();
            // subList returns a view over the sorted list rather than a copy. The guard above
            // ensures at least sizeLimit items, so subList(0, sizeLimit) cannot go out of range.
            annotations = sorter.sort(annotations, sortField).subList(0, sizeLimit);
            // The true total from the server is stored here, so the count shown can exceed the
            // number of markers drawn.
            displayedPropertyCount = totalProperties;
        }

        super.onPropertySearchCompleted(searchCriteria, annotations, totalProperties);
        setDrawerSearchEnabled(false);
    }

    @Override
    public void onPropertySearchCancelled(FilterCriteria searchCriteria) {
        super.onPropertySearchCancelled(searchCriteria);
        setDrawerSearchEnabled(false);
    }

    @Override
    public void onPropertySearchError(FilterCriteria searchCriteria, Exception ex) {
        super.onPropertySearchError(searchCriteria, ex);
        setDrawerSearchEnabled(false);
    }

    /**
     * The flag changes only after 350 ms. This gives the drawer-close handler a short window in
     * which searchPending is still true after results arrive.
     */
    private void setDrawerSearchEnabled(final boolean value) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                searchPending = value;
            }
        }, 350);
    }

    @Override
    public void onPropertyUpdateProgress(String identifier, double percentage) {
        // Any progress callback marks a download as running. This also hides toasts and the
        // updating view until it completes, is cancelled, fails, or the activity pauses.
        isDownloadingProperties = true;
        // The "#%" pattern multiplies by 100, so a percentage of 0.42 is shown as "42%". The value
        // is expected to be a fraction from 0 to 1.
        DecimalFormat formatter = new DecimalFormat("#%");

        if (mapFragment != null) {
            String displayText = "Downloading: " + formatter.format(percentage);
            mapFragment.showStatusWithOption(displayText, isDownloadingProperties);
        }
    }

    @Override
    public void onPropertyUpdateCancelled() {
        isDownloadingProperties = false;
        Log.e(logTag2, "PropertyDatabase updating was cancelled!");
    }

    @Override
    public void onPropertyUpdateComplete(PropertyDbUpdateWebService.UpdateStatus status) {
        isDownloadingProperties = false;

        // Skipped while finishing, so no toast or map call is made on an activity that is closing.
        if (!isFinishing()) {
            Toast.makeText(this, "Download completed!", Toast.LENGTH_SHORT).show();
            Location lastLocation = locationHelper.findLastKnownLocation();

            if (lastLocation != null) {
                CoordinateRegionCenterSpan zoomRegion = brandConfig.getCoordinateRegionCenterSpan("mraMarketZoomRegion");

                // The map centers on the user only when they are inside the configured market
                // region. Otherwise it zooms to that region.
                if (zoomRegion.containsPoint(lastLocation.getLatitude(), lastLocation.getLongitude())) {
                    mapFragment.zoomToPoint(lastLocation.getLatitude(), lastLocation.getLongitude());
                } else {
                    mapFragment.zoomToBounds(zoomRegion.getCenterLatitude(), zoomRegion.getCenterLongitude(),
                            zoomRegion.getLatitudeDelta(), zoomRegion.getLongitudeDelta());
                }
            }

            // Start searching for properties
            searchForProperties();
        }
    }

    @Override
    public void onPropertyUpdateError(Exception ex) {
        isDownloadingProperties = false;
        Log.e(logTag2, "PropertyDatabase updating experienced an error!", ex);
    }
}
