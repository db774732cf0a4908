/*
 * A tablet search bar that inflates its own layout into itself and forwards button clicks to a
 * registered SearchBarListener. Every listener call checks for null, so clicks before registration
 * do nothing. BrandConfig flags decide whether office labels or a logo are shown, and whether
 * agent-only buttons appear. It also manages an inline search panel (map_search) holding an edit
 * field, through two flags. searchOpen records whether the panel is open. searchToggled becomes
 * true on the first setSearchVisible call and stays true, after which setSearchText leaves the
 * text and styling alone; only the clear button briefly lifts that block.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.config.BrandConfig;
import com.aldevex.util.DrawableUtil;
import com.aldevex.util.MlsManager;

public class SearchBar extends RelativeLayout {

    /**
     * True while the inline panel is shown; the search button only opens the panel when this is
     * false.
     */
    private boolean searchOpen = false;
    /**
     * Once set by setSearchVisible it stays true, except for the short reset inside the clear
     * button handler.
     */
    private boolean searchToggled = false;
    private SearchBarListener searchBarListener;
    private EditText searchEditField;

    public SearchBar(final Context context) {
        super(context);
        this.setupViews(context);
    }

    public SearchBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.setupViews(context);
    }

    public SearchBar(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.setupViews(context);
    }

    private void setupViews(final Context context) {
        // In edit mode nothing is inflated, so searchEditField stays null and the methods that use
        // it cannot run there.
        if (!isInEditMode()) {
            LayoutInflater inflater = LayoutInflater.from(context);
            inflater.inflate(R.layout.property_map_tablet_bar, this, true);

            BrandConfig appConfig = BrandConfig.getInstance();
            int defaultTextColor = context.getResources().getColor(R.color.default_title_text_color);

            // When MLS switching is on, office labels are filled in; otherwise the logo view gets
            // the branded background.
            if (appConfig.getBoolean("mraMlsSwitchingEnabled")) {
                MlsManager mlsManager = MlsManager.getInstance();
                TextView officeName = (TextView) findViewById(R.id.search_bar_office_name);
                // The name label gets the current MLS name, but only when the current office
                // address is non-empty.
                if (officeName != null && !TextUtils.isEmpty(mlsManager.getCurrentOfficeAddress())) {
                    officeName.setText(mlsManager.getCurrentMlsName());
                }
                TextView officeAddress = (TextView) findViewById(R.id.search_bar_office_address);
                // Both parts must be non-empty; they are joined with a comma, so "A" and "B" show
                // as "A, B".
                if (officeAddress != null && !TextUtils.isEmpty(mlsManager.getCurrentOfficeAddress()) && !TextUtils.isEmpty(mlsManager.getCurrentOfficeCityStateZip())) {
                    officeAddress.setText(mlsManager.getCurrentOfficeAddress() + ", " + mlsManager.getCurrentOfficeCityStateZip());
                }
            } else {
                View tvLogo = findViewById(R.id.tablet_bar_logo);
                if (tvLogo != null) {
                    // If the logo drawable can't be loaded, the RuntimeException is logged and the
                    // background given in the layout stays.
                    try {
                        // try to apply custom logo resource; else keep the layout's default background
                        tvLogo.setBackgroundResource(R.drawable.logo_search_bar);
                    } catch (RuntimeException ex) {
                        Log.e("SearchBar", "Unable to find R.drawable.logo_search_bar resource, using default android:background resource");
                    }
                }
            }

            View btnTabletHomeSpotter = findViewById(R.id.btn_tablet_home_spotter);
            if (btnTabletHomeSpotter != null)
            {
                btnTabletHomeSpotter.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View view) {
                        if (searchBarListener != null)
                        {
                            searchBarListener.onHomeSpotterClicked();
                        }
                    }
                });
            }

            View btnRefineHome = findViewById(R.id.btn_tablet_refine);
            if (btnRefineHome != null) {
                btnRefineHome.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        if (searchBarListener != null) {
                            searchBarListener.onRefineHomeClicked();
                        }
                    }
                });

                // Text color and icon tint use the same default title color; the tinted refine
                // icon is placed on the left and has no other compound drawables.
                if (btnRefineHome instanceof TextView) {
                    ((TextView) btnRefineHome).setTextColor(defaultTextColor);

                    Drawable tintedDrawable = DrawableUtil.loadTintedDrawable(context, R.drawable.ic_refine_search_bar, defaultTextColor);
                    ((TextView) btnRefineHome).setCompoundDrawablesWithIntrinsicBounds(tintedDrawable, null, null, null);
                }
            }

            View btnYourAccount = findViewById(R.id.btn_tablet_my_account);
            if (btnYourAccount != null) {
                btnYourAccount.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        if (searchBarListener != null) {
                            searchBarListener.onYourAccountClicked();
                        }
                    }
                });
            }

            // set on click lister for the MLS picker button
            View btnMlsPicker = findViewById(R.id.btn_tablet_mls_picker);
            if (btnMlsPicker != null) {
                btnMlsPicker.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        if (searchBarListener != null) {
                            searchBarListener.onSwitchMlsClicked(v);
                        }
                    }
                });
            }

            View btnSearch = findViewById(R.id.btn_tablet_search);
            if (btnSearch != null) {
                btnSearch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // This button only opens the panel; closing goes through the close button
                        // and setSearchVisible(false).
                        if (!searchOpen) {
                            setSearchVisible(true);
                        }
                    }
                });

                // The icon is set only on an ImageView, using a BrandConfig state drawable built
                // from the normal and selected search icons and the default text color.
                if (btnSearch instanceof ImageView) {
                    Drawable stateDrawable = appConfig.createStateDrawable(context, R.drawable.ic_search_normal, R.drawable.ic_search_selected, defaultTextColor);
                    ((ImageView) btnSearch).setImageDrawable(stateDrawable);
                }
            }

            ImageButton clearSearchBtn = (ImageButton) findViewById(R.id.search_text_clear_button);
            if (clearSearchBtn != null) {
                clearSearchBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // setSearchText does nothing while searchToggled is true, so the flag is
                        // cleared for this one call and then restored. Passing true puts back the
                        // enabled background, the enabled styling and the visible refine button.
                        boolean toggled = searchToggled;
                        searchToggled = false;
                        setSearchText("", true);
                        searchToggled = toggled;
                        if (searchBarListener != null) {
                            searchBarListener.onSearchCleared();
                        }
                    }
                });
                clearSearchBtn.setImageDrawable(getResources().getDrawable(R.drawable.edit_text_clear_button));
            }

            View closeSearchBtn = findViewById(R.id.search_text_close_button);
            if (closeSearchBtn != null) {
                closeSearchBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // The listener hears about the clear before the panel closes.
                        // setSearchVisible(false) then hides the keyboard and empties the field.
                        if (searchBarListener != null) {
                            searchBarListener.onSearchCleared();
                        }

                        setSearchVisible(false);
                    }
                });
            }

            // The My Listings button appears only for agent-only access. The logout button also
            // needs minimal MLS views enabled. Both stay at their layout visibility otherwise.
            if (appConfig.getBoolean("mraAgentAccessOnly")) {
                // my listings button
                View myListingsButton = findViewById(R.id.btn_my_listings);
                if (myListingsButton != null) {
                    myListingsButton.setVisibility(View.VISIBLE);
                    myListingsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            if (searchBarListener != null) {
                                searchBarListener.onMyListingsClicked();
                            }
                        }
                    });
                }

                // logout button - only with minimal MLS views
                View logoutButton = findViewById(R.id.btn_logout);
                if (logoutButton != null && appConfig.getBoolean("mraUseMinimalMlsViews")) {
                    logoutButton.setVisibility(View.VISIBLE);
                    logoutButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            if (searchBarListener != null) {
                                searchBarListener.onLogoutClicked();
                            }
                        }
                    });
                }
            }

            // setup location search edit text and keyboard
            this.searchEditField = (EditText) findViewById(R.id.location_search_edit_field);

            // The edit field is used without a null check here, in isSearchDisabled and in
            // setSearchText, so the layout must contain it.
            this.searchEditField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event) {
                    // Every editor action is forwarded with its actionId and clears focus. The
                    // event is consumed only when a listener exists; otherwise it returns false so
                    // default handling applies.
                    boolean handled = false;
                    if (searchBarListener != null) {
                        searchBarListener.onSearchTextChanged(view, actionId);
                        searchEditField.clearFocus();
                        handled = true; //consume event
                    }
                    return handled;
                }

            });

            // The initial open state is taken from the edit field's isShown at setup time, not
            // from map_search.
            searchOpen = searchEditField.isShown();
        }
    }

    /**
     * Register a callback to be invoked when Search Bar actions have occurred
     *
     * @param searchBarListener The callback that will run
     */
    public void setSearchBarListener(final SearchBarListener searchBarListener) {
        this.searchBarListener = searchBarListener;
    }

    /**
     * Indicates if search has been disabled/enabled
     *
     * @return boolean
     */
    public boolean isSearchDisabled() {
        // "Disabled" means the edit field is not enabled, which updateEditFieldState(false) sets.
        return !searchEditField.isEnabled();
    }

    public void setHidden(final boolean hidden) {
        // GONE rather than INVISIBLE, so a hidden bar takes no layout space.
        setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    public void setSearchText(final String value, final boolean searchEnabled) {

        // The map_search, refine and clear button views are used without null checks, so all must
        // exist in the layout. For example, with searchEnabled false the field shows the
        // saved-search background and the tablet clear icon, the field is disabled, and the refine
        // button goes INVISIBLE, keeping its space.
        if (!searchToggled) {
            View btnRefineHome = findViewById(R.id.btn_tablet_refine);
            ImageButton clearBtn = (ImageButton) findViewById(R.id.search_text_clear_button);

            int mapSearchBg = searchEnabled ? R.drawable.property_map_search_bg : R.drawable.property_map_saved_search_bg;
            int clearIcon = searchEnabled ? R.drawable.edit_text_clear_button : R.drawable.tablet_search_clear_button;

            findViewById(R.id.map_search).setBackgroundResource(mapSearchBg);
            searchEditField.setText(value);

            updateEditFieldState(searchEnabled);

            clearBtn.setImageDrawable(getResources().getDrawable(clearIcon));
            btnRefineHome.setVisibility(searchEnabled ? View.VISIBLE : View.INVISIBLE);


        }
    }

    private void updateEditFieldState(final boolean searchEnabled) {
        // When disabled, the field gets the disabled text color, no left icon (resource 0),
        // TYPE_NULL input, and no focus by touch or keyboard, so no soft keyboard can open for it.
        searchEditField.setTextColor(getResources().getColor(searchEnabled ? R.color.map_location_search_edit_text_color : R.color.map_location_search_disabled_text_color));
        searchEditField.setCompoundDrawablesWithIntrinsicBounds(searchEnabled ? R.drawable.search_field_icon : 0, 0, 0, 0);
        searchEditField.setEnabled(searchEnabled);
        searchEditField.setInputType(searchEnabled ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_NULL);
        searchEditField.setFocusableInTouchMode(searchEnabled);
        searchEditField.setFocusable(searchEnabled);
    }

    /**
     * Set the visibility state of the inline search panel; hiding it also
     * dismisses the keyboard and clears the search text
     *
     * @param visible True to show the search bar
     */
    private void setSearchVisible(final boolean visible) {

        // toggle search visibility
        View mapSearch = findViewById(R.id.map_search);
        // The panel view is optional here, unlike in setSearchText.
        if (mapSearch != null) {
            mapSearch.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        // clear search text if we're closing search
        if (!visible) {
            // The keyboard is dismissed using the edit field's window token before the text is
            // emptied.
            InputMethodManager inputMgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMgr.hideSoftInputFromWindow(searchEditField.getWindowToken(), 0);
            searchEditField.setText("");
        }

        searchOpen = visible;
        // Set on both open and close, so from now on setSearchText is blocked.
        searchToggled = true;
    }

    /**
     * The callback interface used to indicate user actions within the SearchBar
     */
    public interface SearchBarListener {
        /**
         * Called on each editor action from the search field, with the view and its actionId.
         */
        void onSearchTextChanged(TextView view, int actionId);

        /**
         * Fired from both the clear and close buttons.
         */
        void onSearchCleared();

        void onRefineHomeClicked();

        void onHomeSpotterClicked();

        void onYourAccountClicked();

        void onMyListingsClicked();

        void onLogoutClicked();

        /**
         * Receives the clicked picker view.
         */
        void onSwitchMlsClicked(View clickedView);
    }

}
