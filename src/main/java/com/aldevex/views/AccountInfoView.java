/*
 * Builds an account panel that shows either a login/register section or a signed-in user's name
 * and email, together with a grid of favorite properties. Button taps and grid taps all go to one
 * AccountInfoListener, so they have no effect until the host calls setAccountInfoListener. The
 * favorites grid fills lazily: setFavorites rebuilds its contents only while favoritesNeedUpdate
 * is true, and resetFavorites or logout set it back to true so the next call reloads. Logout
 * clears stored preferences and session credentials, then switches back to the login section.
 */
package com.aldevex.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.adapters.PropertyAdapter;
import com.aldevex.config.BrandConfig;
import com.aldevex.favorites.FavoritesManager;
import com.aldevex.favorites.Session;
import com.aldevex.maps.ValueHolder;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.IHomeAnnotation;
import com.aldevex.widgets.PropertyGalleryGridView;

import java.util.ArrayList;
import java.util.List;

public class AccountInfoView extends RelativeLayout {
    private View loginOrRegisterView;
    private View userInfoView;
    private PropertyGalleryGridView favoritesGrid;
    private AccountInfoListener listener;
    private PropertyAdapter favoritesAdapter;
    /**
     * Starts true so the first setFavorites call populates the grid; it is cleared after each load
     * and set again by resetFavorites.
     */
    private boolean favoritesNeedUpdate = true;

	public AccountInfoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	public AccountInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public AccountInfoView(Context context) {
		super(context);
		initViews(context);
	}

	/**
	 * Called by every constructor; inflates account_info into this layout and wires each child
	 * that findViewById finds, skipping any the layout lacks.
	 */
	private void initViews(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.account_info, this, true);
        userInfoView = findViewById(R.id.user_info);
        loginOrRegisterView = findViewById(R.id.login_or_register);

		favoritesGrid = (PropertyGalleryGridView) findViewById(R.id.favorites_grid);
		if (favoritesGrid != null) {
			// One column on screens whose shorter side is under 720dp in portrait, two otherwise.
			int numColumns = isTabletLayout(context) ? 1 : 2;
			favoritesGrid.setNumColumns(numColumns);
			// Each tap wraps the tapped annotation in an anonymous ValueHolder subclass and hands
			// it to the listener; taps made before a listener is set are ignored.
			favoritesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if (listener != null) {
						final IHomeAnnotation ann = (IHomeAnnotation) parent
								.getItemAtPosition(position);
						ValueHolder holder = new ValueHolder(ann) {
						};

						listener.onMarkerInfoWindowClicked(holder);
					}
				}
			});
		}

        View loginButton = findViewById(R.id.login);
        if (loginButton != null) {
            loginButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onSignInButtonClicked();
                    }
                }
            });
        }

        View registerButton = findViewById(R.id.register);
        if (registerButton != null) {
            registerButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onRegisterButtonClicked();
                    }
                }
            });
        }

        TextView logoutButton = (TextView)findViewById(R.id.logout);
        if (logoutButton != null) {
            logoutButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The brand setting decides whether logout asks first; when it is false,
					// logout runs at once on tap.
					boolean confirm = BrandConfig.getInstance().getBoolean("mraConfirmUserLogout");
					if (confirm) {
						// Show a dialog asking the user to confirm logout.
						AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
						.setTitle(R.string.confirm_logout_title)
					    .setMessage(R.string.confirm_logout_message)
					    .setNegativeButton(R.string.cancel, null)
					    .setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								logout();
							}
						});

						// Cancel has a null listener, so it only dismisses the dialog; only the
						// positive button reaches logout().
						builder.show();
					}
					else {
						logout();
					}
                }
            });
        }
	}

    /**
     * Sets a listener on this view to be notified of events in this view.
     *
     * @param listener The listener to be notified of events.
     */
	public void setAccountInfoListener(AccountInfoListener listener) {
		this.listener = listener;
	}

	/**
	 * Empties the adapter if one exists yet and marks the data stale, so the next setFavorites
	 * call refills the grid instead of skipping.
	 */
	public void resetFavorites() {
		if (favoritesAdapter != null) {
			favoritesAdapter.clear();
		}

		favoritesNeedUpdate = true;
	}

	/**
	 * Copies the adapter's current items into a new list, casting each to HomeAnnotation; before
	 * the first setFavorites call the list is empty.
	 */
	public ArrayList<HomeAnnotation> getFavorites() {
		ArrayList<HomeAnnotation> favorites = new ArrayList<HomeAnnotation>();
		if (favoritesAdapter != null) {
			for (int i = 0; i < favoritesAdapter.getCount(); i++) {
				favorites.add((HomeAnnotation) favoritesAdapter.getItem(i));
			}
		}

		return favorites;
	}

    public boolean isFavoritesNeedUpdate() {
        return favoritesNeedUpdate;
    }

    public void setFavoritesNeedUpdate(boolean favoritesNeedUpdate) {
        this.favoritesNeedUpdate = favoritesNeedUpdate;
    }

    /**
     * When the data is stale, creates the adapter on first use (grid mode, attached to
     * favoritesGrid) and loads the given list into it; when not stale the argument is ignored. In
     * both cases the loading indicator is hidden afterward.
     */
    public void setFavorites(List<IHomeAnnotation> favorites) {
		if (favoritesNeedUpdate) {
			if (favoritesAdapter == null) {
				favoritesAdapter = new PropertyAdapter(getContext(), favorites, BrandConfig.getInstance().getBrandName(), false);
				favoritesAdapter.setGridMode(true);
				favoritesGrid.setAdapter(favoritesAdapter);
			}

			favoritesAdapter.setAnnotations(favorites);

			favoritesNeedUpdate = false;
		}

		findViewById(R.id.favorites_grid_loading).setVisibility(View.GONE);
	}

	/**
	 * Order matters: stored account fields are overwritten with empty values and both login flags
	 * set false, session credentials are nulled and pending favorites cleared before the UI
	 * switches to login and the grid is reset; the listener is told last, once all state is
	 * cleared.
	 */
	protected void logout() {
        // Clear the stored user info and login status in SharedPreferences.
        SharedPreferences pref = BaseApplication.getInstance()
                .getApplicationContext().getSharedPreferences("APP_PREFS",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("username", "");
        editor.putString("firstName", "");
        editor.putString("lasstName", "");
        editor.putString("password", "");
        editor.putBoolean("loggedIn", false);
        editor.putBoolean("vowRegistration", false);
        // commit() writes synchronously, so the cleared values are stored before the session and
        // listener steps run.
        editor.commit();

        // Reset all the values in our session field.
        Session.CredentialField.EMAIL.setValue(null);
        Session.CredentialField.PASSWORD.setValue(null);

        FavoritesManager.getInstance().clearPending();

        showLoginOrRegister();
        resetFavorites();
        if (listener != null) {
        	listener.onAccountLogoutButtonClicked();
        }
	}

	// Shows the user info section.
	public void showUserInfo(String name, String email) {
		// Hides the login section first so only one section is visible; name and email are filled
		// only if the layout contains those views.
		loginOrRegisterView.setVisibility(View.GONE);
		userInfoView.setVisibility(View.VISIBLE);
        TextView userNameView = (TextView)userInfoView.findViewById(R.id.user_name);
        TextView userEmailView = (TextView)userInfoView.findViewById(R.id.user_email);
        if (userNameView != null) {
            userNameView.setText(name);
        }
        if (userEmailView != null) {
            userEmailView.setText(email);
        }
	}

	// Shows the login/register section.
	public void showLoginOrRegister() {
        loginOrRegisterView.setVisibility(View.VISIBLE);
        userInfoView.setVisibility(View.GONE);
	}

	// Returns true when the shorter screen side is below 720dp and the device is in portrait.
	private boolean isTabletLayout(Context context) {
		// Pixel sizes become dp by dividing by density; for example a 1080x1920 screen at density
		// 3.0 gives 360x640 dp, so the shorter side is 360 and, in portrait, the result is true.
		DisplayMetrics displayMetrics = context.getResources().
								getDisplayMetrics();
        float density = displayMetrics.density;
        float screen_shorter = Math.min(displayMetrics.widthPixels/density,
        								displayMetrics.heightPixels/density);
        // In landscape the result is false whatever the size, so the favorites grid gets two
        // columns.
        int orientation = getResources().getConfiguration().orientation;
        
        return screen_shorter < 720 && orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
     * Interface definition for callbacks to be invoked when user clicks on {@link AccountInfoView}.
     */
	public interface AccountInfoListener {
        /**
         * Called when a favorite property in the grid is clicked.
         * @param valueHolder Holder wrapping the clicked property.
         */
		void onMarkerInfoWindowClicked(ValueHolder valueHolder);

        /**
         * Called when account logout button is clicked.
         */
		void onAccountLogoutButtonClicked();
        /**
         * Fired when the login button is tapped.
         */
        void onSignInButtonClicked();
        /**
         * Fired when the register button is tapped.
         */
        void onRegisterButtonClicked();
	}
}
