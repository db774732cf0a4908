package com.aldevex.fragments;

import com.aldevex.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;
import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.activities.WebActivity;
import com.aldevex.adapters.AutoCompleteAdapter;
import com.aldevex.adapters.SearchCriteriaAdapter;
import com.aldevex.adapters.SearchSuggestionAdapter;
import com.aldevex.apis.SearchSuggestion;
import com.aldevex.apis.mra.MraHttpApi;
import com.aldevex.config.BrandConfig;
import com.aldevex.favorites.Session;
import com.aldevex.models.SearchCriterion;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.search.HomeOptions;
import com.aldevex.search.HomeOptions.SearchItem;
import com.aldevex.search.HomeOptions.SearchType;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;
import com.aldevex.search.PropertyField;
import com.aldevex.search.RangeValue;
import com.aldevex.search.SearchCriteriaRowType;
import com.aldevex.search.SearchFieldType;
import com.aldevex.search.WidgetType;
import com.aldevex.tasks.BoundaryTask;
import com.aldevex.tasks.GeocodeTask;
import com.aldevex.util.MlsManager;
import com.aldevex.util.MlsSearchHelper;
import com.aldevex.widgets.ProgressTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

/**
 * Fragment implementation to display search criteria for dynamic search fields.
 */
public class SearchCriteriaFragment extends BaseDialogFragment implements SearchCriteriaAdapter.SliderChangeListener
{	
	/**
	 * Callback contract the host activity must implement; onAttach casts the activity to it, and
	 * the notify helpers choose which overload to call.
	 */
	public interface SearchCriteriaListener
	{
		void onSearchCriteriaUpdated(FilterCriteria criteria, SearchItem item);
		/**
		 * Called only by resetSearchFields under interface version 2, with fromList set to true.
		 */
		void onSearchCriteriaUpdated(FilterCriteria criteria, boolean fromList);
		/**
		 * Called by notifyListenerOfUpdate whenever no SearchItem type is given, with fromList
		 * false and the hideProgressView flag as the third argument.
		 */
		void onSearchCriteriaUpdated(FilterCriteria criteria, boolean fromList, boolean trackEvent);
		void onSearchCriteriaCancelled();
	}
	
	protected static final String logTag = SearchCriteriaFragment.class.getSimpleName();
	
	protected BrandConfig appConfig;
	/**
	 * Null when the host activity does not implement SearchCriteriaListener; every notify path
	 * checks for null before calling it.
	 */
	private SearchCriteriaListener listener;
	/**
	 * The criteria the form edits. setSearchCriteria, initializeSearchCriteriaParameters,
	 * restoreState and handleCheckboxFieldClick each replace the whole object, so other code
	 * should not hold on to a reference.
	 */
	protected FilterCriteria searchCriteria;
	/**
	 * Criteria the form started from, or the state just before a suggestion pick;
	 * setDefaultFieldValue takes values from it when a field is empty.
	 */
	protected FilterCriteria previousCriteria;
	protected GeocodeTask geocodeTask;
	protected BoundaryTask boundedSearchTask;
	/**
	 * When true, the interface-0 location rows offer an all-cities list row instead of the GPS and
	 * last-map rows, and a region search becomes REGION_LIST instead of REGION_MAP.
	 */
	protected boolean listOnlyMode = false;
	/**
	 * Set while the interface-0 city field is in use; setupSearchButtonClick then writes a region
	 * search type built from the city text.
	 */
	protected boolean regionSelected = false;
	/**
	 * True only when a searchSuggestionsUrl is configured; it switches the location field over to
	 * the suggestion list behaviour.
	 */
	protected boolean suggestionsEnabled = false;
	protected boolean multiStatusEnabled = false;
	/**
	 * Configured interface version. Version 0 uses the check-row location layout. Version 1 or
	 * more uses the button-based field. Version 2 or more with agent-only access uses the
	 * center-at/filter-on layout.
	 */
	protected int interfaceVersion = 0;
	
	protected CheckedTextView gpsCheckedView;
	protected CheckedTextView lastViewCheckedView;
	protected CheckedTextView allCitiesCheckedView;
	protected AutoCompleteTextView cityAutoComplete;
	protected EditText locationEditText;
	protected View contentView;
	protected View searchButton;
	protected View currentLocationButton;
	protected View currentMapButton;
	protected View centerAtButton;
	protected View filterOnButton;
	protected View scrollView;
	protected View geocodeProgressView;
	protected View suggestionProgressView;
	protected ListView suggestionListView;
	/**
	 * The most recent suggestion request. It is cancelled before a new one starts and when the
	 * field loses focus, so only the latest query updates the adapter.
	 */
	protected SearchSuggestionTask suggestionTask;
	/**
	 * Suggestion held for a pending search. The search click reads it for CURRENT_LOCATION, and
	 * onSearchLocationGeocoded reads it for a geocoded center-at pick; both then clear it.
	 */
	protected SearchSuggestion selectedSearchItem;
	protected SearchSuggestionAdapter suggestionAdapter;
	
	/**
	 * Rows per section, keyed by the generated ListView id. Each setupSearchOptions call rebuilds
	 * it, and click handlers look rows up in it at click time.
	 */
	protected HashMap<Integer, ArrayList<SearchCriterion>> sectionRows;
	/**
	 * Maps a lower-cased section name to its ListView id. Only the non-update setupSearchOptions
	 * call in createContentView builds it, because that call creates the section views.
	 */
	protected HashMap<String, Integer> sectionIdMap;
	/**
	 * Event parameters sent with the ConductedSearch analytics event; filled as fields change and
	 * rebuilt from scratch on reset.
	 */
	protected Map<String, String> analyticsParams = new HashMap<String, String>();
	/**
	 * Names of the fields that some condition reads, collected while conditions are evaluated.
	 * Changing one of these fields rebuilds every row, so dependent labels and section visibility
	 * update.
	 */
	protected List<String> conditionFieldNames = new ArrayList<String>();
	
	protected Drawable checkDrawable;
	/**
	 * The row last clicked (list id, position and parameters). It is saved with the instance state
	 * so restoreState can rebind a still-open picker dialog to the same row.
	 */
	private int savedListViewId;
	private int savedIndex;
	private Bundle savedParams;
	
	/**
	 * While true, text changes in the location field do not schedule suggestion requests. It is
	 * set around programmatic setText calls and for the duration of a suggestion pick.
	 */
	protected boolean ignoreTextChanges;
	/**
	 * True once a location has been locked into the field. It stops geocodeSearchLocation from
	 * geocoding, and keeps selectedSearchItem when the field is reset.
	 */
	protected boolean centerAtSelected;
	/**
	 * True once a suggestion request has been queued for typed text, until the field is emptied; a
	 * pick then records the search in the adapter.
	 */
	protected boolean suggestionsPending;
	/**
	 * Main-thread handler that debounces suggestion requests. Every callback on it is removed when
	 * a keystroke follows a queued request, and again on focus loss.
	 */
	protected Handler uiHandler;
	
	/**
	 * Full height of the suggestion list, captured on its first layout; used as the base when the
	 * list is shrunk above the keyboard.
	 */
	protected int suggestionListHeight;
	protected boolean suggestionListShrunk;
	
	/**
	 * Passes false to setIsAlertDialog, while showVowDialog passes true for its own dialog.
	 */
	public SearchCriteriaFragment()
	{
		super();
		setIsAlertDialog(false);
	}
	
	public FilterCriteria getSearchCriteria()
	{
		return searchCriteria;
	}
	
	/**
	 * Stores the criteria returned by createDynamicFilterCriteria for the argument, and ignores a
	 * null argument. If the view already exists the rows are rebuilt in update mode, which also
	 * resets the location field unless a bounded search is active.
	 */
	public void setSearchCriteria(FilterCriteria criteria)
	{
		if(criteria != null)
		{
			this.searchCriteria = FilterCriteria.createDynamicFilterCriteria(criteria);
			if(this.getView() != null)
			{
				setupSearchOptions(true);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);
		
		appConfig = BrandConfig.getInstance();
		uiHandler = new Handler();

		multiStatusEnabled = appConfig.getBoolean("mraUsesMultiStatuses");
		// Both settings are read once per fragment instance; interfaceVersion then decides in
		// createContentView which location-field layout gets wired.
		interfaceVersion = appConfig.getInt("mraAppInterfaceVersion");
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		// Verify that the host activity implements the callback interface
		// and assign it to the local listener field
		try
		{
			// If the cast fails, the error is logged and listener stays null. Searches and cancels
			// still run, but no host is told about them.
			listener = (SearchCriteriaListener)activity;
		}
		catch (ClassCastException e)
		{
			// The hosting activity does not implement the expected listener interface
			Log.e(logTag, "Parent activity must implement " + SearchCriteriaListener.class.getSimpleName() + " interface");
		}
	}
	
	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		contentView = inflater.inflate(R.layout.searchcriteria, container, false);
		
		TextView header = (TextView)contentView.findViewById(R.id.search_criteria_header_text);
		if(header != null)
		{
			header.setText(getString(R.string.property_search));
		}
		
		// The criteria are settled first because setupSearchOptions reads them to build every row
		// and to apply configured field values.
		initializeSearchCriteriaParameters();
		setupSearchOptions(false);
		geocodeProgressView = contentView.findViewById(R.id.geocode_progress_message);
		
		if(searchCriteria != null)
		{
			// Runs after the rows are built and clears any MLS number, so a listing number from an
			// earlier search does not carry into this form's search.
			searchCriteria.setMlsNumber("");
		}
		
		// Exactly one base layout is wired. Agent-only access with version 2 or more gets V3, any
		// other version 1 or more gets V2, and version 0 gets the check-row V1 plus the branded
		// colors.
		if(appConfig.getBoolean("mraAgentAccessOnly") && interfaceVersion >= 2)
		{
			setupLocationSearchFieldV3();
		}
		else if(interfaceVersion >= 1)
		{
			setupLocationSearchFieldV2();
		}
		else
		{	
			setupLocationSearchFieldV1();
			setupLayoutColors();
		}
		
		// V4 is layered on top of whichever base layout was wired. Where the views exist, it
		// replaces the location field's focus listener and the clear button's click listener, and
		// it hides the filter-on container that V3 shows.
		suggestionsEnabled = !TextUtils.isEmpty(appConfig.getString("searchSuggestionsUrl"));
		if(suggestionsEnabled)
		{
			setupLocationSearchFieldV4();
		}
		
		Button btnCancel = (Button)contentView.findViewById(R.id.btn_cancel);
		if(btnCancel != null)
		{
			btnCancel.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					notifyListenerOfCancel();
				}
			});
		}

		searchButton = contentView.findViewById(R.id.btn_search);
		searchButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// In filter-on mode an empty location field makes the button do nothing. Otherwise
				// the search is applied, saved and post-processed, then either geocoded
				// asynchronously or sent to the listener right away.
				if(!isFilterOnMode() || locationEditText == null || !TextUtils.isEmpty(locationEditText.getText()))
				{
					setupSearchButtonClick(view);
					// saveSearchCriteria skips criteria that carry an MLS number or an agent, so
					// those one-off searches are not stored on the application.
					saveSearchCriteria();
					
					postProcessSearchCriteria(searchCriteria);
					
					// When geocoding starts, onSearchLocationGeocoded notifies the listener later,
					// so notifying here as well would send the same search twice.
					if(!geocodeSearchLocation(searchCriteria))
					{
						// A current-location pick from the suggestion list only stored the item.
						// The search itself is sent here with the CURRENT_LOCATION type, and then
						// the item is cleared.
						if(selectedSearchItem != null && selectedSearchItem.getType() == SearchItem.CURRENT_LOCATION)
						{
							notifyListenerOfUpdate(searchCriteria, SearchItem.CURRENT_LOCATION);
							selectedSearchItem = null;
						}
						else
						{
							notifyListenerOfUpdate(searchCriteria);
						}
					}
					
					// Set the search field location state and controls after triggering a search
					if(centerAtSelected && !searchCriteria.isBoundedSearch() && TextUtils.isEmpty(searchCriteria.getAgent()))
					{
						// Returns the field to the default icon with empty text. centerAtSelected
						// is still true when this runs, so selectedSearchItem is kept.
						setSearchFieldState(false, null);
					}
				}
			}
		});
		
		if(locationEditText != null)
		{
			// Replaces the listener set by V2 or V3, because a TextView holds only one
			// editor-action listener. With suggestions on, the IME search key picks the adapter's
			// current-location suggestion instead of clicking search; otherwise it clicks the
			// search button.
			locationEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
				{
					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_SEARCH)
					{
						if(suggestionsEnabled)
						{
							InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
							
							SearchSuggestion suggestion = null;
							if(suggestionAdapter != null)
							{
								// getCurrentLocation may return null; selectedSearchItem is then
								// cleared and nothing is searched.
								suggestion = suggestionAdapter.getCurrentLocation();
								selectedSearchItem = suggestion;
								if(suggestion != null)
								{
									onSearchItemSelected(view, suggestion);
								}
							}
						}
						else
						{
							searchButton.performClick();
						}
						handled = true;
					}
					return handled;
				}
			});
		}
		
		setupResetButton();
		setupEulaLink();
		
		// Restoring after the views are built lets restoreState attach listeners to a picker
		// dialog that survived recreation.
		restoreState(savedInstanceState);

		return contentView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// These keys must match the ones restoreState reads back.
		outState.putParcelable("com.aldevex.FILTER_CRITERIA", searchCriteria);
		outState.putInt("listViewId", savedListViewId);
		outState.putInt("index", savedIndex);
		outState.putBundle("searchFieldParams", savedParams);
	}
	
	private void restoreState(Bundle savedInstanceState)
	{
		if(savedInstanceState != null)
		{
			// All three picker types are shown with the tag optionFragmentDialog, so a single
			// lookup finds whichever one was open. That dialog is given a new listener bound to
			// the saved row of this fragment instance.
			Fragment dialog = this.getFragmentManager().findFragmentByTag("optionFragmentDialog");
			final int listViewId = savedInstanceState.getInt("listViewId");
			final int index = savedInstanceState.getInt("index");
			final Bundle params = savedInstanceState.getBundle("searchFieldParams");
			
			if(dialog != null)
			{
				if(dialog instanceof OptionSelectDialogFragment)
				{
                    // Set option selection listener
					OptionSelectDialogFragment optionSelector = (OptionSelectDialogFragment)dialog;
					optionSelector.setListener(new OptionSelectDialogFragment.OnOptionsSelectedListener()
					{
						@Override
						public void onOptionsSelected(OptionSelectDialogFragment dialogFragment, List<OptionItem> selections)
						{
							onOptionFieldSelected(params, selections, listViewId, index);
						}
					});
				}
				else if(dialog instanceof RangeSelectFragment)
				{
                    // Set range selection listener
					RangeSelectFragment rangeSelector = (RangeSelectFragment)dialog;
					rangeSelector.setRangeListener(new RangeSelectFragment.RangeListener()
					{
						@Override
						public void onRangeSelected(RangeSelectFragment rangeFragment, RangeValue selectedRange)
						{
							onRangeFieldSelected(params, selectedRange, listViewId, index);
						}
					});
				}
				else if(dialog instanceof DatePickerFragment)
				{
					DatePickerFragment datePicker = (DatePickerFragment)dialog;
					datePicker.setDateListener(new DatePickerFragment.DateSelectListener()
					{
						@Override
						public void onDateSelected(DatePickerFragment datePicker, Calendar date)
						{
							onDateFieldSelected(params, date, listViewId, index);
						}
					});
				}
			}
			
			// The parceled criteria replace whatever initializeSearchCriteriaParameters produced;
			// a missing entry stores null.
			FilterCriteria criteria = savedInstanceState.getParcelable("com.aldevex.FILTER_CRITERIA");
			searchCriteria = criteria;
		}
	}
	
	/**
	 * Create or retrieve filter criteria object (if one already exists)
	 * A new FilterCriteria object will use default values 
	 */
	protected void initializeSearchCriteriaParameters()
	{
		BaseApplication application = BaseApplication.getInstance();
		// Priority is criteria already set on the fragment, then the application's active dynamic
		// filter, then new default criteria. Existing criteria become previousCriteria, which
		// setDefaultFieldValue draws from, and the form edits what createDynamicFilterCriteria
		// returns for them.
		if(searchCriteria != null)
		{
			// Without VOW registration, restricted field values are cleared before the form shows
			// them.
			if(!VowDialogFragment.isVowReady(getContext()))
			{
				searchCriteria.clearVowRestrictedFields();
			}
			previousCriteria = searchCriteria;
			searchCriteria = FilterCriteria.createDynamicFilterCriteria(previousCriteria);
		}
		else if(application.isDynamicFilterActive())
		{
			searchCriteria = application.getFilterCriteria();
			
			if(!VowDialogFragment.isVowReady(getContext()))
			{
				searchCriteria.clearVowRestrictedFields();
			}
		}
		
		if(searchCriteria == null)
		{
			searchCriteria = FilterCriteria.createDynamicFilterCriteria();
			searchCriteria.setDefaultValues();
		}
		else if("MLS #".equals(searchCriteria.getSearchCategory()))
		{
			// Clear an MLS number search category and the MLS number itself
			searchCriteria.setSearchCategory(null);
			searchCriteria.setMlsNumber(null);
		}
		
		// With a stored map region, any search type other than the two list types becomes
		// LAST_MAP. For example, GPS is switched to LAST_MAP, while REGION_LIST stays as it is.
		if(application.hasMapRegion() && (searchCriteria.getLocationSearchType() != SearchType.LIST && searchCriteria.getLocationSearchType() != SearchType.REGION_LIST))
		{
			searchCriteria.setLocationSearchType(SearchType.LAST_MAP);
		}
	}
	
	/**
	 * Called only for the interface-0 layout. Branded agent colors from APP_PREFS win when that
	 * option is enabled and the stored color parses; otherwise the theme values from the config
	 * apply.
	 */
	protected void setupLayoutColors()
	{
		// Set section header text and background colors
		Resources res = this.getResources();
		int headerBackgroundColor = res.getColor(R.color.header_bg_color);
		ColorStateList headerButtonTextColors = res.getColorStateList(R.color.header_button_text_colors_light);
		int linkTextColor = Color.BLACK;
		
		int linkTextColorId = R.color.link_text;
		linkTextColor = res.getColor(linkTextColorId);
			
		boolean customColorApplied = false;
		
		if(appConfig.getBoolean("mraUseBrandedAgentForColor"))
		{
			try
			{
				String prefsName = "APP_PREFS";
				SharedPreferences prefs = getContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
				// An empty or malformed stored color makes Color.parseColor throw; the catch then
				// falls back to the theme colors.
				headerBackgroundColor = Color.parseColor(prefs.getString("agentHeaderColor", ""));
				String textColor = prefs.getString("agentTextColor", "");
				// Only a white text color (compared ignoring case) selects the light button
				// colors; any other value, including empty, selects the dark ones.
				if("#ffffff".equalsIgnoreCase(textColor))
				{
					headerButtonTextColors = res.getColorStateList(R.color.header_button_text_colors_light);
				}
				else
				{
					headerButtonTextColors = res.getColorStateList(R.color.header_button_text_colors_dark);
				}
				customColorApplied = true;
			}
			catch(Exception e)
			{
				customColorApplied = false;
			}
		}
		
		int bottomShadowResId = 0;
		int textColor = Color.BLACK;
		// The theme background image and section text color apply only without a branded color.
		// With a branded color, the layout background is left alone and section text stays black.
		if(!customColorApplied)
		{
			bottomShadowResId = appConfig.getThemeIntValue("propertySearchBackgroundImage");
			headerBackgroundColor = appConfig.getThemeIntOrDefault("propertySearchBackgroundColor", headerBackgroundColor);
			textColor = appConfig.getThemeIntOrDefault("propertySearchSectionTextColor", Color.BLACK);
		}
		
		View background = contentView.findViewById(R.id.search_criteria_layout);
		if(bottomShadowResId != 0)
		{
			background.setBackgroundResource(bottomShadowResId);
		}
		
		View headerSection = contentView.findViewById(R.id.search_criteria_header);
		if(headerSection != null)
		{
			headerSection.setBackgroundColor(headerBackgroundColor);
		}
		
		TextView titleHeader = (TextView)contentView.findViewById(R.id.search_criteria_header_text);
		if(titleHeader != null)
		{
			titleHeader.setTextColor(headerButtonTextColors);
		}
		
		TextView termsAndConditionsText = (TextView)contentView.findViewById(R.id.terms_conditions_text);
		if(termsAndConditionsText != null)
		{
			termsAndConditionsText.setTextColor(textColor);
		}
		TextView termsAndConditionsTextLink = (TextView)contentView.findViewById(R.id.terms_conditions_link);
		if(termsAndConditionsTextLink != null)
		{
			termsAndConditionsTextLink.setTextColor(textColor);
			termsAndConditionsTextLink.setLinkTextColor(linkTextColor);
		}
		
		TextView centerMapText = (TextView)contentView.findViewById(R.id.center_map_text);
		if(centerMapText != null)
		{
			centerMapText.setTextColor(textColor);
		}
		
		if(sectionIdMap != null)
		{
			// Each section list's parent is the RelativeLayout built in createSearchTableSections.
			// Its first child is the header TextView when the section has a label; in a label-less
			// section the first child is the ListView, which is skipped.
			for(int listID : sectionIdMap.values())
			{
				View sectionView = contentView.findViewById(listID);
				ViewGroup parent = (ViewGroup)sectionView.getParent();
				if(parent.getChildCount() > 0)
				{
					View childView = parent.getChildAt(0);
					if(childView instanceof TextView)
					{
						((TextView)childView).setTextColor(textColor);
					}
				}
			}
		}
		
		// Looks up the same view that createContentView stores, so the button text color can be
		// set here.
		searchButton = contentView.findViewById(R.id.btn_search);
		if(searchButton instanceof TextView)
		{
			((TextView)searchButton).setTextColor(headerButtonTextColors);
		}
		Button cancelButton = (Button)contentView.findViewById(R.id.btn_cancel);
		if(cancelButton != null)
		{
			cancelButton.setTextColor(headerButtonTextColors);
		}
	}
	
	/**
	 * Does nothing when there is no location field or no text. V1, V2 and V3 each assign
	 * locationEditText, but V2 and V3 may find none in the layout.
	 */
	protected void setupSearchButtonClick(View view)
	{
		if(locationEditText != null)
		{
			Editable s = locationEditText.getText();
			if(s != null)
			{
				setupSearchButtonClick(view, s);
			}
		}
	}
	
	protected void setupSearchButtonClick(View view, CharSequence s)
	{
		InputMethodManager imMgr = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imMgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
		
		// Only the interface-0 layout uses regionSelected. The city text becomes a region search
		// (REGION_LIST in list-only mode, REGION_MAP otherwise), and every check row is cleared in
		// favour of the city row's check mark.
		if(interfaceVersion < 1 && regionSelected)
		{
			if(!listOnlyMode)
			{
				searchCriteria.setLocationSearchType(SearchType.REGION_MAP);
			}
			else
			{
				searchCriteria.setLocationSearchType(SearchType.REGION_LIST);
			}
			
			searchCriteria.setLocationSearchCityOrZipCode(cityAutoComplete.getText().toString());
			gpsCheckedView.setChecked(false);
			gpsCheckedView.setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
			lastViewCheckedView.setChecked(false);
			lastViewCheckedView.setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
			allCitiesCheckedView.setChecked(false);
			allCitiesCheckedView.setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
			cityAutoComplete.setCompoundDrawablesWithIntrinsicBounds(null, null, checkDrawable, null);
		}
		
		// Logged with the current analyticsParams before MlsSearchHelper applies the typed text.
		FlurryAgent.logEvent("ConductedSearch", analyticsParams);
		
		MlsSearchHelper mlsSearchHelper = new MlsSearchHelper(appConfig, interfaceVersion);
		// The typed text and the filter-on flag both go to MlsSearchHelper, which updates
		// searchCriteria from them.
		mlsSearchHelper.applySearchOrList(String.valueOf(s), searchCriteria, isFilterOnMode());
	}
	
	protected void setupLocationSearchFieldV1()
	{
		BaseApplication application = BaseApplication.getInstance();
		
		// Interface-0 layout: a column of check rows (GPS, all cities, region city field, last
		// map), where each click writes its search type directly to searchCriteria.
		locationEditText = (EditText)contentView.findViewById(R.id.search_dialog_edittext);
		LinearLayout linearLayout = (LinearLayout)contentView.findViewById(R.id.center_map_list);
		TextView center_map_tv = (TextView)contentView.findViewById(R.id.center_map_text);
		if (listOnlyMode)
		{
			center_map_tv.setText(getString(R.string.location));
		}
		else
		{
			center_map_tv.setText(getString(R.string.center_map_on));
		}

		// Set up row for GPS search
		SearchType searchType = SearchType.GPS;
		RelativeLayout gpsRow = (RelativeLayout) linearLayout.findViewById(R.id.center_map_gps);
		gpsRow.setBackgroundResource(R.drawable.grouped_list_top);
		gpsCheckedView = (CheckedTextView) gpsRow.findViewById(R.id.search_criteria_checked_text);
		gpsCheckedView.setText(searchType.getFullName());
		// GPS starts checked only when there is no stored map region; list-only mode hides the GPS
		// row entirely.
		if (!listOnlyMode)
		{
			if (!application.hasMapRegion())
			{
				gpsCheckedView.setChecked(true);
				gpsCheckedView.setCheckMarkDrawable(android.R.drawable.checkbox_on_background);
				regionSelected = false;
			}
			else
			{
				gpsCheckedView.setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
			}
		}
		else
		{
			gpsRow.setVisibility(View.GONE);
		}

		// Set up row for List search
		searchType = SearchType.LIST;
		RelativeLayout allCitiesRow = (RelativeLayout) linearLayout.findViewById(R.id.center_map_all_cities);
		allCitiesRow.setBackgroundResource(R.drawable.grouped_list_top);
		allCitiesCheckedView = (CheckedTextView) allCitiesRow.findViewById(R.id.search_criteria_checked_text);
		allCitiesCheckedView.setText(searchType.getFullName());
		
		// All-cities is checked when the criteria already hold a LIST search, but the row is shown
		// only in list-only mode.
		if(searchCriteria.getLocationSearchType() == SearchType.LIST)
		{
			allCitiesCheckedView.setChecked(true);
			allCitiesCheckedView.setCheckMarkDrawable(android.R.drawable.checkbox_on_background);
			regionSelected = false;
		}
		
		if(!listOnlyMode)
		{
			allCitiesRow.setVisibility(View.GONE);
		}

		// Set up row for Region search
		searchType = SearchType.REGION_MAP;
		RelativeLayout regionRow = (RelativeLayout) linearLayout.findViewById(R.id.center_map_region);
		// With a map region in map mode, the region row sits in the middle of the group and takes
		// the default background; otherwise it is the last visible row and takes the bottom
		// background.
		if (application.hasMapRegion() && !listOnlyMode)
		{
			regionRow.setBackgroundResource(R.drawable.grouped_list_default);
		}
		else
		{
			regionRow.setBackgroundResource(R.drawable.grouped_list_bottom);
		}

		// Set up row for last-viewed map search
		searchType = SearchType.LAST_MAP;
		RelativeLayout lastViewRow = (RelativeLayout) linearLayout.findViewById(R.id.center_map_lastview);
		lastViewRow.setBackgroundResource(R.drawable.grouped_list_bottom);
		lastViewCheckedView = (CheckedTextView) lastViewRow.findViewById(R.id.search_criteria_checked_text);
		lastViewCheckedView.setText(searchType.getFullName());
		// Last-map starts checked whenever the row is built, but it stays visible only in map mode
		// with a stored map region.
		lastViewCheckedView.setChecked(true);
		lastViewCheckedView.setCheckMarkDrawable(android.R.drawable.checkbox_on_background);
		regionSelected = false;
		if (listOnlyMode || !application.hasMapRegion())
		{
			lastViewRow.setVisibility(View.GONE);
		}

		cityAutoComplete = (AutoCompleteTextView) regionRow.findViewById(R.id.search_criteria_autofill_text);
		checkDrawable = getResources().getDrawable(R.drawable.check);
		// Each row click checks its own row, writes its type to searchCriteria, and clears
		// regionSelected and the city check mark.
		lastViewRow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				lastViewCheckedView.setChecked(true);
				lastViewCheckedView.setCheckMarkDrawable(android.R.drawable.checkbox_on_background);
				searchCriteria.setLocationSearchType(SearchType.LAST_MAP);
				regionSelected = false;
				gpsCheckedView.setChecked(false);
				gpsCheckedView.setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
				cityAutoComplete.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
		});
		
		gpsRow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				gpsCheckedView.setChecked(true);
				gpsCheckedView.setCheckMarkDrawable(android.R.drawable.checkbox_on_background);
				searchCriteria.setLocationSearchType(SearchType.GPS);
				regionSelected = false;
				lastViewCheckedView.setChecked(false);
				lastViewCheckedView.setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
				cityAutoComplete.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
		});

		allCitiesRow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				allCitiesCheckedView.setChecked(true);
				allCitiesCheckedView.setCheckMarkDrawable(android.R.drawable.checkbox_on_background);
				regionSelected = false;
				cityAutoComplete.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				searchCriteria.setLocationSearchType(SearchType.LIST);
			}
		});

		cityAutoComplete.setHint(SearchType.REGION_MAP.getFullName());
		cityAutoComplete.setText(searchCriteria.getLocationSearchCityOrZipCode());
		// A saved REGION_LIST search shows the check mark on the city field from the start.
		if(searchCriteria.getLocationSearchType() == SearchType.REGION_LIST)
		{
			cityAutoComplete.setCompoundDrawablesWithIntrinsicBounds(null, null, checkDrawable, null);
		}

		AutoCompleteAdapter adapter = new AutoCompleteAdapter(this.getContext(), android.R.layout.simple_dropdown_item_1line);
		cityAutoComplete.setAdapter(adapter);
		// Picking an autocomplete entry marks a region search and hides the keyboard; the city
		// text itself is read when the search runs.
		cityAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
			{
				cityAutoComplete.clearFocus();
				regionSelected = true;

				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(cityAutoComplete.getApplicationWindowToken(), 0);
			}
		});

		cityAutoComplete.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				regionSelected = true;
				gpsCheckedView.setChecked(false);
				gpsCheckedView.setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
				lastViewCheckedView.setChecked(false);
				lastViewCheckedView.setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
				allCitiesCheckedView.setChecked(false);
				allCitiesCheckedView.setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
				cityAutoComplete.setCompoundDrawablesWithIntrinsicBounds(null, null, checkDrawable, null);
			}
		});
		
		// Gaining or losing focus sets regionSelected to match, so leaving the city field drops
		// the region choice while the check icon is set either way.
		cityAutoComplete.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				regionSelected = hasFocus;
				gpsCheckedView.setChecked(false);
				gpsCheckedView.setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
				lastViewCheckedView.setChecked(false);
				lastViewCheckedView.setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
				allCitiesCheckedView.setChecked(false);
				allCitiesCheckedView.setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
				cityAutoComplete.setCompoundDrawablesWithIntrinsicBounds(null, null, checkDrawable, null);
			}
		});

		// The IME search key in the city field takes the same path as the search button.
		cityAutoComplete.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					searchButton.performClick();
					handled = true;
				}
				return handled;
			}
		});
	}
	
	protected void setupLocationSearchFieldV2()
	{
		// Interface 1+ layout: a single location text field with current-location and current-map
		// buttons.
		locationEditText = (EditText)contentView.findViewById(R.id.location_search_edit_field);
		if(locationEditText != null)
		{
			currentLocationButton = contentView.findViewById(R.id.current_location_button);
			currentMapButton = contentView.findViewById(R.id.current_map_button);
			// These buttons take the place of the interface-0 "Center map on" rows that V1 wires
			contentView.findViewById(R.id.center_map_text).setVisibility(View.GONE);
			contentView.findViewById(R.id.search_dialog_edittext).setVisibility(View.GONE);
			contentView.findViewById(R.id.center_map_list).setVisibility(View.GONE);
			
			// Sets the starting button selection and field icon from the criteria's search type
			// before any listener runs.
			updateLocationSearchButtons();
			
			// Focus changes swap the field icon between focused and idle; V4, when enabled,
			// replaces this listener later.
			locationEditText.setOnFocusChangeListener(new OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View view, boolean hasFocus)
				{
					updateLocationSearchButtons();
				}
			});
			
			locationEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_SEARCH) 
					{
						searchButton.performClick();
						handled = true;
					}
					return handled;
				}
			});
			
			View clearSearchTextButton = contentView.findViewById(R.id.search_text_clear_button);
			if(clearSearchTextButton != null)
			{
				clearSearchTextButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// Clearing the text leaves the search type unchanged; it only refreshes
						// the icon and the buttons.
						locationEditText.setText("");
						updateLocationSearchButtons();
					}
				});
			}
			
			if(currentLocationButton != null)
			{
				// Both buttons set a search type, drop focus and empty the field.
				// updateLocationSearchButtons then selects currentLocationButton for GPS and
				// currentMapButton for other non-list types.
				currentLocationButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						searchCriteria.setLocationSearchType(SearchType.GPS);
						locationEditText.clearFocus();
						locationEditText.setText("");
						
						updateLocationSearchButtons();
					}
				});
			}
			
			if(currentMapButton != null)
			{
				currentMapButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						searchCriteria.setLocationSearchType(SearchType.LAST_MAP);
						locationEditText.clearFocus();
						locationEditText.setText("");
						
						updateLocationSearchButtons();
					}
				});
			}
		}
	}
	
	/**
	 * For agent access versions of app, use a slightly different layout
	 */
	protected void setupLocationSearchFieldV3()
	{
		// Agent-only layout: center-at and filter-on buttons replace the location buttons, and the
		// scrolling options are hidden while a list search is set.
		locationEditText = (EditText)contentView.findViewById(R.id.location_search_edit_field);
		if(locationEditText != null)
		{
			centerAtButton = contentView.findViewById(R.id.center_at_button);
			filterOnButton = contentView.findViewById(R.id.filter_on_button);
			scrollView = contentView.findViewById(R.id.search_criteria_scroll);
			
			updateLocationSearchButtons();
			
			if(locationEditText != null)
			{
				locationEditText.setOnFocusChangeListener(new OnFocusChangeListener()
				{
					@Override
					public void onFocusChange(View view, boolean hasFocus)
					{
						updateLocationSearchButtons();
					}
				});
			}
			
			locationEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_SEARCH) 
					{
						searchButton.performClick();
						handled = true;
					}
					return handled;
				}
			});
			
			// Makes the filter-on container visible; V4, when enabled, hides it again.
			View searchFormContainer = contentView.findViewById(R.id.filter_on_container);
			if(searchFormContainer != null)
			{
				searchFormContainer.setVisibility(View.VISIBLE);
			}
			
			View clearSearchTextButton = contentView.findViewById(R.id.search_text_clear_button);
			if(clearSearchTextButton != null)
			{
				clearSearchTextButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						//
						// Unhide scrolling section when clear button pressed
						//
						scrollView.setVisibility(View.VISIBLE);
						locationEditText.clearFocus();
						locationEditText.setText("");
						
						updateLocationSearchButtons();
					}
				});
			}
			
			if(centerAtButton != null)
			{
				// Center-at sets GPS and filter-on sets LIST. updateLocationSearchButtons turns
				// that type into button selection, hint text and options visibility.
				centerAtButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						searchCriteria.setLocationSearchType(SearchType.GPS);

						locationEditText.clearFocus();
						locationEditText.setText("");
						
						updateLocationSearchButtons();
					}
				});
			}
			
			if(filterOnButton != null)
			{
				filterOnButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						searchCriteria.setLocationSearchType(SearchType.LIST);
					
						locationEditText.clearFocus();
						locationEditText.setText("");
						
						updateLocationSearchButtons();
					}
				});
			}
		}
	}
	
	protected void setupLocationSearchFieldV4()
	{
		// Suggestion layout: hides the filter-on buttons, measures and then hides the suggestion
		// list, debounces typed text into SearchSuggestionTask requests, and turns focus into a
		// suggestion-browsing mode.
		View searchFormContainer = contentView.findViewById(R.id.filter_on_container);
		if(searchFormContainer != null)
		{
			searchFormContainer.setVisibility(View.GONE);
		}
		
		suggestionProgressView = contentView.findViewById(R.id.search_suggestion_progress);
		
		View clearSearchTextButton = contentView.findViewById(R.id.search_text_clear_button);
		if(clearSearchTextButton != null)
		{
			// Replaces the clear listener set by V2 or V3. With suggestions on, clearing also
			// resets the suggestion-derived fields (item fields, property ids, MLS number) and
			// sends the reset criteria to the listener with hideProgressView true.
			clearSearchTextButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					//
					// Unhide scrolling section when clear button pressed
					//
					locationEditText.setText("");
					locationEditText.clearFocus();
					// scrollView may have been hidden by a listing or filter pick through
					// setSearchFieldState.
					scrollView.setVisibility(View.VISIBLE);
					
					if(suggestionsEnabled)
					{
						searchCriteria.resetSearchItemFields();
						searchCriteria.setPropertyUids(new String[0]);
						searchCriteria.setMlsNumber(null);
						notifyListenerOfUpdate(searchCriteria, null, true);
						
						InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					}
					else
					{
						updateLocationSearchButtons();
					}
				}
			});
		}
		
		// Only V3 assigns scrollView, so V4 looks it up here; the clear and focus handlers rely on
		// it being set.
		if(scrollView == null)
		{
			scrollView = contentView.findViewById(R.id.search_criteria_scroll);
		}
		
		suggestionAdapter = new SearchSuggestionAdapter(getActivity());
		
		suggestionListView = (ListView)contentView.findViewById(R.id.search_suggestion_container);
		if(suggestionListView != null)
		{
			suggestionListView.setVisibility(View.VISIBLE);
			// The list is made visible so that its first layout yields a real height. The one-shot
			// listener stores that height in suggestionListHeight, unregisters itself with the
			// call that matches the API level, and hides the list again.
			suggestionListView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					suggestionListHeight = suggestionListView.getHeight();
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                    {
                        suggestionListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    else
                    {
                        suggestionListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    
                    //
                    // Hide suggestion list view after capturing its full height
                    //
                    suggestionListView.setVisibility(View.GONE);
				}
			});
			suggestionListView.setAdapter(suggestionAdapter);
			// A tapped suggestion hides the keyboard and goes through onSearchItemSelected, the
			// same handler the IME search key calls.
			suggestionListView.setOnItemClickListener(new OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					SearchSuggestion suggestion = (SearchSuggestion)parent.getAdapter().getItem(position);
					if(suggestion != null)
					{
						onSearchItemSelected(view, suggestion);
					}
				}
			});
		}
		
		if(locationEditText != null)
		{
			locationEditText.addTextChangedListener(new TextWatcher()
			{
				// True while a delayed request is queued, so the next keystroke removes it before
				// queueing a new one.
				private boolean scheduled;

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
				
				@Override
				public void onTextChanged(final CharSequence s, int start, int before, int count)
				{
					if(scheduled)
					{
						uiHandler.removeCallbacksAndMessages(null);
					}
					
					// Debounce: three or more characters queue a request 200 ms out, and each
					// later keystroke cancels the queued one. Typing 'Spr' and then 'i' within 200
					// ms therefore sends only 'Spri'. One or two characters queue nothing, and an
					// emptied field restores the adapter's defaults even while ignoreTextChanges
					// is set.
					if(s.length() > 2 && !ignoreTextChanges)
					{
						uiHandler.postDelayed(new Runnable()
	    		        {
							@Override
					        public void run()
					        {
								if(suggestionTask != null)
								{
									// Cancelling the running task keeps an older, slower response
									// from overwriting a newer one, since AsyncTask does not call
									// onPostExecute after a cancel.
									suggestionTask.cancel(true);
								}
								suggestionTask = new SearchSuggestionTask();
								suggestionTask.execute(String.valueOf(s));
								scheduled = false;
					        }
					    }, 200);
						scheduled = true;
						suggestionsPending = true;
					}
					else if(s.length() == 0)
					{
						suggestionAdapter.resetToDefaults();
						suggestionsPending = false;
					}
				}
				
				@Override
				public void afterTextChanged(Editable s) { }
			});
			// Replaces the focus listener that V2 or V3 set, so with suggestions on, the location
			// buttons are no longer refreshed on focus changes.
			locationEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View view, boolean hasFocus)
				{
					if(hasFocus)
					{
						// On focus, the keyboard watcher is attached, the search button is hidden,
						// and the suggestion list is shown, filled with defaults if it is empty.
						// Any earlier suggestion-derived search is then wiped and sent to the
						// listener.
						suggestionListView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
						searchButton.setVisibility(View.GONE);
						scrollView.setVisibility(View.VISIBLE);
						suggestionListView.setVisibility(View.VISIBLE);
						if(suggestionAdapter.getCount() == 0)
						{
							suggestionAdapter.resetToDefaults();
						}
						
						searchCriteria.resetSearchItemFields();
						// Empties the field while ignoreTextChanges is held, so this reset does
						// not queue a suggestion request.
						setSearchFieldState(false, null);
						searchCriteria.resetSearchItemFields();
						searchCriteria.setPropertyUids(new String[0]);
						searchCriteria.setMlsNumber(null);
						notifyListenerOfUpdate(searchCriteria, null, true);
					}
					else
					{
						// Losing focus detaches the keyboard watcher, drops any queued request,
						// cancels the running one, and brings back the search button.
						if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
						{
							suggestionListView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
			            }
			            else
			            {
			            	suggestionListView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
			            }
						
						if(uiHandler != null)
						{
							uiHandler.removeCallbacksAndMessages(null);
						}
						if(suggestionTask != null)
						{
							suggestionTask.cancel(true);
						}
						
						searchButton.setVisibility(View.VISIBLE);
						suggestionListView.setVisibility(View.GONE);
					}
				}
			});
		}
	}
	
	/**
	 * Keyboard detection: the screen height minus the visible window frame, less the status bar,
	 * gives the space the keyboard covers. A 1920 px screen with a 1000 px visible frame and a 63
	 * px status bar gives 857, above the 100 px threshold, so the list shrinks once. When the
	 * difference drops to 100 or less, the list returns to MATCH_PARENT.
	 */
	protected ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
	{
		@Override
		public void onGlobalLayout()
		{
			Rect r = new Rect();
            contentView.getWindowVisibleDisplayFrame(r);
            
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int heightDiff = metrics.heightPixels - (r.bottom - r.top);
            
            //
            // Exclude the status bar height from the difference
            //
            Resources resources = getResources();
            // The status bar height is looked up as a platform dimen by name; if no id is found,
            // the difference is left unchanged.
            int statusBarHeightResId = resources.getIdentifier("status_bar_height", "dimen", "android");
            if (statusBarHeightResId > 0) 
            {
                heightDiff -= resources.getDimensionPixelSize(statusBarHeightResId);
            }
            
            if(heightDiff > 100)
            {
            	// if more than 100 pixels, its probably a keyboard...
            	if(!suggestionListShrunk)
            	{
            		resizeSuggestionList(heightDiff);
            	}
            }
            else if(suggestionListShrunk)
            {
            	resizeSuggestionList(0);
            }
        }
	};
	
	/**
     * This method is called when a user taps on an item in the search suggestion list
     * @param view
     * @param suggestionItem
     */
    protected void onSearchItemSelected(View view, final SearchSuggestion suggestionItem)
    {
    	// Held true for the whole pick, so setText calls made by the cases below do not start new
    	// suggestion requests. It is reset at the end of the method, in the CURRENT_LOCATION
    	// branch, or, for a center-at pick that needs geocoding, in onSearchLocationGeocoded.
    	ignoreTextChanges = true;
    		
        SearchItem item = suggestionItem.getType();
        searchCriteria.resetSearchItemFields();
        
        // previousCriteria now reflects the criteria at the moment of the pick, so fields
        // defaulted later take their values from that state.
        previousCriteria = FilterCriteria.createDynamicFilterCriteria(searchCriteria);
        Map<String, String> analytics = new HashMap<String, String>();
        switch(item)
        {
	        case LISTING:
	        	// A listing pick is a list search for the single MLS number held in the
	        	// suggestion's extra. The listener is told right away with the LISTING type, and
	        	// the options and search button are hidden, leaving only the clear button.
	        	searchCriteria.setLocationSearchAddress("");
	    		searchCriteria.setLocationSearchCityOrZipCode("");
	    		searchCriteria.setSearchCategory("");
	    		searchCriteria.setMlsNumber(suggestionItem.getExtra());
	    		searchCriteria.setMapSearchMode(false);
	    		searchCriteria.setSearchTitle(suggestionItem.getQueryText());
	    		
	    		searchCriteria.setLocationSearchType(SearchType.REGION_LIST);
	    		notifyListenerOfUpdate(searchCriteria, item);
	    		setSearchFieldState(true, false, true, suggestionItem);
	    		analytics.put("SearchType", suggestionItem.getPlainText().contains("MLS#") ? "mls_number" : "street_address");
	    		break;
	        case CENTER_AT:
	        	double lat = suggestionItem.getLatitude();
	        	double lng = suggestionItem.getLongitude();
	        	// A coordinate of exactly 0.0 on either axis means the suggestion has no position.
	        	// It is then geocoded from the field text using criteria flagged centerAt, and the
	        	// method returns before logging. centerAtSelected is cleared first because
	        	// geocodeSearchLocation skips lookups while it is set.
	        	if(lat == 0.0 || lng == 0.0)
	    		{
	        		centerAtSelected = false;
	        		FilterCriteria criteria = FilterCriteria.createDynamicFilterCriteria(searchCriteria);
	        		criteria.setLocationSearchCityOrZipCode(String.valueOf(locationEditText.getText()));
    				criteria.setLocationSearchAddress(suggestionItem.getDisplayText());
    				criteria.setLocationSearchType(SearchType.REGION_MAP);
    				criteria.setBooleanValue("centerAt", true);
    				this.selectedSearchItem = suggestionItem;
    				geocodeSearchLocation(criteria);
    				return;
	    		}
	        	else
	        	{
	        		// With coordinates, the map center is stored and the field is locked on the
	        		// pick, but the listener is not told. The search button sends the search
	        		// later, and its click skips geocoding because centerAtSelected is now true.
	        		centerAtSelected = true;
	        		
	        		searchCriteria.setLocationSearchType(SearchType.REGION_MAP);
	        		searchCriteria.setMapCenterCoordinate(lat, lng);
	        		searchCriteria.setSearchTitle(suggestionItem.getQueryText());
	        		setSearchFieldState(true, suggestionItem);
	        		// Analytics tag: plain text that MlsSearchHelper treats as a zip code logs
	        		// zip, anything else logs city.
	        		boolean isZipCode = MlsSearchHelper.isZipcode(suggestionItem.getPlainText());
	        		analytics.put("SearchType", isZipCode ? "zip" : "city");
	        	}
	        	break;
	        case BOUNDED_SEARCH:
	        	// Only one boundary load runs at a time; a running one is cancelled before the new
	        	// task is created.
	        	if(boundedSearchTask != null && boundedSearchTask.isRunning())
	        	{
	        		boundedSearchTask.cancel(true);
	        	}
	        	
	        	boundedSearchTask = new BoundaryTask(new BoundaryTask.BoundaryListener()
			    {
			        @Override
			        public void onBoundaryLoaded(String boundaryJson, List<CoordinateRegionPolygon> polygons)
			        {
			            if(polygons != null)
			            {
			                //
			                // Set or update polygon data in filter criteria to be used for subsequent map->list searches
			                //
			                searchCriteria.setGeoJsonData(boundaryJson);
			                searchCriteria.setMapPolygonRegions(polygons);
			                searchCriteria.setSearchTitle(suggestionItem.getQueryText());
			                
			                // Each of the three callbacks clears the loading state only when the
			                // search button is a ProgressTextView, matching how that state was set
			                // before execute.
			                if(searchButton instanceof ProgressTextView)
			    			{
			    				ProgressTextView progress = (ProgressTextView)searchButton;
			    				progress.setIsLoading(false);
			    			}
			            }
			        }

			        @Override
			        public void onBoundaryError(CharSequence message)
			        {
			            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
			            
			            if(searchButton instanceof ProgressTextView)
	        			{
	        				ProgressTextView progress = (ProgressTextView)searchButton;
	        				progress.setIsLoading(false);
	        			}
			        }

					@Override
					public void onBoundaryCancelled()
					{
						if(searchButton instanceof ProgressTextView)
	        			{
	        				ProgressTextView progress = (ProgressTextView)searchButton;
	        				progress.setIsLoading(false);
	        			}
					}
			    });
		    	if(searchButton instanceof ProgressTextView)
    			{
    				ProgressTextView progress = (ProgressTextView)searchButton;
    				progress.updateLoading(true, "Loading data...");
    			}
	        	// Bounded search is flagged before the task returns, so notifyListenerOfUpdate
	        	// keeps the field text and geocodeSearchLocation skips lookups for these criteria.
	        	searchCriteria.setBoundedSearch(true);
	        	boundedSearchTask.execute(suggestionItem.getText());
	        	
	        	suggestionAdapter.recordSearch(suggestionItem);
	        	// A boundary pick keeps the clear button and the options visible, unlike listing
	        	// and filter picks.
	        	setSearchFieldState(true, false, false, suggestionItem);
	        	break;
	        case CURRENT_LOCATION:
	        	// Current location only locks the field and remembers the item; the search click
	        	// later sends it with the CURRENT_LOCATION type. The early return means the pick
	        	// is not recorded through the adapter here.
	        	setSearchFieldState(true, suggestionItem);
	        	selectedSearchItem = suggestionItem;
	        	ignoreTextChanges = false;
	        	analytics.put("SearchType", "current_location");
	        	FlurryAgent.logEvent("SearchBarSearchConducted", analytics);
	        	return;
	        case FILTER:
	        	{
	                // A filter pick reads the MLS number from the suggestion's bold text. If that
	                // text is empty, nothing changes apart from the item fields reset above.
	                String mlsNum = suggestionItem.getBoldText();
	                if(!TextUtils.isEmpty(mlsNum))
	                {
	                	searchCriteria.setMlsNumber(mlsNum);
	                	searchCriteria.setSearchTitle(suggestionItem.getQueryText());
	                	
	                	// The property status options are set to null and list mode is applied on
	                	// the criteria returned by createDynamicFilterCriteria, and that object
	                	// goes to the listener. searchCriteria itself only receives the MLS number
	                	// and title.
	                	FilterCriteria criteria = FilterCriteria.createDynamicFilterCriteria(searchCriteria);
	                	criteria.setOptionValues(PropertyField.PROPERTY_STATUS, null);
	                	
	                	criteria.setLocationSearchType(SearchType.REGION_LIST);
	                	criteria.setMapSearchMode(false);
	                	notifyListenerOfUpdate(criteria, item);

	                	setSearchFieldState(true, false, true, suggestionItem);
	                	analytics.put("SearchType", "all_with");
	                }
	        	}
	            break;
        }
        FlurryAgent.logEvent("SearchBarSearchConducted", analytics);
        // ignoreTextChanges is still true here unless something during the pick reset it, so picks
        // that reach this point are normally passed to recordSearch.
        if(suggestionsPending || ignoreTextChanges)
        {
            suggestionAdapter.recordSearch(suggestionItem);
        }
        ignoreTextChanges = false;
    }
    
    /**
     * Shrinks the list to its measured height minus the keyboard height (for example 1500 − 857 =
     * 643 px), or restores MATCH_PARENT when given 0. suggestionListShrunk records which state
     * applies, so layoutListener resizes only on a change.
     */
    protected void resizeSuggestionList(int keyboardHeight)
    {
    	if(suggestionsEnabled)
    	{
    		int height = keyboardHeight > 0 ? suggestionListHeight - keyboardHeight : ViewGroup.LayoutParams.MATCH_PARENT;
	    	suggestionListShrunk = keyboardHeight > 0;
	    	
	    	ViewGroup.LayoutParams params = suggestionListView.getLayoutParams();
			params.height = height;
			suggestionListView.setLayoutParams(params);
    	}
    }
	
	/**
	 * Two-argument form: hides the clear button whenever a location is selected, and never hides
	 * the options.
	 */
	public void setSearchFieldState(boolean isLocationSelected, SearchSuggestion searchItem)
	{
		setSearchFieldState(isLocationSelected, isLocationSelected, false, searchItem);
	}
	
	/**
	 * Locks or unlocks the location field. Selected means the item's icon and display text, with
	 * focus and composing text cleared. Unselected means the default search icon and empty text
	 * when searchItem is null, and selectedSearchItem is dropped unless a center-at pick is
	 * pending. hideOptions takes effect only together with isLocationSelected.
	 */
	public void setSearchFieldState(boolean isLocationSelected, boolean hideClear, boolean hideOptions, SearchSuggestion searchItem)
	{
		View clearSearchTextButton = contentView.findViewById(R.id.search_text_clear_button);
		if(clearSearchTextButton != null)
		{
			clearSearchTextButton.setVisibility(hideClear ? View.GONE : View.VISIBLE);
		}
		
		if(isLocationSelected && hideOptions)
		{
			scrollView.setVisibility(View.INVISIBLE);
			searchButton.setVisibility(View.GONE);
		}
		
		int iconResId = 0;
		if(isLocationSelected)
		{
			iconResId = searchItem != null ? searchItem.getIconResId() : 0;
			locationEditText.clearComposingText();
			locationEditText.clearFocus();
		}
		else
		{
			iconResId = R.drawable.search_field_icon;
			if(!centerAtSelected)
			{
				this.selectedSearchItem = null;
			}
		}
		
		String displayText = searchItem != null ? searchItem.getDisplayText() : "";
		
		if(locationEditText != null)
		{
			// The previous value is restored rather than set to false, so a caller that already
			// holds ignoreTextChanges, such as onSearchItemSelected, keeps it.
			boolean previouslyIgnoring = ignoreTextChanges;
			ignoreTextChanges = true;
			
			locationEditText.setText(displayText);
			locationEditText.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
			
			ignoreTextChanges = previouslyIgnoring;
		}
		
		// Written last because the unselected branch above reads the value from before this call.
		centerAtSelected = isLocationSelected;
	}
	
	/**
	 * Maps focus and the criteria's search type onto icon, button selection, hint and options
	 * visibility. Focus shows the down icon and deselects the V2 buttons. LIST or REGION_LIST
	 * selects filter-on (V3, hiding options) or current map (V2). Any other type selects center-at
	 * (V3, showing options), or in V2 current location for GPS and current map otherwise.
	 */
	protected void updateLocationSearchButtons()
	{
		if(locationEditText != null)
		{
			Resources res = getResources();
			SearchType type = searchCriteria.getLocationSearchType();
			
			if(locationEditText.hasFocus())
			{
				Drawable drawable = res.getDrawable(R.drawable.search_field_icon_down);
				locationEditText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
				
				if(currentLocationButton != null && currentMapButton != null)
				{
					currentLocationButton.setSelected(false);
					currentMapButton.setSelected(false);
				}
			}
			else if(type == SearchType.LIST || type == SearchType.REGION_LIST)
			{
				Drawable drawable = res.getDrawable(R.drawable.search_field_icon);
				locationEditText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
				
				if(filterOnButton != null && centerAtButton != null)
				{
					filterOnButton.setSelected(true);
					centerAtButton.setSelected(false);
					scrollView.setVisibility(View.GONE);
					locationEditText.setHint(getResources().getString(R.string.search_hint_filter_on));
				}
				else if(currentLocationButton != null && currentMapButton != null)
				{
					currentMapButton.setSelected(true);
					currentLocationButton.setSelected(false);
				}
			}
			else
			{
				Drawable drawable = res.getDrawable(R.drawable.search_field_icon);
				locationEditText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
				
				if(filterOnButton != null && centerAtButton != null)
				{
					centerAtButton.setSelected(true);
					filterOnButton.setSelected(false);
					scrollView.setVisibility(View.VISIBLE);
					locationEditText.setHint(getResources().getString(R.string.search_hint));
				}
				else if(currentLocationButton != null && currentMapButton != null)
				{
					if(searchCriteria.getLocationSearchType() == SearchType.GPS)
					{
						currentLocationButton.setSelected(true);
						currentMapButton.setSelected(false);
					}
					else
					{
						currentLocationButton.setSelected(false);
						currentMapButton.setSelected(true);
					}
				}
			}
		}
	}
	
	/**
	 * True only in the V3 layout, where filterOnButton exists, and only while filter-on is
	 * selected. In that state typed text is kept in the field and empty searches are blocked.
	 */
	private boolean isFilterOnMode()
	{
		return appConfig.getBoolean("mraAgentAccessOnly") && (filterOnButton != null) && filterOnButton.isSelected();
	}
	
	public void resetLocationSearchField()
	{
		if(locationEditText != null)
		{
			locationEditText.setText("");
		}
	}
	
	protected void setupResetButton()
	{
		// The reset control may be a one-row ListView using the criteria adapter or any plain
		// view; both routes call resetSearchFields.
		final View resetSearch = contentView.findViewById(R.id.reset_search_options);
		if(resetSearch != null)
		{
			if(resetSearch instanceof ListView)
			{
				ListView list = (ListView)resetSearch;
				ArrayList<SearchCriterion> items = new ArrayList<SearchCriterion>();
				items.add(new SearchCriterion(getString(R.string.reset_search_options), SearchCriteriaRowType.DefaultRow));
				list.setAdapter(new SearchCriteriaAdapter(this.getContext(), items, this));
				
				list.setOnItemClickListener(new OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						resetSearchFields(view);
					}
				});
			}
			else
			{
				resetSearch.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						resetSearchFields(view);
					}
				});
			}
		}
	}
	
	protected void setupEulaLink()
	{
		Resources res = getResources();
		// The link and text ids are resolved by name at runtime; if the layout lacks either view,
		// the method does nothing.
		int eulaLinkId = res.getIdentifier("terms_conditions_link", "id", BaseApplication.getInstance().getPackageName());
		TextView termsTextLink = (TextView)contentView.findViewById(eulaLinkId);
		
		int textId = res.getIdentifier("terms_conditions_text", "id", BaseApplication.getInstance().getPackageName());
		TextView termsText = (TextView)contentView.findViewById(textId);
		
		if(termsTextLink != null && termsText != null)
		{
			// Without an EULA URL both views become INVISIBLE and keep their space in the layout.
			if(appConfig.getString("EULA") != null)
			{
				termsTextLink.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						Intent web = new Intent(getContext().getApplicationContext(), WebActivity.class);
						web.putExtra("com.aldevex.URL", appConfig.getString("EULA"));
						startActivity(web);
					}
				});
			}
			else
			{
				termsTextLink.setVisibility(View.INVISIBLE);
				termsText.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	protected void setupSearchOptions(boolean update)
	{
		// The first call (update false) creates the section views. Every call rebuilds the rows
		// from mraSearchFieldList against the current criteria, sizes each list to show all its
		// rows, and re-evaluates section visibility. An update call also resets the location field
		// unless a bounded search is active, and brings back the options and search button.
		ArrayList<Bundle> sections = getSearchFieldSectionList();
		if(!update)
		{
			sectionIdMap = createSearchTableSections(sections);
		}
		
		if(update) 
		{
			if(!searchCriteria.isBoundedSearch())
			{
			    setSearchFieldState(false, null);
            }
			if(scrollView != null)
		    {
		      scrollView.setVisibility(View.VISIBLE);
		    }
			if(searchButton != null)
			{
				searchButton.setVisibility(View.VISIBLE);
			}
		}
		
		ArrayList<Bundle> options = appConfig.getBundleList("mraSearchFieldList");
		sectionRows = createSearchTableRows(options, sectionIdMap);
		
		Resources res = getResources();
		int rowHeight = res.getDimensionPixelSize(R.dimen.search_options_item_height);
		// Each list is sized to show every row: 4 rows of 48 px with a 1 px divider give 4 × 48 +
		// 3 × 1 = 195 px. Keeping all rows laid out also keeps a row's child index equal to its
		// position, which updateSearchFieldRowValue depends on.
		for (int listID : sectionRows.keySet())
		{
			ArrayList<SearchCriterion> rows = sectionRows.get(listID);
			ListView table = (ListView) contentView.findViewById(listID);
			table.setAdapter(new SearchCriteriaAdapter(getContext(), rows, this));
			table.invalidate();

			ViewGroup.LayoutParams params = table.getLayoutParams();
			int height = rows.size() * rowHeight;
			int seperatorHeight = table.getDividerHeight();
			params.height = height + (rows.size() - 1) * seperatorHeight;

			// The click listener is attached only once per list. It looks the row up in
			// sectionRows at click time, so it sees rows rebuilt by later updates.
			if (table.getOnItemClickListener() == null)
			{
				table.setOnItemClickListener(new OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						final int listViewId = parent.getId();
						ArrayList<SearchCriterion> srl = sectionRows.get(listViewId);
						Bundle params = srl.get(position).getExtras();
						if(params != null)
						{
							handleSearchFieldRowClick(listViewId, view, position, params);
						}
					}
				});
			}
		}
		
		// Runs after the rows exist, because hiding a section resets the fields of its rows.
		evaluateSectionConditions(sections);
	}
	
	protected HashMap<String, Integer> createSearchTableSections(ArrayList<Bundle> sectionList)
	{
		// Creates one RelativeLayout per named section inside section_wrapper, holding an optional
		// header and a ListView, and returns a map from lower-cased section name to ListView id.
		// Bundles without a name are skipped.
		HashMap<String, Integer> sectionMap = new HashMap<String, Integer>(); 
		ViewGroup sectionWrapper = (ViewGroup)contentView.findViewById(R.id.section_wrapper);

		Resources res = getResources();
		int headerTextColor = res.getColor(R.color.search_option_section_text_color);
		int headerBackgroundColor = res.getColor(R.color.search_option_section_bg_color);
		int headerTextPadding = (int)res.getDimension(R.dimen.search_options_section_text_padding);
		float headerTextSize = res.getDimension(R.dimen.search_options_section_text_size);
		int headerTopMargin = (int)res.getDimension(R.dimen.search_options_section_top_margin);
		int dividerHeight = (int)res.getDimension(R.dimen.search_options_list_divider_height);
		Drawable dividerDrawable = res.getDrawable(R.drawable.search_options_list_divider);
		
		// Each section gets its own view id, followed by the ids of its header and list views
		int sectionViewId = 1000;
		// Ids run in sequence from 1000. A labelled section takes 1000 for its layout, 1001 for
		// the header and 1002 for its list, and the next section starts at 1003. An unlabelled
		// section uses 1000 and 1001, and the next starts at 1002.
		for (Bundle section : sectionList)
		{
			String key = section.getString("name");
			if (key != null)
			{
				// Create relative layout for section
				RelativeLayout sectionView = new RelativeLayout(this.getContext());
				ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				params.setMargins(0, headerTopMargin, 0, 0);
				sectionView.setLayoutParams(params);
				int childViewId = sectionViewId + 1;
				sectionView.setId(sectionViewId);
				sectionWrapper.addView(sectionView);

				// Create section header TextView
				TextView headerTextView = null;
				String headerText = section.getString("label");
				if (headerText != null && headerText.length() > 0)
				{
					headerTextView = new TextView(this.getContext());
					headerTextView.setId(childViewId);
					headerTextView.setText(headerText);

					RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);

					headerTextView.setTextColor(headerTextColor);
					headerTextView.setBackgroundColor(headerBackgroundColor);
					headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextSize);
					headerTextView.setPadding(headerTextPadding, headerTextPadding, headerTextPadding, headerTextPadding);
					headerTextView.setLayoutParams(textParams);
					
					// Views created in code are given the configured Calligraphy font explicitly
					// here.
					CalligraphyUtils.applyFontToTextView(getContext(), headerTextView, CalligraphyConfig.get(), null);

					sectionView.addView(headerTextView);
					childViewId++;
				}

				// Create ListView for section
				ListView listView = new ListView(this.getContext());
				sectionViewId = childViewId + 1;
				listView.setId(childViewId);
				listView.setVerticalScrollBarEnabled(false);
				listView.setHorizontalScrollBarEnabled(false);
				listView.setDivider(dividerDrawable);
				listView.setDividerHeight(dividerHeight);
				listView.setFooterDividersEnabled(false);
				listView.setBackgroundResource(R.drawable.grouped_list);
				listView.setCacheColorHint(Color.TRANSPARENT);
				RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				if (headerTextView != null)
				{
					listParams.addRule(RelativeLayout.BELOW, headerTextView.getId());
				}
				listView.setLayoutParams(listParams);

				sectionView.addView(listView);
				// Keys are lower-cased, so section names from option bundles and condition checks
				// match regardless of case.
				sectionMap.put(key.toLowerCase(), listView.getId());
			}
		}

		return sectionMap;
	}
	
	protected ArrayList<Bundle> getSearchFieldSectionList()
	{
		// A missing list yields one section named Default. It lower-cases to default, the section
		// used by options that name none.
		ArrayList<Bundle> sectionList = appConfig.getBundleList("mraSearchFieldSectionList");
		
		// If configuration file does not contain any section list, create one by default
		if (sectionList == null)
		{
			sectionList = new ArrayList<Bundle>(1);
			Bundle defaultSection = new Bundle();
			defaultSection.putString("name", "Default");
			defaultSection.putString("label", "Search Options:");
			sectionList.add(defaultSection);
		}
		
		return sectionList;
	}
	
	protected HashMap<Integer, ArrayList<SearchCriterion>> createSearchTableRows(ArrayList<Bundle> options, HashMap<String, Integer> sectionMap)
	{
		// Each option bundle goes into its section's list: an unset section means default, and an
		// option whose section has no list is skipped. Params are the option after its conditions
		// have been evaluated.
		HashMap<Integer, ArrayList<SearchCriterion>> rowMap = new HashMap<Integer, ArrayList<SearchCriterion>>(sectionMap.size());
		
		// Add all configured form options to their respective sections
		if(options == null)
		{
			Log.e(logTag, "No property search options found in configuration file!");
		}
		else
		{
			for (Bundle option : options)
			{
				String section = option.getString("section");
				if (section == null)
				{
					section = "default";
				}
				
	            Integer listId = sectionMap.get(section.toLowerCase()); 
	            if(listId == null)
	            {
	            	continue;
	            }
	            
				ArrayList<SearchCriterion> fields = rowMap.get(listId);
				if (fields == null)
				{
					fields = new ArrayList<SearchCriterion>();
					rowMap.put(listId, fields);
				}
				
				SearchFieldType fieldType = SearchFieldType.fromString(option.getString("fieldType"));
				WidgetType widgetType = WidgetType.getFieldWidgetType(option.getString("widgetType"), fieldType);
				String fieldKey = option.getString("fieldName");
				Bundle params = this.getConditionalParameters(option);

				// NOTE: we're updating search field values before most of the
				//  processing below, because the processing may check the value
				//  of other fields with dependencies on this field (using the values
				//  from the option list within the bundle)
				updateSearchFieldValues(fieldKey, fieldType, params);
				
				// A hidden field gets no row, but its value is reset and then set to its default,
				// so it still shapes the search.
				boolean isHidden = params.getBoolean("isHidden");
				if(isHidden)
				{
					searchCriteria.resetField(fieldKey, fieldType);
					setDefaultFieldValue(fieldKey, fieldType, params);
				}
				else
				{
					String fieldLabel = params.getString("tableText");
					SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMM d");
					SearchCriterion criterion = null;
	
					// Set up rows
					if (widgetType != WidgetType.UNKNOWN)
					{
						// Row text starts as the localized any string and is replaced when a value
						// is set.
						String fieldValueText, fieldSelectedOptionText = getString(R.string.any);
						
						switch (widgetType)
						{
						case CHECKBOX:
							// A checkbox widget shows a toggle. For a boolean field it mirrors the
							// stored value; for a date field it is on when a date later than time
							// 0 is stored.
							if (fieldType == SearchFieldType.CHECKBOX)
							{
								criterion = new SearchCriterion(fieldLabel, null, SearchCriteriaRowType.ToggleRow);
								criterion.setEnabled(searchCriteria.getBooleanValue(fieldKey));
							}
							else if (fieldType == SearchFieldType.DATE)
							{
								criterion = new SearchCriterion(fieldLabel, null, SearchCriteriaRowType.ToggleRow);
								Date date = searchCriteria.getDateValue(fieldKey);
								criterion.setEnabled(date != null && date.getTime() > 0);
							}
							break;
						case RANGE_PICKER:
							if (fieldType == SearchFieldType.MIN_RANGE || fieldType == SearchFieldType.MAX_RANGE || fieldType == SearchFieldType.MIN_MAX_RANGE)
							{
								// Get selected value range and display it
								RangeValue range = searchCriteria.getRangeValue(fieldKey);
								if (range != null)
								{
									fieldSelectedOptionText = formatRangeValue(range);
								}
								criterion = new SearchCriterion(fieldLabel, fieldSelectedOptionText, SearchCriteriaRowType.SpinnerRow);
							}
							break;
						case SLIDER:
							// Sliders support only MIN_RANGE and MAX_RANGE. The option labels get
							// the any label prepended, so position 0 means no limit.
							if (fieldType == SearchFieldType.MIN_RANGE || fieldType == SearchFieldType.MAX_RANGE)
							{
								// Get selected value range and display the
								// selected label from slider options
								RangeValue range = searchCriteria.getRangeValue(fieldKey);
								if (range != null)
								{
									fieldSelectedOptionText = formatRangeValue(range);
								}
								criterion = new SearchCriterion(fieldLabel, fieldSelectedOptionText, SearchCriteriaRowType.SliderRow);

								OptionList sliderOptions = getSearchFieldOptions(fieldKey, params);
								if(sliderOptions != null)
								{
									int index = -1;
									
									String[] labels = sliderOptions.getLabelArray(getString(R.string.any));
									criterion.setOptions(labels);
									
									if(range != null)
									{
										if(fieldType == SearchFieldType.MIN_RANGE)
										{
											index = sliderOptions.getPositionOfValue(range.getMinValue());
										}
										else
										{
											index = sliderOptions.getPositionOfValue(range.getMaxValue());
										}
									}
									
									// Must increment index to account for the 'any' item we manually added
									//  to the list above
									if(index >= 0) { index++; }
									else { index = 0; }
									
									// A stored bound that matches the option at position 2 puts
									// the slider at 3; a value not in the list gives -1, and the
									// slider sits on any.
									criterion.setIndex(index);
								}
							}
							break;
						case DATE_PICKER:
							if (fieldType == SearchFieldType.DATE)
							{
								Date date = searchCriteria.getDateValue(fieldKey);
								// A date of exactly 0 ms counts as unset and keeps the any text.
								if (date != null && date.getTime() != 0)
								{
									fieldSelectedOptionText = dateFormat.format(date);
								}
								criterion = new SearchCriterion(fieldLabel, fieldSelectedOptionText, SearchCriteriaRowType.DateRow);
							}
							break;
						case OPTION_PICKER:
							if (fieldType == SearchFieldType.OPTION_LIST)
							{
								OptionList fieldOptions = getSearchFieldOptions(fieldKey, params);
						
								ArrayList<OptionItem> selectedItemsValues = searchCriteria.getOptionValues(fieldKey);
								// An empty selection is first filled from defaults. Then, except
								// for the MLS id field, selected values that are not in the
								// current options are dropped.
								if(selectedItemsValues == null || selectedItemsValues.isEmpty())
								{
									setDefaultFieldValue(fieldKey, fieldType, params);
									selectedItemsValues = searchCriteria.getOptionValues(fieldKey);
								}
								
								// Drop selected values that are not in the current option list
								if(!PropertyField.MLS_ID.getName().equalsIgnoreCase(fieldKey))
								{
									validateCriteriaFieldValues(selectedItemsValues, fieldOptions);
								}
								
								// Set up option search rows
								boolean addItemCount = params.getBoolean("alwaysShowSelectedCount");
								// The label is computed from the criteria after validation; two
								// visible selections give '2 Selected '.
								fieldValueText = formatOptionList(searchCriteria.getOptionValues(fieldKey), fieldOptions, addItemCount);
								
								criterion = new SearchCriterion(fieldLabel, fieldValueText, SearchCriteriaRowType.SpinnerRow);
							}
							break;
						default:
							break;
						}

						if (criterion != null)
						{
							// The row's extras carry its evaluated params, which the click
							// listener and row updates read back.
							criterion.setExtras(params);
							fields.add(criterion);
						}
					}
				}
			}
		}

		return rowMap;
	}
	
	/**
	 * Fills an empty field. Option lists prefer the configured defaultValueList, then
	 * defaultValue, and only then previousCriteria. Checkbox, range and date fields prefer
	 * previousCriteria and fall back to the configured defaultValue.
	 */
	protected void setDefaultFieldValue(String key, SearchFieldType fieldType, Bundle params)
	{
		switch(fieldType)
		{
		case OPTION_LIST:
			if(params.containsKey("defaultValueList"))
			{
				Object fieldValue = params.get("defaultValueList");
				setSearchFieldValue(key, fieldType, fieldValue, false, params);
			}
			else if(params.containsKey("defaultValue"))
			{
				Object fieldValue = params.get("defaultValue");
				setSearchFieldValue(key, fieldType, fieldValue, false, params);
			}
			else if(previousCriteria != null)
			{
				if(previousCriteria.hasOptionValues(key))
				{
					ArrayList<OptionItem> selectedValues = previousCriteria.getOptionValues(key);
					searchCriteria.setOptionValues(key, selectedValues);
				}
			}
			break;
		case CHECKBOX:
			if(previousCriteria != null && previousCriteria.hasBooleanValue(key))
			{
				boolean enabled = previousCriteria.getBooleanValue(key);
				searchCriteria.setBooleanValue(key, enabled);
			}
			else if(params.containsKey("defaultValue"))
			{
				Object fieldValue = params.get("defaultValue");
				setSearchFieldValue(key, fieldType, fieldValue, false, params);
			}
			break;
		case MIN_RANGE:
		case MAX_RANGE:
		case MIN_MAX_RANGE:
			if(previousCriteria != null && previousCriteria.hasRangeValue(key))
			{
				RangeValue range = previousCriteria.getRangeValue(key);
				searchCriteria.setRangeValue(key, range);
			}
			else if(params.containsKey("defaultValue"))
			{
				Object fieldValue = params.get("defaultValue");
				setSearchFieldValue(key, fieldType, fieldValue, false, params);
			}
			break;
		case DATE:
			if(previousCriteria != null && previousCriteria.hasDateValue(key))
			{
				Date date = previousCriteria.getDateValue(key);
				searchCriteria.setDateValue(key, date);
			}
			else if(params.containsKey("defaultValue"))
			{
				Object fieldValue = params.get("defaultValue");
				setSearchFieldValue(key, fieldType, fieldValue, false, params);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Applies configured values before the row is built. fieldValue, fieldValueList, addFieldValue
	 * and addFieldValueList are tried in that order, and only the first one present is used; the
	 * add forms append to the stored options instead of replacing them. removeFieldValue or
	 * removeFieldValueList then takes values out.
	 */
	protected void updateSearchFieldValues(String fieldKey, SearchFieldType fieldType, Bundle params)
	{
		//
		// By 'fieldValue(s)' and 'fieldValueList', we mean 'set search criteria field values to the value(s) provided in the bundle'
		//
		if (params.containsKey("fieldValue"))
		{
			Object defaultValue = params.get("fieldValue");
			setSearchFieldValue(fieldKey, fieldType, defaultValue, false, params);
		}
		else if (params.containsKey("fieldValueList"))
		{
			Object defaultValueList = params.get("fieldValueList");
			setSearchFieldValue(fieldKey, fieldType, defaultValueList, false, params);
		}
		else if (params.containsKey("addFieldValue"))
		{
			Object defaultValue = params.get("addFieldValue");
			setSearchFieldValue(fieldKey, fieldType, defaultValue, true, params);
		}
		else if (params.containsKey("addFieldValueList"))
		{
			Object defaultValue = params.get("addFieldValueList");
			setSearchFieldValue(fieldKey, fieldType, defaultValue, true, params);
		}
		
		//
		// By 'removeFieldValue(s)', we mean 'remove the provided value(s) from the search criteria field'
		//
		if (params.containsKey("removeFieldValue"))
		{
			Object fieldValue = params.get("removeFieldValue");
			removeSearchFieldValue(fieldKey, fieldType, fieldValue);
		}
		else if (params.containsKey("removeFieldValueList"))
		{
			Object fieldValue = params.get("removeFieldValueList");
			removeSearchFieldValue(fieldKey, fieldType, fieldValue);
		}
	}
	
	/**
	 * A value of the wrong Java type for the field is ignored without notice; for example, a
	 * String given for a CHECKBOX field changes nothing.
	 */
	protected void setSearchFieldValue(String fieldKey, SearchFieldType fieldType, Object fieldValue, boolean addValueToExisting, Bundle params)
	{
		if (fieldValue == null)
		{
			return;
		}
		
		// Use setter method to convert value type and set field value in
		// filter criteria
		switch (fieldType)
		{
		case CHECKBOX:
			if (fieldValue instanceof Boolean)
			{
				searchCriteria.setBooleanValue(fieldKey, (Boolean) fieldValue);
			}
			break;
		case OPTION_LIST:
			boolean hasOptionValues = false;
			ArrayList<String> optionValues = null;
			// A single String is treated as a one-element list.
			if (fieldValue instanceof ArrayList<?>)
			{
				hasOptionValues = true;
				optionValues = (ArrayList<String>) fieldValue;
			}
			else if (fieldValue instanceof String)
			{
				hasOptionValues = true;
				optionValues = new ArrayList<String>(1);
				optionValues.add((String) fieldValue);
			}

			if (hasOptionValues)
			{
				// Check form-dependent options if 'conditional values' are
				// provided
				OptionList optionList = getSearchFieldOptions(fieldKey, params);

				// Configured values are matched to OptionItems by value; unknown values are
				// dropped and duplicates skipped. If nothing matches, the field is left as it was,
				// so replacing with only unknown values does not clear it.
				if (optionList != null)
				{
					ArrayList<OptionItem> fieldValues;
					if (addValueToExisting)
					{
						// Get reference to existing field values
						fieldValues = searchCriteria.getOptionValues(fieldKey);
					}
					else
					{
						fieldValues = new ArrayList<OptionItem>(optionValues.size());
					}

					for (String value : optionValues)
					{
						OptionItem item = optionList.getOptionItemByValue(value);
						if (item != null)
						{
							if (!fieldValues.contains(item))
							{
								fieldValues.add(item);
							}
						}
					}

					if (fieldValues.size() > 0)
					{
						searchCriteria.setOptionValues(fieldKey, fieldValues);
					}
				}
			}
			break;
		case DATE:
			// Dates are configured as epoch milliseconds in a Long.
			if (fieldValue instanceof Long)
			{
				Date date = new Date((Long) fieldValue);
				searchCriteria.setDateValue(fieldKey, date);
			}
			break;
		case MIN_RANGE:
		case MAX_RANGE:
		case MIN_MAX_RANGE:
			if (fieldValue instanceof RangeValue)
			{
				searchCriteria.setRangeValue(fieldKey, (RangeValue) fieldValue);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Removes matching values in place from the list returned by getOptionValues; non-option
	 * fields and fields with no values are left alone.
	 */
	protected void removeSearchFieldValue(String fieldKey, SearchFieldType fieldType, Object fieldValue)
	{
		if (fieldType == SearchFieldType.OPTION_LIST)
		{
			if (fieldValue == null)
			{
				return;
			}
			
			ArrayList<String> optionValues = null;
			if (fieldValue instanceof ArrayList<?>)
			{
				optionValues = (ArrayList<String>) fieldValue;
			}
			else if (fieldValue instanceof String)
			{
				optionValues = new ArrayList<String>(1);
				optionValues.add((String) fieldValue);
			}

			ArrayList<OptionItem> existingOptions = searchCriteria.getOptionValues(fieldKey);
			if (optionValues != null && existingOptions != null)
			{
				Iterator<OptionItem> itr = existingOptions.iterator();
				while (itr.hasNext())
				{
					OptionItem item = itr.next();
					if (optionValues.contains(item.getValue()))
					{
						itr.remove();
					}
				}
			}
		}
	}
	
	
	/**
	 * Resets both the current and previous criteria to defaults, then rebuilds analyticsParams as
	 * option-prefixed entries, so a boolean field named Pool becomes optionPool=true or false. It
	 * then rebuilds the rows and resets the interface-0 location rows, and under interface version
	 * 2 exactly it tells the listener with fromList true.
	 */
	protected void resetSearchFields(View resetButton)
	{
		if(locationEditText != null)
		{
			locationEditText.setText("");
		}
		
		analyticsParams.clear();
		
		if(previousCriteria != null)
		{
			// previousCriteria is reset too, so setDefaultFieldValue, which reads it during the
			// rebuild below, does not bring back the old values.
			previousCriteria.setDefaultValues();
		}
		searchCriteria.setDefaultValues();
	
		for(String fieldKey : searchCriteria.getBooleanFieldNames())
		{
			boolean value = searchCriteria.getBooleanValue(fieldKey);
			String booleanString = (value ? "true" : "false");
			analyticsParams.put("option" + fieldKey, booleanString);
		}

		for(String fieldKey : searchCriteria.getDateFieldNames())
		{
			Date date = searchCriteria.getDateValue(fieldKey);
			analyticsParams.put("option" + fieldKey, date.toString());
		}

		for(String fieldKey : searchCriteria.getRangeFieldNames())
		{
			RangeValue rangeValue = searchCriteria.getRangeValue(fieldKey);
			analyticsParams.put("option" + fieldKey, rangeValue.toString());
		}

		for(String fieldKey : searchCriteria.getOptionFieldNames())
		{
			ArrayList<OptionItem> values = searchCriteria.getOptionValues(fieldKey);
			analyticsParams.put("option" + fieldKey, values.toString());
		}
		setupSearchOptions(true);
		
		if(interfaceVersion < 1)
		{
			resetLocationFields();
		}
		
		if(interfaceVersion == 2)
		{
			if(listener != null)
			{
				listener.onSearchCriteriaUpdated(searchCriteria, true);
			}
		}
	}
	
	/**
	 * Returns the interface-0 rows to GPS checked, with an empty city field and the last-map row
	 * hidden.
	 */
	protected void resetLocationFields()
	{
		LinearLayout linearLayout = (LinearLayout) contentView.findViewById(R.id.center_map_list);
		RelativeLayout lastViewRow = (RelativeLayout) linearLayout.findViewById(R.id.center_map_lastview);
		RelativeLayout regionRow = (RelativeLayout) linearLayout.findViewById(R.id.center_map_region);
		
		gpsCheckedView.setChecked(true);
		gpsCheckedView.setCheckMarkDrawable(android.R.drawable.checkbox_on_background);
		searchCriteria.setLocationSearchType(SearchType.GPS);
		lastViewCheckedView.setChecked(false);
		lastViewCheckedView.setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
		allCitiesCheckedView.setChecked(false);
		allCitiesCheckedView.setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
		cityAutoComplete.setText("");
		cityAutoComplete.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		regionRow.setBackgroundResource(R.drawable.grouped_list_bottom);
		lastViewRow.setVisibility(View.GONE);
	}
	
	/**
	 * Each named section that has a list is shown or hidden according to its conditional isHidden
	 * parameter.
	 */
	protected void evaluateSectionConditions(ArrayList<Bundle> sectionList)
	{
		for(Bundle section : sectionList)
        {
			String sectionName = section.getString("name");
			if(sectionName != null)
			{
				Integer viewId = sectionIdMap.get(sectionName.toLowerCase());
				if(viewId != null)
				{
					Bundle params = this.getConditionalParameters(section);
			
					// Evaluate section's parameters to determine whether or not to hide the section
					boolean hideSection = params.getBoolean("isHidden");
					int visibility = (hideSection ? View.GONE : View.VISIBLE);
		            showListViewSection(viewId.intValue(), visibility);
				}
			}
        }
	}
	
	/**
	 * Configuration file property search field parameters define what text is displayed for each row in the search form, what field name, field type, widget type, etc.
	 * Parameters for a given search form element may be conditional, based on filter criteria values 
	 * @param rawParams	Bundle loaded from configuration file, including values for all options
	 * @return	Bundle with params set based on evaluation of passed-in conditionals and the current filter criteria
	 */
	protected Bundle getConditionalParameters(Bundle rawParams)
	{
		// Copy all non-conditional parameters into our final bundle to return
		Bundle conditionalParams = new Bundle(rawParams);
		
		// Evaluate each of the passed-in conditionals steps
		ArrayList<Bundle> conditionalList = rawParams.getParcelableArrayList("conditionList");
		// Conditions are tried in order. The first one that passes all three checks merges its
		// ifEqual bundle (or the whole condition bundle if it has none) and stops. Each failing
		// condition before it merges its ifNotEqual bundle, so a failed condition with ifNotEqual
		// {isHidden: true} hides the row unless a later passing condition sets isHidden back to
		// false.
		if(conditionalList != null)
		{
			for(Bundle conditional : conditionalList)
			{
		        boolean conditionMet = checkSearchFieldCondition(conditional) && checkUserRoleCondition(conditional) && checkSearchCategoryCondition(conditional);
		        
				// Apply the first condition within the list that matches the current internal state
				if(conditionMet)
				{
					if(conditional.containsKey("ifEqual"))
					{
						conditionalParams.putAll(conditional.getBundle("ifEqual"));
					}
					else
					{
						conditionalParams.putAll(conditional);
					}
					break;
				}
				else if(conditional.containsKey("ifNotEqual"))
				{
					conditionalParams.putAll(conditional.getBundle("ifNotEqual"));
				}
			}
		}
		
		return conditionalParams;
	}
	
	/**
	 * Check filter criteria field based on condition field name and expected values, as provided by passed-in values bundle
	 * @param params	Bundle containing the necessary parameters for performing an application rule condition evaluation 
	 * @return	Whether or not the current field value meets the defined condition requirements 
	 */
	protected boolean checkSearchFieldCondition(Bundle params)
	{
	    // By default, return positive result unless we find a condition that specifically fails
	    boolean conditionMet = true;
	    
		// Check filter criteria settings for conditional field if specified
		String conditionField = params.getString("conditionField");
		// With no conditionField the check passes. Otherwise the field name is recorded in
		// conditionFieldNames, and the check fails unless the stored value matches, using the
		// field type from the config.
		if(conditionField != null)
		{
			if(!conditionFieldNames.contains(conditionField))
			{
				conditionFieldNames.add(conditionField);
			}
			
			// Reset conditional flag before evaluating condition
			conditionMet = false;
			
			SearchFieldType conditionType = appConfig.getFieldType(conditionField);
			switch(conditionType)
			{
			case CHECKBOX:
				// A checkbox condition without a conditionValue always fails.
				if(params.containsKey("conditionValue"))
				{
					boolean conditionValue = params.getBoolean("conditionValue");
					if(conditionValue == searchCriteria.getBooleanValue(conditionField))
					{
						conditionMet = true;
					}
				}
				break;
			case OPTION_LIST:
				ArrayList<String> optionValuesList = params.getStringArrayList("conditionValueList");
				String optionValue = params.getString("conditionValue");
				// A single conditionValue is used only when no conditionValueList is given.
				if(optionValue != null && optionValuesList == null)
				{
					// Convert single option value (for a String or int value)
					optionValuesList = new ArrayList<String>(1);
					optionValuesList.add(optionValue);
				}
				
				if(optionValuesList != null)
				{
					ArrayList<OptionItem> selectedOptionValues = searchCriteria.getOptionValues(conditionField);
					// Any selected value found in the list meets the condition. With no selection,
					// the list must contain 'Any' or 'any': conditionValueList [Any, Condo] is met
					// by an empty field or by one with the value Condo selected.
					if (selectedOptionValues != null && selectedOptionValues.size() > 0)
					{
						for (OptionItem optionItem : selectedOptionValues)
						{
							if (optionValuesList.contains(optionItem.getValue()))
							{
								conditionMet = true;
								break;
							}
						}
					}
					else if(optionValuesList.contains("Any") || optionValuesList.contains("any"))
					{
						conditionMet = true;
					}
				}
				break;
			default:
				break;
			}
		}
		
		return conditionMet;
	}
	
	protected boolean checkUserRoleCondition(Bundle params)
	{
	    // With no userRole the check passes. A stored role equal to it ignoring case passes, and
	    // 'public' also matches when no role is stored (an empty string).
	    boolean conditionMet = false;
	    
	    String userRole = params.getString("userRole");
	    if(userRole != null)
	    {
			SharedPreferences prefs = getContext().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
			String role = prefs.getString("role", "");
			if(role.equalsIgnoreCase(userRole) || ("public".equalsIgnoreCase(userRole) && role.equals("")))
			{
				conditionMet = true;
			}
	    }
	    else
	    {
	        // If user role is not specified, then this condition is always true
	        conditionMet = true;
	    }
	    
	    return conditionMet;
	}
	
	protected boolean checkSearchCategoryCondition(Bundle params)
	{
	    // By default, return positive result unless we find a condition that specifically fails
	    boolean conditionMet = true;
	    
	    // With no searchCategory the check passes; otherwise it must equal the criteria's category
	    // ignoring case, and a null category never matches.
	    String searchCategory = params.getString("searchCategory");
	    if(searchCategory != null)
	    {
	    	conditionMet = searchCategory.equalsIgnoreCase(searchCriteria.getSearchCategory());
	    }
	    
	    return conditionMet;
	}
	
	public boolean searchFieldHasFocus()
	{
		return (locationEditText != null && locationEditText.hasFocus());
	}
	
	public void clearSearchFieldFocus()
	{
		if(locationEditText != null)
		{
			locationEditText.clearFocus();
			// With suggestions on, an unlocked field is also emptied, while a locked pick keeps
			// its display text.
			if(suggestionsEnabled && !centerAtSelected)
			{
				locationEditText.setText("");
			}
		}
	}
	
	protected void showListViewSection(int listViewSectionId, int visibility)
	{
		View sectionView = contentView.findViewById(listViewSectionId);
		ViewGroup viewWrapper = (ViewGroup)sectionView.getParent();
		
		if(viewWrapper != null && viewWrapper instanceof ViewGroup)
		{
			//
			// Assume that the wrapper/parent ViewGroup of the dynamic section
			//  contains the label and the ListView for the section
			//
			if(viewWrapper.getVisibility() != visibility)
			{
				// Reached only when the visibility actually changes, so repeated rebuilds do not
				// reset fields again. Hiding resets the criteria value of every row in the
				// section, using the fieldName and fieldType from each row's extras.
				viewWrapper.setVisibility(visibility);
				if(visibility == View.GONE)
				{
					// Clear field values for hidden section
					ArrayList<SearchCriterion> rows = sectionRows.get(listViewSectionId);
					if (rows != null)
					{
						for (SearchCriterion row : rows)
						{
							// Retrieve field name and type for this row
							Bundle params = row.getExtras();
							String fieldName = params.getString("fieldName");
							String fieldType = params.getString("fieldType");
							
							// Reset the filter criteria field value for this row
							if (fieldName != null && fieldType != null)
							{
								searchCriteria.resetField(fieldName, SearchFieldType.fromString(fieldType));
							}
						}
					}
				}
			}
		}
	}
	
	protected OptionList getSearchFieldOptions(String fieldKey, Bundle params)
	{
		OptionList fieldOptions = null;
		
		// Options from the bundle's optionList parcelable take priority; otherwise HomeOptions
		// supplies the static list for the field.
		if(params.containsKey("optionList"))
		{
			fieldOptions = (OptionList)params.getParcelable("optionList");
		}
		
		// If no options configuration provided, retrieve static options from HomeOptions 
		if(fieldOptions == null)
		{
			fieldOptions = HomeOptions.getOptions(fieldKey);
		}
		
		return fieldOptions;
	}
	
	protected void validateCriteriaFieldValues(ArrayList<OptionItem> selectedValues, OptionList options)
	{
		// Iterate through selected filter values and remove any that are not present in the list of currently supported options 
		if(selectedValues != null)
		{
			// Edits the passed list in place; when there are no options at all, every selection is
			// removed.
			if(options == null)
			{
				selectedValues.clear();
			}
			else
			{
				Iterator<OptionItem> itr = selectedValues.iterator();
				while(itr.hasNext())
				{
					OptionItem item = itr.next();
					if(!options.hasValue(item.getValue()))
					{
						itr.remove();
					}
				}
			}
		}
	}
	
	/**
	 * Helper method to determine what label text to display to describe the 
	 * states of a multiple-select field. If only one label exists, that is
	 * used. If none are specified, the label of the empty-value option or "Any"
	 * is used. If multiple, the selected count is used.
	 * 
	 * @param optionList
	 * @param options
	 * @param showCountInLabel
	 * @return
	 */
	protected String formatOptionList(List<OptionItem> optionList, OptionList options, boolean showCountInLabel)
	{
		// Hidden options are not counted toward the selection.
		int count = 0;
		if(optionList != null)
		{
			for(OptionItem item : optionList)
			{
				if(!item.isHidden())
				{
					count++;
				}
			}
		}
		
		String text = null;
		switch(count)
		{
		case 0:
			text = "Any";
			if(options != null)
			{
				// An option whose value is the empty string supplies the label shown for no
				// selection, in place of Any.
				OptionItem effectiveAnyItem = options.getOptionItemByValue("");
				if(effectiveAnyItem != null)
				{
					text = effectiveAnyItem.getLabel();
				}
			}
			break;
		default:
			if (count == 1 && !showCountInLabel)
			{
				text = optionList.get(0).getLabel();
			}
			else
			{
				// The text keeps a trailing space, as in '3 Selected '; a single selection also
				// uses this form when showCountInLabel is set.
				text = String.valueOf(count) + " Selected ";
			}
			break;
		}
		return text;
	}
	
	protected String formatRangeValue(RangeValue range)
	{
		String text = "Any";
		// Integer.MIN_VALUE and Integer.MAX_VALUE mark an open end. An open minimum gives 'Less
		// than ' plus the max label, an open maximum gives 'At least ' plus the min label, both
		// open gives Any, and equal ends give just the min label. A minimum of 200000 labelled
		// $200K with an open maximum gives 'At least $200K'.
		if(range.getMinValue() == Integer.MIN_VALUE && range.getMaxValue() == Integer.MAX_VALUE)
		{
			text = "Any";
		}
		else if(range.getMinValue() == Integer.MIN_VALUE)
		{
			text = "Less than " + range.getMaxLabel();
		}
		else if(range.getMaxValue() == Integer.MAX_VALUE)
		{
			text = "At least " + range.getMinLabel();
		}
		else
		{
			if(range.getMinValue() == range.getMaxValue())
			{
				text = range.getMinLabel();
			}
			else
			{
				text = range.getMinLabel() + " - " + range.getMaxLabel();
			}
		}
		
		return text;
	}
	
	protected void saveSearchCriteria()
	{
		// Only criteria with no MLS number and no agent are stored on the application, so
		// single-listing or agent searches do not become the active filter that
		// initializeSearchCriteriaParameters picks up.
		if (searchCriteria != null &&
				(TextUtils.isEmpty(searchCriteria.getMlsNumber()) && TextUtils.isEmpty(searchCriteria.getAgent())))
		{
			BaseApplication application = (BaseApplication) getContext().getApplicationContext();
			application.setFilterCriteria(searchCriteria);
		}
	}
	
	protected void handleSearchFieldRowClick(final int listViewId, View row, final int index, final Bundle params)
	{
		String fieldType = params.getString("fieldType");
		SearchFieldType type = SearchFieldType.fromString(fieldType);
		// Unknown field types are ignored. The row is remembered for instance state before any
		// picker opens, so restoreState can reattach the picker's listener after recreation.
		if (type != SearchFieldType.UNKNOWN)
		{
		    savedListViewId = listViewId;
		    savedIndex = index;
		    savedParams = params;
	        
	        // Launch appropriate dialog for this row's parameters
			String widgetType = params.getString("widgetType");
			WidgetType widget = WidgetType.getFieldWidgetType(widgetType, type);
			switch (widget)
			{
			case CHECKBOX:
				handleCheckboxFieldClick(listViewId, row, index, params);
				break;
			case DATE_PICKER:
				handleDateFieldClick(listViewId, row, index, params);
				break;
			case RANGE_PICKER:
				handleRangeFieldClick(listViewId, row, index, params);
				break;
			case OPTION_PICKER:
				handleOptionFieldClick(listViewId, row, index, params);
				break;
			default:
				break;
			}
		}
	}
	
	protected void handleCheckboxFieldClick(int listViewId, View row, int index, Bundle params)
	{
		String key = params.getString("fieldName");
		String fieldTypeString = params.getString("fieldType");
		SearchFieldType fieldType = SearchFieldType.fromString(fieldTypeString);
		
		ToggleButton toggleButton = (ToggleButton)row.findViewById(R.id.search_criteria_toggle_button);
		// The new state is the opposite of the toggle's current check and is applied to
		// tempCriteria. For a DATE field, on stores the configured valueIfChecked date (nothing if
		// it does not parse) and off stores null.
		boolean newState = !toggleButton.isChecked();
		
		FilterCriteria tempCriteria = FilterCriteria.createDynamicFilterCriteria(searchCriteria);
		if(fieldType == SearchFieldType.CHECKBOX)
		{
			tempCriteria.setBooleanValue(key, newState);
		}
		else if(fieldType == SearchFieldType.DATE)
		{
			if(newState)
			{
				String dateString = params.getString("valueIfChecked");
				Date date = BrandConfig.parseDate(dateString);
				if(date != null)
				{
					tempCriteria.setDateValue(key, date);
				}
			}
			else
			{
				tempCriteria.setDateValue(key, null);
			}
		}
		
        // If the change needs VOW agreement the user does not have, the toggle and searchCriteria
        // stay as they were and the VOW dialog opens; the Pending and Sold keys also log their own
        // events.
        if (tempCriteria.requiresVowAgreement(null) && !VowDialogFragment.isVowReady(getContext()))
        {
			if(key.equals("PropertyStatusPending")) {
				FlurryAgent.logEvent("PendingClickedPriorToVowRegistration");
			}
			if(key.equals("PropertyStatusSold")) {
                FlurryAgent.logEvent("SoldClickedPriorToVowRegistration");
                if(Session.isLoggedIn()) {
                    FlurryAgent.logEvent("SoldClickedPriorToVowFromMainMenu");
                } else {
                    FlurryAgent.logEvent("SoldClickedPriorToVowFromCategoryMenu");
                }
            }
            
            String dialogTitle = params.getString("vowDialogTitle");
            showVowDialog(dialogTitle, listViewId, index);
        }
		else
		{
			toggleButton.toggle();
			// tempCriteria becomes searchCriteria only here; if conditions read this field, the
			// whole set of rows is rebuilt.
			searchCriteria = tempCriteria;
			if(conditionFieldNames.contains(key))
			{
				setupSearchOptions(true);
			}
		}
	}
	
	protected void handleDateFieldClick(final int listViewId, View row, final int index, final Bundle params)
	{
		BaseApplication app = BaseApplication.getInstance();

		String pickerText = params.getString("pickerText");
		String key = params.getString("fieldName");

		// Show date picker dialog for this row
		String dateFragmentName = DatePickerFragment.class.getSimpleName();
		// Every picker uses the tag optionFragmentDialog, which restoreState looks up after
		// recreation.
		DatePickerFragment datePicker = new DatePickerFragment();
		if (datePicker != null)
		{
			if (pickerText != null)
			{
				datePicker.setDialogTitle(pickerText);
			}
			datePicker.setFieldName(key);
			
			// A stored date preselects the picker; otherwise the picker keeps its own default.
			Date date = searchCriteria.getDateValue(key);
			if(date != null)
			{
				datePicker.setSelectedDate(date);
			}
			
			datePicker.setDateListener(new DatePickerFragment.DateSelectListener()
			{
				@Override
				public void onDateSelected(DatePickerFragment datePicker, Calendar calendar)
				{
					onDateFieldSelected(params, calendar, listViewId, index);
				}
			});
			
			datePicker.show(getFragmentManager(), "optionFragmentDialog");
		}
	}
	
	protected void handleRangeFieldClick(final int listViewId, View row, final int index, final Bundle params)
	{
		BaseApplication app = BaseApplication.getInstance();

		// Get the picker title, the name of this filter field and
		// which options to display
		String pickerText = params.getString("pickerText");
		String key = params.getString("fieldName");
		String fieldType = params.getString("fieldType");
		SearchFieldType type = SearchFieldType.fromString(fieldType);

		OptionList fieldOptions = (OptionList) params.getParcelable("optionList");
		if (fieldOptions == null)
		{
			fieldOptions = HomeOptions.getOptions(key);
		}

		// Show range select dialog with this row's options
		String rangeFragmentName = RangeSelectFragment.class.getSimpleName();
		// Created by simple class name through the application; if that returns null, no dialog is
		// shown.
		RangeSelectFragment rangePicker = (RangeSelectFragment)app.createFragment(rangeFragmentName);
		if (rangePicker != null)
		{
			if (pickerText != null)
			{
				rangePicker.setDialogTitle(pickerText);
			}

			rangePicker.setRangeKey(key);
			// MIN_RANGE offers only minimum options, MAX_RANGE only maximum options, and
			// MIN_MAX_RANGE both, all drawn from the same option list.
			if(type == SearchFieldType.MIN_RANGE || type == SearchFieldType.MIN_MAX_RANGE)
			{
				rangePicker.setMinOptions(fieldOptions);
			}
			
			if(type == SearchFieldType.MAX_RANGE || type == SearchFieldType.MIN_MAX_RANGE)
			{
				rangePicker.setMaxOptions(fieldOptions);
			}
			
			RangeValue range = searchCriteria.getRangeValue(key);
			if (range != null)
			{
				rangePicker.setSelectedRange(range);
			}
			rangePicker.setRangeListener(new RangeSelectFragment.RangeListener()
			{
				@Override
				public void onRangeSelected(RangeSelectFragment rangeFragment, RangeValue selectedRange)
				{
					onRangeFieldSelected(params, selectedRange, listViewId, index);
				}
			});
			
			rangePicker.show(getFragmentManager(), "optionFragmentDialog");
		}
	}
	
	protected void handleOptionFieldClick(final int listViewId, View row, final int index, final Bundle params)
	{
		BaseApplication app = BaseApplication.getInstance();

		// Check whether this type of search field row allows multiple
		// selections, the name of this filter field (for a set of options),
		// which options to display, etc.
		String pickerText = params.getString("pickerText");
		String key = params.getString("fieldName");
		boolean isMultiSelect = params.getBoolean("multipleSelections");

		OptionList fieldOptions = (OptionList)params.getParcelable("optionList");
		if (fieldOptions == null)
		{
			// The MlsId field takes its options from MlsManager when MLS switching is enabled;
			// other fields without a configured list use HomeOptions.
			if(appConfig.getBoolean("mraMlsSwitchingEnabled") && "MlsId".equals(key))
			{
				MlsManager mlsMgr = MlsManager.getInstance();
				fieldOptions = mlsMgr.buildMlsOptions(false, true);
			}
			else
			{
				fieldOptions = HomeOptions.getOptions(key);
			}
		}

		// Show option select dialog with this row's options
		String selectFragmentName = OptionSelectDialogFragment.class.getSimpleName();
		OptionSelectDialogFragment optionSelector = (OptionSelectDialogFragment)app.createFragment(selectFragmentName);
		
		if (optionSelector != null)
		{
			if (pickerText != null)
			{
				optionSelector.setDialogTitle(pickerText);
			}
			
			optionSelector.setFilterText(key);

			optionSelector.setMultiSelect(isMultiSelect);
			optionSelector.setOptionList(fieldOptions);
			
			List<OptionItem> optionItems = searchCriteria.getOptionValues(key);
			// With nothing stored, the option list's preselected items are shown; an empty result
			// shows no selection.
			if (optionItems == null)
			{
				optionItems = fieldOptions.getPreSelectedItems();
			}

			if (optionItems != null && !optionItems.isEmpty())
			{
				optionSelector.setSelectedItems(optionItems);
			}
			
			optionSelector.setListener(new OptionSelectDialogFragment.OnOptionsSelectedListener()
			{
				@Override
				public void onOptionsSelected(OptionSelectDialogFragment dialogFragment, List<OptionItem> selections)
				{
					onOptionFieldSelected(params, selections, listViewId, index);
				}
			});

			optionSelector.show(getFragmentManager(), "optionFragmentDialog");
		}
		
	}
	
	protected void onDateFieldSelected(Bundle params, Calendar date, int listViewId, int index)
	{
		String fieldType = params.getString("fieldType");
		SearchFieldType type = SearchFieldType.fromString(fieldType);
		if (type == SearchFieldType.DATE)
		{
			String key = params.getString("fieldName");
			String vowDialogTitle = params.getString("vowDialogTitle");
			// The date is stored before the VOW check runs. If the check opens the dialog, the row
			// shows an empty label and the key is removed from analytics.
			searchCriteria.setDateValue(key, new Date(date.getTimeInMillis()));
			
			String displayedDate = "";
			if(checkVowRestrictedField(vowDialogTitle, listViewId, index))
			{
				SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMM d");
				displayedDate = dateFormat.format(date.getTimeInMillis());
				analyticsParams.put(key, displayedDate);
			}
			else
			{
				analyticsParams.remove(key);
			}
			
			// Update selected values label for this row and store new date in filter criteria object
			updateSearchFieldRowValue(params, displayedDate, listViewId, index);
		}
		
		// Keep the open house end date from falling before the begin date
		String key = params.getString("fieldName");
		
		// The open-house fix-up runs for every field type that reaches this method, and moves
		// the calendar to the begin date only when a begin date is stored.
		Date begin = searchCriteria.getDateValue("OpenHouseBeginDate");
		Date end = searchCriteria.getDateValue("OpenHouseEndDate");
		
		// cal becomes the begin date plus seven days; with no begin date it stays at the current
		// time.
		Calendar cal = Calendar.getInstance();
		if (begin != null)
		{
			cal.setTime(begin);
			cal.add(Calendar.DAY_OF_MONTH, 7);
		}
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMM d");
		// If the begin date moves past the stored end, the end becomes begin plus seven days and
		// the row after the begin row shows it. A begin on day 14 with an end on day 10 sets the
		// end to day 21.
		if (key.equals("OpenHouseBeginDate"))
		{
			if (end != null && end.before(begin))
			{
				Date oneWeekFromBegin = cal.getTime();
				searchCriteria.setDateValue("OpenHouseEndDate", oneWeekFromBegin);
				
				String date2 = dateFormat.format(cal.getTimeInMillis());
				
				updateSearchFieldRowValue(params, date2, listViewId, index + 1);
			}
		}
		else if (key.equals("OpenHouseEndDate"))
		{
			// If the chosen end falls before the begin date, it is replaced with begin plus seven
			// days, and this same row shows that date.
			if (begin != null && begin.after(end))
			{
				Date oneWeekFromBegin = cal.getTime();
				searchCriteria.setDateValue("OpenHouseEndDate", oneWeekFromBegin);
				
				String date2 = dateFormat.format(cal.getTimeInMillis());
				
				updateSearchFieldRowValue(params, date2, listViewId, index);
			}
		}
	}
	
	protected void onRangeFieldSelected(Bundle params, RangeValue range, int listViewId, int index)
	{
		String fieldType = params.getString("fieldType");
		SearchFieldType type = SearchFieldType.fromString(fieldType);
		if (type == SearchFieldType.MIN_RANGE || type == SearchFieldType.MAX_RANGE || type == SearchFieldType.MIN_MAX_RANGE)
		{
			String key = params.getString("fieldName");
			String vowDialogTitle = params.getString("vowDialogTitle");
			
			// Set filter options range values and display selected range text
			String displayedRange = "Any";
			// An empty range clears the field and shows Any. Otherwise the range is stored, and
			// its text replaces Any only when VOW does not block it.
			if (!range.isEmptyRange())
			{
				searchCriteria.setRangeValue(key, range);
				
				if(checkVowRestrictedField(vowDialogTitle, listViewId, index))
				{
					displayedRange = formatRangeValue(range);
					analyticsParams.put(key, displayedRange);
				}
			}
			else
			{
				searchCriteria.setRangeValue(key, null);
				analyticsParams.remove(key);
			}
			
			updateSearchFieldRowValue(params, displayedRange, listViewId, index);
		}
	}
	
	protected void onOptionFieldSelected(Bundle params, List<OptionItem> selectedItems, int listViewId, int index)
	{
		String fieldType = params.getString("fieldType");
		SearchFieldType type = SearchFieldType.fromString(fieldType);
		if (type == SearchFieldType.OPTION_LIST)
		{
			String key = params.getString("fieldName");
			String vowDialogTitle = params.getString("vowDialogTitle");
			// An unset dialog title falls back to the standard VOW login title.
			if(TextUtils.isEmpty(vowDialogTitle))
			{
				vowDialogTitle = getString(R.string.vow_login_title);
			}
			boolean showCount = params.getBoolean("alwaysShowSelectedCount");
			
			// Update filter criteria selected option list
			searchCriteria.setOptionValues(key, (ArrayList<OptionItem>)selectedItems);

			List<OptionItem> selectedOptionItems = searchCriteria.getOptionValues(key);
			// An empty selection is replaced by the field's defaults, which may still leave it
			// empty.
			if(selectedOptionItems == null || selectedOptionItems.isEmpty())
			{
				setDefaultFieldValue(key, type, params);
				selectedOptionItems = searchCriteria.getOptionValues(key);
			}
			
			// Construct text to represent a list of selected options
			String displayedText = "Any";
			if(checkVowRestrictedField(vowDialogTitle, listViewId, index))
			{
				OptionList options = getSearchFieldOptions(key, params);
				displayedText = formatOptionList(selectedOptionItems, options, showCount);
				analyticsParams.put(key, displayedText);
			}
			
			if (selectedOptionItems != null)
			{
				// An empty list, or a style or MLS id field whose first selection is labelled any
				// or all (ignoring case), means no filter, so the field is reset. Otherwise the
				// selection goes into analytics under the key, replacing the label stored just
				// above.
				if(selectedOptionItems.size() == 0 || (("style".equalsIgnoreCase(key) || PropertyField.MLS_ID.getName().equalsIgnoreCase(key)) && 
						(selectedOptionItems.get(0).getLabel().equalsIgnoreCase("any") || selectedOptionItems.get(0).getLabel().equalsIgnoreCase("all"))))
				{
					searchCriteria.resetField(key, SearchFieldType.OPTION_LIST);
				} else {
				    analyticsParams.put(key, selectedOptionItems.toString());
				}
			}
			else
			{
			    analyticsParams.remove(key);
			}
			
			// Update selected label text for the row in the list
			updateSearchFieldRowValue(params, displayedText, listViewId, index);

		}
	}
	
	protected boolean checkVowRestrictedField(String dialogTitle, int listViewId, int index)
	{
		// Display a Vow dialog as a login mechanism if:
		// 1) This is a VOW-restricted field
		// 2) The user hasn't yet registered for Vow 
		boolean previouslySelected = true;
		// Returns true when the criteria need no VOW agreement or the user is already registered.
		// Otherwise it opens the VOW dialog for the row and returns false, and callers then leave
		// the row text blank or at Any.
		if (searchCriteria.requiresVowAgreement(null))
		{				
			if (!VowDialogFragment.isVowReady(getContext()))
			{
				showVowDialog(dialogTitle, listViewId, index);
				
				previouslySelected = false;
			}
		}
		
		return previouslySelected;		
	}
	
	protected void updateSearchFieldRowValue(Bundle params, String updatedText, int listViewId, int index)
	{
		ListView table = (ListView)contentView.findViewById(listViewId);
		
		ArrayList<SearchCriterion> list = sectionRows.get(listViewId);
		// Positions outside the row list are ignored. Only spinner, multi-select and date rows
		// have a selected-option text view; toggle and slider rows keep their own widgets.
		if(list != null && index < list.size())
		{
			SearchCriterion criterion = list.get(index);
			switch(criterion.getRowType())
			{
			case SpinnerRow:
			case MultiSelectRow:
			case DateRow:
				// getChildAt can take the row position here because each list is sized to show all
				// of its rows.
				View row = table.getChildAt(index);
				TextView textView = (TextView)row.findViewById(R.id.search_criteria_selected_option_text);
				textView.setText(updatedText);
				break;
			default:
				break;
			}
			
			String fieldName = params.getString("fieldName");
			// A change to a field that some condition reads rebuilds all rows, so dependent rows
			// update.
			if(conditionFieldNames.contains(fieldName))
			{
				setupSearchOptions(true);
			}
		}
	}
	
	protected void showVowDialog(String title, final int viewId, final int index)
	{
		VowDialogFragment dialog = VowDialogFragment.newInstance(true, title);
		dialog.setIsAlertDialog(true);
		// Dismissing without registering clears every VOW-restricted field and refreshes the row
		// through onOptionFieldSelected, which changes nothing for rows that are not option lists.
		// Registering replays the row click, so the picker opens as it would have without the
		// dialog.
		dialog.setListener(new VowDialogFragment.VowDialogListener()
		{
			@Override
			public void onDismissed()
			{
				searchCriteria.clearVowRestrictedFields();
				ArrayList<SearchCriterion> list = sectionRows.get(viewId);
				
				if(list != null && index < list.size())
				{
					SearchCriterion criterion = list.get(index);
					Bundle params = criterion.getExtras();
					String fieldName = params.getString("fieldName");
					onOptionFieldSelected(params, searchCriteria.getOptionValues(fieldName), viewId, index);
				}
			}
			
			@Override
			public void onVowRegistered()
			{
				final ListView table = (ListView)contentView.findViewById(viewId);
				ArrayList<SearchCriterion> list = sectionRows.get(viewId);
				
				if(table != null)
				{
					View listItem = table.getChildAt(index);
					Bundle params = list.get(index).getExtras();
					if (listItem != null && params != null)
					{
						handleSearchFieldRowClick(viewId, listItem, index, params);
					}
				}
			}
		});
		dialog.show(this.getFragmentManager(), "vow");
	}
	
	/**
     * Handles a dialog result for a search field row. A request code of 2
     * re-opens the field picker for the row identified in the result extras.
     * 
     * @param requestCode
     * @param data
     */
    public void onDialogActivityResult(int requestCode, Intent data)
    {
        Bundle params = data.getExtras();
        final int viewId = params.getInt("com.aldevex.VIEW_ID");
        final int index = params.getInt("com.aldevex.LISTPOSITION");

        final ListView table = (ListView)contentView.findViewById(viewId);
        
        ArrayList<SearchCriterion> list = sectionRows.get(viewId);
        
        // The row's stored params replace the result extras before the click is replayed; other
        // request codes do nothing.
        if(list != null && index < list.size())
        {
			SearchCriterion criterion = list.get(index);
			
			params = criterion.getExtras();
	        
	        if(requestCode == 2 && table != null)
	        {
	            final View listItem = table.getChildAt(index);
	            if(listItem != null && params != null)
	            {
	                handleSearchFieldRowClick(viewId, listItem, index, params);
	            }
	        }
        }
    }
	
	@Override
	public void sliderChanged(SearchCriterion criterion, int progress)
	{
		// Update filter criteria with the current slider value for this field
		Bundle params = criterion.getExtras();
		String fieldType = params.getString("fieldType");
		SearchFieldType type = SearchFieldType.fromString(fieldType);

		String key = params.getString("fieldName");

		// Update appropriate field in filter criteria with new value
		RangeValue newRange = new RangeValue();
		// Progress 0 is the prepended any label, and progress n selects option n − 1. So progress
		// 3 sets the bound to the option at index 2, as a minimum for MIN_RANGE and as a maximum
		// otherwise.
		if (progress > 0)
		{
			OptionList fieldOptions = getSearchFieldOptions(key, params);
			OptionItem item = fieldOptions.getOptionItemByIndex(progress - 1);
			if (item != null)
			{
				if (type == SearchFieldType.MIN_RANGE)
				{
					newRange.setMinValue(item);
				}
				else
				{
					newRange.setMaxValue(item);
				}
			}
		}

		// Store updated range value in filter criteria object
		if (!newRange.isEmptyRange())
		{
			analyticsParams.put(key, newRange.toString());
			searchCriteria.setRangeValue(key, newRange);
		}
		else
		{
			analyticsParams.remove(key);
			searchCriteria.setRangeValue(key, null);
		}
	}
	
	
	protected void postProcessSearchCriteria(FilterCriteria newlyCreatedCriteria)
	{
		// Set featured only flag if logged out and preference is set
		if (appConfig.getBoolean("mraFeaturedOnlyIfLoggedOut"))
		{
			SharedPreferences prefs = getContext().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
			if (!prefs.getBoolean("agentLoggedIn", false))
			{
				newlyCreatedCriteria.setBooleanValue(PropertyField.FEATURED, true);
			}
		}

		// If user provided an MLS number, set the MLS search category;
		// otherwise older interfaces use the find-home category
		if(!TextUtils.isEmpty(newlyCreatedCriteria.getMlsNumber())
				&& MlsSearchHelper.isMlsNumber(newlyCreatedCriteria.getMlsNumber()) && !MlsSearchHelper.isZipcode(newlyCreatedCriteria.getMlsNumber()))
		{
			// The number must pass MlsSearchHelper's MLS check and fail its zip-code check. The
			// older interfaces are versions 0 and 1; later versions keep the category as it was.
			newlyCreatedCriteria.setSearchCategory(getString(R.string.mls_num));
		}
		else if(interfaceVersion < 2)
		{
			newlyCreatedCriteria.setSearchCategory(getString(R.string.category_find_home));
		}
	}
	
	protected boolean geocodeSearchLocation(final FilterCriteria criteria)
	{
		// Returns true only when an asynchronous lookup has started; the caller then waits for
		// onSearchLocationGeocoded instead of notifying. A lookup needs non-empty city or zip text
		// and a REGION_MAP or REGION_LIST type. Otherwise, outside center-at and bounded searches,
		// the stored map center is cleared.
		boolean geocoding = false;

		//
		// Do not perform a geocoding lookup if this is a centerAt (individual suggestion item selected from search bar)
		// or if bounded search is active
		//
		if(!centerAtSelected && !criteria.isBoundedSearch())
		{
			String locationStr = criteria.getLocationSearchCityOrZipCode();
			if(!TextUtils.isEmpty(locationStr)
					&& (criteria.getLocationSearchType() == SearchType.REGION_MAP || criteria.getLocationSearchType() == SearchType.REGION_LIST))
			{
				if (geocodeProgressView != null && interfaceVersion >= 1)
				{
					geocodeProgressView.setVisibility(View.VISIBLE);
				}

				// In center-at mode, text that MlsSearchHelper accepts as an MLS number but not as
				// a zip code is handed to GeocodeTask as a listing-id lookup.
				boolean listingIdSearch = centerAtButton != null && centerAtButton.isSelected() && !MlsSearchHelper.isZipcode(locationStr) && MlsSearchHelper.isMlsNumber(locationStr);
				this.geocodeTask = new GeocodeTask(this.getContext(), listingIdSearch);
				this.geocodeTask.setListener(new GeocodeTask.GeocodeListener()
				{
					@Override
					public void onAddressFound(Address address)
					{
						onSearchLocationGeocoded(address, criteria);
					}
				});
				this.geocodeTask.execute(locationStr);
				geocoding = true;
			}
			else
			{
				// Clear map center/zoom settings from filter criteria
				criteria.setMapCenterCoordinate(null);
			}
		}

		return geocoding;
	}
	
	protected void onSearchLocationGeocoded(Address address, FilterCriteria criteria)
	{
		// The result can arrive after the fragment is detached; nothing is done then, and
		// selectedSearchItem and ignoreTextChanges keep their values.
		if(getActivity() == null)
		{
			return;
		}
		
		if(geocodeProgressView != null)
		{
			geocodeProgressView.setVisibility(View.GONE);
		}
		
		// A null address shows a not-found alert and sends no search.
		if (address == null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(R.string.location_not_found_title);
			builder.setMessage(R.string.location_not_found);
			builder.setNeutralButton(R.string.ok, null);
			builder.show();
		}
		else
		{
			Map<String, String> params = new HashMap<String, String>();
			
			// A center-at suggestion without coordinates gets the geocoded position, is recorded,
			// and locks the field. The center goes on searchCriteria rather than on the criteria
			// passed in, and the listener is told only when the search button is used. A typed
			// location instead puts the center on the passed criteria, which goes straight to the
			// listener.
			if(criteria.getBooleanValue("centerAt") && selectedSearchItem != null)
			{
				if (suggestionAdapter != null)
				{
					selectedSearchItem.setLatitude(address.getLatitude());
					selectedSearchItem.setLongitude(address.getLongitude());
					suggestionAdapter.recordSearch(selectedSearchItem);
				}
				
				this.searchCriteria.setSearchTitle(selectedSearchItem.getQueryText());
				this.searchCriteria.setMapCenterCoordinate(address.getLatitude(), address.getLongitude());
				setSearchFieldState(true, selectedSearchItem);
				
				params.put("SearchType", "google_list");
			}
			else
			{
				criteria.setMapCenterCoordinate(address.getLatitude(), address.getLongitude());
				notifyListenerOfUpdate(criteria);
				
				params.put("SearchType", "google_search");
			}
			
			FlurryAgent.logEvent("SearchBarSearchConducted", params);
		}
        
		// Cleared on every path that reaches here, including not-found.
		selectedSearchItem = null;
		ignoreTextChanges = false;
	}
	
	protected void notifyListenerOfUpdate(FilterCriteria criteria)
	{
		notifyListenerOfUpdate(criteria, null);
	}
	
	protected void notifyListenerOfUpdate(FilterCriteria criteria, SearchItem type)
	{
		notifyListenerOfUpdate(criteria, type, false);
	}
	
	protected void notifyListenerOfUpdate(FilterCriteria criteria, SearchItem type, boolean hideProgressView)
	{
	    // A fragment shown as a dialog closes first. The location field is then emptied, except in
	    // filter-on mode or for a bounded search. A SearchItem type selects the SearchItem
	    // overload; otherwise the three-argument overload gets fromList false and
	    // hideProgressView.
	    if(getShowsDialog())
	    {
	  		dismiss();
	    }
		
		if(locationEditText != null && !isFilterOnMode() && !criteria.isBoundedSearch())
		{
			// don't clear EditText when using filter on mode
	        //  don't clear EditText when doing a bounded/boundary search
			locationEditText.setText("");
		}
		
		if(listener != null)
		{
            if(type != null)
            {
                listener.onSearchCriteriaUpdated(criteria, type);
            }
            else
            {
                listener.onSearchCriteriaUpdated(criteria, false, hideProgressView);
            }
		}
	}
	
	protected void notifyListenerOfCancel()
	{
	    // Closes the dialog form before telling the listener, in the same order as
	    // notifyListenerOfUpdate.
	    if(getShowsDialog())
	    {
	  		dismiss();
	    }
	    
	    if(listener != null)
		{
	        listener.onSearchCriteriaCancelled();
		}
	}
	
	/**
	 * Fetches suggestions for the first query string off the main thread, then replaces the
	 * adapter's suggestions on the main thread. A cancelled task never reaches onPostExecute, so
	 * stale queries are discarded.
	 */
	private class SearchSuggestionTask extends AsyncTask<String, Void, ArrayList<SearchSuggestion>>
	{
		@Override
		protected void onPreExecute()
		{
			
		}
		
		@Override
		protected ArrayList<SearchSuggestion> doInBackground(String... params)
		{
			ArrayList<SearchSuggestion> results = loadSuggestions(params);
			return results;
		}
		
		@Override
		protected void onCancelled()
		{
			
		}
		
		@Override
		protected void onPostExecute(ArrayList<SearchSuggestion> result)
		{
			showSuggestions(result);
		}
		
		protected ArrayList<SearchSuggestion> loadSuggestions(String... params)
		{
			MraHttpApi api = MraHttpApi.getInstance();
			return api.getSearchSuggestions(params[0]);
		}
		
		protected void showSuggestions(ArrayList<SearchSuggestion> suggestions)
		{
			// A null result leaves the current suggestions in place and is only logged.
			if(suggestions != null)
			{
				suggestionAdapter.replaceSuggestions(suggestions);
			}
			else
			{
				Log.e("SearchCriteriaFragment", "ERROR DOWNLOADING QUERY RESULTS");
			}
		}
	}
}
