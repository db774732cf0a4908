package com.aldevex.search;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.aldevex.FilterCriteria;
import com.aldevex.config.BrandConfig;
import com.aldevex.http.PropertySearchWebService;
import com.aldevex.search.HomeOptions.PropertyType;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Class used to manage searches using {@link FilterCriteria} for filtering.
 * <p>
 * A brand may provide its own sub-class to customize search behavior,
 * including the handling of the {@link IHomeAnnotation} objects that
 * are returned from the search.
 *
 */
public class PropertySearchManager {
  private static final String logTag = PropertySearchManager.class.getSimpleName();

  private static int maxPlaces = 150;
  private static int maxFavoritePlaces = 500;

  /**
   * Public accessor for the currently set maximum number of place search
   * results to return.
   *
   * @return The maximum number of place search results to return.
   */
  public static int getMaxPlaces() {
    return maxPlaces;
  }

  /**
   * Public accessor for the currently set maximum number of favorite place
   * search results to return.
   *
   * @return The maximum number of favorite place search results to return.
   */
  public static int getMaxFavoritePlaces() {
    return maxFavoritePlaces;
  }

  static {
    BrandConfig config = BrandConfig.getInstance();
    int i = config.getInt("mraPropertyMapMaxPlaces");
    if (i > 0) {
      maxPlaces = i;
    }
    int j = config.getInt("mraPropertyMapMaxFavoritePlaces");
    if (j > 0) {
      maxFavoritePlaces = j;
    }
  }

  protected PropertySearchListener listener;
  protected volatile List<IHomeAnnotation> annotations = new ArrayList<IHomeAnnotation>();
  protected FilterCriteria lastCriteria = null;
  protected FilterCriteria pendingCriteria = null;
  protected GeocodeCache dataSource;
  protected AsyncTask currentTask;
  protected BrandConfig settings = BrandConfig.getInstance();
  protected int resultCount;

  protected PropertySearchManager(GeocodeCache cache) {
    dataSource = cache;
  }

  /**
   * Looks for a brand subclass named SearchService with a GeocodeCache constructor; any failure
   * quietly uses the base class.
   */
  public static PropertySearchManager create(GeocodeCache cache) {
    PropertySearchManager manager = null;
    try {
      final String searchClassName = String.format("%s.search.SearchService", BrandConfig.getInstance().getBrandClass());
      Class<?> searchClass = Class.forName(searchClassName);
      Constructor<?> constructor = searchClass.getConstructor(new Class[] { GeocodeCache.class });
      manager = (PropertySearchManager) constructor.newInstance(cache);
    }
    catch (Exception e) {
      // Fall back to the default search manager.
    }
    if (manager == null) {
      manager = new PropertySearchManager(cache);
    }
    return manager;
  }

  public void setListener(PropertySearchListener l) {
    // The app-wide manager passes from screen to screen: a screen taking it over gets a search of its own.
    if (l != listener) lastCriteria = null;
    listener = l;
  }

  public boolean isSearching() {
    return currentTask != null && currentTask.getStatus() != AsyncTask.Status.FINISHED;
  }

  public boolean cancelSearch() {
    boolean cancelled = false;
    if (isSearching()) {
      Log.d(logTag, "Cancelling search service");
      cancelled = currentTask.cancel(true);
    }
    return cancelled;
  }

  /**
   * Perform a search based on given FilterCriteria.
   *
   * @param criteria The filter to use for the search.
   * @return See {@link FilterCriteria#requiresUpdateSinceLastQuery(FilterCriteria)}.
   */
  public int search(FilterCriteria criteria) {
    // Result 0 means no update, 1 a new search, 2 a new search that also drops cached results.
    int result = criteria.requiresUpdateSinceLastQuery(lastCriteria);
    // Perform a new search if there are no cached markers.
    if (result == 0 && annotations.size() == 0) {
      result = 1;
    }
    // Clear the cached annotations upon a major filter change.
    if (result == 2) {
      synchronized (this) {
        annotations.clear();
      }
    }
    if (result == 0) {
      if (annotations != null) {
        // Update the list of properties to reflect the most recently displayed
        // map polygon regions.
        List<CoordinateRegionPolygon> currentRegions = criteria.getMapPolygonRegions();
        // On result 0 a stored lastCriteria exists, so comparing against it is safe; the cached
        // results are filtered again only when the polygons changed.
        if (currentRegions != null && !currentRegions.equals(lastCriteria.getMapPolygonRegions())) {
          List<IHomeAnnotation> mapAnnotations = filterByRegions(annotations, currentRegions);
          if (listener != null) {
            listener.onPropertySearchCompleted(criteria, mapAnnotations, resultCount);
          }
        }
      }
    }
    else {
      // Only plain map searches use the local database; favorites, zoom enhancements or an agent
      // filter go to the web service.
      if (criteria.isMapSearchMode()
          && !criteria.getBooleanValue(PropertyField.FAVORITE)
          && !criteria.getBooleanValue("mraEnableZoomLevelEnhancements")
          && TextUtils.isEmpty(criteria.getAgent())) {
        searchMap(criteria);
      }
      else {
        searchWebService(criteria);
      }
    }
    // A copy is kept so later changes to the caller's criteria do not affect the next comparison.
    lastCriteria = FilterCriteria.createDynamicFilterCriteria(criteria);
    return result;
  }

  protected void searchMap(FilterCriteria criteria) {
    // Search the local property database.
    cancelSearch();
    PropertyDatabaseSearchTask task = PropertyDatabaseSearchTask.create(dataSource);
    currentTask = task;
    task.setListener(new PropertySearchListener() {
      @Override
      public void onPropertySearchCompleted(FilterCriteria source, List<IHomeAnnotation> mapAnnotations, int total) {
        resultCount = total;
        updateAnnotations(mapAnnotations, null);
        pendingCriteria = null;
        if (listener != null) {
          listener.onPropertySearchCompleted(source, mapAnnotations, total);
        }
      }

      @Override
      public List<IHomeAnnotation> onProcessPropertySearchResults(FilterCriteria source, List<IHomeAnnotation> homeAnnotations, int resultCount) {
        List<IHomeAnnotation> annotations = maybeClusterAnnotations(source, homeAnnotations);
        if (listener != null) {
          annotations = listener.onProcessPropertySearchResults(source, annotations, resultCount);
        }
        return annotations;
      }

      @Override
      public void onTooManyPropertySearchResults(FilterCriteria source) {
        if (listener != null) listener.onTooManyPropertySearchResults(source);
      }

      @Override
      public void onPropertySearchCancelled(FilterCriteria source) {
        if (listener != null) listener.onPropertySearchCancelled(source);
      }

      @Override
      public void onPropertySearchError(FilterCriteria source, Exception error) {
        if (listener != null) listener.onPropertySearchError(source, error);
      }
    });
    pendingCriteria = FilterCriteria.createDynamicFilterCriteria(criteria);
    // Execute database search.
    task.execute(criteria);
  }

  protected void searchWebService(FilterCriteria criteria) {
    List<IHomeAnnotation> currentAnnotations = null;

    // Skip the search if the running one already matches these criteria.
    if (isSearching()) {
      // A matching search already in progress is left running rather than restarted.
      if (criteria.requiresUpdateSinceLastQuery(pendingCriteria) == 0) {
        return;
      }
      currentTask.cancel(true);
      pendingCriteria = null;
    }

    FilterCriteria webServiceCriteria = FilterCriteria.createDynamicFilterCriteria(criteria);
    if (criteria.isMapSearchMode() && criteria.isFavoritesOnly()) {
      webServiceCriteria.setSearchResultsSize(maxFavoritePlaces);
    }
    else if (criteria.getSearchResultsSize() == 0) {
      webServiceCriteria.setSearchResultsSize(maxPlaces);
    }
    // Keep the current results when requesting further results.
    if (criteria.getResultsStartIndex() > 0) {
      currentAnnotations = annotations;
    }
    currentTask = startWebService(webServiceCriteria, currentAnnotations);
  }

  protected AsyncTask startWebService(FilterCriteria criteria, final List<IHomeAnnotation> currentAnnotations) {
    PropertySearchWebService webService = new PropertySearchWebService();
    webService.setListener(new PropertySearchListener() {
      @Override
      public void onPropertySearchCompleted(FilterCriteria source, List<IHomeAnnotation> homeAnnotations, int resultCount) {
        PropertySearchManager.this.resultCount = resultCount;
        List<IHomeAnnotation> mapAnnotations = homeAnnotations;

        updateAnnotations(mapAnnotations, currentAnnotations);

        List<CoordinateRegionPolygon> regions = source.getMapPolygonRegions();
        // The full list is cached but only the results inside the map polygons are reported.
        mapAnnotations = filterByRegions(homeAnnotations, regions);

        pendingCriteria = null;
        if (listener != null) {
          listener.onPropertySearchCompleted(source, mapAnnotations, resultCount);
        }
      }

      @Override
      public List<IHomeAnnotation> onProcessPropertySearchResults(FilterCriteria source, List<IHomeAnnotation> homeAnnotations, int resultCount) {
        List<IHomeAnnotation> annotations = maybeClusterAnnotations(source, homeAnnotations);
        if (listener != null) {
          annotations = listener.onProcessPropertySearchResults(source, annotations, resultCount);
        }
        return annotations;
      }

      @Override
      public void onTooManyPropertySearchResults(FilterCriteria source) {
        if (listener != null) listener.onTooManyPropertySearchResults(source);
      }

      @Override
      public void onPropertySearchCancelled(FilterCriteria source) {
        if (listener != null) listener.onPropertySearchCancelled(source);
      }

      @Override
      public void onPropertySearchError(FilterCriteria source,
          Exception error) {
        if (listener != null) listener.onPropertySearchError(source, error);
      }

    });
    pendingCriteria = criteria;
    webService.execute(criteria);
    return webService;
  }

  //
  // Methods that are called when a search is completed.
  //

  /**
   * Perform property data grouping / clustering if supported and enabled.
   *
   * @param criteria The filter used to obtain the given annotations.
   * @param annotations List of {@link IHomeAnnotation} objects returned
   *                    from a search.
   * @return List of {@link IHomeAnnotation} objects that have been clustered
   *         by this method.  If no clustering of the original array of
   *         annotations is performed then the original array is returned.
   */
  protected List<IHomeAnnotation> maybeClusterAnnotations(FilterCriteria criteria, List<IHomeAnnotation> annotations) {
    List<IHomeAnnotation> result = annotations;
    if (settings.getBoolean("mraEnableMarkerClusters")) {
      result = clusterAnnotations(annotations);
    }
    return result;
  }

  /**
   * Filter the given list of {@link IHomeAnnotation} objects so that only
   * objects that lie within one or more of the given collection of coordinate
   * region polygons are returned.
   *
   * @param annotations Original list of {@link IHomeAnnotation} objects
   *                    from which to extract a subset.
   * @param regions The collection of regions to filter on.
   * @return List of {@link IHomeAnnotation} whose
   *         {@link IHomeAnnotation#getCoordinate()} method returns a value
   *         that lies within one or more of the given {@link CoordinateRegionPolygon}s.
   */
  protected List<IHomeAnnotation> filterByRegions(List<IHomeAnnotation> annotations, List<CoordinateRegionPolygon> regions) {
    List<IHomeAnnotation> mapAnnotations = annotations;
    if (regions != null && !regions.isEmpty()) {
      mapAnnotations = new ArrayList<IHomeAnnotation>(annotations.size());
      for (IHomeAnnotation ha : annotations) {
        Coordinate c = ha.getCoordinate();
        if (c != null && CoordinateRegionPolygon.isLocationInPolygonList(regions, c.getLatitude(), c.getLongitude())) {
          mapAnnotations.add(ha);
        }
      }
    }
    return mapAnnotations;
  }

  /**
   * Prepends earlier results to the new list in place; null resets to an empty list.
   */
  protected synchronized void updateAnnotations(List<IHomeAnnotation> mapAnnotations, List<IHomeAnnotation> currentAnnotations) {
    if (mapAnnotations != null) {
      // Prepend the previously loaded results.
      if (currentAnnotations != null && !currentAnnotations.isEmpty()) {
        mapAnnotations.addAll(0, currentAnnotations);
      }
      annotations = mapAnnotations;
    }
    else {
      annotations = new ArrayList<IHomeAnnotation>();
    }
  }

  /**
   * Group a List of IHomeAnnotation objects by putting them into a
   * dictionary keyed by their rounded coordinates.
   *
   * @param mapAnnotations List<IHomeAnnotation> array of map objects to cluster
   * @return ArrayList<IHomeAnnotation> array of clustered map objects
   */
  public ArrayList<IHomeAnnotation> clusterAnnotations(List<IHomeAnnotation> mapAnnotations) {
    String pt = PropertyType.GENERIC_CLUSTER.getName();
    OptionItem clusterPropertyType = new OptionItem(pt, pt);
    LinkedHashMap<String,IHomeAnnotation> clusteredAnnotations =
        new LinkedHashMap<String,IHomeAnnotation>();
    for (IHomeAnnotation ha : mapAnnotations) {
      String coordinateStr = ha.getRoundedCoordinates();
      IHomeAnnotation ha2 = clusteredAnnotations.get(coordinateStr);
      if (ha2 != null) {
        if (PropertyType.GENERIC_CLUSTER.equalsOptionItem(ha2.getPropertyType())) {
          // Maintain the cluster.
          ha2.addSubAnnotation(ha);
        }
        else {
          ha2 = clusteredAnnotations.get(coordinateStr);
          HomeAnnotation ha3 = new HomeAnnotation((HomeAnnotation) ha2);
          ha3.setPropertyType(clusterPropertyType);
          String address = ha2.getAddress();
          // The first "#" followed by digits, such as a unit number, is removed so the cluster
          // shows the shared street address.
          address = address.replaceFirst("[#][0-9]+", "");
          ha3.setAddress(address);
          // Assumes the rounded key has the form "lat,lng".
          String[] coordinateParts = coordinateStr.split(",");
          double latitude = Double.parseDouble(coordinateParts[0]);
          double longitude = Double.parseDouble(coordinateParts[1]);
          Coordinate c3 = new Coordinate(latitude, longitude);
          ha3.setCoordinate(c3);
          ha3.addSubAnnotation(ha2);
          ha3.addSubAnnotation(ha);
          clusteredAnnotations.put(coordinateStr, ha3);
        }
      }
      else {
        clusteredAnnotations.put(coordinateStr, ha);
      }
    }
    ArrayList<IHomeAnnotation> clusteredMapAnnotations = new ArrayList<IHomeAnnotation>(mapAnnotations.size());
    for (IHomeAnnotation ha : clusteredAnnotations.values()) {
      if (ha.getPropertyType().equals(clusterPropertyType)) {
        // A cluster that is not grouped is kept only as its single sub-annotation.
        if (!ha.isGrouped()) {
          List<IHomeAnnotation> subHomeAnnotations = ha.getSubAnnotations();
          if (subHomeAnnotations != null && subHomeAnnotations.size() == 1) {
            ha = subHomeAnnotations.get(0);
            clusteredMapAnnotations.add(ha);
          }
        }
        else {
          clusteredMapAnnotations.add(ha);
        }
      }
      else {
        clusteredMapAnnotations.add(ha);
      }
    }
    return clusteredMapAnnotations;
  }

}
