/*
 * Shows the app's side navigation menu: it inflates a fixed set of buttons, tracks which one is
 * selected, and reports each selection to a single NavigationMenuListener. Every path that changes
 * the selection ends in setSelectedButton, which clears all buttons, highlights one, records it
 * and notifies the listener. A second field remembers the last selection that was not HomeSpotter,
 * so callers can return there afterwards. Both selections survive configuration changes through
 * the saved-state Bundle. An agent card above the buttons is filled from the app's shared
 * preferences by showAgentInfo.
 */
package com.aldevex.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.config.BrandConfig;
import com.aldevex.widgets.WebImage;

public class NavigationMenuView extends FrameLayout implements View.OnClickListener {

	private View mapButton;
	private View homeSpotterButton;
	private View contactButton;
	private View accountButton;
	private View agentSearchButton;
	private View myMlsButton;
	private View myListingsButton;
	private WebImage agentPictureView;
	private TextView agentNameView;
	/**
	 * Current selection; it starts as Map and is replaced on every setSelectedButton call,
	 * including programmatic ones.
	 */
	private MenuButton selectedButton;
	/**
	 * Last selection other than HomeSpotter, kept so leaving HomeSpotter can restore it; for
	 * example, selecting Map and then HomeSpotter leaves this at Map.
	 */
	private MenuButton selectedButtonForHomeSpotter;
	private NavigationMenuListener listener;


	public interface NavigationMenuListener {
		public void onNavigationMenuButtonClicked(MenuButton selectedButton);
	}

	/**
	 * AgentPicture is reported to the listener only from a tap on the agent picture;
	 * selectMenuButton has no case for it and falls back to the map button.
	 */
	public enum MenuButton {
		AgentPicture, AgentSearch, Contact, HomeSpotter, Map, MyAccount, MyMls, MyListings
	}

	public NavigationMenuView(Context context) {
		super(context);
		initViews(context);
	}

	public NavigationMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public NavigationMenuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	/**
	 * Each button is optional in the layout, so every lookup is null-checked before use, and a
	 * missing button simply never reports clicks.
	 */
	private void initViews(Context context) {
		View root = inflate(context, R.layout.view_navigation_menu, this);

		mapButton = root.findViewById(R.id.btn_nav_menu_map);
		homeSpotterButton = root.findViewById(R.id.btn_nav_menu_homespotter);
		contactButton = root.findViewById(R.id.btn_nav_menu_contact);
		accountButton = root.findViewById(R.id.btn_nav_menu_account);
		myMlsButton = root.findViewById(R.id.btn_nav_menu_my_mls);
		myListingsButton = root.findViewById(R.id.btn_nav_my_listings);
		agentSearchButton = root.findViewById(R.id.btn_nav_menu_agent_search);
		agentNameView = (TextView) root.findViewById(R.id.agent_name);
		agentPictureView = (WebImage) root.findViewById(R.id.agent_picture);

		if (mapButton != null) {
			mapButton.setOnClickListener(this);
		}

		if (homeSpotterButton != null) {
			homeSpotterButton.setOnClickListener(this);
		}

		if (contactButton != null) {
			contactButton.setOnClickListener(this);
		}

		if (accountButton != null) {
			accountButton.setOnClickListener(this);
		}

		// In agent-access-only branding, contact and account are hidden and agent search is shown,
		// with My MLS or My Listings shown depending on the minimal-views flag; those three
		// buttons get click handling only in this mode.
		if (BrandConfig.getInstance().getBoolean("mraAgentAccessOnly")) {
			boolean mraUseMinimalMlsViews = BrandConfig.getInstance().getBoolean("mraUseMinimalMlsViews");
			// The two buttons are hidden only when both were found in the layout.
			if (contactButton != null && accountButton != null) {
				contactButton.setVisibility(View.GONE);
				accountButton.setVisibility(View.GONE);
			}

			if (myMlsButton != null && !mraUseMinimalMlsViews) {
				myMlsButton.setVisibility(View.VISIBLE);
				myMlsButton.setOnClickListener(this);
			}

			if (agentSearchButton != null) {
				agentSearchButton.setVisibility(View.VISIBLE);
				agentSearchButton.setOnClickListener(this);
			}

			if (myListingsButton != null && mraUseMinimalMlsViews) {
				myListingsButton.setVisibility(View.VISIBLE);
				myListingsButton.setOnClickListener(this);
			}
		}

		// During construction the field is still null, so the menu starts on Map; no listener is
		// set yet, so this first selection is not reported.
		if (selectedButton == null) {
			selectedButton = MenuButton.Map;
		}

		selectedButtonForHomeSpotter = selectedButton;
		selectMenuButton(selectedButton);

	}

	public void setNavigationMenuListener(NavigationMenuListener listener) {
		this.listener = listener;
	}

	/**
	 * Wraps the parent state in a Bundle together with both selections, storing the enum values as
	 * Serializable under the keys read back on restore.
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle b = new Bundle();
		b.putParcelable("instanceState", super.onSaveInstanceState());
		b.putSerializable("selectedButton", selectedButton);
		b.putSerializable("selectedButtonHomeSpotter", selectedButtonForHomeSpotter);
		return b;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Only a Bundle made by onSaveInstanceState is unpacked, and the parent state is taken out
		// of it before it reaches super, because the base View rejects a state it did not create.
		if (state instanceof Bundle) {
			Bundle b = (Bundle) state;
			selectedButton = (MenuButton) b.getSerializable("selectedButton");
			selectedButtonForHomeSpotter = (MenuButton) b.getSerializable("selectedButtonHomeSpotter");
			// Re-applying the selection also notifies the listener if one is already set.
			selectMenuButton(selectedButton);
			state = b.getParcelable("instanceState");
		}

		super.onRestoreInstanceState(state);
	}

	@Override
	public void onClick(View view) {

		// The agent picture reports AgentPicture without changing the highlighted button; every
		// other view goes through the id mapping in onMenuViewClicked.
		if (view.getId() == R.id.agent_picture) {
			if (listener != null) {
				listener.onNavigationMenuButtonClicked(MenuButton.AgentPicture);
			}
		} else {
			onMenuViewClicked(view);
		}
	}

	/**
	 * Reads the agent stored in the APP_PREFS preferences, where the agentId default "0" means
	 * none is stored; in that case, or in agent-access-only branding, the picture is hidden and
	 * made unclickable.
	 */
	public void showAgentInfo() {

		SharedPreferences appPrefs = BaseApplication.getInstance().getSharedPreferences("APP_PREFS", 0);
		String agentId = appPrefs.getString("agentId", "0");

		if (BrandConfig.getInstance().getBoolean("mraAgentAccessOnly") || "0".equals(agentId)) {
			agentPictureView.setOnClickListener(null);
			agentPictureView.setVisibility(View.GONE);
		} else {

			agentPictureView.setVisibility(View.VISIBLE);

			String name = appPrefs.getString("agentName", "");
			agentNameView.setText(name);

			String imageUrl = appPrefs.getString("agentPhoto", "");
			if (!TextUtils.isEmpty(imageUrl)) {
				agentPictureView.loadImage(imageUrl);
			} else {
				// With no photo URL stored, the bundled default avatar is shown instead.
				agentPictureView.setImageDrawable(getResources().getDrawable(R.drawable.ic_default_avatar));
			}

			agentPictureView.setOnClickListener(this);
		}
	}

	/**
	 * Empties the name and picture and removes the click handler but leaves visibility as it is,
	 * so a visible picture stays in place, blank.
	 */
	public void clearAgentInfo() {
		agentNameView.setText("");
		agentPictureView.setImageDrawable(null);
		agentPictureView.setOnClickListener(null);
	}

	public void clearSelection() {
		if (mapButton != null) {
			mapButton.setSelected(false);
		}
		if (homeSpotterButton != null) {
			homeSpotterButton.setSelected(false);
		}
		if (contactButton != null) {
			contactButton.setSelected(false);
		}
		if (accountButton != null) {
			accountButton.setSelected(false);
		}
		if (agentSearchButton != null) {
			agentSearchButton.setSelected(false);
		}
		if (myMlsButton != null) {
			myMlsButton.setSelected(false);
		}
		if (myListingsButton != null) {
			myListingsButton.setSelected(false);
		}
	}

	/**
	 * Maps the enum to its button and selects it as if it were tapped; Map and AgentPicture both
	 * land on the map button, which is null if the layout lacks it.
	 */
	public void selectMenuButton(MenuButton which) {

		View v;
		switch (which) {
		case HomeSpotter:
			v = homeSpotterButton;
			break;
		case Contact:
			v = contactButton;
			break;
		case MyAccount:
			v = accountButton;
			break;
		case MyMls:
			v = myMlsButton;
			break;
		case AgentSearch:
			v = agentSearchButton;
			break;
		case MyListings:
			v = myListingsButton;
			break;
		default:
			v = mapButton;
		}

		setSelectedButton(v, which);
	}

	/**
	 * Any id not matched below, the map button's included, resolves to Map.
	 */
	public void onMenuViewClicked(View v) {
		int id = v.getId();
		MenuButton which = MenuButton.Map;

		if (id == R.id.btn_nav_menu_my_mls) {
			which = MenuButton.MyMls;
		} else if (id == R.id.btn_nav_menu_contact) {
			which = MenuButton.Contact;
		} else if (id == R.id.btn_nav_menu_account) {
			which = MenuButton.MyAccount;
		} else if (id == R.id.btn_nav_menu_homespotter) {
			which = MenuButton.HomeSpotter;
		} else if (id == R.id.btn_nav_menu_agent_search) {
			which = MenuButton.AgentSearch;
		} else if (id == R.id.btn_nav_my_listings) {
			which = MenuButton.MyListings;
		}

		setSelectedButton(v, which);
	}

	/**
	 * The single place where the selection changes: clear every highlight, record the choice,
	 * highlight the view if one is given, then notify the listener.
	 */
	public void setSelectedButton(View v, MenuButton which) {

		clearSelection();
		selectedButton = which;

		// if we didn't just select homespotter
		if (selectedButton != MenuButton.HomeSpotter) {
			selectedButtonForHomeSpotter = selectedButton;
		}

		if (v != null) {
			v.setSelected(true);
		}

		if (listener != null) {
			listener.onNavigationMenuButtonClicked(which);
		}
	}

	/**
	 * Returns the screen to go back to from HomeSpotter; this stays Map until another
	 * non-HomeSpotter button is selected.
	 */
	public MenuButton getLastViewForHomeSpotter() {
		return selectedButtonForHomeSpotter;
	}
}
