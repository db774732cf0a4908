/*
 * Builds an account menu that can be shown as a dialog or embedded: createContentView inflates the
 * layout, fills the welcome line from stored preferences, optionally recolours it with agent
 * branding, and wires the logout, favorites and saved-search buttons. Each button handler first
 * dismisses the fragment when it is shown as a dialog, then reports to the AccountListener given
 * through setListener, if one is set. Logout clears in-memory and stored credentials and login
 * flags before notifying the listener, optionally after a confirmation dialog. The favorites
 * handler hands the listener a ready-built FilterCriteria that lists only favorited properties.
 */
package com.aldevex.fragments;

import com.aldevex.R;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.aldevex.FilterCriteria;
import com.aldevex.config.BrandConfig;
import com.aldevex.favorites.FavoritesManager;
import com.aldevex.favorites.Session;
import com.aldevex.search.HomeOptions;
import com.aldevex.search.PropertyField;
import com.aldevex.search.PropertySearchManager;

public class AccountFragment extends BaseDialogFragment {
    private static final String TAG = AccountFragment.class.getSimpleName();

    /**
     * Assigned in createContentView; bindWelcomeMessage and applyAgentBranding look up views
     * through it, so they work only after inflation.
     */
    protected View rootView;
    /**
     * Optional: every handler null-checks it, so without a listener a button only dismisses the
     * dialog or clears state.
     */
    protected AccountListener listener;

    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.favoritesmenu, container, false);

        // Mode 0 is Context.MODE_PRIVATE; logout writes to the same preferences file.
        SharedPreferences prefs = getActivity().getSharedPreferences("APP_PREFS", 0);
        BrandConfig config = BrandConfig.getInstance();
        bindWelcomeMessage(config, prefs);
        applyAgentBranding(config, prefs);

        Button logoutButton = (Button) rootView.findViewById(R.id.btn_logout);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLogoutClicked(view);
            }
        });

        Button favoritesButton = (Button) rootView.findViewById(R.id.btn_my_favorites);
        favoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFavoritesClicked(view);
            }
        });

        Button savedSearchesButton = (Button) rootView.findViewById(R.id.btn_saved_searches);
        // The button gets a click handler only when the layout contains it and the brand flag is
        // on; otherwise it keeps its layout visibility and does nothing on click.
        if (savedSearchesButton != null && config.getBoolean("mraFavoritesSavedSearchesButton")) {
            if (savedSearchesButton != null) {
                // version 2 should have the saved searches displayed on this screen
                if (config.getInt("mraAppInterfaceVersion") == 2) {
                    View savedSearchButtonLayout = rootView.findViewById(R.id.saved_search_layout);
                    if (savedSearchButtonLayout != null) {
                        savedSearchButtonLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    // For any interface version other than 2, the button itself is made visible
                    // rather than its surrounding layout.
                    savedSearchesButton.setVisibility(View.VISIBLE);
                }

                savedSearchesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onSavedSearchClicked(view);
                    }
                });
            }
        }

        return rootView;
    }

    public void setListener(AccountListener listener) {
        this.listener = listener;
    }

    protected void applyAgentBranding(BrandConfig config, SharedPreferences prefs) {
        // "0" is the fallback when no agent is stored, and it skips branding below.
        String agentId = prefs.getString("agentId", "0");
        View title = rootView.findViewById(R.id.favorites_menu_view);
        if (config.getBoolean("mraUseBrandedAgentForColor") && !agentId.equals("0")) {
            try {
                TextView welcomeMessage = (TextView) rootView.findViewById(R.id.welcome_message);
                // Color.parseColor throws IllegalArgumentException on an empty or malformed
                // string, such as the "" default when no colour was stored; the catch then gives
                // the title view the default background instead.
                int headerColor = Color.parseColor(prefs.getString("agentHeaderColor", ""));
                int textColor = Color.parseColor(prefs.getString("agentTextColor", ""));
                welcomeMessage.setBackgroundColor(headerColor);
                welcomeMessage.setTextColor(textColor);
            } catch (Exception e) {
                title.setBackgroundResource(R.drawable.background);
            }
        }
    }

    protected void bindWelcomeMessage(BrandConfig config, SharedPreferences prefs) {
        TextView welcomeTextView = (TextView) rootView.findViewById(R.id.welcome_message);
        String welcomeText = getString(R.string.welcome);
        // Nothing is set when the layout lacks the view or the welcome string resource is empty.
        if (welcomeTextView != null && !TextUtils.isEmpty(welcomeText)) {
            String field = null;
            // The first-name flag wins: when both flags are on, only "firstName" is read.
            if (config.getBoolean("mraShowFirstNameOnAccountScreen")) {
                field = "firstName";
            } else if (config.getBoolean("mraShowFullNameOnAccountScreen")) {
                field = "fullname";
            }

            if (field != null) {
                String userName = prefs.getString(field, "");
                // Empty names and the literal "null null" leave the greeting as it is; with
                // welcome text "Welcome" and firstName "Sam" the view shows "Welcome, Sam".
                if (!TextUtils.isEmpty(userName) && !userName.equals("null null")) {
                    welcomeText += ", " + userName;
                }
            } else if (welcomeText.equals("Welcome")) {
                // Reached only when neither name flag is on and the resource is exactly "Welcome";
                // any other welcome text is shown unchanged.
                welcomeText = "My Account";
            }

            welcomeTextView.setText(welcomeText);
        }
    }

    protected void onLogoutClicked(View v) {
        // With confirmation on, logout runs only from the positive button; the negative button
        // just closes the dialog.
        if (BrandConfig.getInstance().getBoolean("mraConfirmUserLogout")) {
            AlertDialog.Builder b = new AlertDialog.Builder(getContext());
            b.setTitle(R.string.confirm_logout_title);
            b.setMessage(R.string.confirm_logout_message);

            b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            b.setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    logout();
                }
            });

            b.show();
        } else {
            logout();
        }
    }

    protected void logout() {
        // Session credentials held in memory are cleared here, alongside the stored preferences
        // below.
        Session.CredentialField.EMAIL.setValue(null);
        Session.CredentialField.PASSWORD.setValue(null);

        SharedPreferences prefs = getActivity().getSharedPreferences("APP_PREFS", 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("username", "");
        edit.putString("firstName", "");
        edit.putString("lasstName", "");
        edit.putString("password", "");
        edit.putBoolean("loggedIn", false);
        edit.putBoolean("vowRegistration", false);
        // commit writes synchronously, so the cleared login state is saved before the listener
        // reacts.
        edit.commit();
        FavoritesManager.getInstance().clearPending();

        // Dismiss applies only in dialog mode; when embedded, the fragment stays and the listener
        // decides what to show next.
        if (getShowsDialog()) {
            dismiss();
        }

        if (listener != null) {
            listener.onAccountLogoutButtonClicked();
        }
    }

    protected void onFavoritesClicked(View v) {
        if (getShowsDialog()) {
            dismiss();
        }

        if (listener != null) {
            FilterCriteria myFilter = FilterCriteria.createDynamicFilterCriteria();
            myFilter.setSearchCategory(getString(R.string.category_saved_properties));
            myFilter.setMapSearchMode(false);
            myFilter.setBooleanValue(PropertyField.FAVORITE, true);
            myFilter.setLocationSearchType(HomeOptions.SearchType.LIST);

            // A configured value below 1 falls back to PropertySearchManager's limit: 0 uses
            // getMaxFavoritePlaces(), while 50 is kept as 50.
            int maxResults = BrandConfig.getInstance().getInt("mraPropertyMapMaxFavoritePlaces");
            if (maxResults < 1) {
                maxResults = PropertySearchManager.getMaxFavoritePlaces();
            }
            myFilter.setSearchResultsSize(maxResults);

            listener.onAccountFavoriteButtonClicked(myFilter);
        }
    }

    protected void onSavedSearchClicked(View v) {
        if (getShowsDialog()) {
            dismiss();
        }

        if (listener != null) {
            listener.onAccountSavedSearchButtonClicked();
        }
    }

    /**
     * Implemented by the host to receive the three menu actions; only the favorites action carries
     * data, a prepared filter.
     */
    public interface AccountListener {
        void onAccountFavoriteButtonClicked(FilterCriteria filterCriteria);

        void onAccountSavedSearchButtonClicked();

        void onAccountLogoutButtonClicked();
    }
}
