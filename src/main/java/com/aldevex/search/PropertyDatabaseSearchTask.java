/*
 * Searches a local cache of property locations for listings that match a set of filter criteria,
 * on a background thread, and reports the outcome to a listener. The search runs in fixed order
 * while holding the cache's lock: prepareCriteria and applyCriteria turn the criteria into bounds,
 * codes and sets held in fields; collectCandidates scans the packed cache cells for matching ids;
 * any ids with no cached annotation are fetched in one batch; filterAnnotations applies the exact
 * checks. Results beyond a candidate or result limit set tooManyResults instead. Errors and
 * cancellation are recorded in fields, and deliverResults later picks one listener callback from
 * them.
 */
package com.aldevex.search;

import android.os.AsyncTask;
import android.util.Log;

import com.aldevex.FilterCriteria;
import com.aldevex.config.BrandConfig;
import com.aldevex.favorites.FavoritesManager;
import com.aldevex.favorites.Session;
import com.aldevex.http.GeocodeDetailWebService;
import com.aldevex.util.Cancellable;
import com.aldevex.util.IntList;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Runs as an AsyncTask whose single parameter is the FilterCriteria. The protected fields are
 * filled by applyCriteria and then read by both filter passes, so each task instance serves one
 * search; a new search needs a new task.
 */
public class PropertyDatabaseSearchTask extends AsyncTask implements Cancellable {
    private static final String TAG = PropertyDatabaseSearchTask.class.getSimpleName();

    /**
     * Shared cache of cells, slots and annotations; searchProperties holds its monitor for the
     * whole search, so tasks that share it run one at a time.
     */
    protected GeocodeCache database;
    protected FilterCriteria criteria;
    protected GeoBounds searchRegion;
    protected double minLatitude;
    protected double minLongitude;
    protected double maxLatitude;
    protected double maxLongitude;
    protected ArrayList<Integer> statusIds;
    protected ArrayList<Integer> typeIds;
    /**
     * Each of these three filters is -1 for "don't filter" or the bit value (0 or 1) a candidate's
     * flag must equal in collectCandidates.
     */
    protected int foreclosureFilter;
    protected int featuredFilter;
    protected int openHouseFilter;
    /**
     * Listing dates and open house times are epoch milliseconds, with -1 meaning unset.
     */
    protected long minListingDate;
    protected long openHouseStart;
    protected long openHouseEnd;
    protected HomeOptions.OpenHouseType openHouseType;
    /**
     * Coarse codes checked against the packed bits in collectCandidates; each is the position of
     * the exact bound in the matching GeocodeCache range list, or -1 when that side has no bound.
     */
    protected int priceMinCode;
    protected int priceMaxCode;
    protected int sqftMinCode;
    protected int sqftMaxCode;
    protected int yearMinCode;
    protected int yearMaxCode;
    protected int bedroomsCode;
    protected int bathroomsCode;
    /**
     * Exact bounds checked in filterAnnotations; Integer.MIN_VALUE and Integer.MAX_VALUE mean the
     * side is open.
     */
    protected int minListingPrice;
    protected int maxListingPrice;
    protected int minSquareFeet;
    protected int maxSquareFeet;
    protected int minYearBuilt;
    protected int maxYearBuilt;
    protected int minBedrooms;
    protected int minBathrooms;
    /**
     * Accepted MLS ids parsed from the criteria, with -1 for any value that is not an integer;
     * null means no MLS filter.
     */
    protected int[] mlsIds;
    protected boolean includeContingency;

    protected Set<String> extraBooleanFieldNames;
    protected Set<String> extraDateFieldNames;
    protected Set<String> extraRangeFieldNames;
    /**
     * Field name to group key to wanted values, where the key's first character is '&' (all values
     * must be present) or '|' (any one is enough); built by buildExtraOptionMap.
     */
    protected Map<String, Map<String, List<String>>> extraOptionFieldNames;

    /**
     * Parses the day-only open house strings in hasOpenHouseWithin; each task has its own
     * instance.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    private PropertySearchListener listener;
    /**
     * Set when searchProperties catches an exception; deliverResults checks it before anything
     * else.
     */
    private Exception lastError;
    /**
     * Set when collectCandidates or filterAnnotations passes its limit; deliverResults then
     * reports too many results instead of the list.
     */
    private boolean tooManyResults;
    /**
     * Limit on ids gathered from the cache cells; create may also copy it into maxResults.
     */
    private int maxCandidates = 400;
    private int maxResults = PropertySearchManager.getMaxPlaces();

    /**
     * Puts every filter into its "not set" state, so a subclass or applyCriteria only needs to
     * change the fields the criteria actually constrain.
     */
    protected PropertyDatabaseSearchTask() {
        super();
        priceMinCode = priceMaxCode = sqftMinCode = sqftMaxCode = yearMinCode = yearMaxCode = -1;
        minListingPrice = Integer.MIN_VALUE;
        maxListingPrice = Integer.MAX_VALUE;
        minSquareFeet = Integer.MIN_VALUE;
        maxSquareFeet = Integer.MAX_VALUE;
        minYearBuilt = Integer.MIN_VALUE;
        maxYearBuilt = Integer.MAX_VALUE;
        minBedrooms = Integer.MIN_VALUE;
        minBathrooms = Integer.MIN_VALUE;
        bedroomsCode = bathroomsCode = -1;
        foreclosureFilter = featuredFilter = openHouseFilter = -1;
        minListingDate = -1;
        openHouseStart = openHouseEnd = -1;
        openHouseType = HomeOptions.OpenHouseType.BOTH;
        includeContingency = false;
    }

    /**
     * Tries to build the brand's own subclass by reflection, named "<brand
     * class>.search.PropertyDatabaseSearchTask", through its public no-argument constructor. Any
     * failure (class missing, wrong type, no such constructor) is swallowed and the base class is
     * used. The cache is set on the task afterwards, and when zoom level enhancements are on in
     * the config, maxResults drops to maxCandidates, for example 400.
     */
    public static PropertyDatabaseSearchTask create(GeocodeCache database) {
        PropertyDatabaseSearchTask task = null;
        BrandConfig config = BrandConfig.getInstance();

        try {
            String brand = config.getBrandClass();
            String className = String.format("%s.search.PropertyDatabaseSearchTask", brand);
            task = (PropertyDatabaseSearchTask) Class.forName(className).getConstructor().newInstance();
        } catch (Exception ignored) {
            task = new PropertyDatabaseSearchTask();
        }

        task.database = database;

        boolean enableEnhancements = config.getBoolean("mraEnableZoomLevelEnhancements");
        if (enableEnhancements) {
            // Limit the filtered results to the same count as the candidates
            task.maxResults = task.maxCandidates;
        }

        return task;
    }

    public void setListener(PropertySearchListener listener) {
        this.listener = listener;
    }

    /**
     * Casts the first AsyncTask parameter to FilterCriteria; a call with no parameters throws
     * before the search starts.
     */
    @Override
    protected Object doInBackground(Object[] params) {
        return searchProperties((FilterCriteria) params[0]);
    }

    /**
     * Returns null when the search was cancelled, hit a limit during candidate collection, or
     * threw; returns an empty list when no cell entry matched. Otherwise the list holds cached
     * annotations first, then fetched ones, and goes through filterAnnotations and finally the
     * listener's post-processing hook.
     */
    protected List<IHomeAnnotation> searchProperties(FilterCriteria... params) {
        List<IHomeAnnotation> annotations = null;
        criteria = params[0];

        try {
            // Opening the cache and reading cells and slots happen under its lock, so two tasks
            // never open or add to it at the same time.
            synchronized (database) {
                if (!database.isLoaded()) {
                    database.open();
                }

                // The raw criteria stays in the field and is the one passed to listener callbacks;
                // the prepared copy drives the filters only.
                FilterCriteria _criteria = prepareCriteria(criteria);
                applyCriteria(_criteria);

                IntList ids = collectCandidates(_criteria);
                // tooManyResults from collectCandidates comes with a null id list, so this check
                // must come before the empty test for deliverResults to report too many results.
                if (isCancelled() || tooManyResults) {
                    return null;
                } else if (ids == null || ids.size() <= 0) {
                    return new ArrayList<IHomeAnnotation>(0);
                }

                // Both lists are sized for the worst case in which every id is found or every id
                // is missing.
                annotations = new ArrayList<>(ids.size());
                IntList lookupIds = new IntList(ids.size());

                // Splits ids into those with a cached annotation and those that must be fetched;
                // order from the cell scan is kept within each group.
                for (int i = 0; i < ids.size() && !isCancelled(); i++) {
                    int id = ids.get(i);
                    IHomeAnnotation annotation = database.getAnnotation(id);
                    if (annotation != null) {
                        annotations.add(annotation);
                    } else {
                        lookupIds.add(id);
                    }
                }

                // Batch read all the properties not found in the cache
                if (lookupIds.size() > 0 && !isCancelled()) {
                    // A null result from the web service adds nothing, and the search goes on with
                    // the cached annotations only.
                    List<IHomeAnnotation> fetchedAnnotations = fetchDetails(lookupIds);
                    if (fetchedAnnotations != null) {
                        annotations.addAll(fetchedAnnotations);
                    }
                }

                if (!isCancelled()) {
                    // The exact checks run on cached and fetched annotations alike, because the
                    // cell scan only compared coarse codes and cell offsets.
                    annotations = filterAnnotations(_criteria, annotations);
                }

                // The post-processing hook is skipped when the result limit was hit, since
                // deliverResults will report too many results and ignore the list.
                if (!isCancelled() && !tooManyResults && listener != null) {
                    annotations = listener.onProcessPropertySearchResults(criteria,
                            annotations, annotations.size());
                }
            }

        } catch (Exception e) {
            // Any failure, including one from the web service fetch, is kept for deliverResults
            // and turns the result into null.
            Log.e(TAG, "Error in searching for properties", e);
            lastError = e;
            annotations = null;
        }

        return annotations;
    }

    /**
     * AsyncTask calls this on the main thread instead of onPostExecute after a cancel, so the
     * listener sees only the cancellation.
     */
    @Override
    protected void onCancelled() {
        if (listener != null) {
            listener.onPropertySearchCancelled(criteria);
        }
    }

    /**
     * Runs on the main thread with the value doInBackground returned, which may be null.
     */
    protected void onPostExecute(Object o) {
        deliverResults((List<IHomeAnnotation>) o);
    }

    /**
     * Picks exactly one callback: error first, then too many results, then completion. Completion
     * is reached only when neither flag is set, and then the list is non-null, so results.size()
     * is reached only with a real list.
     */
    protected void deliverResults(List<IHomeAnnotation> results) {
        if (listener != null) {
            if (lastError != null) {
                listener.onPropertySearchError(criteria, lastError);
            } else if (tooManyResults) {
                listener.onTooManyPropertySearchResults(criteria);
            } else {
                listener.onPropertySearchCompleted(criteria, results, results.size());
            }
        }
    }

    /**
     * Subclasses can override this method to modify the search criteria
     * @param criteria The original search criteria
     * @return Modified copy of the input search criteria (can be the input object)
     */
    protected FilterCriteria prepareCriteria(FilterCriteria criteria) {
        return criteria;
    }

    /**
     * Copies the criteria into the fields that collectCandidates and filterAnnotations read. It
     * must run before both and only once per task, because some fields, such as featuredFilter and
     * openHouseFilter, are only set and never reset here.
     */
    protected void applyCriteria(FilterCriteria criteria) {
        searchRegion = criteria.getLocationSearchRegion();
        minLatitude = searchRegion.getMinLatitude();
        minLongitude = searchRegion.getMinLongitude();
        maxLatitude = searchRegion.getMaxLatitude();
        maxLongitude = searchRegion.getMaxLongitude();

        // Polygons narrow the rectangle to the overlap with their combined bounding box, and
        // collectCandidates and filterAnnotations then test each point against the polygons
        // themselves.
        List<CoordinateRegionPolygon> polygonRegions = criteria.getMapPolygonRegions();
        if (polygonRegions != null && !polygonRegions.isEmpty()) {
            // The first polygon sets all four extremes; later ones only widen them. For example,
            // boxes at lat 40.5..41.0 and 40.8..41.2 give a combined 40.5..41.2.
            boolean first = true;
            double polyMinLat = 0.0, polyMaxLat = 0.0;
            double polyMinLon = 0.0, polyMaxLon = 0.0;

            for (CoordinateRegionPolygon r : polygonRegions) {
                if (first || r.getMinLatitude() < polyMinLat) {
                    polyMinLat = r.getMinLatitude();
                }
                if (first || r.getMaxLatitude() > polyMaxLat) {
                    polyMaxLat = r.getMaxLatitude();
                }
                if (first || r.getMinLongitude() < polyMinLon) {
                    polyMinLon = r.getMinLongitude();
                }
                if (first || r.getMaxLongitude() > polyMaxLon) {
                    polyMaxLon = r.getMaxLongitude();
                }
                first = false;
            }

            // Right now polygons only affect the region, which then will get used
            // to pull the properties from the database.
            // Shrink the bounding box to fit inside the overall bounding box of all polygons.
            minLatitude = Math.max(minLatitude, polyMinLat);
            maxLatitude = Math.min(maxLatitude, polyMaxLat);
            minLongitude = Math.max(minLongitude, polyMinLon);
            maxLongitude = Math.min(maxLongitude, polyMaxLon);
            // The narrowed rectangle replaces the criteria's region, so database.findIds only
            // returns the cells it touches.
            searchRegion = new CoordinateRegionMinMax(minLatitude,
                    minLongitude, maxLatitude, maxLongitude);
        }

        statusIds = buildStatusIds(criteria);
        typeIds = buildTypeIds(criteria);
        foreclosureFilter = buildForeclosureFilter(criteria);

        // Only a true featured flag turns the filter on; otherwise it keeps its -1 from the
        // constructor.
        if (criteria.isFeaturedOnly()) {
            featuredFilter = 1;
        }

        includeContingency = criteria.getBooleanValue(PropertyField.CONTINGENCY);

        RangeValue rv = criteria.getRangeValue(PropertyField.PRICE);
        // Rent is used as the price range only when the criteria has no price range at all.
        if (rv == null) rv = criteria.getRangeValue(PropertyField.RENT);
        if (rv != null) {
            minListingPrice = rv.getIntMinValue();
            // An open side keeps its code at -1, so the coarse check in collectCandidates is
            // skipped for that side too.
            if (minListingPrice != Integer.MIN_VALUE) {
                priceMinCode = GeocodeCache.priceRanges.indexOf(minListingPrice);
            }
            maxListingPrice = rv.getIntMaxValue();
            if (maxListingPrice != Integer.MAX_VALUE) {
                priceMaxCode = GeocodeCache.priceRanges.indexOf(maxListingPrice);
            }
        }

        rv = criteria.getRangeValue(PropertyField.SQR_FOOTAGE);
        if (rv != null) {
            minSquareFeet = rv.getIntMinValue();
            if (minSquareFeet != Integer.MIN_VALUE) {
                sqftMinCode = GeocodeCache.areaRanges.indexOf(minSquareFeet);
            }
            maxSquareFeet = rv.getIntMaxValue();
            if (maxSquareFeet != Integer.MAX_VALUE) {
                sqftMaxCode = GeocodeCache.areaRanges.indexOf(maxSquareFeet);
            }
        }

        rv = criteria.getRangeValue(PropertyField.YEAR_BUILT);
        if (rv != null) {
            minYearBuilt = rv.getIntMinValue();
            if (minYearBuilt != Integer.MIN_VALUE) {
                yearMinCode = GeocodeCache.yearBuiltRanges.indexOf(minYearBuilt);
            }
            maxYearBuilt = rv.getIntMaxValue();
            if (maxYearBuilt != Integer.MAX_VALUE) {
                yearMaxCode = GeocodeCache.yearBuiltRanges.indexOf(maxYearBuilt);
            }
        }

        rv = criteria.getRangeValue(PropertyField.BEDROOMS);
        if (rv != null) {
            // Only a minimum is taken for bedrooms and bathrooms; any maximum in the range is
            // ignored by both filter passes.
            minBedrooms = rv.getIntMinValue();
            if (minBedrooms != Integer.MIN_VALUE) {
                bedroomsCode = GeocodeCache.bedroomRanges.indexOf(minBedrooms);
            }
        }

        rv = criteria.getRangeValue(PropertyField.BATHROOMS);
        if (rv != null) {
            minBathrooms = rv.getIntMinValue();
            if (minBathrooms != Integer.MIN_VALUE) {
                bathroomsCode = GeocodeCache.bathroomRanges.indexOf(minBathrooms);
            }
        }

        // The open house filter is used only when the cache carries an open house bit, because
        // collectCandidates reads that bit only in that case.
        if (database.isOpenHouseOption() && criteria.isOpenHousesOnly()) {
            openHouseFilter = 1;
            openHouseStart = criteria.getDateMilliseconds(PropertyField.OPEN_HOUSE_BEGIN_DATE);
            // Adds one day in milliseconds so that, with the exclusive end test in
            // hasOpenHouseWithin, open houses on the end date itself still match.
            openHouseEnd = criteria.getDateMilliseconds(PropertyField.OPEN_HOUSE_END_DATE) + 86400000L;
            openHouseType = criteria.getOpenHouseType();
        }

        OptionItem option = criteria.getFirstOptionValue(PropertyField.LISTING_DATE);
        if (option != null) {
            // A relative option counts days back from now; for example a value of 7 sets the bound
            // to now minus 604,800,000 ms. filterAnnotations keeps only listings dated after it.
            minListingDate = System.currentTimeMillis() - (option.getIntValue() * 86400000L);
        } else {
            // Without a relative option, the absolute date is used; filterAnnotations only applies
            // the bound when it is zero or more.
            minListingDate = criteria.getDateMilliseconds(PropertyField.LISTING_DATE);
        }

        ArrayList<OptionItem> options = criteria.getOptionValues(PropertyField.MLS_ID);
        if (options != null && !options.isEmpty()) {
            mlsIds = new int[options.size()];
            for (int i = 0; i < options.size(); i++) {
                try {
                    // An unparsable id is stored as -1, so it keeps its slot in the array but only
                    // matches an annotation whose MLS id is -1.
                    mlsIds[i] = Integer.parseInt(options.get(i).getValue());
                } catch (NumberFormatException ex) {
                    mlsIds[i] = -1;
                }
            }
        }

        extraBooleanFieldNames = criteria.getExtraBooleanFieldNames();
        extraDateFieldNames = criteria.getExtraDateFieldNames();
        extraRangeFieldNames = criteria.getExtraRangeFieldNames();
        extraOptionFieldNames = buildExtraOptionMap(criteria);
    }

    /**
     * Walks every cell returned by database.findIds, decodes each entry's slot, and keeps the id
     * when its position and packed flags pass the coarse filters. Returns null and sets
     * tooManyResults once more than maxCandidates ids are taken; a cancel stops the loops early
     * and returns the ids gathered so far.
     */
    private IntList collectCandidates(FilterCriteria criteria) throws IOException {
        List<CoordinateRegionPolygon> polygonRegions = criteria.getMapPolygonRegions();
        // Whole degree cells that hold the rectangle's edges; only those cells need offset bounds,
        // since cells in between lie fully inside.
        final int minLatSquare = (int) Math.floor(minLatitude);
        final int minLonSquare = (int) Math.floor(minLongitude);
        final int maxLatSquare = (int) Math.floor(maxLatitude);
        final int maxLonSquare = (int) Math.floor(maxLongitude);
        IntList ids = new IntList();
        int total = 0;

        Integer[] squareIds = database.findIds(searchRegion);

        for (int i = 0; i < squareIds.length && !isCancelled(); i++) {
            int squareId = squareIds[i];
            // -1 in any of these four bounds means the cell is not on that edge and the offset
            // test for that side is skipped.
            int geoMinLat = -1, geoMaxLat = -1;
            int geoMinLon = -1, geoMaxLon = -1;
            byte[] block = database.getBlockFor(squareId);
            // The low 16 bits number a one-degree cell, 360 per latitude row. Example: 46980 gives
            // 46980 / 360 = 130, so lat 130 - 90 = 40, and 46980 % 360 = 180, so lon 180 - 180 =
            // 0.
            int sqLat = (squareId & 0xffff) / 360 - 90;
            int sqLon = (squareId & 0xffff) % 360 - 180;
            // The cell block holds a 16-bit entry count at byte 4, then one 3-byte slot index per
            // entry starting at byte 6.
            int squareCount = BigEndianBytes.readShort(block, 4);

            if (sqLat == minLatSquare) {
                geoMinLat = GeocodeCache.toSquareOffset(minLatitude);
            }
            if (sqLat == maxLatSquare) {
                geoMaxLat = GeocodeCache.toSquareOffset(maxLatitude);
            }
            if (sqLon == minLonSquare) {
                geoMinLon = GeocodeCache.toSquareOffset(minLongitude);
            }
            if (sqLon == maxLonSquare) {
                geoMaxLon = GeocodeCache.toSquareOffset(maxLongitude);
            }

            for (int s = 0; s < squareCount && !isCancelled(); s++) {
                // Slots are 14 bytes and each slot block holds 1000 of them (14000 bytes).
                // Example: index 2503 gives byte 35042, so block 2 at offset 7042.
                int indexId = BigEndianBytes.readInt24(block, 6 + s * 3);
                int slotId = indexId * 14;
                int blockId = slotId / 14000;
                int slotOffset = slotId % 14000;
                byte[] data = database.getSlot(blockId);

                // Within a slot, the id is the 3 bytes at offset 0, the latitude and longitude
                // offsets are 16-bit values at 7 and 9, and the packed flags are the 3 bytes at
                // 11.
                int id = BigEndianBytes.readInt24(data, slotOffset);

                int nature = BigEndianBytes.readInt24(data, slotOffset + 11);
                // The offsets within the cell are compared with the toSquareOffset bounds of the
                // matching axis.
                int latitudeOffset = BigEndianBytes.readShort(data, slotOffset + 7);
                int longitudeOffset = BigEndianBytes.readShort(data, slotOffset + 7 + 2);

                if (geoMinLat == -1 || (latitudeOffset >= geoMinLat)) {
                    if (geoMaxLat == -1 || (geoMaxLat >= latitudeOffset)) {
                        if (geoMinLon == -1 || (longitudeOffset >= geoMinLon)) {
                            if (geoMaxLon == -1 || (geoMaxLon >= longitudeOffset)) {

                                // When the hook returns true, the candidate is taken without the other filters
                                boolean addCandidate = isCandidateExcluded(criteria, id, nature);
                                if (!addCandidate) {
                                    // Flags are read from the low bit up and shifted off as they
                                    // pass, so the order here must match how the cache packs them:
                                    // open house bit (only when present), foreclosure bit, status
                                    // bits, featured bit (only when present), then the fixed
                                    // fields.
                                    if (database.isOpenHouseOption()) {
                                        int openHouseValue = nature & 1;
                                        if (openHouseFilter == -1 || openHouseFilter == openHouseValue) {
                                            nature = nature >> 1;
                                        } else {
                                            // continue moves to the next entry in the cell, not
                                            // the next cell.
                                            continue;
                                        }
                                    }

                                    int foreclosureValue = nature & 1;
                                    if (foreclosureFilter == -1 || foreclosureFilter == foreclosureValue) {
                                        nature = nature >> 1;
                                    } else {
                                        continue;
                                    }

                                    // The status takes database.getIdBits() low bits; for example
                                    // with 3 bits the mask is 7, so statuses 0 to 7 fit.
                                    int status = (nature & ((1 << database.getIdBits()) - 1));
                                    if (statusIds == null || statusIds.contains(status)) {
                                        nature = nature >> database.getIdBits();

                                        // This will be only true if featured flags are included
                                        if (database.hasFeatured()) {
                                            int featured = nature & 1;
                                            if (featuredFilter == -1 || featuredFilter == featured) {
                                                nature = nature >> 1;
                                            } else {
                                                continue;
                                            }
                                        }

                                        // After the optional flags, the remaining 16 bits hold,
                                        // from the low end: year built (bits 0-2), square footage
                                        // (3-5), type (6-8), baths (9-10), bedrooms (11-12) and
                                        // price (13-15), each a code into the matching
                                        // GeocodeCache range list.
                                        int type = (nature >> 6) & 7;
                                        if (typeIds == null || typeIds.contains(type)) {

                                            int price = (nature >> 13) & 7;
                                            if (priceMinCode == -1 || price >= priceMinCode) {
                                                if (priceMaxCode == -1 || priceMaxCode >= price) {

                                                    int bdrms = (nature >> 11) & 3;
                                                    if (bedroomsCode == -1 || bdrms >= bedroomsCode) {

                                                        int baths = (nature >> 9) & 3;
                                                        if (bathroomsCode == -1 || baths >= bathroomsCode) {

                                                            int sqft = (nature >> 3) & 7;
                                                            if (sqftMinCode == -1 || sqft >= sqftMinCode) {
                                                                if (sqftMaxCode == -1 || sqftMaxCode >= sqft) {
                                                                    int yearBuilt = (nature >> 0) & 7;
                                                                    if (yearMinCode == -1 || yearBuilt >= yearMinCode) {
                                                                        if (yearMaxCode == -1 || yearMaxCode >= yearBuilt) {
                                                                            // Point-in-polygon testing uses the coordinate
                                                                            // rebuilt from the cell and its offset, since the
                                                                            // exact coordinate is only known once the annotation
                                                                            // is loaded.
                                                                            if (polygonRegions == null || polygonRegions.isEmpty() ||
                                                                                    CoordinateRegionPolygon.isLocationInPolygonList(polygonRegions,
                                                                                            GeocodeCache.toCoordinate(sqLat, latitudeOffset),
                                                                                            GeocodeCache.toCoordinate(sqLon, longitudeOffset))) {
                                                                                if (isCandidateAccepted(criteria, status, type)) {
                                                                                    addCandidate = true;
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                if (addCandidate) {
                                    ids.add(id);
                                    // The count is compared before it is incremented. With
                                    // maxCandidates at 400, the 401st taken id finds total at 400
                                    // and ends the scan with a null result.
                                    if ((total++) >= maxCandidates) {
                                        tooManyResults = true;
                                        return null;
                                    }
                                }

                            }
                        }
                    }
                }
            }
        }

        return ids;
    }

    /**
     * Fetches annotations for the missing ids in one web service call that can be stopped by this
     * task's cancellation. Each returned annotation is added to the cache, so later searches find
     * it with database.getAnnotation.
     */
    private List<IHomeAnnotation> fetchDetails(IntList ids) throws Exception {
        GeocodeDetailWebService webService = new GeocodeDetailWebService(database.getCount());
        webService.setCanceller(this);
        List<IHomeAnnotation> result = webService.run(ids);
        if (result != null) {
            for (IHomeAnnotation annotation : result) {
                database.addAnnotation(annotation);
            }
        }
        return result;
    }

    /**
     * Applies exact checks to each loaded annotation in list order and returns the ones that pass.
     * It stops at cancel, or after adding maxResults items, in which case tooManyResults is set
     * even if nothing more was left.
     */
    private List<IHomeAnnotation> filterAnnotations(FilterCriteria criteria,
                                                    List<IHomeAnnotation> source) {
        List<IHomeAnnotation> results = new ArrayList<>(source.size());

        BrandConfig.getInstance();
        FavoritesManager favoritesManager = FavoritesManager.getInstance();
        List<CoordinateRegionPolygon> polygonRegions = criteria.getMapPolygonRegions();

        int count = 0;
        for (IHomeAnnotation annotation : source) {
            if (isCancelled()) {
                break;
            }

            // Sets the favorite flag on every annotation that reaches the loop, including ones
            // later dropped; when no one is logged in, the flag is always false.
            boolean isFavorite = Session.isLoggedIn() &&
                    favoritesManager.isPending(annotation.getMlsNumber());
            annotation.setFavorite(isFavorite);

            // When the hook returns true, the annotation is taken without the other filters
            if (!isAnnotationExcluded(criteria, annotation)) {
                if (criteria.isFavoritesOnly()) {
                    // A filter for just favorites is in place
                    if (!annotation.isFavorite()) {
                        continue;
                    }
                }

                // The rectangle is checked again with exact coordinates, because the cell scan
                // compared coarse offsets and fetched annotations were never checked against it.
                double latitude = annotation.getCoordinate().getLatitude();
                if (minLatitude > latitude || maxLatitude < latitude) {
                    continue;
                }
                double longitude = annotation.getCoordinate().getLongitude();
                if (minLongitude > longitude || maxLongitude < longitude) {
                    continue;
                }

                if (polygonRegions != null && !polygonRegions.isEmpty() &&
                        !CoordinateRegionPolygon.isLocationInPolygonList(polygonRegions,
                                    latitude, longitude)) {
                    continue;
                }

                if (minListingPrice != Integer.MIN_VALUE && minListingPrice > annotation.getListingPrice()) {
                    continue;
                }
                if (maxListingPrice != Integer.MAX_VALUE && maxListingPrice < annotation.getListingPrice()) {
                    continue;
                }
                if (minSquareFeet != Integer.MIN_VALUE && minSquareFeet > annotation.getFinishedSquareFeet()) {
                    continue;
                }
                if (maxSquareFeet != Integer.MAX_VALUE && maxSquareFeet < annotation.getFinishedSquareFeet()) {
                    continue;
                }
                if (minYearBuilt != Integer.MIN_VALUE && minYearBuilt > annotation.getYearBuilt()) {
                    continue;
                }
                if (maxYearBuilt != Integer.MAX_VALUE && maxYearBuilt < annotation.getYearBuilt()) {
                    continue;
                }
                if (minBedrooms != Integer.MIN_VALUE && minBedrooms > annotation.getBedrooms()) {
                    continue;
                }
                // Bathrooms are truncated before the compare; for example 2.5 becomes 2, so a
                // minimum of 3 rejects it.
                if (minBathrooms != Integer.MIN_VALUE && minBathrooms > (int) annotation.getBathrooms()) {
                    continue;
                }
                if (minListingDate >= 0) {
                    Date date = annotation.getListDate();
                    // A listing with no date is dropped whenever a listing date bound is set, and
                    // the date must be strictly after the bound.
                    if (date == null || date.getTime() <= minListingDate) {
                        continue;
                    }
                }
                if (openHouseFilter == 1) {
                    boolean isOpenHouseFound = hasOpenHouseWithin(openHouseType,
                            openHouseStart, openHouseEnd, annotation);
                    if (!isOpenHouseFound) {
                        continue;
                    }
                }
                // Contingent listings are dropped unless the criteria asked for them.
                if (!includeContingency && annotation.isContingency()) {
                    continue;
                }
                if (mlsIds != null && !containsMlsId(mlsIds, annotation.getMlsId())) {
                    continue;
                }
                if (!matchesExtraBooleans(extraBooleanFieldNames, criteria, annotation)) {
                    continue;
                }
                if (!matchesExtraDates(extraDateFieldNames, criteria, annotation)) {
                    continue;
                }
                if (!matchesExtraRanges(extraRangeFieldNames, criteria, annotation)) {
                    continue;
                }
                if (!matchesExtraOptions(extraOptionFieldNames, annotation)) {
                    continue;
                }

                if (!isAnnotationAccepted(criteria, annotation)) {
                    continue;
                }
            }

            results.add(annotation);
            // Pre-increment, so with maxResults of 400 the 400th accepted annotation sets
            // tooManyResults and ends the loop.
            if ((++count) >= maxResults) {
                tooManyResults = true;
                break;
            }
        }

        return results;
    }

    /**
     * Subclasses can override to take candidates for certain criteria without the other filters
     * @param criteria The current search criteria
     * @param mlsId The MLS id to check
     * @param nature The nature value for the property
     * @return Whether to take the candidate without applying the other filters
     */
    protected boolean isCandidateExcluded(FilterCriteria criteria, int mlsId, int nature) {
        return false;
    }

    /**
     * Subclasses can override to take annotations for certain criteria without the other filters
     * @param criteria The current search criteria
     * @param annotation The property annotation to check
     * @return Whether to take the annotation without applying the other filters
     */
    protected boolean isAnnotationExcluded(FilterCriteria criteria, IHomeAnnotation annotation) {
        return false;
    }

    /**
     * Subclasses can override to reject candidate for certain criteria
     * @param criteria The current search criteria
     * @param status The status value
     * @param type The type value
     * @return Whether to accept the candidate
     */
    protected boolean isCandidateAccepted(FilterCriteria criteria, int status, int type) {
        return true;
    }

    /**
     * Subclasses can override to reject annotations for certain criteria
     * @param criteria The current search criteria
     * @param annotation The property annotation to check
     * @return Whether to accept the annotation
     */
    protected boolean isAnnotationAccepted(FilterCriteria criteria, IHomeAnnotation annotation) {
        return true;
    }

    /**
     * Linear scan of the accepted ids; any match returns true.
     */
    protected boolean containsMlsId(int[] ids, int mlsId) {
        boolean found = false;
        for (int id : ids) {
            if (id == mlsId) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Returns true when any parsed date of the chosen kind falls in [begin, end). Each string
     * parses to local midnight of its day, and strings that do not parse are skipped.
     */
    protected boolean hasOpenHouseWithin(HomeOptions.OpenHouseType type,
                                         long begin, long end, IHomeAnnotation annotation) {

        if (type == HomeOptions.OpenHouseType.PUBLIC || type == HomeOptions.OpenHouseType.BOTH) {
            ArrayList<String> openHouseDates = annotation.getOpenHouseDates();
            if (openHouseDates != null) {
                for (String dt : openHouseDates) {
                    try {
                        java.util.Date date = dateFormat.parse(dt);
                        long when = date.getTime();
                        if (begin <= when && when < end) {
                            return true;
                        }
                    } catch (ParseException ignored) { }
                }
            }
        }

        if (type == HomeOptions.OpenHouseType.BROKER || type == HomeOptions.OpenHouseType.BOTH) {
            ArrayList<String> brokerOpenHouseDates = annotation.getBrokerOpenHouseDates();
            if (brokerOpenHouseDates != null) {
                for (String dt : brokerOpenHouseDates) {
                    try {
                        java.util.Date date = dateFormat.parse(dt);
                        long when = date.getTime();
                        if (begin <= when && when < end) {
                            return true;
                        }
                    } catch (ParseException ignored) { }
                }
            }
        }

        return false;
    }

    /**
     * Every listed field must exist on the annotation and equal the criteria's value; the loop
     * stops with false at the first miss. An empty set matches.
     */
    protected boolean matchesExtraBooleans(Set<String> fieldNames,
                                           FilterCriteria criteria, IHomeAnnotation annotation) {
        boolean matches = true;
        for (String fieldName : fieldNames) {
            matches = false;
            if (!annotation.hasExtraBooleanField(fieldName)) {
                break;
            }
            boolean criteriaValue = criteria.getBooleanValue(fieldName);
            boolean annotationValue = annotation.getExtraBooleanField(fieldName);
            if (criteriaValue != annotationValue) {
                break;
            }
            matches = true;
        }
        return matches;
    }

    /**
     * Every listed field must exist on the annotation, the criteria must have a positive date for
     * it, and the annotation's date must be strictly later. Any miss ends the loop with false; an
     * empty set matches.
     */
    protected boolean matchesExtraDates(Set<String> fieldNames,
                                        FilterCriteria criteria, IHomeAnnotation annotation) {
        boolean matches = true;
        for (String fieldName : fieldNames) {
            matches = false;
            if (!annotation.hasExtraDateField(fieldName)) {
                break;
            }
            java.util.Date criteriaValue = criteria.getDateValue(fieldName);
            if (criteriaValue == null || criteriaValue.getTime() <= 0) {
                break;
            }
            java.util.Date annotationValue = annotation.getExtraDateField(fieldName);
            if (annotationValue != null && annotationValue.after(criteriaValue)) {
                matches = true;
            }
            if (!matches) {
                break;
            }
        }
        return matches;
    }

    /**
     * A field the annotation lacks fails the match, but a field with no range in the criteria
     * passes.
     */
    protected boolean matchesExtraRanges(Set<String> fieldNames,
                                         FilterCriteria criteria, IHomeAnnotation annotation) {
        for (String fieldName : fieldNames) {
            if (!annotation.hasExtraDoubleField(fieldName)) {
                return false;
            }
            RangeValue rv = criteria.getRangeValue(fieldName);
            if (rv != null && !rv.isValueInRange(annotation.getExtraDoubleField(fieldName))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Groups each field's selected options by their group name, prefixed '&' for ALL matching or
     * '|' otherwise. Example: ALL options x and y in group A give "&A" -> [x, y]. Returns null
     * when there are no extra option fields, and fields with no options get no entry.
     */
    protected Map<String, Map<String, List<String>>> buildExtraOptionMap(FilterCriteria criteria) {
        Map<String, Map<String, List<String>>> extraOptionNames = null;

        Set<String> fieldNames = criteria.getExtraOptionFieldNames();
        if (!fieldNames.isEmpty()) {
            extraOptionNames = new HashMap<>();

            for (String fieldName: fieldNames) {
                ArrayList<OptionItem> options = criteria.getOptionValues(fieldName);
                if (!options.isEmpty()) {
                    Map<String, List<String>> optionMap = new HashMap<>();
                    extraOptionNames.put(fieldName, optionMap);

                    for (OptionItem option : options) {
                        String groupKey = option.getGroup();
                        if (option.getMatchType() == OptionItem.MatchType.ALL) {
                            groupKey = "&" + groupKey;
                        } else {
                            groupKey = "|" + groupKey;
                        }

                        List<String> list = optionMap.get(groupKey);
                        if (list == null) {
                            list = new ArrayList<>();
                            optionMap.put(groupKey, list);
                        }
                        list.add(option.getValue());
                    }
                }
            }
        }

        return extraOptionNames;
    }

    /**
     * An annotation passes only if, for every field in the map, it has values and each group of
     * that field matches. A null map, meaning no option filters, passes everything.
     */
    protected boolean matchesExtraOptions(Map<String, Map<String, List<String>>> extraOptionNames,
                                          IHomeAnnotation annotation) {
        if (extraOptionNames != null) {
            for (String fieldName : extraOptionNames.keySet()) {

                Map<String, List<String>> optionMap = extraOptionNames.get(fieldName);
                List<String> annotationValues = annotation.getExtraStringField(fieldName);
                if (annotationValues == null || annotationValues.isEmpty()) {
                    return false;
                }

                optionMap.keySet().size();

                for (String groupKey : optionMap.keySet()) {
                    List<String> optionValues = optionMap.get(groupKey);
                    // The group key's first character, set in buildExtraOptionMap, tells which
                    // matching rule the group uses.
                    boolean matchAll = groupKey.charAt(0) == '&';
                    boolean groupMatched = matchOptionGroup(optionValues, annotationValues, matchAll);
                    if (!groupMatched) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * With matchAll, returns true only when every wanted value is present; otherwise returns true
     * at the first one that is present. Example: wanted [x, y] against annotation [x] gives false
     * for all and true for any. An empty wanted list gives false.
     */
    protected boolean matchOptionGroup(List<String> desiredOptions,
                                       List<String> annotationOptions,
                                       boolean matchAll) {
        boolean matched = false;
        for (String desiredOptionValue : desiredOptions) {
            matched = annotationOptions.contains(desiredOptionValue);
            if (matchAll && !matched) {
                break;
            } if (!matchAll && matched) {
                break;
            }
        }
        return matched;
    }

    /**
     * Maps each selected status value through the configured status list to its number and keeps
     * numbers that are zero or more. A null result means no status filter, which happens when the
     * list is not configured, nothing is selected, or no number is kept.
     */
    protected ArrayList<Integer> buildStatusIds(FilterCriteria criteria) {
        ArrayList<Integer> ids = null;
        int size = 0;

        BrandConfig config = BrandConfig.getInstance();
        OptionList filterPropertyStatusList = config.getOptionList("mraFilterPropertyStatusList");
        if (filterPropertyStatusList != null) {
            ArrayList<OptionItem> options = criteria.getOptionValues(PropertyField.PROPERTY_STATUS);
            if (options != null) {
                size = options.size();
            }
            if (size > 0) {
                ids = new ArrayList<Integer>(size);
                if (options != null) {
                    for (OptionItem option : options) {
                        OptionItem o = filterPropertyStatusList.getOptionItemByValue(option.getValue());
                        int statusId = o.getNumber();
                        if (statusId >= 0) {
                            ids.add(statusId);
                        }
                    }
                }
                if (ids.size() == 0) {
                    ids = null;
                }
            }
        }

        return ids;
    }

    /**
     * Same mapping as buildStatusIds for property types, except that values with no entry in the
     * configured list are skipped.
     */
    protected ArrayList<Integer> buildTypeIds(FilterCriteria criteria) {
        ArrayList<Integer> ids = null;

        BrandConfig config = BrandConfig.getInstance();
        OptionList propertyTypeList = config.getOptionList("mraPropertyTypeList");
        ArrayList<OptionItem> options = criteria.getOptionValues(PropertyField.PROPERTY_TYPE);

        if (propertyTypeList != null && options != null && options.size() > 0) {
            ids = new ArrayList<>(options.size());
            for (OptionItem option : options) {
                OptionItem o = propertyTypeList.getOptionItemByValue(option.getValue());
                if (o != null) {
                    int typeId = o.getNumber();
                    if (typeId >= 0) {
                        ids.add(typeId);
                    }
                }
            }
            if (ids.size() == 0) {
                ids = null;
            }
        }

        return ids;
    }

    /**
     * Returns 1 to keep only foreclosures, or -1 for no foreclosure filter; it never returns 0.
     */
    protected int buildForeclosureFilter(FilterCriteria criteria) {
        int filter = -1;

        // An explicit foreclosed flag wins: true gives 1, false leaves -1, so a false flag does
        // not exclude foreclosures.
        if (criteria.hasBooleanValue(PropertyField.FORECLOSED)) {
            if (criteria.getBooleanValue(PropertyField.FORECLOSED)) {
                filter = 1;
            }
        } else {
            // Without that flag, selecting any status whose configured type is FORECLOSURE turns
            // the filter on.
            boolean foreclosuresFound = false;
            BrandConfig config = BrandConfig.getInstance();
            OptionList filterPropertyStatusList = config.getOptionList("mraFilterPropertyStatusList");
            ArrayList<OptionItem> options = criteria.getOptionValues(PropertyField.PROPERTY_STATUS);
            if (filterPropertyStatusList != null && options != null) {
                for (OptionItem option : options) {
                    OptionItem o = filterPropertyStatusList.getOptionItemByValue(option.getValue());
                    String statusType = o.getType();
                    HomeOptions.PropertyStatus ps = HomeOptions.PropertyStatus.fromString(statusType);
                    if (ps == HomeOptions.PropertyStatus.FORECLOSURE) {
                        foreclosuresFound = true;
                        filter = 1;
                        break;
                    }
                }
            }
            if (options != null && !foreclosuresFound) {
                filter = -1;
            }
        }

        return filter;
    }
}
