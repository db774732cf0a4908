/*
 * Builds FilterCriteria from the search categories listed under "mraSearchCategoryList" in
 * BrandConfig. createCategoryCriteria finds a category by case-insensitive name and applies its
 * result size, saved field values, sort order and location search type. The agent, my-listings,
 * saved-search and cart builders first look up a category with a fixed name. When none is
 * configured they fall back to hard-coded defaults, and in either case they then set their own
 * category and title. Field values go through option lists, so only values found in a list reach
 * the criteria.
 */
package com.aldevex.search;

import android.os.Bundle;
import android.text.TextUtils;

import com.aldevex.FilterCriteria;
import com.aldevex.config.BrandConfig;
import com.aldevex.models.RosterAgent;
import com.aldevex.search.HomeOptions.PropertyStatus;
import com.aldevex.search.HomeOptions.SearchType;
import com.aldevex.search.SortField.SortOrder;

import java.util.ArrayList;
import java.util.Date;

/**
 * Utility class responsible for building property search criteria from
 * the search categories defined in the brand configuration.
 *
 */
public class SearchCriteriaBuilder {

  /**
   * Counts visible categories first to size the array, then fills it in config order. A missing
   * name becomes "". The method returns null when no category list is configured and an empty
   * array when every category is hidden.
   */
  public static String[] getSearchCategoryNames() {
    ArrayList<Bundle> searchCategories = BrandConfig.getInstance().getBundleList("mraSearchCategoryList");
    String[] names = null;
    if (searchCategories != null) {
      int count = 0;
      for (Bundle searchCategory : searchCategories) {
        if (!searchCategory.getBoolean("isHidden")) {
          ++count;
        }
      }
      names = new String[count];
      count = 0;
      for (Bundle searchCategory : searchCategories) {
        if (!searchCategory.getBoolean("isHidden")) {
          String name = searchCategory.getString("categoryName");
          names[count++] = TextUtils.isEmpty(name) ? "" : name;
        }
      }
    }
    return names;
  }

  /**
   * Returns null for an empty name or when no configured category matches.
   */
  public static FilterCriteria createCategoryCriteria(final String searchCategory) {
    FilterCriteria criteria = null;
    if (!TextUtils.isEmpty(searchCategory)) {
      BrandConfig settings = BrandConfig.getInstance();
      ArrayList<Bundle> searchCategories = settings.getBundleList("mraSearchCategoryList");
      if (searchCategories != null) {
        // The loop does not stop at a match: each match builds fresh criteria, so if several
        // categories share a name, the last one wins.
        for (Bundle searchCategory2 : searchCategories) {
          String categoryName = searchCategory2.getString("categoryName");
          if (searchCategory.equalsIgnoreCase(categoryName)) {
            criteria = FilterCriteria.createDynamicFilterCriteria();
            // Stores the caller's spelling of the name, not the configured one.
            criteria.setSearchCategory(searchCategory);
            criteria.setHideButtonBar(searchCategory2.getBoolean("hideButtonBar"));
            // Checked with containsKey because Bundle.getInt returns 0 for a missing key, which
            // would replace the default result size.
            if (searchCategory2.containsKey("maxResults")) criteria.setSearchResultsSize(searchCategory2.getInt("maxResults"));
            // Apply saved field search criteria.
            ArrayList<Bundle> list = searchCategory2.getParcelableArrayList("searchFieldValueList");
            applyFieldValues(criteria, list);
            // Apply saved sort order.
            String listSort = searchCategory2.getString("listSort");
            applySortOrder(criteria, listSort);
            // Apply saved location criteria.
            String searchType = searchCategory2.getString("searchType");
            // A missing or unrecognised searchType becomes GPS, which turns map mode on below.
            SearchType searchType2 = parseSearchType(searchType);
            criteria.setLocationSearchType(searchType2);
            // GPS, LAST_MAP and REGION_MAP run as map searches; LIST and REGION_LIST run as lists.
            switch (searchType2) {
              case GPS:
              case LAST_MAP:
              case REGION_MAP:
                criteria.setMapSearchMode(true);
                break;
              default:
                criteria.setMapSearchMode(false);
                break;
            }
          }
        }
      }
    }
    return criteria;
  }

  /**
   * Starts from the "Agent's Listings" category if configured, otherwise from active,
   * contingency-enabled list criteria. Either way the agent id is set, and the category and title
   * come from the first name, so first name X gives "X's Listings".
   */
  public static FilterCriteria createAgentCriteria(RosterAgent agent) {
    String searchCategory = "Agent's Listings";
    FilterCriteria criteria = createCategoryCriteria(searchCategory);
    if (criteria == null) {
      criteria = FilterCriteria.createDynamicFilterCriteria();
      criteria.setMapSearchMode(false);
      criteria.setStatusType(PropertyStatus.ACTIVE);
      criteria.setBooleanValue(PropertyField.CONTINGENCY, true);
    }
    criteria.setAgent(agent.getAgentId());
    criteria.setSearchCategory(agent.getFirstName() + "'s Listings");
    criteria.setSearchTitle(agent.getFirstName() + "'s Listings");
    return criteria;
  }

  /**
   * Uses the "My Listings" category if configured, otherwise active, contingency-enabled LIST
   * criteria; the given agent id always overrides.
   */
  public static FilterCriteria createMyListingsCriteria(String agentId) {
    String searchCategory = "My Listings";
    FilterCriteria criteria = createCategoryCriteria(searchCategory);
    if (criteria == null) {
      criteria = FilterCriteria.createDynamicFilterCriteria();
      criteria.setStatusType(PropertyStatus.ACTIVE);
      criteria.setOptionValues(PropertyField.PROPERTY_TYPE, null);
      criteria.setBooleanValue(PropertyField.CONTINGENCY, true);
      criteria.setLocationSearchType(SearchType.LIST);
      criteria.setMapSearchMode(false);
    }
    criteria.setAgent(agentId);
    criteria.setSearchCategory(searchCategory);
    criteria.setSearchTitle(searchCategory);
    return criteria;
  }

  /**
   * The caller's name becomes both category and title, replacing "Saved Searches" after lookup.
   */
  public static FilterCriteria createSavedSearchCriteria(String name) {
    String searchCategory = "Saved Searches";
    FilterCriteria criteria = createCategoryCriteria(searchCategory);
    if (criteria == null) {
      criteria = FilterCriteria.createDynamicFilterCriteria();
      criteria.setMapSearchMode(false);
      criteria.setLocationSearchType(SearchType.REGION_LIST);
      criteria.setOptionValues(PropertyField.PROPERTY_STATUS, null);
      criteria.setOptionValues(PropertyField.PROPERTY_TYPE, null);
      criteria.setBooleanValue(PropertyField.CONTINGENCY, true);
    }
    criteria.setSearchCategory(name);
    criteria.setSearchTitle(name);
    return criteria;
  }

  /**
   * Restricts the search to the given ids and sizes the results to their count; mlsNums must be
   * non-null.
   */
  public static FilterCriteria createCartCriteria(String name, ArrayList<String> mlsNums) {
    String searchCategory = "My Cart";
    FilterCriteria criteria = createCategoryCriteria(searchCategory);
    if (criteria == null) {
      criteria = FilterCriteria.createDynamicFilterCriteria();
      criteria.setMapSearchMode(false);
      criteria.setLocationSearchType(SearchType.REGION_LIST);
      criteria.setOptionValues(PropertyField.PROPERTY_STATUS, null);
      criteria.setOptionValues(PropertyField.PROPERTY_TYPE, null);
      criteria.setBooleanValue(PropertyField.CONTINGENCY, true);
    }
    criteria.setSearchCategory(name);
    criteria.setSearchTitle(name);
    criteria.setPropertyUids(mlsNums.toArray(new String[mlsNums.size()]));
    criteria.setSearchResultsSize(mlsNums.size());
    return criteria;
  }

  /**
   * Each bundle needs a fieldName and either fieldValue or fieldValueList. Fields missing from the
   * brand config are skipped. The configured field type picks the conversion, and a value of the
   * wrong Java type is ignored.
   */
  protected static void applyFieldValues(FilterCriteria criteria,
                                         ArrayList<Bundle> list) {
    BrandConfig settings = BrandConfig.getInstance();
    // Apply saved field search criteria.
    if (list != null) {
      for (Bundle bundle : list) {
        String fieldName = bundle.getString("fieldName");
        Object fieldValue = bundle.get("fieldValue");
        // fieldValueList is read only when fieldValue is absent.
        if (fieldValue == null) fieldValue = bundle.get("fieldValueList");
        if (fieldName != null && fieldValue != null) {
          Bundle fieldBundle = settings.getFieldBundle(fieldName);
          if (fieldBundle != null) {
            switch (settings.getFieldType(fieldName)) {
              case CHECKBOX:
                if (fieldValue instanceof Boolean) {
                  criteria.setBooleanValue(fieldName, (Boolean) fieldValue);
                }
                break;
              case DATE:
                if (fieldValue instanceof Long) {
                  criteria.setDateValue(fieldName, new Date((Long) fieldValue));
                }
                break;
              case MIN_RANGE:
              case MAX_RANGE:
              case MIN_MAX_RANGE:
                // Both ends are looked up in the field's option list, falling back to HomeOptions.
                // The range is set if either end matches, so a matching min with an unknown max
                // gives a range with a null max.
                if (fieldValue instanceof RangeValue) {
                  RangeValue rangeValue = (RangeValue) fieldValue;
                  OptionList options = (OptionList) fieldBundle.getParcelable("optionList");
                  if (options == null) options = HomeOptions.getOptions(fieldName);
                  OptionItem minOption = options.getOptionItemByValue(rangeValue.getMinValue());
                  OptionItem maxOption = options.getOptionItemByValue(rangeValue.getMaxValue());
                  if (minOption != null || maxOption != null) {
                    criteria.setRangeValue(fieldName, new RangeValue(minOption, maxOption));
                  }
                }
                break;
              case OPTION_LIST:
                OptionList options = resolveOptionList(settings, fieldName, fieldBundle);
                if (options != null) {
                  ArrayList<String> values = null;
                  // A single String is wrapped into a one-element list. Values not found in the
                  // options are dropped, so the result can be an empty list.
                  if (fieldValue instanceof ArrayList<?>) {
                    values = (ArrayList<String>) fieldValue;
                  }
                  else if (fieldValue instanceof String) {
                    values = new ArrayList<>(1);
                    values.add((String) fieldValue);
                  }
                  if (values != null) {
                    ArrayList<OptionItem> result = new ArrayList<>(values.size());
                    for (String value : values) {
                      OptionItem item = options.getOptionItemByValue(value);
                      if (item != null) result.add(item);
                    }
                    criteria.setOptionValues(fieldName, result);
                  }
                }
                break;
              default:
                break;
            }
          }
        }
      }
    }
  }

  /**
   * Property status and property type, matched by name ignoring case, use brand-wide lists. Other
   * fields use the field's own "optionList" and then HomeOptions.
   */
  protected static OptionList resolveOptionList(BrandConfig settings, String fieldName, Bundle fieldBundle) {
    OptionList options = null;
    if (PropertyField.PROPERTY_STATUS.getName().equalsIgnoreCase(fieldName)) {
      options = settings.getOptionList("mraFilterPropertyStatusList");
    }
    else if (PropertyField.PROPERTY_TYPE.getName().equalsIgnoreCase(fieldName)) {
      options = settings.getOptionList("mraPropertyTypeList");
    }
    else {
      options = (OptionList) fieldBundle.getParcelable("optionList");
      if (options == null) options = HomeOptions.getOptions(fieldName);
    }
    return options;
  }

  /**
   * An empty listSort adds nothing. "none" adds a "none" ascending sort. Otherwise a suffix of
   * "Descending" picks descending order, and the first PropertyField in enum order whose name
   * prefixes listSort becomes the sort field. If no field matches, nothing is added.
   */
  protected static void applySortOrder(FilterCriteria criteria, String listSort) {
    if (!TextUtils.isEmpty(listSort)) {
      if (!listSort.equalsIgnoreCase("none")) {
        final SortOrder sortOption;
        if (listSort.endsWith("Descending")) {
          sortOption = SortOrder.DESCENDING;
        }
        else {
          sortOption = SortOrder.ASCENDING;
        }
        for (PropertyField field : PropertyField.values()) {
          if (listSort.startsWith(field.getName())) {
            criteria.addSortField(field.getName(), sortOption);
            break;
          }
        }
      }
      else {
        criteria.addSortField("none", SortOrder.ASCENDING);
      }
    }
  }

  /**
   * Matches five names ignoring case: "GPS", "LastMap", "RegionList", "RegionMap" and "List".
   * Anything else, including empty, maps to GPS.
   */
  protected static SearchType parseSearchType(String searchType) {
    if (!TextUtils.isEmpty(searchType)) {
      if (searchType.equalsIgnoreCase("GPS")) {
        return SearchType.GPS;
      }
      else if (searchType.equalsIgnoreCase("LastMap")) {
        return SearchType.LAST_MAP;
      }
      else if (searchType.equalsIgnoreCase("RegionList")) {
        return SearchType.REGION_LIST;
      }
      else if (searchType.equalsIgnoreCase("RegionMap")) {
        return SearchType.REGION_MAP;
      }
      else if (searchType.equalsIgnoreCase("List")) {
        return SearchType.LIST;
      }
    }
    return SearchType.GPS;
  }
}
