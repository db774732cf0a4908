/*
 * Runs the main property search screen on both phone and tablet layouts. It extends
 * PropertyMapActivity and acts as the callback target for the many fragments, drawers and views it
 * hosts. Search changes from the menu, the search form, saved searches, favorites and carts all
 * pass through the onSearchCriteriaUpdated overloads. Those end in the four-argument version,
 * which clears the fragment back stack and either searches at once or zooms the map. Secondary
 * screens are pushed and popped through the displayFragment overloads, keyed by FragmentTag. On
 * tablets the same calls often open a dialog or the contact pane instead. Shared state such as
 * filterCriteria, pendingMlsSearch, awaitingSignIn and agentBranded links these paths, and
 * AgentBrandingTask loads agent branding off the main thread.
 */
package com.aldevex.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.adapters.PropertyAdapter;
import com.aldevex.api.AgentFacade;
import com.aldevex.apis.ApiRouter;
import com.aldevex.apis.IMraContact;
import com.aldevex.apis.matrix.MatrixHttpApi;
import com.aldevex.apis.matrix.MatrixService;
import com.aldevex.config.BrandConfig;
import com.aldevex.favorites.FavoritesManager;
import com.aldevex.fragments.AccountFragment;
import com.aldevex.fragments.AddContactFragment;
import com.aldevex.fragments.AgentDetailFragment;
import com.aldevex.fragments.AgentListFragment;
import com.aldevex.fragments.AgentRosterFragment;
import com.aldevex.fragments.AgentRosterSearchFragment;
import com.aldevex.fragments.BaseDialogFragment;
import com.aldevex.fragments.CartsListFragment;
import com.aldevex.fragments.ClusterListFragment;
import com.aldevex.fragments.ContactDetailsFragment;
import com.aldevex.fragments.ContactFragment;
import com.aldevex.fragments.ContactsFragment;
import com.aldevex.fragments.HomeSpotterFragment;
import com.aldevex.fragments.MapLegendFragment;
import com.aldevex.fragments.MortgageCalculatorFragment;
import com.aldevex.fragments.MraMapFragment;
import com.aldevex.fragments.PropertyListFragment;
import com.aldevex.fragments.RegistrationDialogFragment;
import com.aldevex.fragments.SavedSearchesDialogFragment;
import com.aldevex.fragments.SearchCriteriaFragment;
import com.aldevex.fragments.SignInFragment;
import com.aldevex.fragments.VowDialogFragment;
import com.aldevex.fragments.WebFragment;
import com.aldevex.maps.ValueHolder;
import com.aldevex.models.Agent;
import com.aldevex.models.AgentInfo;
import com.aldevex.models.RosterAgent;
import com.aldevex.models.SavedSearch;
import com.aldevex.search.Coordinate;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.HomeOptions;
import com.aldevex.search.IHomeAnnotation;
import com.aldevex.search.SearchCriteriaBuilder;
import com.aldevex.search.SortField;
import com.aldevex.auth.SessionManager;
import com.aldevex.tasks.AddToCartTask;
import com.aldevex.tasks.LoadPropertiesTask;
import com.aldevex.util.AgentUtil;
import com.aldevex.util.DialogUtils;
import com.aldevex.util.EmailIntents;
import com.aldevex.util.MortgageUtils;
import com.aldevex.views.AccountInfoView;
import com.aldevex.views.NavigationMenuView;
import com.aldevex.views.NavigationMenuView.MenuButton;
import com.aldevex.widgets.ContactInfoView;
import com.aldevex.widgets.ContactInfoView.ContactButtonType;
import com.aldevex.widgets.HorizontalSlidingPane;
import com.aldevex.widgets.NavigationBar;
import com.aldevex.widgets.NavigationBar.NavBarButtonType;
import com.aldevex.widgets.PageChangeListener;
import com.aldevex.widgets.PropertyGalleryGridView;
import com.aldevex.widgets.VerticalSlidingPane;
import com.aldevex.widgets.WebImagePager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance serves as the listener for every interface listed here, so callbacks from the
 * search form, contact pane, navigation bar, sign-in and registration screens, carts, roster
 * search and the property list all arrive on this activity and share its fields.
 */
public class PropertyMapMayflowerActivity extends PropertyMapActivity implements 
		PropertyAdapter.OnPropertyActionListener, 
		MraMapFragment.MapToolListener,
		SavedSearchesDialogFragment.SearchCriteriaListener,
		SearchCriteriaFragment.SearchCriteriaListener,
		WebFragment.SaveToListener,
		WebFragment.WebFragmentListener,
		AgentRosterSearchFragment.AgentRosterListener,
		ContactDetailsFragment.ContactDetailsListener,
		AddContactFragment.AddContactListener,
		CartsListFragment.CartsListener,
		AccountFragment.AccountListener,
		ContactsFragment.ContactsListener,
		RegistrationDialogFragment.RegistrationListener,
		SignInFragment.SignInListener,
		MortgageUtils.MortgageCalculatorListener,
		AccountInfoView.AccountInfoListener,
		NavigationMenuView.NavigationMenuListener,
		ContactInfoView.ContactInfoViewListener,
		NavigationBar.NavigationBarListener {

	/**
	 * Fragment references are built in setupFragments on a fresh start, or found again by tag
	 * after recreation. Several, such as webFragment, mortgageCalculatorFragment and
	 * savedSearchesFragment, are replaced with new instances each time their screen is opened, so
	 * a field may point at a fragment that is not currently added.
	 */
	private AgentListFragment agentFragment;
	private SavedSearchesDialogFragment savedSearchesFragment;
	private MapLegendFragment mapLegendFragment;
	private WebFragment webFragment;
	/**
	 * Used only on phones. It is added to R.id.property_web_view inside the overlay pane, where
	 * listing detail pages load, and onBackPressed asks it to go back in its own history before
	 * the overlay closes.
	 */
	private WebFragment propertyWebFragment;
	private ContactDetailsFragment contactDetailsFragment;
	private HomeSpotterFragment homeSpotterFragment;
	private SignInFragment signInFragment;
	private RegistrationDialogFragment registerFragment;
	private AccountFragment myAccountFragment;
	private AddContactFragment addContactFragment;
	private CartsListFragment mlsCartsFragment;
	private ContactsFragment myContactsFragment;
	private MortgageCalculatorFragment mortgageCalculatorFragment;
	
	/**
	 * The roster search, results and details fragments are created on demand by the roster
	 * callbacks, so any of them may be null until the user first reaches that screen.
	 */
	private AgentRosterSearchFragment agentRosterSearchFragment;
	private AgentRosterFragment agentRosterResultsFragment;
	private AgentDetailFragment agentRosterDetailsFragment;
	
	/**
	 * On tablets contactFragment is the contact pane from the layout, and several menu actions
	 * place their fragments inside it through showFragment instead of pushing them on the back
	 * stack.
	 */
	protected SearchCriteriaFragment searchFragment;
	protected ContactFragment contactFragment;
	
	/**
	 * These are the two drawer views of drawerLayout. The right one holds the search form and the
	 * left one holds the contact info view on phones, and the drawer listener and openNavDrawer
	 * compare views against them by reference.
	 */
	protected ViewGroup leftFragmentContainer;
	protected ViewGroup rightFragmentContainer;
	protected DrawerLayout drawerLayout;
	protected NavigationBar navigationBar;
	protected NavigationMenuView navigationMenu;
	private View mapSortButton;

	/**
	 * Stays null on tablets, where cluster contents are shown as a dialog instead, so every use
	 * checks for null.
	 */
	protected HorizontalSlidingPane clusterDrawer;
	
	/**
	 * Set when the Favorites path on phones, or a pushed sign-in screen, is waiting for a login.
	 * After a successful sign-in or registration the user is then taken to the account screen. It
	 * is cleared on completion, on cancel, and when the sign-in button is pressed directly.
	 */
	private boolean awaitingSignIn = false;
	
	/**
	 * Holds the MLS numbers of properties whose marker has been selected. Only the presence of a
	 * key matters, because every value stored is true. getMapMarkerResourceId passes that presence
	 * as the last flag when choosing a marker image.
	 */
	protected HashMap<String, Boolean> savedPropertyMls;
	/**
	 * True from a search that names a specific MLS number until that search completes or fails.
	 * onPropertySearchCompleted uses it to open the listing automatically when exactly one result
	 * comes back.
	 */
	protected boolean pendingMlsSearch;
	/**
	 * When this view is visible, toasts are shown on phones. displayFragment hides it while a
	 * pushed fragment covers the map, and resetDefaultFragment shows it again.
	 */
	protected View statusBar;
	/**
	 * Written by AgentBrandingTask.applyBranding as whether the agent id is not "0". On tablets it
	 * decides whether share-app, carts and contacts open inside the contact pane.
	 */
	protected boolean agentBranded;
	/**
	 * Counts info window clicks that arrive through the ValueHolder overload of
	 * onMarkerInfoWindowClicked.
	 */
	protected int infoWindowClickCount;
	/**
	 * Passed to the list fragment in onCreate before any results are shown.
	 */
	protected SortField sortField;
	
	/**
	 * Set by the pushing overload of displayFragment and refreshed in onBackPressed from the top
	 * of the back stack.
	 */
	private FragmentTag currentFragmentTag;
	
	protected final String logTag = PropertyMapMayflowerActivity.class.getSimpleName();

	// known fragment tags
	private enum FragmentTag {
		/**
		 * Each constant pairs the name used as the fragment tag and back stack entry name with a
		 * string resource for the navigation bar and breadcrumb title. A title of 0 means no title
		 * is set, so displayFragment leaves the bar header unchanged for CLUSTER_LIST, WEB and
		 * similar entries.
		 */
		AGENT("agent", R.string.find_agent),
		AGENT_ROSTER_SEARCH("agentRosterSearch", R.string.agent_search),
		AGENT_ROSTER_RESULTS("agentRosterResults", R.string.agent_roster_results_title),
		AGENT_ROSTER_DETAILS("agentRosterDetails", R.string.agent_roster_results_title),
		BOOK_A_SHOWING("bookAShowing", R.string.book_a_showing),
		CLUSTER_LIST("clusterList", 0),
		CONTACT("contact", R.string.contact),
		CONTACT_DETAILS("contactDetails", R.string.contact),
		HOMESPOTTER("homeSpotter", R.string.homespotter),
		MAP_LEGEND("mapLegend", R.string.more_info),
		MLS_CARTS("mlsCarts", R.string.my_carts),
		MORTGAGE_CALCULATOR("mortgageCalculator", R.string.mortgage_calculator),
		MY_ACCOUNT("myAccount", R.string.my_account_title),
		MY_CONTACTS("myContacts", R.string.my_contacts),
		REGISTER("register", R.string.register),
		SAVED_SEARCHES("savedSearches", R.string.saved_searches),
		SEARCH("search", R.string.search),
		SHARE_APP("shareApp", R.string.share_app),
		SIGN_IN("signIn", R.string.sign_in_title),
		TOUCH_BASE("touchBase", R.string.touch_base_title),
		WEB("web", 0),
		WEB_DISCLOSURE("webDisclosure", R.string.contact_disclosure_title),
		WEB_EULA("webEula", R.string.terms_of_use),
		WEB_PRIVACY("webPrivacy", R.string.contact_privacy_policy),
		WEB_PROPERTY("webProperty", R.string.property_detail_title);

		/**
		 * Reverse lookup from tag name to constant, used by fromString to turn a back stack entry
		 * name back into a FragmentTag.
		 */
		private static final Map<String, FragmentTag> mNameMap = new HashMap<String, FragmentTag>();
		private final String mName;
		private final int mTitle;

		FragmentTag(String name, int title) {
			mName = name;
			mTitle = title;
		}

		public String getName() {
			return mName;
		};

		public int getTitle() {
			return mTitle;
		}

		@Override
		public String toString() {
			return mName;
		}

		/**
		 * Returns null for any name that no constant uses, including the empty string that
		 * getCurrentFragment passes when the back stack is empty. Callers treat null as meaning no
		 * known fragment is on top.
		 */
		public static FragmentTag fromString(String tag) {
			return mNameMap.containsKey(tag) ? mNameMap.get(tag) : null;
		}

		static {
			// This static block runs after the mNameMap initializer because static initializers
			// run in source order. If the block were moved above the field declaration, put would
			// be called on a null map.
			FragmentTag[] tags = values();
			for (FragmentTag tag : tags) {
				mNameMap.put(tag.mName, tag);
			}
		}
	}
	
	/**
	 * Builds the screen after the base class has set up the map, list and overlay. It then checks
	 * location providers and, when restoring, may log in again, reselect HomeSpotter and repeat an
	 * MLS search saved by onSaveInstanceState.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Both setup calls look views up by id. setupNavigationDrawers uses drawerLayout without a
		// null check, so the layout must contain R.id.drawer_layout, while the sort button and
		// navigation bar may be absent.
		setupNavigationDrawers();
		setupMapSortButton();
		
		// The overlay and cluster drawers exist only in the phone layout. On tablets clusterDrawer
		// stays null, and the code that closes or opens it checks for that.
		if (!tabletMode) {
			overlayPane = (HorizontalSlidingPane) findViewById(R.id.property_overlay_drawer);
			clusterDrawer = (HorizontalSlidingPane) findViewById(R.id.property_cluster_drawer);
		}
		
		listFragment.setSortField(sortField);
				
		// This must be created before any marker is drawn, since getMapMarkerResourceId reads it
		// without a null check.
		savedPropertyMls = new HashMap<String, Boolean>();
		
		SharedPreferences settings = getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
		// "0" is the default meaning no agent. checkAgentBranding starts the branding task only
		// when the user is logged in and the id differs from "0".
		String agentId = settings.getString("agentId", "0");
		checkAgentBranding(agentId);
		
		final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// The dialog appears only when both the GPS and network providers are off. It cannot be
		// dismissed by touching outside, and a BadTokenException from a window that cannot show it
		// is swallowed so startup continues.
		if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ) {
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setMessage(getString(R.string.location_disabled)).setCancelable(false).setPositiveButton(getString(R.string.settings_page),
		    		new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
						    final Intent i = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
						    startActivityForResult(i, 0);
						}
					});
		    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
				    dialog.cancel();
				}
			});
		    try {
		    	builder.create().show();
		    } catch (WindowManager.BadTokenException ex) {
		    	// ignored
		    }
		    
		}
		
		if (savedInstanceState != null) {
			
            // backOutTime is always written by onSaveInstanceState. The re-login runs when more
            // than 2 * 60 * 60 * 1000 = 7,200,000 ms (two hours) have passed; for example, saving
            // at time T and restoring at T + 7,200,001 ms triggers it.
            long backOutTime = savedInstanceState.getLong("backOutTime");
            if (System.currentTimeMillis() > backOutTime + 2 * 60 * 60 * 1000) {
            	// The re-login runs only when the brand configuration provides the API root.
            	// Without it the stored session is left untouched whatever the elapsed time.
            	String baseUrl = BrandConfig.getInstance().getString("mraMatrixApiRoot");
            	if (baseUrl != null) {
		            boolean loggedOut = false;
		            String username = settings.getString("username","");
		            String password = prefs.getString("password","");
		            int attempts = 5;
		            int lastAttempt = -1;
		            AgentInfo info = null;
		            String[] versions = null;
		            // The loop allows up to five failed tries. attempts goes down when an exception
		            // is thrown or a call returns null, so the user is logged out only after five
		            // failures in a row.
		            while (!loggedOut && attempts != 0) {
		            	try {
		            		if (lastAttempt != attempts) {
			            		// Each pass builds a new API client, logs in with the stored
			            		// username and password, then fetches versions. A null from either
			            		// call counts as a failed pass just as an exception does.
			            		MatrixHttpApi api = new MatrixHttpApi();
			            		info = api.login(username, password);
			                	versions = MatrixService.getInstance().getVersions();
			            		lastAttempt = attempts;
		            		}
		            		// If we made it here without exceptions, break            		
		            		if (info != null && versions != null) {
		            			break;
		            		}
		            		attempts--;
		            	} catch (Exception e) {
		            		attempts--;
		            		e.printStackTrace();
		            	}
		            }
		            // attempts reaches zero only after the fifth failed try. A successful login
		            // leaves the session as it is.
		            if (attempts == 0) {
		            	SessionManager.getInstance().logout();
		            }
            	}
            }
            // Only the HomeSpotter screen is restored this way. Any other saved name, or none,
            // leaves the navigation menu on its default selection.
            final String visibleFragment = savedInstanceState.getString("visibleFragment");
            if (!TextUtils.isEmpty(visibleFragment)) {
            	if (visibleFragment.equalsIgnoreCase(FragmentTag.HOMESPOTTER.getName())) {
            		if (navigationMenu != null) {
            			navigationMenu.selectMenuButton(MenuButton.Map);
            			// Map is selected first so the menu has a view to come back to.
            			// HomeSpotter is selected in a later message on the main thread, 250 ms
            			// after the first selection.
            			new Handler().postDelayed(new Runnable() {
							
							@Override
							public void run() {
								PropertyMapMayflowerActivity.this.navigationMenu.selectMenuButton(MenuButton.HomeSpotter);
							}
						}, 250);
            		}
            	}
            }
            
            // Phones do not restore the MLS search this way, because onSaveInstanceState writes
            // "mlsSearch" only on tablets.
            if (tabletMode) {
            	FilterCriteria savedSearch = savedInstanceState.getParcelable("mlsSearch");
            	if (savedSearch != null) {
            		searchForProperties(savedSearch);
            	}
            }
            
		}
	}
	
	/**
	 * The adapter is cast to PropertyAdapter, so the list fragment's current view must use that
	 * adapter type. The listener is set again on every start.
	 */
	@Override
	public void onStart() {
		super.onStart();
		((PropertyAdapter) listFragment.getCurrentView().getAdapter()).setActionListener(this);
	}
	
	/**
	 * navigationMenu is assigned only in the tablet branch of setupFragments, so on phones this
	 * call is skipped.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		if (navigationMenu != null) {
			navigationMenu.showAgentInfo();
		}
		
	}
	
	/**
	 * Writes the three keys that onCreate reads back: "visibleFragment" only while HomeSpotter is
	 * added, "mlsSearch" only on tablets during an MLS number search, and "backOutTime" always.
	 */
	@Override
    protected void onSaveInstanceState(Bundle outBundle) {
		super.onSaveInstanceState(outBundle);
		
		// remember this fragment if it's visible for the next activation
		if (homeSpotterFragment != null && homeSpotterFragment.isAdded()) {
			outBundle.putString("visibleFragment", FragmentTag.HOMESPOTTER.getName());
		}
		
		// remember last search if performing an MLS search
		if (tabletMode && filterCriteria != null && !TextUtils.isEmpty(filterCriteria.getMlsNumber())) {
			outBundle.putParcelable("mlsSearch", filterCriteria);
		}
		
        outBundle.putLong("backOutTime", System.currentTimeMillis());
    }
	
	/**
	 * After the base class builds the overlay, this activity becomes the details view's mortgage
	 * calculator listener, so its calculator button reaches onMortgageCalculatorClicked.
	 */
	@Override
	protected void setupPropertyOverlay() {
		super.setupPropertyOverlay();
		if (propertyDetailsView != null) {
			propertyDetailsView.setMortgageCalculatorListener(this);
		}
	}
	
	/**
	 * The bottom sliding pane has anchors 0, 1 and 2. Tapping the handle moves a closed pane to
	 * anchor 1, anchor 1 to anchor 2, and anchor 2 back to anchor 1, so the pane never closes from
	 * a tap.
	 */
	@Override
	protected void setupTabletViews() {
		super.setupTabletViews();
		
		View v = (View) slidingPane;
		final ImageView arrow = (ImageView) v.findViewById(R.id.arrow);
		final View sliderHandle = v.findViewById(R.id.slider_handle);
		
		sliderHandle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!slidingPane.isPaneOpen()) {
					slidingPane.openToAnchor(1);
				} else {
					if (slidingPane.isCurrentAnchor(1)) {
						slidingPane.openToAnchor(2);
					} else if (slidingPane.isCurrentAnchor(2)) {
						slidingPane.openToAnchor(1);
					}
				}
			}
		});

		// Press state and clicks on the pane's handle area are forwarded to sliderHandle, so
		// touches on the pane and on the handle view both go through the click listener above.
		slidingPane.setOnHandleShowPressedListener(new VerticalSlidingPane.OnHandleShowPressedListener() {
			@Override
			public void onHandleShowPressed(MotionEvent event, View v, boolean pressed) {
				sliderHandle.setPressed(pressed);
			}
		});
		slidingPane.setOnHandleClickedListener(new VerticalSlidingPane.OnHandleClickedListener() {
			@Override
			public void onHandleClicked(MotionEvent event, View v) {
				sliderHandle.performClick();
			}
		});
		
		// Position 0 shows the up arrow and position 1 the up-down arrow, both with the horizontal
		// list. Position 2 shows the down arrow and switches the list to a grid. Any other
		// position changes nothing.
		slidingPane.setOnPanePositionChangedListener(new PageChangeListener() {
			@Override
			public void onPageChanged(int position) {
				if (position < 2) {
					int resId = position == 0 ? R.drawable.icon_tab_up : R.drawable.icon_tab_updown;
					arrow.setImageResource(resId);
					listFragment.showHorizontal();
				} else if (position == 2) {
					arrow.setImageResource(R.drawable.icon_tab_down);
					listFragment.showGrid();
				}
			}
		});
	}
	
	/**
	 * Looks up the drawers, the left contact info view on phones and the navigation bar, then sets
	 * the drawer scrim and lock behaviour. The navigation bar is optional, but the drawer layout
	 * is required.
	 */
	protected void setupNavigationDrawers() {
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		rightFragmentContainer = (ViewGroup) findViewById(R.id.right_fragment_container);
		leftFragmentContainer = (ViewGroup) findViewById(R.id.left_fragment_container);
		// tablets keep the contact fragment's view (setupFragments); their left drawer holds none
		if (leftFragmentContainer != null && !tabletMode) {
			contactInfoView = (ContactInfoView) leftFragmentContainer.findViewById(R.id.contact_info_view);
			if (contactInfoView != null) {
				contactInfoView.refreshContent(true);
				contactInfoView.setContactInfoViewListener(this);
			}
		}		
		navigationBar = (NavigationBar) findViewById(R.id.map_header);
		if (navigationBar != null) {
			navigationBar.setVisibility(View.VISIBLE);	// the phone layout, shared with interface 1, holds it hidden
			navigationBar.setNavigationBarListener(this);
			// create the option buttons hidden so they can be shown later
			navigationBar.ensureOptionButton(this, NavigationBar.NavBarButtonType.SwitchMls, false);
			navigationBar.ensureOptionButton(this, NavigationBar.NavBarButtonType.AddContact, false);
			navigationBar.ensureOptionButton(this, NavigationBar.NavBarButtonType.EditContact, false);
			navigationBar.ensureOptionButton(this, NavigationBar.NavBarButtonType.AgentRosterSearch, false);
		}
		
		// use a custom scrim color for the mayflower backgrounds
		drawerLayout.setScrimColor(getResources().getColor(R.color.mayflower_drawer_open_background_color));
		
		// setup the drawer listener
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		// Both drawers start locked closed, so they cannot be swiped open. Once a drawer is opened
		// from code, both unlock. When a drawer closes, only that drawer is locked again.
		drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
			
			@Override
			public void onDrawerOpened(View v) {
				// unlock the drawers
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			}
			@Override
			public void onDrawerClosed(View v) {
				// lock this drawer closed
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, v);
				// hide soft keyboard
				if (v == rightFragmentContainer) {  
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				// hide the property watch hint
				if (leftFragmentContainer != null) {
					if (v == leftFragmentContainer && contactInfoView != null) {
						contactInfoView.hidePropertyWatchHint();
					}
				}
			}
			@Override
			public void onDrawerStateChanged(int arg0) {}
			@Override
			public void onDrawerSlide(View v, float slideOffset) {
				// As the left drawer slides, the offset (0 when closed, 1 when fully open) is
				// passed to the navigation bar to move its icon.
				if (v == leftFragmentContainer) {
					if (navigationBar != null) {
						navigationBar.translateIcon(slideOffset);
					}
				}
			}
		});
	}
	
	/**
	 * The sort button opens the list fragment's sort dialog. Its starting visibility is set from
	 * the current view type, so it shows only in list view, where the draw tool is hidden.
	 */
	private void setupMapSortButton() {
		mapSortButton = findViewById(R.id.btn_map_sort);
		if (mapSortButton != null) {
			mapSortButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listFragment != null) {
	            		listFragment.showSortDialog();
	            	}
				}
			});
			// Passing true here, in list view, shows the sort button and hides the draw tool. In
			// map view the two are swapped.
			toggleDrawAndSortButtons(currentViewType == PropertyViewType.LIST);
		}
	}
	
	/**
	 * Splits on tablet or phone, then on fresh start or recreation. A fresh start creates and adds
	 * fragments. On recreation the FragmentManager brings back fragments that had been added, so
	 * fields are found again by tag, and ones never added are rebuilt. Listeners are set on both
	 * paths because this activity is not reachable from the fragments otherwise.
	 */
	@Override
	protected void setupFragments(Bundle savedInstanceState) {
		super.setupFragments(savedInstanceState);
		
		FragmentManager fm = getSupportFragmentManager();

		if (tabletMode) {
			
			// set up the navigation menu for tablets
			navigationMenu = (NavigationMenuView) findViewById(R.id.navigation_menu);
			navigationMenu.setNavigationMenuListener(this);
			navigationMenu.setVisibility(View.VISIBLE);	// the shared tablet layout holds it and the contact pane hidden for interface 1
			
			if (savedInstanceState == null) {
				// The search form is made through the application's fragment factory by class
				// simple name, not by calling its constructor.
				searchFragment = (SearchCriteriaFragment) BaseApplication.getInstance().createFragment(SearchCriteriaFragment.class.getSimpleName());
				homeSpotterFragment = new HomeSpotterFragment();
				webFragment = new WebFragment();
				webFragment.setLayoutId(R.layout.web);
				mapLegendFragment = new MapLegendFragment();
				// The contact pane comes from the layout by id. It is hidden in the same
				// transaction that adds and shows the search form in the right container.
				contactFragment = (ContactFragment) getSupportFragmentManager().findFragmentById(R.id.contact_fragment);
				
				// add tablet menu fragments
				fm.beginTransaction()
					.add(R.id.right_fragment_container, searchFragment, FragmentTag.SEARCH.getName())
					.show(searchFragment)
					.hide(contactFragment)
					.commit();
			} else {
				// re-attach fragments on tablets
				agentRosterSearchFragment = (AgentRosterSearchFragment) fm.findFragmentByTag(FragmentTag.AGENT_ROSTER_SEARCH.getName());
				if (agentRosterSearchFragment != null) {
					agentRosterSearchFragment.setListener(this);
				}
				agentRosterResultsFragment = (AgentRosterFragment) fm.findFragmentByTag(FragmentTag.AGENT_ROSTER_RESULTS.getName());
				if (agentRosterResultsFragment != null) {
					agentRosterResultsFragment.setAgentRosterListener(this);
					agentRosterResultsFragment.setSearchCriteriaListener(this);
				}
				// Unlike the other lookups, contact details are found under the class's simple
				// name rather than a FragmentTag name.
				contactDetailsFragment = (ContactDetailsFragment) fm.findFragmentByTag(ContactDetailsFragment.class.getSimpleName());
				if (contactDetailsFragment != null) {
					contactDetailsFragment.setContactsListener(this);
				}
				searchFragment = (SearchCriteriaFragment) fm.findFragmentByTag(FragmentTag.SEARCH.getName());
				homeSpotterFragment = (HomeSpotterFragment) fm.findFragmentByTag(FragmentTag.HOMESPOTTER.getName());
				
				contactFragment = (ContactFragment) fm.findFragmentByTag(FragmentTag.CONTACT.getName());
				mapLegendFragment = (MapLegendFragment) fm.findFragmentByTag(FragmentTag.MAP_LEGEND.getName());
				mortgageCalculatorFragment = (MortgageCalculatorFragment) fm.findFragmentByTag(FragmentTag.MORTGAGE_CALCULATOR.getName());
				if (homeSpotterFragment == null) {
					homeSpotterFragment = new HomeSpotterFragment();
				}
				// Tries the EULA tag, then the generic web tag, then builds a new fragment, so
				// webFragment is never null after this branch.
				if (webFragment == null) {
					webFragment = (WebFragment) fm.findFragmentByTag(FragmentTag.WEB_EULA.getName());
				}
				if (webFragment == null) {
					webFragment = (WebFragment) fm.findFragmentByTag(FragmentTag.WEB.getName());
				}
				if (webFragment == null) {
					webFragment = new WebFragment();
					webFragment.setLayoutId(R.layout.web);
				}
			}
			
			// initialize the contact info view
			if (contactFragment != null) {
				((ViewGroup) contactFragment.getView()).getChildAt(0).setVisibility(View.VISIBLE);
				// This requires the contact fragment's view to exist already. Its first child is
				// made visible before the ContactInfoView is taken from it and given this activity
				// as listener.
				contactInfoView = contactFragment.getContactInfoView();
				if (contactInfoView != null) {
					contactInfoView.refreshContent(true);
					contactInfoView.setContactInfoViewListener(this);
				}
			}
		} else {
			// On a fresh phone start, every drawer and pushed screen gets its fragment up front.
			// Only the property web page and the search form are added right away; the rest wait
			// for displayFragment to push them into R.id.map_content.
			if (savedInstanceState == null) {
				searchFragment = (SearchCriteriaFragment) BaseApplication.getInstance().createFragment(SearchCriteriaFragment.class.getSimpleName());
				agentFragment = new AgentListFragment();
				contactDetailsFragment = ContactDetailsFragment.newInstance(true);
				mapLegendFragment = new MapLegendFragment();
				mlsCartsFragment = CartsListFragment.newInstance(true);
				mortgageCalculatorFragment = new MortgageCalculatorFragment();
				myAccountFragment = new AccountFragment();
				myContactsFragment = ContactsFragment.newInstance(true);
				registerFragment = new RegistrationDialogFragment();
				signInFragment = new SignInFragment();
				webFragment = new WebFragment();
				webFragment.setLayoutId(R.layout.web);
				// Uses the web_property layout and is added under WEB_PROPERTY into the overlay's
				// R.id.property_web_view. Phone code then loads listing pages into it and opens
				// the overlay.
				propertyWebFragment = (WebFragment) BaseApplication.getInstance().createFragment(WebFragment.class.getSimpleName());
				propertyWebFragment.setLayoutId(R.layout.web_property);
				
				// set up listeners
				signInFragment.setListener(this);
				mlsCartsFragment.setListener(this);
				myAccountFragment.setListener(this);
				myContactsFragment.setListener(this);
				registerFragment.setRegistrationListener(this);
				
				// add right panel fragments
				fm.beginTransaction()
					.attach(agentFragment)
					.add(R.id.property_web_view, propertyWebFragment, FragmentTag.WEB_PROPERTY.getName())
					.add(R.id.right_fragment_container, searchFragment, FragmentTag.SEARCH.getName())
					.show(propertyWebFragment)
					.show(searchFragment)
					.commit();
			} else {
				// restore fragments as needed
				agentFragment = (AgentListFragment) fm.findFragmentByTag(FragmentTag.AGENT.getName());
				// Each field is read back by its FragmentTag name. searchFragment and
				// propertyWebFragment are not rebuilt if null, because the fresh-start path always
				// adds both.
				agentRosterSearchFragment = (AgentRosterSearchFragment) fm.findFragmentByTag(FragmentTag.AGENT_ROSTER_SEARCH.getName());
				agentRosterResultsFragment = (AgentRosterFragment) fm.findFragmentByTag(FragmentTag.AGENT_ROSTER_RESULTS.getName());
				contactDetailsFragment = (ContactDetailsFragment) fm.findFragmentByTag(FragmentTag.CONTACT_DETAILS.getName());
				mapLegendFragment = (MapLegendFragment) fm.findFragmentByTag(FragmentTag.MAP_LEGEND.getName());
				mlsCartsFragment = (CartsListFragment) fm.findFragmentByTag(FragmentTag.MLS_CARTS.getName());
				mortgageCalculatorFragment = (MortgageCalculatorFragment) fm.findFragmentByTag(FragmentTag.MORTGAGE_CALCULATOR.getName());
				myAccountFragment = (AccountFragment) fm.findFragmentByTag(FragmentTag.MY_ACCOUNT.getName());
				myContactsFragment = (ContactsFragment) fm.findFragmentByTag(FragmentTag.MY_CONTACTS.getName());
				registerFragment = (RegistrationDialogFragment) fm.findFragmentByTag(FragmentTag.REGISTER.getName());
				savedSearchesFragment = (SavedSearchesDialogFragment) fm.findFragmentByTag(FragmentTag.SAVED_SEARCHES.getName());
				searchFragment = (SearchCriteriaFragment) fm.findFragmentByTag(FragmentTag.SEARCH.getName());
				signInFragment = (SignInFragment) fm.findFragmentByTag(FragmentTag.SIGN_IN.getName());
				webFragment = (WebFragment) fm.findFragmentByTag(FragmentTag.WEB.getName());
				propertyWebFragment = (WebFragment) fm.findFragmentByTag(FragmentTag.WEB_PROPERTY.getName());
				
				// fragments that were never added are not restored, so build them again
				if (agentFragment == null) {
					agentFragment = new AgentListFragment();
				}
				if (contactDetailsFragment == null) {
					contactDetailsFragment = ContactDetailsFragment.newInstance(true);
				}
				if (mapLegendFragment == null) {
					mapLegendFragment = new MapLegendFragment();
				}
				if (mlsCartsFragment == null) {
					mlsCartsFragment = CartsListFragment.newInstance(true);
				}
				if (mortgageCalculatorFragment == null) {
					mortgageCalculatorFragment = new MortgageCalculatorFragment();
				}
				if (myAccountFragment == null) {
					myAccountFragment = new AccountFragment();
				}
				if (myContactsFragment == null) {
					myContactsFragment = ContactsFragment.newInstance(true);
				}
				if (registerFragment == null) {
					registerFragment = new RegistrationDialogFragment();
				}
				if (signInFragment == null) {
					signInFragment = new SignInFragment();
				}
				if (webFragment == null) {
					webFragment = new WebFragment();
					webFragment.setLayoutId(R.layout.web);
				}
				
				// set up listeners
				signInFragment.setListener(this);
				// Listeners are set on restored and newly built fragments alike, since these
				// setters are the only link from those fragments back to this activity.
				mlsCartsFragment.setListener(this);
				myAccountFragment.setListener(this);
				myContactsFragment.setListener(this);
				registerFragment.setRegistrationListener(this);
			}

		}

	}
	
	/**
	 * Tablets show results in a horizontal strip inside the bottom sliding pane, while phones use
	 * a vertical list.
	 */
	@Override
	protected PropertyListFragment createPropertyListFragment() {
		return PropertyListFragment.newInstance(tabletMode ? 
				PropertyListFragment.Direction.HORIZONTAL : PropertyListFragment.Direction.VERTICAL, false);
	}
	
	/**
	 * Runs the base handling first, then handles the single-result MLS case. For example, a search
	 * for one MLS number that returns one listing opens it, while two results open nothing.
	 * pendingMlsSearch is cleared in every case so the next search starts fresh.
	 */
	@Override
	public void onPropertySearchCompleted(FilterCriteria payload, List<IHomeAnnotation> results, int searchType) {
		super.onPropertySearchCompleted(payload, results, searchType);
		
		// if searching for a specific MLS # and only one property was returned, display LDP
		if (pendingMlsSearch && results != null && results.size() == 1) {
			final IHomeAnnotation property = results.get(0);
			if (property != null) {

				// Tablets fill the in-place details view starting at image 0. Phones only load the
				// page into the overlay's web fragment and do not open the overlay here.
				if (tabletMode) {
					propertyDetailsView.initializeProperty((HomeAnnotation) property, 0);
				} else {
					propertyWebFragment.loadPage(property);
				}
				
				// auto-select the property in the map
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// Runs 1250 ms later on the main thread. If addMarker returns null,
						// nothing is selected; otherwise the marker goes through the same path as
						// a user tap.
						ValueHolder marker = mapFragment.addMarker(property);
						if (marker != null) {
							mapFragment.setSelectedMarker(marker);
							onMarkerSelected(marker);
						}
					}
				}, 1250);
			}
		}
		
		pendingMlsSearch = false;
	}
	
	/**
	 * After the base error handling, the clear-favorites button is hidden and the pending MLS flag
	 * is cleared, so a later single result is not opened automatically.
	 */
	@Override
	public void onPropertySearchError(FilterCriteria payload, Exception e) {
		super.onPropertySearchError(payload, e);
		
		final View clearFavoritesButton = findViewById(R.id.btn_reset_favorites);
		if (clearFavoritesButton != null) {
			clearFavoritesButton.setVisibility(View.GONE);
		}
		
		pendingMlsSearch = false;
	}
	
	/**
	 * The two buttons are always opposite: true shows the sort button and hides the draw tool,
	 * false does the reverse. Either view may be missing from the layout.
	 */
	@Override
	protected void toggleDrawAndSortButtons(boolean showMapSortButton) {
		if (drawToolButton != null) {
			drawToolButton.setVisibility(showMapSortButton ? View.GONE : View.VISIBLE);
		}
		if (mapSortButton != null) {
			mapSortButton.setVisibility(showMapSortButton ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * A property whose MLS number was selected earlier in this activity passes true as the last
	 * flag, so its marker image can differ from unseen ones.
	 */
	@Override
	protected int getMapMarkerResourceId(IHomeAnnotation property) {
		return property.getMarkerResourceId(this, false, 
				savedPropertyMls.containsKey(property.getMlsNumber()));
	}
	
	/**
	 * On tablets with the bottom pane open, the list scrolls to the selected listing. In every
	 * case the preview bubble is shown and the MLS number is recorded for marker images.
	 */
	@Override
	public void onMarkerSelected(ValueHolder marker) {
		if (mapFragment != null) {
		
			if (tabletMode && 
					slidingPane != null &&
					slidingPane.isPaneOpen()) {
				
				String mls = ((IHomeAnnotation) marker.getValue()).getMlsNumber();
				listFragment.scrollToAnnotation(mls, true);
			}
			
			showPinPreviewBubble(marker);
			savePropertyInfo((IHomeAnnotation) marker.getValue());
		}
	}
	
	protected void savePropertyInfo(IHomeAnnotation property) {
		savedPropertyMls.put(property.getMlsNumber(), true);
	}
	

	/**
	 * On tablets, the first tap on a row in a one-column list selects that row and drops and
	 * selects its marker. A second tap on the selected row, or any tap in a grid with more than
	 * one column, expands the property at the image its pager shows. For example, tapping
	 * unselected position 3 selects it, and tapping 3 again expands it. Phones load the page and
	 * open the overlay.
	 */
	@Override
	public void onListItemClicked(AdapterView<?> parent, View view, IHomeAnnotation property, int pos) {
		if (tabletMode) {
			View imageView = view.findViewById(R.id.property_thumb);
			int selectedImage = 0;
			if (imageView instanceof WebImagePager) {
				selectedImage = ((WebImagePager) imageView).getCurrentImage();
			}
			int columns = 1;
			if (parent instanceof PropertyGalleryGridView) {
				columns = ((PropertyGalleryGridView)parent).getNumColumns();
			}
			mapFragment.hideBalloon();
			if (listFragment.isSelectedIndex(pos) || columns > 1) {
				expandProperty(property, selectedImage, null);
			} else {
				listFragment.selectPosition(pos);
				ValueHolder vh = mapFragment.addMarker(property);
				if (vh != null) {
					mapFragment.setSelectedMarker(vh);
					showPinPreviewBubble(vh);
				}
			}
		} else {
			propertyWebFragment.loadPage(property);
			overlayPane.openFully();
		}
		
	}
	
	/**
	 * && binds tighter than ||, so the test reads as tablet OR (statusBar present AND visible).
	 * Phones therefore get no toasts while a pushed fragment has hidden the status bar.
	 */
	@Override
	protected void showToastMessage(final String message) {
		// only show toasts on tablets or when the status bar is visible
		if (tabletMode || 
				statusBar != null && statusBar.getVisibility() == View.VISIBLE) {
			super.showToastMessage(message);
		}
	}
	
	/**
	 * Dispatches buttons from the contact info view. BrandUpdate and Logout return early and do
	 * their own drawer handling. Every other case reaches the closeDrawers call after the switch.
	 */
	@Override
	public void onContactInfoViewButtonClick(ContactButtonType buttonType) {
		final SharedPreferences settings = getSharedPreferences("APP_PREFS", MODE_PRIVATE);
		
		// Settings is read lazily per case. Only Favorites and MyListings use it here.
		switch (buttonType) {
		case BrandUpdate:
			// hide web view and update agent side nav
			displayFragment(FragmentTag.WEB, false);
			displayFragment(FragmentTag.AGENT, false);
			drawerLayout.openDrawer(leftFragmentContainer);
			return;
		case AgentRoster:
			// A new roster search fragment is built on every press, so earlier search input is not
			// kept.
			agentRosterSearchFragment = AgentRosterSearchFragment.newInstance(true);
			agentRosterSearchFragment.setListener(this);
			displayFragment(FragmentTag.AGENT_ROSTER_SEARCH, true);
			break;
		case BookAShowing:
			// On tablets the page opens in the contact pane. The username is URL-encoded and
			// appended as a query, so a username "a b" gives the base URL followed by
			// "?agentusername=a+b". If encoding throws, the raw base URL plus the parameter name
			// is used. With no configured URL the fragment gets no URL.
			if (tabletMode && contactFragment != null) {
				webFragment = new WebFragment();
				webFragment.setLayoutId(R.layout.book_a_showing);
				String url = brandConfig.getString("mraBookAShowingUrl");
				if (url != null) {
					String username = BaseApplication.getInstance().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE).
							getString("username", "");
					try {
						url = url + "?agentusername=" + URLEncoder.encode(username, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					webFragment.setUrl(url);
				}
	    		contactFragment.onContactInfoViewButtonClick(buttonType);
	    		contactFragment.showFragment(getSupportFragmentManager(), webFragment);	
			} else {
				displayFragment(FragmentTag.BOOK_A_SHOWING, true);
			}
			break;
		case ShareApp:
			// This tablet path needs agentBranded, and it uses contactFragment without a null
			// check. Otherwise the share page is pushed through displayFragment.
			if (tabletMode && agentBranded) {
				webFragment = new WebFragment();
				webFragment.setLayoutId(R.layout.book_a_showing);
				String url = brandConfig.getString("mraShareAppUrl");
				if (url != null) {
					webFragment.setUrl(url);
				}
	    		contactFragment.onContactInfoViewButtonClick(buttonType);
	    		contactFragment.showFragment(getSupportFragmentManager(), webFragment);	
			} else {
				displayFragment(FragmentTag.SHARE_APP, true);
			}
			break;
		case ContactUs:
			if (tabletMode && contactFragment != null) {
				contactFragment.onContactInfoViewButtonClick(buttonType);
			} else {
				// Phones have no contact pane: the contact activity hosts its form.
				startActivity(new Intent(this, ContactActivity.class));
			}
			break;
		case Favorites:
			if (tabletMode && contactFragment != null) {
				contactFragment.onContactInfoViewButtonClick(buttonType);
			} else {
				com.flurry.android.FlurryAgent.logEvent("ViewSavedFavorites");
				// loggedIn is re-read from preferences first. awaitingSignIn is set so that, after
				// a successful login from this path, onSignInSuccessful opens the account screen.
				loggedIn = settings.getBoolean("loggedIn", false);
				awaitingSignIn = !loggedIn;
				displayFragment(loggedIn ? FragmentTag.MY_ACCOUNT : FragmentTag.SIGN_IN, true);
			}
			break;
		case FindAnAgent:
			if (tabletMode && contactFragment != null) {
				contactFragment.onContactInfoViewButtonClick(buttonType);
			} else {
				displayFragment(FragmentTag.AGENT, true);
			}
			break;
		case HomeSpotter:
			com.flurry.android.FlurryAgent.logEvent("HomeSpotterLaunched");
			displayFragment(FragmentTag.HOMESPOTTER, true);
			break;
		// Logs out, clears the contact list and starts the agent login activity, returning before
		// the shared drawer close.
		case Logout:
			SessionManager.getInstance().logout();
			if (myContactsFragment != null) {
				myContactsFragment.resetContacts();
			}
			startAgentLoginActivity();
			return;
		case SavedSearches:
			// Opens with no searches passed in. On tablets it is shown inside the contact pane,
			// and on phones it is pushed under SAVED_SEARCHES.
			savedSearchesFragment = SavedSearchesDialogFragment.newInstance((SavedSearch[]) null);
			savedSearchesFragment.setListener(this);
			if (tabletMode) {
	    		contactFragment.onContactInfoViewButtonClick(buttonType);
	    		contactFragment.showFragment(getSupportFragmentManager(), savedSearchesFragment);
			} else {
				displayFragment(FragmentTag.SAVED_SEARCHES, true);
			}
			break;
		case MortgageCalculator:
			Map<String, String> eventParams = new HashMap<String, String>();
			eventParams.put("OpenedFrom", "MainMenu");
			com.flurry.android.FlurryAgent.logEvent("MortgageCalculatorOpened", eventParams);
			displayFragment(FragmentTag.MORTGAGE_CALCULATOR, true);
			break;
		case MyContacts:
			displayFragment(FragmentTag.MY_CONTACTS, true);
			break;
		case MyListings:
		{
			// The preference key is "mraAgentId" when the brand config sets
			// mraMyListingsUseAgentId, otherwise "username". The criteria are built twice: once
			// for the search and once for the search form.
			String idKey = "username";
			if (brandConfig.getBoolean("mraMyListingsUseAgentId")) {
				idKey = "mraAgentId";
			}
			String username = settings.getString(idKey, "");
			onSearchCriteriaUpdated(SearchCriteriaBuilder.createMyListingsCriteria(username));
			searchFragment.setSearchCriteria(SearchCriteriaBuilder.createMyListingsCriteria(username));
			break;
		}
		case MlsCarts:
			// There are three paths. With MRA enabled, a background task loads the cart's MLS
			// numbers and a "My Carts" search is run. On a branded tablet the carts list opens in
			// the contact pane. Otherwise the carts screen is pushed.
			if (ApiRouter.getInstance().isMraEnabled()) {
				LoadPropertiesTask.LoadCallback callback = new LoadPropertiesTask.LoadCallback() {
					@Override
					public void onPropertiesLoaded(ArrayList<String> mlsNumbers, String carts, boolean canceled) {
						FilterCriteria filter = SearchCriteriaBuilder.createCartCriteria("My Carts", mlsNumbers);
						onSearchCriteriaUpdated(filter);
						if (contactFragment != null) {
							contactFragment.setContactButtonType(ContactButtonType.MyContacts);
						}
					}
				};
				// The callback runs the search with the loaded MLS numbers and switches the tablet
				// contact pane button back to MyContacts. It does not check the canceled flag.
				new LoadPropertiesTask(this, LoadPropertiesTask.Search.Cart, null, callback).execute();
			} else if (tabletMode && agentBranded) {
	    		mlsCartsFragment = CartsListFragment.newInstance(false);
	    		contactFragment.onContactInfoViewButtonClick(buttonType);
	    		contactFragment.showFragment(getSupportFragmentManager(), mlsCartsFragment);
			} else {
	    		displayFragment(FragmentTag.MLS_CARTS, true);
			}
			break;
		case ShowDisclosure:
			displayFragment(FragmentTag.WEB_DISCLOSURE, true);
			break;
		case ShowEula:
			displayFragment(FragmentTag.WEB_EULA, true);
			break;
		case ShowPrivacyPolicy:
			displayFragment(FragmentTag.WEB_PRIVACY, true);
			break;
		case Search:
			if (navigationBar != null) {
				navigationBar.restoreDefault();
			}
			break;
		default:
			break;
		}
		
		// Every case that breaks, rather than returns, closes both drawers here.
		if (drawerLayout != null) {
			drawerLayout.closeDrawers();
		}
	}
	
	/**
	 * Only phones react. The drawers close before HomeSpotter starts.
	 */
	@Override
	public void onHomeSpotterClicked() {
		if (!tabletMode) {
			drawerLayout.closeDrawers();
			displayFragment(FragmentTag.HOMESPOTTER, true);
		}
	}
	
	/**
	 * Unwraps the marker's annotation, handles it like a direct click, then increments the
	 * counter.
	 */
	@Override
	public void onMarkerInfoWindowClicked(ValueHolder vh) {
		onMarkerInfoWindowClicked((IHomeAnnotation) vh.getValue());
		infoWindowClickCount++;
	}
	
	/**
	 * Does nothing for a null property. Clustered markers, when enabled in the brand config, open
	 * a list of their members. Picking a member calls this method again with that member,
	 * dismissing the dialog first on tablets. Single listings go to the base handler on tablets,
	 * or to the overlay web page on phones.
	 */
	@Override
	public void onMarkerInfoWindowClicked(IHomeAnnotation property) {
		if (property != null) {
			if (brandConfig.getBoolean("mraEnableMarkerClusters") && property.isGrouped()) {
				FragmentManager fm = getSupportFragmentManager();
				// An existing cluster list found by tag is reused with the new cluster's
				// annotation. Only a newly built one gets a click listener.
				ClusterListFragment frag = (ClusterListFragment) fm.findFragmentByTag(FragmentTag.CLUSTER_LIST.getName());
				if (frag == null) {
					frag = ClusterListFragment.newInstance(property);
					frag.setClusterItemListener(new ClusterListFragment.ClusterItemListener() {
						@Override
						public void onClusterItemClicked(BaseDialogFragment dialog, IHomeAnnotation property) {
							if (tabletMode && dialog != null) {
								dialog.dismiss();
							}
							onMarkerInfoWindowClicked(property);
						}
					});
				} else {
					frag.setAnnotation(property);
				}
				
				// On tablets the list is a dialog titled by member count; for example, four
				// sub-annotations give "4 properties". On phones it replaces the content of the
				// cluster container and the cluster drawer opens fully.
				if (tabletMode) {
					frag.setDialogTitle(property.getSubAnnotationSize() + " properties");
					frag.setIsAlertDialog(true);
					frag.show(getSupportFragmentManager(), FragmentTag.CLUSTER_LIST.getName());
				} else {
					fm.beginTransaction().replace(R.id.property_cluster_container, frag).commit();
					if (clusterDrawer != null) {
						clusterDrawer.openFully();
					}
				}
			} else if (tabletMode) {
				super.onMarkerInfoWindowClicked(property);
			} else {
				propertyWebFragment.loadPage(property);
				overlayPane.openFully();
			}
		}
	}
	
	/**
	 * The OK button calls displayFragment for WEB with display false. On tablets this dismisses
	 * the web dialog if it is added; on phones it pops the top back stack entry.
	 */
	@Override
	public void onWebLoadError(String error) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.error));
		alert.setMessage(error);
		alert.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				displayFragment(FragmentTag.WEB, false);
			}
		});
		alert.show();
	}
	
	/**
	 * Sets pendingMlsSearch from whether the filter names an MLS number, for example true for a
	 * non-empty number and false for null or "". It then runs a non-silent update.
	 */
	@Override
	public void onSearchCriteriaUpdated(FilterCriteria filter) {
		pendingMlsSearch = !TextUtils.isEmpty(filter.getMlsNumber());
		if (searchFragment != null) {
			searchFragment.setSearchCriteria(filterCriteria);
		}
		onSearchCriteriaUpdated(filter, false);
	}
	
	/**
	 * CURRENT_LOCATION starts location tracking and LISTING marks the next single result for
	 * auto-open. A null item or any other item goes straight to the non-silent update.
	 */
	@Override
	public void onSearchCriteriaUpdated(FilterCriteria filter, HomeOptions.SearchItem search) {
		if (search != null) {
			switch (search) {
			case CURRENT_LOCATION:
				startLocationTracking();
				break;
			case LISTING:
				pendingMlsSearch = true;
				break;
			default:
				break;
			}
		}
		onSearchCriteriaUpdated(filter, false);
	}
	
	/**
	 * Forwards with isFromRefresh false, so only the silent flag controls drawer closing and menu
	 * selection.
	 */
	@Override
	public void onSearchCriteriaUpdated(FilterCriteria filter, boolean silent) {
		onSearchCriteriaUpdated(filter, silent, false);
	}
	
	/**
	 * The final step of every search update. It hides the balloon, closes drawers for user-started
	 * updates, sets the bar title, adjusts tablet controls, clears pushed fragments, stores a
	 * dynamic copy of the filter, and then either searches or zooms to a new location.
	 */
	@Override
	public void onSearchCriteriaUpdated(FilterCriteria filter, boolean silent, boolean isFromRefresh) {
		mapFragment.hideBalloon();
		// close drawers unless the update is silent or a refresh
		if (!silent && !isFromRefresh) {
			closeAllDrawers();
			// the search drawer's Current Location searches around the user, as a GPS category does on interface 1
			if (filter.isMapSearchMode() && filter.getLocationSearchType() == HomeOptions.SearchType.GPS) {
				startLocationTracking();
			}
		}
		
		// The title is the filter's search category, or the default navigation title when that
		// category is empty.
		String title = filter.getSearchCategory();
		if (navigationBar != null) {
			navigationBar.setDefaultTitle(!TextUtils.isEmpty(title) ? title : getString(R.string.navigation_bar_title));
		}
		
		if (tabletMode) {
			View clearFavoritesButton = findViewById(R.id.btn_reset_favorites);
			if (clearFavoritesButton != null) {
				// The button is hidden only when the category is empty and the update is silent.
				// For example, a silent refresh with no category hides it, while a user search
				// with no category shows it.
				clearFavoritesButton.setVisibility(TextUtils.isEmpty(title) && silent ? View.GONE : View.VISIBLE);
			}
			if (navigationMenu != null) {
				if (!silent && !isFromRefresh) {
					navigationMenu.selectMenuButton(MenuButton.Map);
				}
			}
		}
				
		// remove all fragments
		clearFragmentBackStack();

		// The old center is read before filterCriteria is replaced. The replacement is made
		// through createDynamicFilterCriteria rather than by keeping the caller's object.
		final Coordinate oldCoord = filterCriteria.getMapCenterCoordinate();
		final Coordinate newCoord = filter.getMapCenterCoordinate();
		final String city = filter.getLocationSearchCityOrZipCode();
		filterCriteria = FilterCriteria.createDynamicFilterCriteria(filter);

		// perform search right away if no new city location was entered
		if (TextUtils.isEmpty(city) || 
			newCoord == null || 
			newCoord.equals(oldCoord)) {
			searchForProperties(filterCriteria);
		} else {
			
			// zoom the map to the searched location
			if (currentViewType == PropertyViewType.LIST) {
				showPropertyView(PropertyViewType.MAP);
			}
			// The map is zoomed with 0.01 for both extents. The city and center are then cleared
			// on the stored criteria, so they are not used again, and no search is started on this
			// path.
			mapFragment.zoomToBounds(newCoord.getLatitude(), newCoord.getLongitude(), 0.01d, 0.01d);
			filterCriteria.setLocationSearchCityOrZipCode(null);
			filterCriteria.setMapCenterCoordinate(null);
			if (locationTracking) {
				stopLocationTracking();
			}
		}
		
		// keep the search filters in sync unless searching by MLS # or location
		if (!"MLS #".equals(filterCriteria.getSearchCategory()) &&
				!"Enter Address, City Name, or Zip".equals(filterCriteria.getSearchCategory()) &&
				TextUtils.isEmpty(filterCriteria.getMlsNumber())) {
			if (searchFragment != null) {
				searchFragment.setSearchCriteria(filterCriteria);
			}
		}
	}
	
	/**
	 * "0" clears the tablet menu's agent info, and any other id shows a connecting toast. The task
	 * runs in both cases with brandUpdate true, so on phones it ends by running the BrandUpdate
	 * button flow.
	 */
	@Override
	public void onAgentBrandSelected(String agentId) {
		if ("0".equals(agentId)) {
			if (navigationMenu != null) {
				navigationMenu.clearAgentInfo();
			}
		} else {
			showToastMessage("Connecting to your agent...");
		}
		new AgentBrandingTask(agentId).execute();
	}
	
	/**
	 * Handles the tablet navigation menu. One transaction is started up front. Cases that change
	 * fragments commit it, while AgentPicture, MyListings and the fallbacks leave it uncommitted.
	 * Containers are then toggled and all drawers closed, whatever the button.
	 */
	@Override
	public void onNavigationMenuButtonClicked(MenuButton buttonType) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		
		switch (buttonType) {
		case AgentPicture:
			// Opens an email to the stored agent address, which is empty if none is saved.
			SharedPreferences settings = getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
			String agentEmail = settings.getString("agentEmail", "");
			EmailIntents.sendEmail(this, agentEmail);
			break;
		case AgentSearch:
			// Only layouts with a roster container react. The search fragment is created once and
			// reused, and the pane shows it in place of HomeSpotter, the contact pane, the list
			// and the map.
			if (findViewById(R.id.agent_roster_fragment_container) != null) {
				if (agentRosterSearchFragment == null) {
					agentRosterSearchFragment = AgentRosterSearchFragment.newInstance(true);
					agentRosterSearchFragment.setListener(this);
					ft.add(R.id.agent_roster_search_fragment, agentRosterSearchFragment, 
							FragmentTag.AGENT_ROSTER_SEARCH.getName());
				}
				
				ft.remove(homeSpotterFragment)
					.hide(contactFragment)
					.hide(listFragment)
					.hide(mapFragment)
					.replace(R.id.agent_roster_search_fragment, agentRosterSearchFragment, 
							FragmentTag.AGENT_ROSTER_SEARCH.getName())
					.commit();
			}
			
			break;
		case HomeSpotter:
			com.flurry.android.FlurryAgent.logEvent("HomeSpotterLaunched");
			if (homeSpotterFragment == null) {
				homeSpotterFragment = new HomeSpotterFragment();
			}
			// Without a magnetic sensor a message is shown and the menu returns to the view that
			// was shown before HomeSpotter. Otherwise a dismiss-timeout listener is set, and the
			// fragment is added over a hidden map and list unless it is already added.
			if (!DialogUtils.hasMagneticSensor(this)) {
				DialogUtils.showMessage(this, R.string.no_compass_available_title, R.string.no_compass_available_message);
				MenuButton lastMapButton = navigationMenu.getLastViewForHomeSpotter();
				navigationMenu.selectMenuButton(lastMapButton);
			} else {
				// The timeout callback may arrive off the main thread, so the reselection is
				// posted with runOnUiThread. It is skipped when the fragment is hidden.
				homeSpotterFragment.setDismissListener(new HomeSpotterFragment.DismissListener() {
					@Override
					public void onDismissTimeout() {
						PropertyMapMayflowerActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (!homeSpotterFragment.isHidden()) {
									MenuButton lastMapButton = navigationMenu.getLastViewForHomeSpotter();
									navigationMenu.selectMenuButton(lastMapButton);
								}
							}
						});
					}
				});
				if (!homeSpotterFragment.isAdded()) {
					ft.add(R.id.homespotter_container, homeSpotterFragment, FragmentTag.HOMESPOTTER.getName())
						.hide(mapFragment)
						.hide(listFragment)
						.show(homeSpotterFragment)
						.commit();
				}
			}
			break;
		case Map:
			// show/hide fragments
			ft.hide(contactFragment)
			  .remove(homeSpotterFragment)
			  .show(mapFragment);
			// On tablets the list fragment is shown with the map.
			if (tabletMode) {
				ft.show(listFragment);
			}
			ft.commit();
			break;
		case MyAccount:
			// The chain is cumulative: MyAccount sets account mode, then Contact refreshes button
			// visibility, then MyMls refreshes the contact pane and shows it over a hidden map and
			// list.
			contactInfoView.setIsAccount(true);
			// do not break here
		case Contact:
			contactInfoView.refreshButtonVisibility();
			// do not break here
		case MyMls:
			contactFragment.refreshContactInfo();
			ft.hide(mapFragment)
			  .hide(listFragment)
			  .remove(homeSpotterFragment)
			  .show(contactFragment);
			ft.commit();
			break;
		case MyListings:
		{
			SharedPreferences listingSettings = getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
			String idKey = "username";
			if (brandConfig.getBoolean("mraMyListingsUseAgentId")) {
				idKey = "mraAgentId";
			}
			String username = listingSettings.getString(idKey, "");
			onSearchCriteriaUpdated(SearchCriteriaBuilder.createMyListingsCriteria(username));
			searchFragment.setSearchCriteria(SearchCriteriaBuilder.createMyListingsCriteria(username));
			navigationMenu.selectMenuButton(MenuButton.Map);
			break;
		}
		default:
			break;
		}
		
		// The roster container is visible only for AgentSearch, and the main map content only for
		// Map and MyListings. For example, pressing Contact hides both.
		toggleFragmentContainers(buttonType);
		
		closeAllDrawers();
	}
	
	/**
	 * Either container may be missing from the layout, in which case its visibility is not
	 * touched.
	 */
	private void toggleFragmentContainers(MenuButton buttonType) {
		View agentSearchContainer = findViewById(R.id.agent_roster_fragment_container);
		if (agentSearchContainer != null) {
			agentSearchContainer.setVisibility(buttonType == MenuButton.AgentSearch ? 
					View.VISIBLE : View.GONE);
		}
		View mapContainer = findViewById(R.id.main_content);
		if (mapContainer != null) {
			mapContainer.setVisibility(buttonType == MenuButton.Map || buttonType == MenuButton.MyListings ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Toggles the right drawer: it closes both drawers when the right one is open, and otherwise
	 * opens the right one.
	 */
	@Override
	public void onRefineHomeClicked() {
		if (drawerLayout.isDrawerOpen(rightFragmentContainer)) {
			drawerLayout.closeDrawers();
		} else {
			drawerLayout.openDrawer(rightFragmentContainer);
		}
	}
	
	/**
	 * A new web fragment is pushed for the agent's page. Its open-in-browser flag, URL and agent
	 * are set after it is handed to displayFragment.
	 */
	@Override
	public void onAgentSelected(Agent agent) {
		// hide soft keyboard (if it's open)
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = getCurrentFocus();
		if (focus != null) {
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
		
		webFragment = new WebFragment();
		webFragment.setLayoutId(R.layout.web);
		displayFragment(FragmentTag.WEB, true);
		webFragment.setOpenInBrowser(true);
		webFragment.setUrl(agent.getUrl());
		webFragment.setAgent(agent);
	}

	/**
	 * Re-reads loggedIn and the agent id from preferences and re-checks branding. It then routes
	 * to the account screen if a login was awaited; on tablets it refreshes favorites and account
	 * buttons; on phones it pops the sign-in screen. Any open "vow" dialog is dismissed, and the
	 * waiting flag is cleared last.
	 */
	@Override
	public void onSignInSuccessful(String userId, String fullName) {
		SharedPreferences settings = getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
		loggedIn = settings.getBoolean("loggedIn", false);
		
		String agentId = settings.getString("agentId", "0");
		checkAgentBranding(agentId);
		
		if (awaitingSignIn) {
			displayFragment(FragmentTag.MY_ACCOUNT, true);
		} else if (tabletMode) {
			contactFragment.refreshFavorites();
			contactInfoView.setIsAccount(true);
			contactInfoView.refreshButtonVisibility();
		} else {
			displayFragment(FragmentTag.SIGN_IN, false);
			// notify the property web view of the sign in
			propertyWebFragment.onSignInSuccessful(loggedIn);
		}
		
		// dismiss the VOW dialog if it is showing
		VowDialogFragment vowFragment = (VowDialogFragment) 
				getSupportFragmentManager().findFragmentByTag("vow");
		if (vowFragment != null) {
			vowFragment.dismiss();
		}

		awaitingSignIn = false;
	}

	@Override
	public void onSignInButtonClicked() {
		displayFragment(FragmentTag.SIGN_IN, true);
		awaitingSignIn = false;
	}
	
	@Override
	public void onRegisterButtonClicked() {
		displayFragment(FragmentTag.REGISTER, true);
	}
	
	/**
	 * Follows the same steps as a sign-in, with extra branches for a configured VOW request URL
	 * and for brands that require a manual login after registering. In the manual-login case the
	 * sign-in screen is shown and the account screen is not.
	 */
	@Override
	public void onRegistrationSuccessful() {
		SharedPreferences settings = getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
		loggedIn = settings.getBoolean("loggedIn", false);
		
		String agentId = settings.getString("agentId", "0");
		checkAgentBranding(agentId);
		
		// The VOW-restricted fields are cleared only when the brand config has a non-empty
		// mraVowRequestUrl, and the search form is synced afterwards.
		if (!TextUtils.isEmpty(brandConfig.getString("mraVowRequestUrl"))) {
			// clear restricted search fields after VOW registration
			filterCriteria.clearVowRestrictedFields();
			if (searchFragment != null) {
				searchFragment.setSearchCriteria(filterCriteria);
			}
		}
		
		// sign in with new account if manual login is required
		if (brandConfig.getBoolean("mraRequireManualLogin")) {
			if (tabletMode) {
				displayFragment(FragmentTag.SIGN_IN, true);
			} else {
				if (drawerLayout != null) {
					drawerLayout.closeDrawers();
				}
				displayFragment(FragmentTag.REGISTER, false);
				displayFragment(FragmentTag.SIGN_IN, true);
			}
		} else if (awaitingSignIn) {
			displayFragment(FragmentTag.REGISTER, false);
			displayFragment(FragmentTag.MY_ACCOUNT, true);
		} else if (tabletMode) {
			contactFragment.refreshFavorites();
		} else {
			displayFragment(FragmentTag.SIGN_IN, false);
			// notify the property web view of the sign in
			propertyWebFragment.onSignInSuccessful(loggedIn);
		}

		// dismiss the VOW dialog if it is showing
		VowDialogFragment vowFragment = (VowDialogFragment) 
				getSupportFragmentManager().findFragmentByTag("vow");
		if (vowFragment != null) {
			vowFragment.dismiss();
		}
		
		awaitingSignIn = false;
		// A new registration fragment with this listener replaces the used one, so the next
		// registration starts on a fresh screen.
		registerFragment = new RegistrationDialogFragment();
		registerFragment.setRegistrationListener(this);
	}

	/**
	 * Each selected agent gets a new details fragment, which this activity listens to for
	 * searches, and it is pushed under AGENT_ROSTER_DETAILS.
	 */
	@Override
	public void onAgentRosterSelected(RosterAgent agent) {
		agentRosterDetailsFragment = AgentDetailFragment.newInstance(agent, true);
		agentRosterDetailsFragment.setSearchListener(this);
		displayFragment(FragmentTag.AGENT_ROSTER_DETAILS, true);
	}

	/**
	 * A new results fragment is built for every search from the seven fields. Tablets place it in
	 * the results container without a back stack entry, and phones push it.
	 */
	@Override
	public void onAgentRosterSearch(String agentName, String city,
			String zip, String brokerage, String phone, String email, String language) {
		
		agentRosterResultsFragment = AgentRosterFragment.newInstance(agentName, city, zip, 
				brokerage, phone, email, language, true);
		agentRosterResultsFragment.setAgentRosterListener(this);
		agentRosterResultsFragment.setSearchCriteriaListener(this);
		
		if (tabletMode) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.agent_roster_results_fragment, agentRosterResultsFragment, 
					FragmentTag.AGENT_ROSTER_RESULTS.getName());
			ft.commit();
		} else {
			displayFragment(FragmentTag.AGENT_ROSTER_RESULTS, true);
		}
	}

	/**
	 * Removes the results fragment and nulls the field, so a later search builds a fresh one.
	 */
	@Override
	public void onAgentRosterReset() {
		if (agentRosterResultsFragment != null) {
			FragmentManager fm = getSupportFragmentManager();
			fm.beginTransaction()
			  .remove(agentRosterResultsFragment)
			  .commit();
			agentRosterResultsFragment = null;
		}
	}
	
	@Override
	public void onAgentRosterCancel() {
		
	}
	
	/**
	 * Only the tag "contactCartIdButton" is handled. Tablets switch the contact pane to
	 * MyContacts, and phones push the contacts list.
	 */
	@Override
	public void onCartSelected(String tag) {
		if ("contactCartIdButton".equalsIgnoreCase(tag)) {
			com.flurry.android.FlurryAgent.logEvent("SelectViewContactCart");
			if (tabletMode) {
				contactFragment.setContactButtonType(ContactButtonType.MyContacts);
			} else {
				displayFragment(FragmentTag.MY_CONTACTS, true);
			}
		}
	}

	@Override
	public void onError(String message, boolean bigToast) {
		
	}
	
	/**
	 * On tablets an empty add form opens inside the contact pane. On phones the edit activity
	 * starts with request code 11, whose result onActivityResult handles.
	 */
	@Override
	public void onAddContactClicked() {
		if (tabletMode) {
			addContactFragment = AddContactFragment.newInstance(null, null);
			addContactFragment.setListener(this);
			contactFragment.showFragment(getSupportFragmentManager(), addContactFragment);
		} else {
			startActivityForResult(new Intent(PropertyMapMayflowerActivity.this, EditContactActivity.class), 11);
		}
	}
	
	/**
	 * Tablets get a new details fragment in the contact pane each time. Phones reuse one details
	 * fragment and mark it for reload only when switching from a different, non-null id: last "7"
	 * to new "9" reloads, and last null does not. It is pushed only if it is not already visible.
	 */
	@Override
	public void onContactSelected(String clientId) {
		if (tabletMode) {
			contactDetailsFragment = ContactDetailsFragment.newInstance(true);
			contactDetailsFragment.setContactId(clientId);
			contactFragment.showFragment(getSupportFragmentManager(), contactDetailsFragment);
		} else {
			String lastId = contactDetailsFragment.getContactId();
			contactDetailsFragment.setContactId(clientId);
			if (lastId != null && !lastId.equals(clientId)) {
				contactDetailsFragment.setNeedsLoad(true);
			}
			if (!contactDetailsFragment.isVisible()) {
				displayFragment(FragmentTag.CONTACT_DETAILS, true);
			}
		}
	}
	
	@Override
	public void onContactLoaded(String title) {
		if (navigationBar != null) {
			navigationBar.setTitle(title);		
		}
	}

	/**
	 * Like adding a contact, but with the id and contact. The phone extras use the same keys that
	 * onActivityResult reads for request code 11.
	 */
	@Override
	public void onEditContactClicked(String contactId, Parcelable contact) {
		if (tabletMode) {
			addContactFragment = AddContactFragment.newInstance(contactId, contact);
			addContactFragment.setListener(this);
			contactFragment.showFragment(getSupportFragmentManager(), addContactFragment);
		} else {
			Intent intent = new Intent(PropertyMapMayflowerActivity.this, EditContactActivity.class);
		    intent.putExtra("com.aldevex.CONTACT", contact);
		    intent.putExtra("com.aldevex.CONTACT_ID", contactId);
			startActivityForResult(intent, 11);
		}
	}
	
	/**
	 * Searches may be null, as when called from the account screen. Tablets show the list as a
	 * titled dialog, and phones push it.
	 */
	@Override
	public void onSavedSearchesButtonClicked(SavedSearch[] searches) {
		savedSearchesFragment = SavedSearchesDialogFragment.newInstance(searches);
		savedSearchesFragment.setListener(this);
		if (tabletMode) {
			savedSearchesFragment.setIsAlertDialog(true);
			savedSearchesFragment.setDialogTitle("Saved Searches");
			savedSearchesFragment.show(getSupportFragmentManager(), FragmentTag.SAVED_SEARCHES.getName());
		} else {
			displayFragment(FragmentTag.SAVED_SEARCHES, true);
		}
	}
	
	/**
	 * After the tablet pane restores its previous fragment and the contact list reloads, the
	 * result is passed to onActivityResult as request code 11 with RESULT_OK. Tablet edits
	 * therefore share the phone result handling.
	 */
	@Override
	public void onContactEditSuccessful(String id, IMraContact contact, boolean isNew) {
		if (tabletMode) {
			contactFragment.restoreLastFragment(getSupportFragmentManager());
		}
		myContactsFragment.resetContacts();
		myContactsFragment.loadContacts();
		Intent intent = new Intent();
		intent.putExtra("com.aldevex.CONTACT", contact);
		intent.putExtra("com.aldevex.CONTACT_ID", id);
		intent.putExtra("com.aldevex.IS_NEW_CONTACT", isNew);
		onActivityResult(11, Activity.RESULT_OK, intent);
	}

	@Override
	public void onContactDeleteSuccessful() {
		contactFragment.restoreLastFragment(getSupportFragmentManager());
	}
	
	@Override
	public void onContactEditCancelled() {
		contactFragment.restoreLastFragment(getSupportFragmentManager());
	}
	
	@Override
	public void onError(BaseDialogFragment dialog, Exception ex) {
		if (dialog != null) {
			dialog.dismiss();
		}
		showToastMessage("Error: " + ex.getMessage());
	}
	
	/**
	 * Retries the save with the chosen contact and cart, with this activity receiving the task's
	 * callbacks.
	 */
	@Override
	public void onMissMatchClick(String contactId, IHomeAnnotation property, String cartId) {
		new AddToCartTask(this, contactId, property, this)
				.execute(cartId);
	}
	
	/**
	 * The save is refused only when both the alternate and the property uid are empty. For
	 * example, alternate "" and property "P1" still save to the cart.
	 */
	@Override
	public void onCartSelected(BaseDialogFragment dialog, IHomeAnnotation property, String cartId) {
		if (dialog != null) {
			dialog.dismiss();
		}
		if (TextUtils.isEmpty(property.getAlternateUid()) &&
				TextUtils.isEmpty(property.getPropertyUid())) {
			showErrorDialog("There was an unknown error saving to the cart.", false);
		} else {
			new AddToCartTask(this, null, property, this).execute(cartId);
		}
	}

	/**
	 * A null property dismisses the dialog and starts no task.
	 */
	@Override
	public void onContactSelected(BaseDialogFragment dialog, IHomeAnnotation property, String contactId) {
		if (dialog != null) {
			dialog.dismiss();
		}
		if (property != null) {
			new AddToCartTask(this, contactId, property, this).execute();
		}
	}

	public void onSavedSearchError(String error, boolean bigToast) {
		
	}

	@Override
	public void onRegistrationCancelled() {
		if (!tabletMode) {
			displayFragment(FragmentTag.REGISTER, false);
			displayFragment(FragmentTag.SIGN_IN, true);
		}
	}
	
	/**
	 * The nav icon toggles the left drawer and the refine icon toggles the right one;
	 * openNavDrawer closes the other drawer first.
	 */
	@Override
	public void onNavIconPressed() {
		openNavDrawer(true);
	}
		
	@Override
	public void onRefineIconPressed() {
		openNavDrawer(false);
	}

	/**
	 * Any web fragment held in the field is dismissed first. The top back stack entry is then
	 * popped by its tag; with an empty stack getCurrentFragment gives null and displayFragment
	 * does nothing.
	 */
	@Override
	public void onCancelButtonPressed(Fragment fragment) {
		if (webFragment != null) {
			webFragment.dismiss();
		}
		
		// remove fragment from backstack
		displayFragment(getCurrentFragment(), false); 
	}

	/**
	 * Sends the listing's price, tax rate, association dues and MLS number to the calculator as
	 * arguments. A fresh fragment is made when none exists or the current one is already added;
	 * otherwise the idle one is reused.
	 */
	@Override
	public void onMortgageCalculatorClicked(IHomeAnnotation property) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("OpenedFrom", "LDP");
		com.flurry.android.FlurryAgent.logEvent("MortgageCalculatorOpened", params);
		if (mortgageCalculatorFragment == null ||
				mortgageCalculatorFragment.isAdded()) {
			mortgageCalculatorFragment = new MortgageCalculatorFragment();
		}
		Bundle args = mortgageCalculatorFragment.getArguments();
		if (args == null) {
			args = new Bundle();
		}
		args.putInt("propertyPrice", property.getListingPrice());
		args.putDouble("propertyTaxes", 
				MortgageUtils.getPropertyTaxRate(property));
		args.putInt("hoaDues", 
				MortgageUtils.getAssociationDues(property));
		args.putString("mlsNumber", property.getMlsNumber());
		if (mortgageCalculatorFragment.getArguments() != null) {
			mortgageCalculatorFragment.getArguments().putAll(args);
		} else {
			mortgageCalculatorFragment.setArguments(args);
		}
		// Tablets open the MyMls contact pane and select it in the menu. Phones push the
		// calculator with showAlert false, so it is a full screen even where displayFragment would
		// default to a dialog.
		if (tabletMode) {
			onNavigationMenuButtonClicked(MenuButton.MyMls);
			navigationMenu.selectMenuButton(MenuButton.MyMls);
		} else {
			displayFragment(FragmentTag.MORTGAGE_CALCULATOR, true, false);
		}
	}
	
	/**
	 * Pops whatever the back stack names on top; an unknown or empty name pops nothing.
	 */
	@Override
	public void onNavigateBackPressed() {
		// remove current sub fragment
		displayFragment(getCurrentFragment(), false);
	}
	
	/**
	 * One edit-contact intent is prepared before the switch. EditContact fills it and then falls
	 * through to AddContact, so both start the same activity with request code 11, either empty or
	 * with the contact.
	 */
	@Override
	public void onOptionButtonPressed(View buttonView, NavBarButtonType navBarButton) {
		Intent intent = new Intent(PropertyMapMayflowerActivity.this, EditContactActivity.class);
	    
		switch (navBarButton) {
		case EditContact:
			if (contactDetailsFragment != null) {
				IMraContact contact = contactDetailsFragment.getContact();
				intent.putExtra("com.aldevex.CONTACT", contact);
				intent.putExtra("com.aldevex.CONTACT_ID", "" + contact.getId());
			}
		case AddContact:
			startActivityForResult(intent, 11);
			break;
		// The roster search screen is pushed if it is not added, and then the search runs. With no
		// roster fragment yet, nothing happens.
		case AgentRosterSearch:
			if (agentRosterSearchFragment != null) {
				if (!agentRosterSearchFragment.isAdded()) {
					displayFragment(FragmentTag.AGENT_ROSTER_SEARCH, true);
				}
				agentRosterSearchFragment.performSearch();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onSignInCancelled() {
		awaitingSignIn = false;
	}
	
	/**
	 * Same as a click from outside the listing detail page.
	 */
	public void onInfoButtonClick(View v) {
		onInfoButtonClick(v, false);
	}
	
	/**
	 * Clicks on the listing detail page go to the base class. Elsewhere, btn_info shows the map
	 * legend, and any other view shows the MLS info page in a new web fragment, as a dialog on
	 * tablets or pushed with the mls_info title on phones.
	 */
	@Override
	public void onInfoButtonClick(View v, boolean onLdp) {
		if (onLdp) {
			super.onInfoButtonClick(v, true);
		} else {
			if (v.getId() == R.id.btn_info) {
				displayFragment(FragmentTag.MAP_LEGEND, true);
			} else {
				webFragment = new WebFragment();
				webFragment.setLayoutId(R.layout.info_mls);
				
				if (tabletMode) {
					webFragment.show(getSupportFragmentManager(), FragmentTag.WEB.getName());
				} else {
					displayFragment(true, webFragment, FragmentTag.WEB, R.string.mls_info);
				}
			}
		}
	}

	/**
	 * Passes the MLS number as the title. setFavoritePlace uses it as the key for the pending
	 * check.
	 */
	@Override
	public void onFavoriteButtonClick(View v, IHomeAnnotation property) {
		setFavoritePlace(property.getMlsId(), property.getMlsNumber());
	}
	
	/**
	 * Popup menus need API 11 (HONEYCOMB) or later; older devices get a single-choice dialog with
	 * the same options.
	 */
	@Override
	protected void handleSaveToClick(IHomeAnnotation property) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			showSaveToPopupMenu(propertyDetailsView.getSaveToButton());
		} else {
			showSaveToDialogMenu();
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void showSaveToPopupMenu(View v) {
		PopupMenu popup = new PopupMenu(this, v);
		Menu menu = popup.getMenu();
		menu.clear();
		// Item id 1 is "Contact" and appears only when Fusion or Matrix is enabled; id 2 is carts.
		// The click handler maps id 1 to contacts and anything else to carts.
		if (ApiRouter.getInstance().isFusionOrMatrixEnabled()) {
			menu.add(1, 1, 0, "Contact");
		}
		menu.add(1, 2, 0, getResources().getString(R.string.save_to_my_carts));
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				final boolean isContacts = item.getItemId() == 1 ? true : false;
				showOptionDialog(isContacts);
				return false;
			}
		});
	    popup.show();
	}
	
	/**
	 * The labels follow the same rule as the popup, so with Fusion and Matrix off the only entry
	 * is carts. The choice is identified by comparing its label text with "Contact", not by index.
	 */
	protected void showSaveToDialogMenu() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Save To...");
		final String[] labels = ApiRouter.getInstance().isFusionOrMatrixEnabled() ? new String[] {
			"Contact", getResources().getString(R.string.save_to_my_carts) 
		} : new String[] {
			getResources().getString(R.string.save_to_my_carts)
		};
		builder.setSingleChoiceItems(labels, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				final boolean isContacts = labels[which].equals("Contact");
				showOptionDialog(isContacts);
			}
		});
		builder.show();
	}
	
	/**
	 * With MRA enabled and carts chosen, the overlay's listing is added right away with no cart
	 * id. Otherwise a contacts or carts picker opens as a "saveTo" dialog, and the listener below
	 * saves the overlay's listing for the chosen entry.
	 */
	private void showOptionDialog(boolean isContacts) {
		if (ApiRouter.getInstance().isMraEnabled() && !isContacts) {
			new AddToCartTask(this, null, propertyDetailsView.getAnnotation(), this).execute();
		} else {
			String title = String.format("Select a %s...", isContacts ? "Contact" : "Cart");
			// saves the property shown in the overlay to the chosen cart or contact
			final WebFragment.SaveToListener saveToListener = new WebFragment.SaveToListener() {
				// Remembers the picker dialog from the last selection, so onError can dismiss it
				// when the task reports an error without a dialog.
				private BaseDialogFragment lastDialog;

				@Override
				public void onCartSelected(BaseDialogFragment dialog, IHomeAnnotation property, String cartId) {
					lastDialog = dialog;
					if (dialog != null) {
						dialog.dismiss();
					}
					if (propertyDetailsView != null) {
						IHomeAnnotation annotation = propertyDetailsView.getAnnotation();
						// && binds before ||, so the error shows when both uids are empty, or when
						// the cart id is empty. For example, alternate uid "A1" with cart id ""
						// still fails.
						if (TextUtils.isEmpty(annotation.getAlternateUid()) &&
								TextUtils.isEmpty(annotation.getPropertyUid()) || TextUtils.isEmpty(cartId)) {
							showErrorDialog("There was an unknown error saving to the cart.", false);
						} else {
							new AddToCartTask(PropertyMapMayflowerActivity.this, null, annotation, this)
									.execute(cartId);
						}
					}
				}

				@Override
				public void onContactSelected(BaseDialogFragment dialog, IHomeAnnotation property, String contactId) {
					lastDialog = dialog;
					if (dialog != null) {
						dialog.dismiss();
					}
					if (propertyDetailsView != null) {
						HomeAnnotation annotation = propertyDetailsView.getAnnotation();
						new AddToCartTask(PropertyMapMayflowerActivity.this, contactId, annotation, this)
								.execute();
					}
				}

				@Override
				public void onError(BaseDialogFragment dialog, Exception ex) {
					if (dialog != null) {
						dialog.dismiss();
					} else if (lastDialog != null) {
						lastDialog.dismiss();
					}
					showToastMessage("Error: " + ex.getMessage());
				}

				@Override
				public void onMissMatchClick(String contactId, IHomeAnnotation property, String cartId) {
					new AddToCartTask(PropertyMapMayflowerActivity.this, contactId, property, this)
							.execute(cartId);
				}
			};
			// Turns picker choices into listener calls with a null property, since the listener
			// always reads the listing from the overlay.
			WebFragment.SelectionCallback callback = new WebFragment.SelectionCallback() {
				@Override
				public void onCartChosen(BaseDialogFragment dialog, String id) {
					saveToListener.onCartSelected(dialog, null, id);			
				}
				@Override
				public void onContactChosen(BaseDialogFragment dialog, String id) {
					saveToListener.onContactSelected(dialog, null, id);
				}
			};
			
			BaseDialogFragment frag = null;
			if (isContacts) {
				frag = ContactsFragment.newInstance(true);
				((ContactsFragment) frag).setWebListener(callback);
			} else {
				frag = CartsListFragment.newInstance(true);
				((CartsListFragment) frag).setWebListener(callback);
			}
			
			frag.setDialogTitle(title);
			frag.setIsAlertDialog(true);
			frag.show(getSupportFragmentManager(), "saveTo");
		}
	}
	
	/**
	 * Logged-in users toggle the listing: if a change for it is pending it is removed, otherwise
	 * added. The map and list are then redrawn from the current annotations, and the contact pane
	 * is told to refresh favorites. Logged-out users get a message and the sign-in screen.
	 */
	@Override
	protected void setFavoritePlace(int foundId, String title) {
		String statusMessage;
		if (loggedIn) {
			if (FavoritesManager.getInstance().isPending(title)) {
				FavoritesManager.getInstance().removeFavorite(foundId, title);
				statusMessage = "Removing from favorites...";
			} else {
				com.flurry.android.FlurryAgent.logEvent("FavoritedListing");
				FavoritesManager.getInstance().addFavorite(foundId, title);
				statusMessage = "Saving to favorites...";
			}
			// display status message
			showToastMessage(statusMessage);
			updatePropertyMapFragment(annotations);
			updatePropertyListFragment(annotations, true);
			
		    // notify contact fragment that favorites need to be updated
			if (contactFragment != null) {
				contactFragment.setFavoritesNeedUpdate(true);
			}
		} else {
			// show sign in screen
			showToastMessage("You must be logged in to save properties");
			displayFragment(FragmentTag.SIGN_IN, true);
		}
	}
	
	/**
	 * Marks the user logged out, pops the account screen on phones, switches the contact view back
	 * to account mode, then resets or cleans the search and searches again without the signed-in
	 * fields.
	 */
	@Override
	public void onAccountLogoutButtonClicked() {
		loggedIn = false;
		if (!tabletMode) {
			// remove account fragment container from view
			displayFragment(FragmentTag.MY_ACCOUNT, false);
		}
		if (contactInfoView != null) {
			contactInfoView.setIsAccount(true);
			contactInfoView.refreshButtonVisibility();
		}
		
		// reset search if it only included favorites
		if (filterCriteria.isFavoritesOnly()) {
			resetSearch(null);
		}
		
		// clear VOW search data for signed in user
		filterCriteria.clearVowRestrictedFields();
		if (searchFragment != null) {
			searchFragment.setSearchCriteria(filterCriteria);
		}
		searchForProperties();
	}
	
	/**
	 * Pops the account screen, closes drawers and restores the bar. The clear button is shown only
	 * for a favorites-only search. If the draw tool is selected, map search mode is kept on the
	 * favorites search before it runs through the normal update path.
	 */
	@Override
	public void onAccountFavoriteButtonClicked(FilterCriteria favoriteSearch) {
		displayFragment(FragmentTag.MY_ACCOUNT, false);
		drawerLayout.closeDrawers();
		if (navigationBar != null) {
			navigationBar.restoreDefault();	
		}
		View clearFavoritesButton = findViewById(R.id.btn_reset_favorites);
		if (clearFavoritesButton != null) {
			clearFavoritesButton.setVisibility(favoriteSearch.isFavoritesOnly() ? View.VISIBLE : View.GONE);
		}
		if (drawToolButton.isSelected()) {
			favoriteSearch.setMapSearchMode(true);
		}
		onSearchCriteriaUpdated(favoriteSearch);
	}
	
	@Override
	public void onAccountSavedSearchButtonClicked() {
		onSavedSearchesButtonClicked(null);
	}
	
	@Override
	public void onSearchCriteriaCancelled() {
	}
	
	@Override
	public void onContactInfoViewVisibilityChanged(boolean isVisible) {
	}
	
	/**
	 * showAlert follows the device, so tablets get the dialog form of tags that have one and
	 * phones get the pushed form.
	 */
	private boolean displayFragment(FragmentTag tag, boolean display) {
		return displayFragment(tag, display, tabletMode);
	}
	
	/**
	 * Maps each FragmentTag to how it is shown: pushed into R.id.map_content, shown as a dialog,
	 * or placed in the tablet contact pane. display false pops or dismisses. The result tells
	 * onBackPressed whether the tag handled the back press. Tags without a case, such as
	 * TOUCH_BASE and CLUSTER_LIST, return false.
	 */
	private boolean displayFragment(FragmentTag tag, boolean display, boolean showAlert) {
		boolean result = false;
		
		if (tag != null) {
			switch (tag) {
			// Ignores the display flag: the HomeSpotter activity starts and true is returned, even
			// when called to remove.
			case HOMESPOTTER:
				com.flurry.android.FlurryAgent.logEvent("HomeSpotterLaunched");
				startActivity(new Intent(this, HomeSpotterActivity.class));
				result = true;
				break;
			case AGENT:
				result = displayFragment(display, agentFragment, FragmentTag.AGENT, R.string.find_agent);
				break;
			case CONTACT_DETAILS:
				if (navigationBar != null) {
					if (!display) { // went back...update title and reset contacts list
						myContactsFragment.resetContacts();
						myContactsFragment.loadContacts();
						navigationBar.setTitle(getString(R.string.my_contacts));
					}
					// While details are shown, only the edit button is visible; after going back,
					// only the add button is.
					navigationBar.setOptionButtonVisible(NavBarButtonType.AddContact, !display);
					navigationBar.setOptionButtonVisible(NavBarButtonType.EditContact, display);
				}
				result = displayFragment(display, contactDetailsFragment, FragmentTag.CONTACT_DETAILS, R.string.contact);
				break;
			case MAP_LEGEND:
				if (showAlert) {
					if (mapLegendFragment == null) {
						mapLegendFragment = new MapLegendFragment();
					}
					mapLegendFragment.setIsAlertDialog(true);
					mapLegendFragment.setDialogTitle(getString(R.string.more_info));
					if (display) {
						mapLegendFragment.show(getSupportFragmentManager(), FragmentTag.MAP_LEGEND.getName());
					} else {
						// Removal in dialog mode goes through getDialog, so it requires the legend
						// to be showing.
						mapLegendFragment.getDialog().dismiss();
					}
					result = true;
				} else {
					result = displayFragment(display, mapLegendFragment, FragmentTag.MAP_LEGEND, R.string.more_info);
				}
				break;
			case MY_CONTACTS:
				// Tablets open contacts in the contact pane only when agent branded, but return
				// true either way.
				if (tabletMode) {
					if (agentBranded) {
						myContactsFragment = ContactsFragment.newInstance(false);
						contactFragment.showFragment(getSupportFragmentManager(), myContactsFragment);
						contactFragment.onContactInfoViewButtonClick(ContactButtonType.MyContacts);
					}
					result = true;
				} else {
					if (navigationBar != null) {
						navigationBar.setOptionButtonVisible(NavBarButtonType.AddContact, display);
					}
					result = displayFragment(display, myContactsFragment, FragmentTag.MY_CONTACTS, R.string.my_contacts);
				}
				break;
			case WEB:
				// Dialog mode shows the current webFragment, or dismisses it only if it is added.
				// Pushed mode uses the WEB tag with no title.
				if (showAlert) {
					if (display) {
						webFragment.show(getSupportFragmentManager(), FragmentTag.WEB.getName());
					} else if (webFragment.isAdded()) {
						webFragment.dismiss();
					}
					result = true;
				} else {
					result = displayFragment(display, webFragment, FragmentTag.WEB, 0);
				}
				break;
			// A new page fragment is built only when displaying. Removal acts on whatever
			// webFragment currently holds. The separate tag names let getCurrentFragment tell
			// which page is on top.
			case WEB_DISCLOSURE:
				if (display) {
					webFragment = new WebFragment();
					webFragment.setLayoutId(R.layout.web);
					String url = brandConfig.getString("mraDisclosureUrl");
					if (url != null) {
						webFragment.setUrl(url);
					}
				}
				if (showAlert) {
					webFragment.setIsAlertDialog(true);
					webFragment.setDialogTitle(getString(R.string.contact_disclosure_title));
					webFragment.show(getSupportFragmentManager(), FragmentTag.WEB_DISCLOSURE.getName());
					result = true;
				} else {
					result = displayFragment(display, webFragment, FragmentTag.WEB_DISCLOSURE, R.string.contact_disclosure_title);
				}
				break;
			case WEB_EULA:
				if (display) {
					webFragment = new WebFragment();
					webFragment.setLayoutId(R.layout.web);
					String url = brandConfig.getString("EULA");
					if (url != null) {
						webFragment.setUrl(url);
					}
				}
				if (showAlert) {
					webFragment.setIsAlertDialog(true);
					webFragment.setDialogTitle(getString(R.string.contact_eula));
					webFragment.show(getSupportFragmentManager(), FragmentTag.WEB_EULA.getName());
					result = true;
				} else {
					result = displayFragment(display, webFragment, FragmentTag.WEB_EULA, R.string.terms_of_use);
				}
				break;
			case WEB_PRIVACY:
				if (display) {
					webFragment = new WebFragment();
					webFragment.setLayoutId(R.layout.web);
					String url = brandConfig.getString("mraPrivacyPolicyUrl");
					if (url != null) {
						webFragment.setUrl(url);
					}
				}
				// Both the bar's options and the open-in-browser flag follow display, so they are
				// on while the policy is shown and off when it is removed.
				if (navigationBar != null) {
					// hide options button if displaying privacy policy
					navigationBar.setOptionsHidden(display);
				}
				webFragment.setOpenInBrowser(display);
				if (showAlert) {
					webFragment.setIsAlertDialog(true);
					webFragment.setDialogTitle(getString(R.string.contact_privacy_policy));
					webFragment.show(getSupportFragmentManager(), FragmentTag.WEB_PRIVACY.getName());
					result = true;
				} else {
					result = displayFragment(display, webFragment, FragmentTag.WEB_PRIVACY, R.string.contact_privacy_policy);
				}
				break;
			case AGENT_ROSTER_DETAILS:
				// The back header is the agent's name, or the results title when the name is empty
				// or the details are being removed. Title 0 is passed so displayFragment leaves
				// this header in place.
				if (agentRosterDetailsFragment != null) {
					if (navigationBar != null) {
						String header = agentRosterDetailsFragment.getAgentName();
						if (TextUtils.isEmpty(header) || !display) {
							header = getString(R.string.agent_roster_results_title);
						}
						navigationBar.setBackNavigation(header);
					}
					result = displayFragment(display, agentRosterDetailsFragment, FragmentTag.AGENT_ROSTER_DETAILS, 0);
					break;
				}
				// without agent details, fall through to the book a showing page
			case BOOK_A_SHOWING:
				// Builds the same username query URL as the tablet path in
				// onContactInfoViewButtonClick, but shows it as a pushed screen.
				if (display) {
					webFragment = new WebFragment();
					webFragment.setLayoutId(R.layout.web);
					String url = brandConfig.getString("mraBookAShowingUrl");
					if (url != null) {
						String username = BaseApplication.getInstance().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE).
								getString("username", "");
						try {
							url = url + "?agentusername=" + URLEncoder.encode(username, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						webFragment.setUrl(url);
					}
				}
				result = displayFragment(display, webFragment, FragmentTag.BOOK_A_SHOWING, R.string.book_a_showing);
				break;
			case SHARE_APP:
				if (display) {
					webFragment = new WebFragment();
					webFragment.setLayoutId(R.layout.web);
					String url = brandConfig.getString("mraShareAppUrl");
					if (url != null) {
						webFragment.setUrl(url);
					}
				}
				result = displayFragment(display, webFragment, FragmentTag.SHARE_APP, R.string.share_app);
				break;
			// A visible sign-in screen is popped first, so the account screen replaces it rather
			// than sitting above it on the back stack.
			case MY_ACCOUNT:
				if (signInFragment.isVisible()) {
					displayFragment(FragmentTag.SIGN_IN, false);
				}
				result = displayFragment(display, myAccountFragment, FragmentTag.MY_ACCOUNT, R.string.my_account_title);
				break;
			// The dialog form is used only for tablets that are displaying, and it builds a new
			// sign-in fragment each time. Every other call, including tablet removals, pushes or
			// pops the shared fragment.
			case SIGN_IN:
				if (showAlert && display) {
					final SignInFragment frag = SignInFragment.newInstance(false);
					frag.setIsAlertDialog(true);
					frag.setListener(this);
					frag.setDialogTitle(getString(R.string.login));
					frag.show(getSupportFragmentManager(), FragmentTag.SIGN_IN.getName());
					result = true;
				} else {
					// Pushing the screen sets the flag and popping it clears it, so a later
					// successful sign-in knows whether it came from this screen.
					awaitingSignIn = display;
					result = displayFragment(display, signInFragment, FragmentTag.SIGN_IN, R.string.sign_in_title);
				}
				break;
			// Like sign-in: tablets get a new dialog, and everything else pushes or pops the
			// shared registration fragment.
			case REGISTER:
				if (showAlert && display) {
					RegistrationDialogFragment frag = new RegistrationDialogFragment();
					frag.setDialogTitle(getString(R.string.register));
					frag.setRegistrationListener(this);
					frag.setIsAlertDialog(true);
					frag.show(getSupportFragmentManager(), FragmentTag.REGISTER.getName());
					result = true;
				} else {
					if (!display && navigationBar != null) {
						// update nav bar title to previous title if hiding
						navigationBar.setTitle(getString(R.string.sign_in_title));
					}
					result = displayFragment(display, registerFragment, FragmentTag.REGISTER, R.string.register);
				}
				break;
			// The bar's search button is shown while the roster search screen is up.
			case AGENT_ROSTER_SEARCH:
				if (navigationBar != null) {
					navigationBar.setOptionButtonVisible(NavBarButtonType.AgentRosterSearch, display);
				}
				result = displayFragment(display, agentRosterSearchFragment, FragmentTag.AGENT_ROSTER_SEARCH, R.string.agent_search);
				break;
			case AGENT_ROSTER_RESULTS:
				if (navigationBar != null) {
					if (!display) {
						// reset nav bar title when going back from results view
						navigationBar.setTitle(getString(R.string.agent_search));
					}
					// The search button hides while results are pushed and shows again when they
					// are popped, so it is only visible on the search screen.
					navigationBar.setOptionButtonVisible(NavBarButtonType.AgentRosterSearch, !display);
				}
				result = displayFragment(display, agentRosterResultsFragment, FragmentTag.AGENT_ROSTER_RESULTS, R.string.agent_roster_results_title);
				break;
			// The carts fragment is created lazily with this activity as listener. The bar's
			// options are hidden whether showing or removing.
			case MLS_CARTS:
				if (mlsCartsFragment == null) {
					mlsCartsFragment = CartsListFragment.newInstance(true);
					mlsCartsFragment.setListener(this);
				}
				if (navigationBar != null) {
					navigationBar.setOptionsHidden(true);
				}
				result = displayFragment(display, mlsCartsFragment, FragmentTag.MLS_CARTS, R.string.my_carts);
				break;
			// On phones, a back press first closes the calculator's type drop-down if it is open,
			// and returns true without popping. For example, with the drop-down open,
			// hideTypeSwitchIfVisible returns true, isVisible becomes false and the screen stays.
			// A second press pops it.
			case MORTGAGE_CALCULATOR:
				if (tabletMode) {
					if (mortgageCalculatorFragment == null) {
						mortgageCalculatorFragment = new MortgageCalculatorFragment();
					}
					if (contactFragment != null) {
						contactFragment.showFragment(getSupportFragmentManager(), mortgageCalculatorFragment);
						contactFragment.onContactInfoViewButtonClick(ContactButtonType.MortgageCalculator);
						closeOverlayDrawers();
					}
					result = true;
				} else {
					// hide mortgage calculator drop down if currently visible
					boolean isVisible = display;
					if (!display) {
						isVisible = !mortgageCalculatorFragment.hideTypeSwitchIfVisible();
					}
					result = true;
					if (isVisible) {
						result = displayFragment(display, mortgageCalculatorFragment, FragmentTag.MORTGAGE_CALCULATOR, R.string.mortgage_calculator);
					}
				}
				break;
			// Pushes or pops whatever savedSearchesFragment currently holds.
			case SAVED_SEARCHES:
				result = displayFragment(display, savedSearchesFragment, FragmentTag.SAVED_SEARCHES, R.string.saved_searches);
				break;
			default:
				break;
			}
		}
		return result;
	}
	
	/**
	 * Showing replaces the content of R.id.map_content, records a back stack entry named after the
	 * tag with the tag's title as breadcrumb, and locks the drawers. Removing pops one entry at
	 * once and restores either the default UI or the previous entry's title. The result is true
	 * only when a pop happened.
	 */
	private boolean displayFragment(boolean display, Fragment f, FragmentTag tag, int title) {
		boolean result = false;
			
		View landing = findViewById(R.id.map_footer);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		if (display) {
			
			// hide the status bar, overlay drawer and footer if they are visible
			if (statusBar != null && statusBar.getVisibility() == View.VISIBLE) {
				statusBar.setVisibility(View.GONE);
				if (overlayPane != null) {
					overlayPane.setVisibility(View.GONE);
				}
				if (landing != null) {
					landing.setVisibility(View.GONE);
				}
			}
			if (drawerLayout != null) {
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			}
			
			// Only one pushed fragment sits in map_content at a time; earlier ones come back as
			// later entries are popped.
			ft.replace(R.id.map_content, f, tag.getName());
			ft.setBreadCrumbTitle(tag.getTitle());
			ft.addToBackStack(tag.getName());
			
			// Recorded before commit, so the field already names the new screen even though the
			// transaction runs later.
			currentFragmentTag = tag;
			
			if (title != 0 && navigationBar != null) {
				navigationBar.setBackNavigation(getString(title));
			}
			
		} else {
			
			// popBackStackImmediate returns false when the stack is empty, which onBackPressed
			// uses to try drawers and panes next.
			result = fm.popBackStackImmediate();
			
			// restore default UI; header and footer should be present when no fragments are open
			if (fm.getBackStackEntryCount() == 0) {
				resetDefaultFragment();
			} else {
				// Example: with SIGN_IN then REGISTER on the stack, popping REGISTER leaves
				// SIGN_IN on top, and its sign_in_title breadcrumb becomes the bar header.
				FragmentManager.BackStackEntry backStackEntry = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1);
				if (backStackEntry != null) {
					int previousTitle = backStackEntry.getBreadCrumbTitleRes();
					if (previousTitle != 0 && navigationBar != null) {
						navigationBar.setBackNavigation(getString(previousTitle));
					}
				}
				
			}
		}
		ft.commit();
		
		return result;
	}
	
	/**
	 * With no configured touch-base URL nothing happens. Otherwise a touch_base web fragment is
	 * added with no container and recorded on the back stack under TOUCH_BASE.
	 */
	@Override
	protected void handleTouchBaseButtonClick(IHomeAnnotation property) {
		webFragment = new WebFragment();
		webFragment.setLayoutId(R.layout.touch_base);
		String touchBaseUrl = brandConfig.getString("mraTouchbaseUrl");
		if (!TextUtils.isEmpty(touchBaseUrl)) {
			StringBuilder sb = new StringBuilder("");
			String username = BaseApplication.getInstance().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE).
					getString("username", "");
			try {
				username = URLEncoder.encode(username, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Produces the base URL followed by "?mls=" and the listing number, then
			// "&agentusername=" and the encoded username, for example
			// "?mls=123&agentusername=a+b". Only the username is encoded.
			sb.append(touchBaseUrl).append("?mls=").append(property.getMlsNumber()).append("&agentusername=").append(username);
			webFragment.setUrl(sb.toString());
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(webFragment, FragmentTag.TOUCH_BASE.getName());
			ft.addToBackStack(FragmentTag.TOUCH_BASE.getName());
			ft.commit();
		}
	}
	
	/**
	 * Undoes what the pushing overload of displayFragment hides: the status bar, overlay pane and
	 * footer become visible again, and the bar returns to its default state.
	 */
	protected void resetDefaultFragment() {
		if (statusBar != null) {
			statusBar.setVisibility(View.VISIBLE);
		}
		if (navigationBar != null) {
			navigationBar.restoreDefault();
		}
		if (overlayPane != null) {
			overlayPane.setVisibility(View.VISIBLE);
		}
		View landing = findViewById(R.id.map_footer);
		if (landing != null) {
			landing.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * popBackStack with a null name and POP_BACK_STACK_INCLUSIVE removes every entry, but
	 * asynchronously; the default UI is restored right away.
	 */
	protected void clearFragmentBackStack() {
		FragmentManager fm = getSupportFragmentManager();
		fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		resetDefaultFragment();
	}
	
	/**
	 * Resets the filter to defaults, with the last map location and map search mode, syncs and
	 * clears the search form, hides the balloon and favorites button, resets both titles, and
	 * searches. The view argument is not read, so callers pass null.
	 */
	public void resetSearch(View view) {
		filterCriteria.setDefaultValues();
		filterCriteria.setLocationSearchType(HomeOptions.SearchType.LAST_MAP);
		filterCriteria.setMapSearchMode(true);
		searchFragment.setSearchCriteria(filterCriteria);
		searchFragment.resetLocationSearchField();
		
		// hide pin bubble
		mapFragment.hideBalloon();
		
		// clear favorites filter
		View clearFavoritesButton = findViewById(R.id.btn_reset_favorites);
		if (clearFavoritesButton != null) {
			clearFavoritesButton.setVisibility(View.GONE);
		}
		
		// reset navigation bar title
		if (navigationBar != null) {
			navigationBar.setDefaultTitle(getString(R.string.navigation_bar_title));
			navigationBar.setTitle(getString(R.string.navigation_bar_title));
		}
		
		// search using default filter criteria
		searchForProperties();
	}
	
	/**
	 * Opening one side always closes the other first. The chosen side then toggles, so pressing
	 * the same icon twice closes its drawer.
	 */
	private void openNavDrawer(boolean leftSide) {
		if (leftSide) {
			if (drawerLayout.isDrawerOpen(rightFragmentContainer)) {
				drawerLayout.closeDrawer(rightFragmentContainer);
			}
			if (drawerLayout.isDrawerOpen(leftFragmentContainer)) {
				drawerLayout.closeDrawer(leftFragmentContainer);
			} else {
				drawerLayout.openDrawer(leftFragmentContainer);
			}
		} else {
			if (drawerLayout.isDrawerOpen(leftFragmentContainer)) {
				drawerLayout.closeDrawer(leftFragmentContainer);
			}
			if (drawerLayout.isDrawerOpen(rightFragmentContainer)) {
				drawerLayout.closeDrawer(rightFragmentContainer);
			} else {
				drawerLayout.openDrawer(rightFragmentContainer);
			}
		}
	}
	
	/**
	 * Closes both side drawers, then the overlay and cluster panes on phones.
	 */
	protected void closeAllDrawers() {
		if (drawerLayout != null) {
			drawerLayout.closeDrawers();
		}
		closeOverlayDrawers();
	}
	
	/**
	 * Each pane is closed only if it exists and is open, which on tablets leaves clusterDrawer
	 * untouched since it is null.
	 */
	protected void closeOverlayDrawers() {
		if (overlayPane != null && overlayPane.isPaneOpen()) {
			overlayPane.close();
		}
		if (clusterDrawer != null && clusterDrawer.isPaneOpen()) {
			clusterDrawer.close();
		}
	}
	
	/**
	 * Reads the name of the top back stack entry, or "" when the stack is empty. fromString turns
	 * it into a tag, or into null for an empty stack or an unknown name.
	 */
	private FragmentTag getCurrentFragment() {
		String currentName = "";
		FragmentManager fm = getSupportFragmentManager();
		int count = fm.getBackStackEntryCount();
		if (count > 0) {
			FragmentManager.BackStackEntry backStackEntry = fm.getBackStackEntryAt(count - 1);
			if (backStackEntry != null) {
				currentName = backStackEntry.getName();
			}
		}
		return FragmentTag.fromString(currentName);
	}
	
	/**
	 * Tablets send HomeSpotter, or an empty stack whose last view is not Map, back to Map.
	 * Otherwise they close the open drawer or use the default. Phones pop the top fragment first;
	 * if nothing was popped they try, in order, the drawers, the overlay's page history, the
	 * overlay, the cluster drawer, the list-to-map switch and finally the default back.
	 */
	@Override
    public void onBackPressed() {
		if (tabletMode) {
			// && binds tighter than ||: HomeSpotter being added is enough on its own, while the
			// other case needs both an empty back stack and a last view other than Map.
			if (homeSpotterFragment.isAdded() || 
					getSupportFragmentManager().getBackStackEntryCount() == 0 && 
						navigationMenu.getLastViewForHomeSpotter() != MenuButton.Map) {
				navigationMenu.selectMenuButton(NavigationMenuView.MenuButton.Map);
			} else {
				if (drawerLayout != null && drawerLayout.isDrawerOpen(5)) {
					drawerLayout.closeDrawer(5);
				} else {
					super.onBackPressed();
				}
			}
		} else {
	        // remember the current fragment before it is removed
	        currentFragmentTag = getCurrentFragment();
	        Log.v(logTag, "current fragment (being removed): " + currentFragmentTag);
	
	        // pop the current fragment; otherwise close drawers and overlays or go back
	        if (!displayFragment(currentFragmentTag, false)) {
	        	// Drawers are checked only when no known fragment is on top, so a pushed screen is
	        	// popped before any drawer closes.
	        	if (currentFragmentTag == null) {
	        		if (drawerLayout.isDrawerOpen(leftFragmentContainer)) {
	        			drawerLayout.closeDrawer(leftFragmentContainer);
	        			return;
	        		}
	        		if (drawerLayout.isDrawerOpen(rightFragmentContainer)) {
	        			drawerLayout.closeDrawer(rightFragmentContainer);
	        			return;
	        		}
	        	}
	        	
	            // The overlay web page steps back in its own history first. The overlay closes
	            // only when goBack returns false.
	            if (overlayPane.isPaneOpen() && currentFragmentTag == null) {
	            	if (!propertyWebFragment.goBack()) {
	            		overlayPane.close();	
	            	}
	            } else if (clusterDrawer != null && clusterDrawer.isPaneOpen() && currentFragmentTag == null) {
					clusterDrawer.close();
	            } else {
					// This is reached when a known tag was on top but displayFragment returned
					// false; for example, with TOUCH_BASE on top the bar is restored and
					// super.onBackPressed pops that entry. WEB keeps the bar as it is, and
					// REGISTER restores the sign-in title.
					if (navigationBar != null && currentFragmentTag != null) {
						if (!currentFragmentTag.equals(FragmentTag.WEB) &&
								!currentFragmentTag.equals(FragmentTag.REGISTER)) {
							navigationBar.restoreDefault();
						} else if (currentFragmentTag.equals(FragmentTag.REGISTER)) {
							navigationBar.setTitle(getString(R.string.sign_in_title));
						}
					}
					// From list view a back press switches to the map instead of leaving. Only in
					// map view does the default back handling run.
					if (currentViewType == PropertyViewType.LIST) {
						showPropertyView(PropertyViewType.MAP);
					} else {
		        		super.onBackPressed();
		        		
		                // check the top of the back stack again
		                currentFragmentTag = getCurrentFragment();
					}
	            }
	        }
		}
	}

	/**
	 * Empty hook that runs on the task's worker thread after a non-zero agent is refreshed.
	 */
	protected void agentBrandingTaskBackgroundHelper() {}

	/**
	 * Empty hook that runs on the main thread after branding has been applied, for every agent id
	 * including "0".
	 */
	protected void agentBrandingTaskCompleteHelper() {}

	/**
	 * Clears or refreshes the agent off the main thread, then updates branded views on the main
	 * thread. brandUpdate is true for the one-argument constructor, and only then does the phone
	 * path run the BrandUpdate button flow.
	 */
	protected class AgentBrandingTask extends AsyncTask<String, Void, Boolean> {
		String agentId;
		boolean brandUpdate;
		
		public AgentBrandingTask(String agentId) {
			this.agentId = agentId;
			this.brandUpdate = true;
		}
		
		public AgentBrandingTask(String agentId, boolean showMessage) {
			this.agentId = agentId;
			this.brandUpdate = showMessage;
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			return loadBranding(params);
		}
		
		/**
		 * Returns null in every case, so applyBranding always receives null; the outcome is read
		 * from preferences and agentId instead.
		 */
		protected Boolean loadBranding(String...params) {
			
			if ("0".equals(agentId)) {
				new AgentFacade().clearAgent();
			} else {
				new AgentFacade().refreshAgent(agentId);
				agentBrandingTaskBackgroundHelper();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			applyBranding(result);
		}
		
		protected void applyBranding(Boolean result) {
			// agentBranded is set from the id alone, whether or not the refresh succeeded.
			agentBranded = !"0".equals(agentId);
			// handle agent-specific branding...
			if (tabletMode) {
				
				AgentUtil.showAgentFromPreferences(findViewById(R.id.agent_overlay), 
						R.id.agent_overlay_name, R.id.agent_overlay_thumbnail, R.id.agent_overlay_phone, R.id.agent_overlay_email);
				if (propertyDetailsView != null) {
					propertyDetailsView.setupAgentBranding();
				}
				if (navigationMenu != null) {
					navigationMenu.showAgentInfo();
				}
				// update contact info if created
				if (contactFragment != null && contactFragment.isAdded()) {
					contactFragment.refreshFavorites();
					
					// get the agent information from shared preferences
					String name = prefs.getString("agentName", "");
					String cellPhone = prefs.getString("agentCellPhone", "");
					String officePhone = prefs.getString("agentPhoneNumber", "");
					// The office number wins when non-empty. For example, an empty office and a
					// stored cell number give the cell number, and with both empty the agent info
					// gets "".
					String phone = officePhone.length() > 0 ? officePhone : cellPhone;
					
					contactFragment.updateAgentInfo(name, phone);
				}
				
			} else {
				// On phones the contact view is refreshed. When brandUpdate is set, the
				// BrandUpdate flow pops the web and agent screens and opens the left drawer.
				if (contactInfoView != null) {
					contactInfoView.refreshContent(true);
					if (brandUpdate) {
						onContactInfoViewButtonClick(ContactButtonType.BrandUpdate);
					}
				}
			}
			
			agentBrandingTaskCompleteHelper();
		}
	}
	
	/**
	 * Depends on loggedIn already being current; callers either read it from preferences first or
	 * rely on the value the base class holds. agentId must not be null.
	 */
	private void checkAgentBranding(String agentId) {
		if (loggedIn && !agentId.equals("0")) {
			// browse profile to brand header and footer images
			new AgentBrandingTask(agentId, false).execute();
		}
	}
	
	/**
	 * Runs the base handling first, then acts by request code. Code 11 carries contact edits from
	 * this activity's edit screens. Unknown codes with data go to the search form's dialog
	 * handler.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		// A canceled result finishes this activity, while OK repeats the current search.
		case 1:
			if (resultCode == Activity.RESULT_CANCELED) {
				finish();
			} else if (resultCode == Activity.RESULT_OK) {
				searchForProperties();
			} 
			break;
		case 16:
			if (resultCode == Activity.RESULT_OK) {
				// The work is posted as a later main-thread message. It clears pushed screens,
				// replaces the filter with a dynamic copy of the returned criteria and searches;
				// if no criteria came back, nothing changes.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						clearFragmentBackStack();
						FilterCriteria result = data.getParcelableExtra("com.aldevex.FILTER_CRITERIA");
						if (result != null) {
							filterCriteria = FilterCriteria.createDynamicFilterCriteria(result);
							searchForProperties();
						}
					}
				});
			}
			break;
		// Nothing happens without result data. The details fragment is created if missing, here
		// with false unlike the phone setup.
		case 11:
			if (data != null) {
				if (contactDetailsFragment == null) {
					contactDetailsFragment = ContactDetailsFragment.newInstance(false);
				}
				final IMraContact contact = (IMraContact) data.getParcelableExtra("com.aldevex.CONTACT");
				boolean isNew = data.getBooleanExtra("com.aldevex.IS_NEW_CONTACT", false);
				// New contacts refresh the list and, on phones, push the details screen in a
				// posted message. Edited contacts have their details fragment detached and
				// re-attached, so its view is rebuilt with the new data.
				contactDetailsFragment.setContact(contact);
				if (isNew) {
					myContactsFragment.refreshContacts();
					
					// only need to display contact details fragment for new contacts
					if (!tabletMode) {
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								displayFragment(FragmentTag.CONTACT_DETAILS, true);
							};
						});
					}
				} else {
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							getSupportFragmentManager().beginTransaction()
								.detach(contactDetailsFragment)
								.attach(contactDetailsFragment)
								.commit();
						}
					});
				}
			}
			break;
		default:
			// handle dialog fragments that use onActivityResult
            if (data != null) {
                // This local variable shadows the field and is found by the SEARCH tag, so the
                // search form must be added for results with data to reach it.
                SearchCriteriaFragment searchFragment = (SearchCriteriaFragment) getSupportFragmentManager().findFragmentByTag(FragmentTag.SEARCH.getName());
                searchFragment.onDialogActivityResult(requestCode, data);
            }
            break;
		}

	}

}
