/*
 * Reads a free-text search term and writes the matching search settings into a FilterCriteria: a
 * city or zipcode map search, an MLS-number search, or a return to the last map region or GPS
 * position. The path depends on the brand configuration flag and the access level given at
 * construction, and on whether the term matches the configured zipcode or MLS regex lists. The
 * static pattern checks read those lists from the BrandConfig singleton, not from the instance's
 * config field. A term matching both lists counts as a zipcode.
 */
package com.aldevex.util;

import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.config.BrandConfig;
import com.aldevex.search.HomeOptions.SearchType;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Helper class for determining how to apply the search based on the search term
 * 
 */
public class MlsSearchHelper {
    private static final String TAG = MlsSearchHelper.class.getSimpleName();

    private BrandConfig config;
    private int accessLevel;

    public MlsSearchHelper(BrandConfig config, int accessLevel) {
        this.config = config;
        this.accessLevel = accessLevel;
    }

    public void applySearch(String query, FilterCriteria criteria) {
        applySearchOrList(query, criteria, false);
    }

    public void applySearchOrList(String query, FilterCriteria criteria, boolean showList) {
        boolean isZipcode = isZipcode(query);
        // Only treated as an MLS number when it does not also look like a zipcode
        boolean isMlsNumber = !isZipcode && isMlsNumber(query);
        
        // Agent-only brands at access level 2 or higher take this branch. With showList set, the
        // term is always used as an MLS number, even a zipcode.
        if (config.getBoolean("mraAgentAccessOnly") && accessLevel >= 2) {
            // When not listing, a zipcode or any term that is not an MLS number becomes a city or
            // zip map search.
            if (!showList && (isZipcode || !isMlsNumber)) {
				criteria.setLocationSearchCityOrZipCode(query);
				criteria.setMlsNumber("");
				criteria.setSearchCategory("");
                criteria.setMapSearchMode(true);
            } else {
				criteria.setLocationSearchAddress("");
				criteria.setLocationSearchCityOrZipCode("");
				criteria.setSearchCategory("");
                criteria.setMlsNumber(query);
                criteria.setMapSearchMode(false);
            }
            // The search type follows showList alone, whichever of the two branches above ran.
            criteria.setLocationSearchType(showList ? SearchType.LIST : SearchType.REGION_MAP);
        }
        else if (accessLevel >= 1) {
            if (!TextUtils.isEmpty(query)) {
                // Searching for an mls number

                if (isMlsNumber) {
                    criteria.setLocationSearchAddress("");
                    criteria.setLocationSearchCityOrZipCode("");
                    criteria.setMlsNumber(query);
                    criteria.setLocationSearchType(SearchType.REGION_MAP);
                    criteria.setMapSearchMode(false);
                }
                // Otherwise treat it as a city or zipcode
                else {
                    criteria.setLocationSearchCityOrZipCode(query);
                    criteria.setLocationSearchType(SearchType.REGION_MAP);
                    criteria.setMlsNumber("");
                    criteria.setMapSearchMode(true);
                }

            }
            else {
                // An empty term resets region searches to the last map region when the app holds
                // one, else to GPS. Other search types are kept.
                SearchType type = criteria.getLocationSearchType();
                if ( type == SearchType.REGION_LIST || 
                     type == SearchType.REGION_MAP  || 
                     type == SearchType.LIST
                   ) 
                {
                    BaseApplication baseApplication = BaseApplication.getInstance();
					if (baseApplication.hasMapRegion()) {
						criteria.setLocationSearchType(SearchType.LAST_MAP);
					} else {
						criteria.setLocationSearchType(SearchType.GPS);
					}
                }

                criteria.setLocationSearchCityOrZipCode("");
                criteria.setMlsNumber("");
                criteria.setMapSearchMode(true);
            }
        }
        else {
            // Search by mls number only if one has been provided
            if (!TextUtils.isEmpty(query)) {
                // Set search parameters
                criteria.setMlsNumber(query);
                // Below level 1 the term is only ever used as an MLS number in a list, and the
                // location fields are left as they were.
                criteria.setLocationSearchType(SearchType.LIST);
                criteria.setMapSearchMode(false);
            }
            else {
                // An empty term only turns map mode back on. Every other criterion is left
                // unchanged.
                criteria.setMapSearchMode(true);
            }
        }
    }
    
    public static boolean isZipcode(String search) {
        boolean isZipcode = false;
        
        BrandConfig config = BrandConfig.getInstance();
        List<String> patternList = config.getStringList("mraZipcodePatternList");
        if (patternList != null) {
            for (String pattern : patternList) {
                // Pattern.matches must match the whole term, not a substring. The first matching
                // pattern ends the loop. A missing list means no match.
                isZipcode = Pattern.matches(pattern, search);
                if (isZipcode) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isMlsNumber(String search) {
        boolean isMlsNumber = false;
        
        BrandConfig config = BrandConfig.getInstance();
        List<String> patternList = config.getStringList("mraMlsPatternList");
        if (patternList != null) {
            for (String pattern : patternList) {
                // Same whole-string matching as isZipcode, against the MLS pattern list.
                isMlsNumber = Pattern.matches(pattern, search);
                if (isMlsNumber) {
                    return true;
                }
            }
        }
        return false;
    }
}
