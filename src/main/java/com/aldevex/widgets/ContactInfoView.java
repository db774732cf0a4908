/*
 * Shows the branded agent or office contact details and a slide-out contact menu. The menu's
 * buttons, layout and labels come from bundles in BrandConfig, and the agent data comes from the
 * "APP_PREFS" shared preferences. Every constructor calls refreshContent, which picks a menu
 * bundle, adds the menu button and the inflated menu layout to this RelativeLayout, wires the
 * buttons through setupButtons and fills the agent and office fields. A click goes from onClick to
 * handleButtonClick, which turns the bundle's "buttonFunction" string into a ContactButtonType,
 * runs the matching action and closes the menu when that action returns true. When hideMenuButton
 * is set, the menu stays visible and many actions are forwarded to the ContactInfoViewListener
 * instead of being handled here; a one-time property watch hint is shown until its flag is stored
 * in the same preferences.
 */
package com.aldevex.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.activities.BaseFragmentActivity;
import com.aldevex.activities.MainMenuActivity;
import com.aldevex.activities.homespotter.HomeSpotterSplashActivity;
import com.aldevex.api.AgentFacade;
import com.aldevex.config.BrandConfig;
import com.aldevex.fragments.BaseDialogFragment;
import com.aldevex.fragments.FeedbackDialogFragment;
import com.aldevex.tasks.ShareAppTask;
import com.aldevex.util.AgentUtil;
import com.aldevex.util.EmailIntents;
import com.aldevex.util.MlsManager;
import com.aldevex.util.PhoneHelper;
import com.aldevex.util.RateAppDialog;
import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.UserVoice;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * View that displays agent/office contact information. Also shows a contact menu with 
 * predefined buttons based on the application interface version. Button click actions are handled 
 * here; some of them are passed on to the listener when one is set.
 */
public class ContactInfoView extends RelativeLayout implements View.OnClickListener {
    private static final String TAG = ContactInfoView.class.getSimpleName();
    /**
     * Set by toggleMenu as soon as an open or close starts. The menu button's handler flips it to
     * choose the next direction.
     */
    protected boolean menuOpen = false;

    /**
     * The four hint views are looked up only while the hint has not been shown yet. Otherwise they
     * stay null, and every hint method checks them before use.
     */
    protected View propertyWatchHintPopover;
    protected View propertyWatchHintTopBg;
    protected View propertyWatchHintMiddleBg;
    protected View propertyWatchHintBottomBg;

    /**
     * Stays null when no agent is saved. selectMenuBundle and createMenuLayout test for null to
     * choose the unbranded menu and the plain contact_menu layout.
     */
    protected String agentId;
    protected String agentName;
    protected String agentEmail;
    /**
     * Holds the direct number when one is saved and the cell number otherwise, so it is empty only
     * when both are empty.
     */
    protected String agentPhone;
    /**
     * Decides whether buttons flagged "cellPhoneOnly" are shown, and is the first number tried by
     * smsAgent.
     */
    protected String agentCellPhone;

    /**
     * Shown as the "Broker:" line when the layout maps an office phone, and dialed by callAgent
     * when agentPhone is empty.
     */
    protected String agentOfficePhone;

    protected ContactInfoViewListener listener;
    /**
     * Taken from BaseApplication.isTablet() in every constructor. When true, agent and office
     * number labels get no tap-to-call handler and the CallAgency button is hidden. With interface
     * version 2 it also enables button highlighting and handleButtonType.
     */
    protected boolean isNativeApp;
    /**
     * Read from the hide_menu_button XML attribute. When true, no menu button is created, the menu
     * is shown at once, toggleMenu does nothing, and notifyListener forwards actions to the
     * listener.
     */
    public boolean hideMenuButton;
    /**
     * Created only on the first build; later recreations reuse it so the new menu layout can be
     * placed to its right.
     */
    protected View menuButton;
    /**
     * Replaced on every refreshContent call; toggleMenu animates it and isMenuVisible reads its
     * visibility.
     */
    protected ViewGroup menuContainer;
    /**
     * Maps a button view ID to that button's config bundle. setupButtons rebuilds it and onClick
     * reads it, so only registered buttons react to taps.
     */
    protected HashMap<Integer, Bundle> buttonBundles;
    /**
     * One-shot flag set through setIsAccount and cleared at the end of refreshButtonVisibility.
     */
    protected boolean isAccount = false;
    /**
     * Read from "mraUseMinimalMlsViews" on each refresh. When true, it turns off selection
     * highlighting and handleButtonType.
     */
    protected boolean useMinimalMlsViews;
    /**
     * The last highlighted menu button; it is unselected when another one is highlighted.
     */
    protected View selectedButton;

    /**
     * Implemented by the hosting screen to learn when the menu opens or closes and to carry out
     * the actions this view forwards.
     */
    public interface ContactInfoViewListener {
        /**
         * Called with true when toggleMenu starts opening. It is called with false only after the
         * close animation has ended.
         */
        void onContactInfoViewVisibilityChanged(boolean visible);
        /**
         * Receives forwarded button actions, plus RemoveAgent and BrandUpdate from
         * unbrandFromAgent.
         */
        void onContactInfoViewButtonClick(ContactButtonType type);
    }

    /**
     * Each constant name must match a bundle's "buttonFunction" string exactly, with the same
     * case, because handleButtonClick and handleButtonType convert it with valueOf. An unknown or
     * missing name throws, so no action runs for that button.
     */
    public static enum ContactButtonType {
        AboutUs,
        AppFeedback,
        AppSuggestions,
        AgentRoster,
        BillingIssues,
        BookAShowing,
        BrandUpdate,
        CallAgency,
        CallAgent,
        CallOffice,
        ContactUs,
        DisplayWebPage, 
        EmailAgency,
        EmailAgent,
        EmailOffice,
        Favorites,
        FindAnAgent,
        HomeSpotter,
        Logout,
        MlsCarts,
        MortgageCalculator,
        MyListings,
        MyContacts, 
        RateApp,
        RemoveAgent,
        SavedSearches,
        Search,
        ShareApp,
        ShowContactHours,
        ShowEula,
        ShowPrivacyPolicy,
        SmsAgent,
        ShowDisclosure
    }

    public ContactInfoView(Context context, AttributeSet attrs, int defStyle) {
        // The style attribute is read before refreshContent because refreshContent uses
        // hideMenuButton to decide whether to build the menu button.
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ContactInfoView);
        this.hideMenuButton = a.getBoolean(R.styleable.ContactInfoView_hide_menu_button, false);
        // A TypedArray is a shared resource, so it is recycled once the single attribute has been
        // read.
        a.recycle();

        // A layout editor preview skips all content setup, so the preview never reaches the
        // application singleton or the preferences.
        if (!isInEditMode()) {
            // Must be set before refreshContent, because selectMenuBundle, setupButtons and both
            // binding methods read it.
            this.isNativeApp = BaseApplication.getInstance().isTablet();
            this.refreshContent(false);
        }
    }

    public ContactInfoView(Context context) {
        // Without attributes hideMenuButton keeps its false default, so this form always builds a
        // menu button.
        super(context);

        if (!isInEditMode()) {
            this.isNativeApp = BaseApplication.getInstance().isTablet();
            this.refreshContent(false);
        }
    }

    public ContactInfoView(Context context, AttributeSet attrs) {
        // Same setup as the three-argument form, using the default style.
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ContactInfoView);
        this.hideMenuButton = a.getBoolean(R.styleable.ContactInfoView_hide_menu_button, false);
        a.recycle();

        if (!isInEditMode()) {
            this.isNativeApp = BaseApplication.getInstance().isTablet();
            this.refreshContent(false);
        }
    }

    /**
     * Sets the activity listener.
     */
    public void setContactInfoViewListener(ContactInfoViewListener listener) {
        // Actions check this field when a click happens, so the listener can be set after
        // construction. Until then, forwarded actions are dropped or handled locally.
        this.listener = listener;
    }

    /**
     * Refreshes the contact view content, e.g. after any change in agent (brand/unbrand).
     * @param recreateMenu true if the menu should be recreated because the base layout changes, false to only modify existing views
     */
    public void refreshContent(boolean recreateMenu) {
        // Re-reads all agent values on each call, so calling it after a brand or unbrand change
        // brings the fields and views up to date.
        if (!isInEditMode()) {
            // Get saved agent info
            SharedPreferences userPrefs = BaseApplication.getInstance().getSharedPreferences("APP_PREFS", 0);
            // Null rather than empty is the default, so a missing agent can be detected by the
            // null checks in this class.
            agentId = userPrefs.getString("agentId", null);
            agentName = userPrefs.getString("agentName", "");
            agentCellPhone = userPrefs.getString("agentCellPhone", "");
            agentEmail = userPrefs.getString("agentEmail", "");
            String phoneNumber =  userPrefs.getString("agentPhoneNumber", "");
            // When "agentPhoneNumber" is empty, for example for an agent saved with only a cell
            // number, the cell number becomes agentPhone and is both shown and dialed.
            agentPhone = phoneNumber.length() > 0 ? phoneNumber : agentCellPhone;
            agentOfficePhone = userPrefs.getString("agentOfficePhone", "");

            // Get the correct brand bundle
            BrandConfig config = BrandConfig.getInstance();
            // The bundle depends on isNativeApp, the interface version, agentId and whether
            // branding is hidden.
            Bundle brandBundle = selectMenuBundle(config, agentId);
            // Read on every refresh because setSelectedButton and handleButtonType both check it.
            useMinimalMlsViews = config.getBoolean("mraUseMinimalMlsViews");

            // With no bundle configured, no menu or agent details are built, but the property
            // watch hint check below still runs.
            if (brandBundle != null) {
                // Create the menu button
                if (!recreateMenu && !hideMenuButton) {
                    // A recreation keeps the existing menuButton, so createMenuLayout can still
                    // position the new layout RIGHT_OF it.
                    menuButton = createMenuButton(brandBundle);
                }

                // Re-create the menu container if it already exists
                if (menuContainer != null && recreateMenu) {
                    // Only a recreation removes the old container before the new one is inflated
                    // and added.
                    removeView(menuContainer);
                }

                // Create the menu layout and button handling
                menuContainer = createMenuLayout(brandBundle, menuButton);
                // On a first build with a menu button, the menu starts GONE until it is toggled.
                // After a recreation, as unbrandFromAgent triggers, or in embedded mode, it is
                // shown at once.
                menuContainer.setVisibility(recreateMenu || hideMenuButton ? View.VISIBLE : View.GONE);
                // Runs after the layout has been added, because button views are found through
                // this view's findViewById.
                setupButtons(brandBundle);

                // Check for office branding button and update it if found
                Bundle officeInfoBundle = brandBundle.getBundle("officeInfo");

                // Office details need both an "officeInfo" mapping in the bundle and the
                // "mraOfficeBrandingEnabled" flag.
                if (officeInfoBundle != null && config.getBoolean("mraOfficeBrandingEnabled")) {
                    bindOfficeInfo(userPrefs, officeInfoBundle);
                }

                // Check for agent info and update it if found
                Bundle agentInfoBundle = brandBundle.getBundle("agentInfo");

                if (agentInfoBundle != null) {
                    // Runs after setupButtons, so field bindings act on the views of the layout
                    // that was just inflated.
                    bindAgentInfo(userPrefs, agentInfoBundle);
                }

                // Update the agent header for office branding only if not using native app
                if(!isNativeApp && BrandConfig.getInstance().getBoolean("mraOfficeBrandingEnabled") && agentId != null) {
                    // An "agentIsOffice" value of "0" hides the agent header and the find-agent
                    // button. Any other value, including the empty default, shows them.
                    String agentIsOffice = userPrefs.getString("agentIsOffice", "");
                    boolean hideHeader = agentIsOffice.equals("0");

                    setAgentHeaderVisibility(menuContainer, hideHeader);
                }

                // add version number to contact menu
                TextView appVersionLabel = (TextView)findViewById(R.id.version_number);

                // The label is searched for in the whole view, so it is found in whichever menu
                // layout was just inflated, or is skipped if that layout has none.
                if (appVersionLabel != null) {
                    try {
                        String version = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
                        int versionCode = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode;
                        // Prefixed with "v", so a versionName of 2.1 is shown as "v2.1".
                        appVersionLabel.setText("v" + version);
                    } catch (PackageManager.NameNotFoundException ex) {
                        // String.valueOf turns a null exception message into the text "null"
                        // before it is logged.
                        Log.v(TAG, String.valueOf(ex.getMessage()));
                    }
                }
            }

            // Show the property watch hint if it has not been shown yet
            boolean hintShown = getPropertyWatchHintPreference();

            // Checked on every refresh; once the flag is stored, the hint views are never looked
            // up again.
            if (!hintShown) {
                // The views must be found first, because showPropertyWatchHint only touches fields
                // that are non-null.
                findPropertyWatchHintViews();
                showPropertyWatchHint();
            }
        }
    }

    /**
     * Returns the contact menu bundle to be used based on the current brand config and agent selection.
     */
    protected Bundle selectMenuBundle(BrandConfig config, String agentId) {
        // Returns the unbranded "mraContactMenu" when the tablet app runs interface version 2,
        // when no agent is saved, or when branding is hidden. For example, a phone app with a
        // saved agent and visible branding gets "mraContactMenuBranded".
        if ((isNativeApp && config.getInt("mraAppInterfaceVersion") == 2) 
                || agentId == null 
                || config.isBrandingHidden()) {
            return config.getBundle("mraContactMenu");
        }
        else {
            return config.getBundle("mraContactMenuBranded");
        }
    }

    /**
     * Creates and returns the appropriate contact menu button for the specified bundle.
     */
    protected View createMenuButton(Bundle brandBundle) {
        // Get menu image ID from bundle
        int imageRes = brandBundle.getInt("menuButtonImage");

        // getInt returns 0 for a missing key, so 0 means no image was configured and the default
        // contact_button drawable is used.
        if (imageRes == 0) {
            imageRes = R.drawable.contact_button;
        }

        // Create the image button
        ImageButton btn = new ImageButton(getContext());
        btn.setImageResource(imageRes);
        // A fixed ID lets createMenuLayout place the menu RIGHT_OF this button.
        btn.setId(R.id.btn_contact);
        btn.setPadding(0, 0, 0, 0);
        btn.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        // Set special layout for menu button if specified
        int marginTop = brandBundle.getInt("menuButtonTopMargin");

        // The margin is configured in dp and scaled by display density; for example, 10 at density
        // 2.0 becomes 20 px. A zero or missing value keeps the default parameters that addView
        // assigns.
        if (marginTop > 0) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            RelativeLayout.LayoutParams buttonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            buttonParams.setMargins(0, (int)(marginTop * metrics.density), 0, 0);
            btn.setLayoutParams(buttonParams);
        }

        addView(btn);

        // Setup button click handler
        if(btn != null) {
            // The handler reads menuOpen at click time, so each tap reverses the current state.
            btn.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            toggleMenu(!menuOpen);
                        }
                    }
            );
        }

        return btn;
    }

    /**
     * Creates the sliding menu layout for the contact menu.
     */
    protected ViewGroup createMenuLayout(Bundle brandBundle, View menuButton) {
        // Get menu layout ID from bundle
        int menuLayoutRes = brandBundle.getInt("menuLayout");

        // A layout ID from the bundle takes priority. A value of 0 falls back to contact_menu when
        // no agent is saved and to contact_menu_agent otherwise.
        if (menuLayoutRes == 0) {
            // Look for a default layout (contact_menu_agent/contact_menu)
            menuLayoutRes = (agentId == null) ? R.layout.contact_menu : R.layout.contact_menu_agent;
        }

        // Inflate the menu layout
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as parent but without attaching lets the RelativeLayout
        // parameters from the XML be created. The view is then added explicitly below.
        ViewGroup menuLayout = (ViewGroup)inflater.inflate(menuLayoutRes, this, false);

        if(menuLayout != null) {
            // With a menu button, the menu fills the height to the button's right, which relies on
            // refreshContent having created menuButton first. In embedded mode the XML parameters
            // are kept.
            if (!this.hideMenuButton) {
                RelativeLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                params.addRule(RIGHT_OF, menuButton.getId());
                menuLayout.setLayoutParams(params);
            }

            // A clickable container consumes taps on its empty areas, so those taps do not reach
            // the views behind the menu.
            menuLayout.setClickable(true);
            addView(menuLayout);
        }

        return menuLayout;
    }

    /**
     * Sets up all of the contact menu buttons based on brand configuration.
     */
    protected void setupButtons(Bundle brandBundle) {
        // Instantiate the buttonBundles map
        this.buttonBundles = new HashMap<Integer, Bundle>();

        //check for removeAgentBranding config
        BrandConfig brandConfig = BrandConfig.getInstance();
        // When true, the find-an-agent button stays visible even after an agent has been chosen.
        boolean removeAgentBranding = brandConfig.getBoolean("mraRemoveAgentBranding");

        // Get the button list
        ArrayList<Bundle> buttonList = brandBundle.getParcelableArrayList("buttonList");

        // Each entry carries a view ID in "buttonId", an action name in "buttonFunction" and an
        // optional "cellPhoneOnly" flag.
        if(buttonList != null) {
            for(Bundle buttonBundle : buttonList) {
                try {
                    int buttonId = buttonBundle.getInt("buttonId");
                    // Entries whose view is not in the current layout are skipped, so one list can
                    // serve several layouts.
                    View buttonView = findViewById(buttonId);
                    // A null function makes the first equalsIgnoreCase below throw after the
                    // button is registered. The catch at the end of the loop logs the error and
                    // moves to the next entry.
                    String buttonFunction = buttonBundle.getString("buttonFunction");

                    if (buttonView != null) {
                        // A cell-phone-only button with no cell number is hidden and never
                        // registered, so onClick ignores it.
                        if (buttonBundle.getBoolean("cellPhoneOnly", false) && TextUtils.isEmpty(this.agentCellPhone)) {
                            buttonView.setVisibility(View.GONE);
                        }
                        else {
                            buttonView.setVisibility(View.VISIBLE);
                            this.buttonBundles.put(buttonId, buttonBundle);
                            buttonView.setOnClickListener(this);
                        }

                        //hide find agent button if an agent is set, unless removeAgentBranding is true
                        if(buttonFunction.equalsIgnoreCase("findAnAgent")){
                            // The checks below only change visibility after registration, so a
                            // button they hide stays in buttonBundles. Here any non-empty
                            // agentName hides find-an-agent unless removeAgentBranding is set.
                            if(!TextUtils.isEmpty(this.agentName) && !removeAgentBranding){
                                buttonView.setVisibility(View.GONE);
                            }
                        }
                        //native app implementation hides the Call Agency button
                        if(this.isNativeApp && buttonFunction.equalsIgnoreCase("CallAgency")){
                            // On the tablet app the agency call button is always hidden, whatever
                            // the earlier steps decided.
                            buttonView.setVisibility(View.GONE);
                        }
                        //only interface 2 acts on these; the interface-1 map hears FindAnAgent and RemoveAgent only
                        if(brandConfig.getInt("mraAppInterfaceVersion") != 2 && buttonFunction.matches("ContactUs|BookAShowing|SavedSearches")){
                            buttonView.setVisibility(View.GONE);
                        }

                    }
                }
                catch(Exception e){
                    // Errors are caught per entry, so one bad bundle does not stop the remaining
                    // buttons from being set up.
                    Log.d(TAG, "Error setting up contact menu buttons", e);
                }

            }
        }
    }

    /**
     * Binds agent information to the contact info view based on bound resource IDs in the specified brand bundle.
     */
    protected void bindAgentInfo(SharedPreferences userPrefs, Bundle agentBundle) {
        // Set agent name
        int agentNameId = agentBundle.getInt("agentName");

        // Each key in agentBundle holds a view ID. A value of 0 means the field is absent from
        // this layout and is skipped.
        if (agentNameId != 0) {
            TextView agentNameText = (TextView)findViewById(agentNameId);

            if (agentNameText != null) {
                agentNameText.setText(this.agentName);
                // The color is applied only when its key exists, so the -1 default never becomes a
                // text color.
                int color = agentBundle.getInt("agentNameColor", -1);
                if (agentBundle.containsKey("agentNameColor")) {
                    agentNameText.setTextColor(color);
                }

            }
        }

        //set Broker/Office Name
        int officeNameId = agentBundle.getInt("officeName");

        if (officeNameId != 0) {
            TextView officeNameText = (TextView)findViewById(officeNameId);

            if (officeNameText != null) {
                // The office name view is left unchanged when no office name is saved. It reuses
                // the agent name color.
                String agentOfficeName = userPrefs.getString("agentOfficeName", "");

                if (!TextUtils.isEmpty(agentOfficeName)) {
                    officeNameText.setText(agentOfficeName);

                    if (agentBundle.containsKey("agentNameColor")) {
                        officeNameText.setTextColor(agentBundle.getInt("agentNameColor", -1));
                    }
                }
            }
        }

        // Set agent phone
        int agentPhoneId = agentBundle.getInt("agentPhone");

        if (agentPhoneId != 0) {
            TextView agentPhoneText = (TextView)findViewById(agentPhoneId);

            if (agentPhoneText != null) {
                // A configured label replaces the number as the displayed text, but a tap still
                // dials agentPhone.
                String phoneLabel = agentBundle.getString("agentOfficePhoneLabel");
                
                agentPhoneText.setText(phoneLabel != null ? phoneLabel : agentPhone);

                // Color and tap-to-call are set only on the phone app, and only when a number
                // exists.
                if (agentPhone.length() > 0 && !this.isNativeApp) {
                    int color = agentBundle.getInt("agentOfficePhoneColor", -1);
                    if(agentBundle.containsKey("agentOfficePhoneColor")) {
                        agentPhoneText.setTextColor(color);
                    }

                    agentPhoneText.setOnClickListener(
                            new View.OnClickListener() {
                                public void onClick(View v) {
                                    PhoneHelper.callBrandedAgent(v.getContext(), agentPhone);
                                }
                            }
                    );
                }
            }
        }

        // Set Office Phone
        TextView officePhoneText = (TextView)findViewById(agentBundle.getInt("agentOfficePhone"));

        // This block reads the agent_phone label that the agent phone step filled, so it must run
        // after that step.
        if (officePhoneText != null) {
            int agentOfficePhoneId = agentBundle.getInt("agentOfficePhone");

            if (agentOfficePhoneId != 0) {
                TextView agentPhoneLabel = (TextView)findViewById(R.id.agent_phone);
                String agentPhoneValue = agentPhoneLabel.getText().toString();

                // Example: agent label "555-1000" becomes "Agent: 555-1000" and the office label
                // shows "Broker: " plus the office phone. With an empty agent label, that label
                // shows the broker number and dials it on tap.
                if(agentPhoneValue.length() > 0){
                    agentPhoneLabel.setText("Agent: " + agentPhoneValue);
                    officePhoneText.setText("Broker: " + agentOfficePhone);
                    officePhoneText.setVisibility(View.VISIBLE);
                }
                else {
                    agentPhoneLabel.setText("Broker: " + agentOfficePhone);
                    agentPhoneLabel.setOnClickListener(
                            new View.OnClickListener() {
                                public void onClick(View v) {
                                    PhoneHelper.callBrandedAgent(v.getContext(), agentOfficePhone);
                                }
                            }
                    );
                }



                // The office phone color is applied only when an office number exists and
                // "agentPhoneColor" is configured.
                if (agentOfficePhone.length() > 0 && agentBundle.containsKey("agentPhoneColor")){
                    int color = agentBundle.getInt("agentPhoneColor", -1);
                    officePhoneText.setTextColor(color);
                }
            }
            if (agentOfficePhone.length() > 0 && agentBundle.containsKey("agentPhoneColor")){
                int color = agentBundle.getInt("agentPhoneColor", -1);
                officePhoneText.setTextColor(color);
            }

        }

        // Set agent email
        int agentEmailId = agentBundle.getInt("agentEmail");

        if (agentEmailId != 0) {
            TextView agentEmailText = (TextView)findViewById(agentEmailId);

            if (agentEmailText != null) {
                // A configured label replaces the address as the displayed text; a tap still mails
                // agentEmail.
                String emailLabel = agentBundle.getString("agentEmailLabel");
                agentEmailText.setText(emailLabel != null ? emailLabel : agentEmail);

                // Color and the tap handler are set only when an address exists. A tap logs an
                // "EmailBrandedAgent" event with the address before opening the mail intent.
                if (agentEmail.length() > 0) {
                    int color = agentBundle.getInt("agentEmailColor", -1);
                    if(agentBundle.containsKey("agentEmailColor")) {
                        agentEmailText.setTextColor(color);
                    }
                    agentEmailText.setOnClickListener(
                            new View.OnClickListener() {
                                public void onClick(View v) {
                                    HashMap<String, String> params = new HashMap<String, String>();
                                    params.put("Branded Agent Email", agentEmail);
                                    FlurryAgent.logEvent("EmailBrandedAgent", params);
                                    EmailIntents.sendEmail(getContext(), agentEmail);
                                }
                            }
                    );
                }
            }
        }

        // Set agent photo and allow the user to unbrand via repeated quick taps
        int agentPhotoId = agentBundle.getInt("agentPhoto");

        // The tap counter unbrands after a fast series of taps. The first tap after a pause resets
        // clickCount to 0, and each tap within 750 ms of the previous one adds one. At count 9 the
        // next quick tap unbrands, so 11 quick taps are needed in all.
        if (agentPhotoId != 0) {
            OnClickListener unbrandListener = new View.OnClickListener() {
                public void onClick(View v) {
                    long currentClickTime = System.currentTimeMillis();

                    if ((currentClickTime - lastClickTime) > 750) {
                        clickCount = 0;
                    }
                    else if (clickCount == 9) {
                        unbrandFromAgent();
                        clickCount = 0;
                    }
                    else {
                        clickCount++;
                    }

                    // Updated on every tap, so the 750 ms gap is always measured from the previous
                    // tap, not from the first one.
                    lastClickTime = currentClickTime;
                }
            };

            // Only a WebImage receives the photo URL and the tap listener; other view types are
            // left as laid out.
            if(findViewById(agentPhotoId) instanceof WebImage) {
                WebImage agentPhotoImage = (WebImage)findViewById(agentPhotoId);

                if (agentPhotoImage != null) {
                    String agentPhoto = userPrefs.getString("agentPhoto", "");

                    // Tap-to-unbrand is enabled only when a photo URL is saved.
                    if (agentPhoto.length() > 0) {
                        agentPhotoImage.setImageUrl(agentPhoto);
                        agentPhotoImage.setOnClickListener(unbrandListener);
                    }
                }
            }

        }

        // Set agent logo
        int agentLogoId = agentBundle.getInt("agentLogo");

        if (agentLogoId != 0) {
            View agentLogoView = findViewById(agentLogoId);

            if (agentLogoView != null) {
                // The logo uses the same "agentPhoto" URL as the photo, and is left unchanged when
                // that URL is empty.
                if(agentLogoView instanceof WebImage){
                    String agentPhoto = userPrefs.getString("agentPhoto", "");

                    if (!TextUtils.isEmpty(agentPhoto)) {
                        ((WebImage) agentLogoView).setImageUrl(agentPhoto);
                    }
                }
            }
        }

        // Set up email button if it exists
        View agentEmailButton = findViewById(R.id.btn_contact_email);

        // The email button is wired only when the agent email is non-empty and the bundle has an
        // "agentEmailColor" key.
        if (agentEmailButton != null && agentEmail.length() > 0 && agentBundle.containsKey("agentEmailColor")) {
            agentEmailButton.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            String.format("mailto:%s", agentEmail);
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("Branded Agent Email", agentEmail);
                            FlurryAgent.logEvent("EmailBrandedAgent", params);
                            EmailIntents.sendEmail(getContext(), agentEmail);
                        }
                    }
            );
        }
    }

    /**
     * Binds office information to the contact info view based on bound resource IDs in the specified brand bundle.
     * @param userPrefs Shared preferences
     * @param officeBundle Office branding bundle
     */
    protected void bindOfficeInfo(SharedPreferences userPrefs, Bundle officeBundle) {
        // Hide office details if no MLS is selected
        MlsManager mlsManager = MlsManager.getInstance();
        // Starts true only when no MLS is selected. Each name, phone or email block that runs
        // overwrites it with whether its own value is empty. The address lines and icon use the
        // last value written, so an office with a phone but no email hides them.
        boolean visibilityOverride = (mlsManager.getCurrentMls() == null);

        // Set office name
        int officeNameId = officeBundle.getInt("officeName");

        if (officeNameId != 0) {
            TextView officeNameText = (TextView)findViewById(officeNameId);

            if (officeNameText != null) {
                visibilityOverride = TextUtils.isEmpty(mlsManager.getCurrentOfficeName());
                officeNameText.setVisibility(visibilityOverride ? View.GONE : View.VISIBLE);
                // The text is set even when the view is hidden, so it stays current if visibility
                // changes later.
                officeNameText.setText(mlsManager.getCurrentOfficeName());
            }
        }

        // Set office phone
        int officePhoneId = officeBundle.getInt("officePhone");

        if (officePhoneId != 0) {
            TextView officePhoneText = (TextView)findViewById(officePhoneId);

            if (officePhoneText != null) {
                final String officePhone = mlsManager.getCurrentOfficePhone();
                visibilityOverride = TextUtils.isEmpty(officePhone);
                officePhoneText.setVisibility(visibilityOverride ? View.GONE : View.VISIBLE);
                officePhoneText.setText(officePhone);

                // Tap-to-dial is added only on the phone app and only when the office has a
                // number.
                if (!TextUtils.isEmpty(officePhone) && !this.isNativeApp) {
                    officePhoneText.setOnClickListener(
                            new View.OnClickListener() {
                                public void onClick(View v) {
                                    PhoneHelper.dialAgencyNumber(v.getContext(), officePhone);
                                }
                            }
                    );
                }
            }
        }

        // Set email address
        int officeEmailId = officeBundle.getInt("officeEmail");

        if (officeEmailId != 0) {
            TextView officeEmailText = (TextView)findViewById(officeEmailId);

            if (officeEmailText != null) {
                final String officeEmail = mlsManager.getCurrentOfficeEmail();
                visibilityOverride = TextUtils.isEmpty(officeEmail);
                officeEmailText.setVisibility(visibilityOverride ? View.GONE : View.VISIBLE);
                officeEmailText.setText(officeEmail);

                // The tap handler is added only when an address exists; it opens the mail intent
                // for the office email.
                if (!TextUtils.isEmpty(officeEmail)) {
                    officeEmailText.setOnClickListener(
                            new View.OnClickListener() {
                                public void onClick(View v) {
                                    EmailIntents.sendEmail(getContext(), officeEmail);
                                }
                            }
                    );
                }
            }
        }

        // Get office address
        int officeAddress1Id = officeBundle.getInt("officeAddress1");

        if (officeAddress1Id != 0) {
            TextView officeAddress1Text = (TextView)findViewById(officeAddress1Id);

            if (officeAddress1Text != null) {
                officeAddress1Text.setVisibility(visibilityOverride ? View.GONE : View.VISIBLE);
                officeAddress1Text.setText(mlsManager.getCurrentOfficeAddress());
            }
        }

        // Get office city/state/zip
        int officeAddress2Id = officeBundle.getInt("officeAddress2");

        if (officeAddress2Id != 0) {
            TextView officeAddress2Text = (TextView)findViewById(officeAddress2Id);

            if (officeAddress2Text != null) {
                officeAddress2Text.setVisibility(visibilityOverride ? View.GONE : View.VISIBLE);
                officeAddress2Text.setText(mlsManager.getCurrentOfficeCityStateZip());
            }
        }

        int officeIconId = officeBundle.getInt("officeIcon");

        if (officeIconId != 0) {
            View officeIconView = findViewById(officeIconId);

            if (officeIconView != null) {
                // The icon follows the same visibility as the address lines.
                officeIconView.setVisibility(visibilityOverride ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Sets the selected button for highlighting.
     */
    private void setSelectedButton(View button) {
        // Highlighting is active only for the tablet app on interface 2 without minimal MLS views;
        // elsewhere selection state never changes. The previous button is unselected first, so
        // only one button appears selected, and the new button must be non-null.
        if (this.isNativeApp && BrandConfig.getInstance().getInt("mraAppInterfaceVersion") == 2 && !this.useMinimalMlsViews) {
            if (this.selectedButton != null) {
                this.selectedButton.setSelected(false);
            }

            this.selectedButton = button;
            this.selectedButton.setSelected(true);
        }
    }

    /**
     * Finds and executes a button click handler in the contact menu based on button function type.
     */
    public void handleButtonType(ContactButtonType buttonType) {
        // Runs only under the same tablet, interface 2 and full-views gate as setSelectedButton;
        // otherwise the call does nothing.
        if (this.isNativeApp && BrandConfig.getInstance().getInt("mraAppInterfaceVersion") == 2 && !this.useMinimalMlsViews) {
            // Under this gate selectMenuBundle always returns "mraContactMenu", because
            // isNativeApp is true and the interface version is 2.
            Bundle brandBundle = selectMenuBundle(BrandConfig.getInstance(), agentId);
            ArrayList<Bundle> buttonList = brandBundle.getParcelableArrayList("buttonList");
            
            if(buttonList != null) {
                for(Bundle buttonBundle : buttonList) {
                    // An unknown or missing "buttonFunction" throws here, and this method does not
                    // catch it.
                    ContactButtonType tmpButtonType = ContactButtonType.valueOf(buttonBundle.getString("buttonFunction"));
                    
                    // A null buttonType matches every entry, so the first visible button in list
                    // order is clicked. refreshButtonVisibility uses this to open an initial
                    // section.
                    if(buttonType == null || tmpButtonType == buttonType) {
                        View buttonView = findViewById(buttonBundle.getInt("buttonId"));
                        
                        // A hidden or missing match moves on to the next entry. The loop stops
                        // after the first button it handles, so a duplicated function runs only
                        // once.
                        if(buttonView != null && buttonView.getVisibility() == View.VISIBLE) {
                            handleButtonClick(buttonView, buttonBundle);
                            break;                            
                        }
                    }
                }
            }
        }        
    }
    
    /**
     * Handles all clicks for contact buttons defined in the contact menu.
     */
    public void onClick(View view) {
        Bundle buttonBundle = null;
        
        if(this.buttonBundles != null) {
            // IDs that were never registered, such as hidden cell-phone-only buttons, find no
            // bundle and do nothing.
            buttonBundle = this.buttonBundles.get(view.getId());
        }
        
        if(buttonBundle != null) {
            handleButtonClick(view, buttonBundle);
        }

    }
    
    /**
     * Handles the click event for a contact button item based on its mapping in the brand configuration.
     */
    protected void handleButtonClick(View view, Bundle buttonBundle) {
        try{
            // Closing is the default. Actions that show their own dialog or chooser return false
            // so the menu stays open behind it. A function with no case here, such as BrandUpdate,
            // just closes the menu.
            boolean close = true;
            ContactButtonType buttonType = ContactButtonType.valueOf(buttonBundle.getString("buttonFunction"));

            switch(buttonType) {
                case AboutUs:
                case ShowDisclosure:
                case ShowEula:
                case ShowPrivacyPolicy:
                    // These four types share one handler because showContentPage picks the
                    // configured text or URL from the type.
                    close = showContentPage(buttonBundle, buttonType);
                    break;

                case AppFeedback:
                    close = showAppFeedback(buttonBundle);
                    break;

                case AppSuggestions:
                    close = openAppSuggestions();
                    break;
                case AgentRoster:
                    close = showAgentRoster(buttonBundle);
                    break;
                case BillingIssues:
                    close = sendBillingEmail();
                    // Only section-like actions mark their button as selected, and they do so
                    // after the action has run.
                    setSelectedButton(view);
                    break;

                case BookAShowing:
                    close = openBookAShowing(buttonBundle);
                    setSelectedButton(view);
                    break;

                case CallAgency:
                    close = callAgency(buttonBundle);
                    break;

                case CallAgent:
                    close = callAgent(buttonBundle);
                    break;

                case CallOffice:
                    close = callOffice(buttonBundle);
                    break;

                case ContactUs:
                    close = contactUs(buttonBundle);
                    setSelectedButton(view);
                    break;

                case DisplayWebPage:
                    close = displayWebPage(buttonBundle);
                    break;

                case EmailAgency:
                    close = emailAgency(buttonBundle);
                    break;

                case EmailAgent:
                    close = emailAgent(buttonBundle);
                    break;

                case EmailOffice:
                    close = emailOffice(buttonBundle);
                    break;

                case Favorites:
                    close = openFavorites(buttonBundle);
                    setSelectedButton(view);
                    break;

                case FindAnAgent:
                    close = findAnAgent(buttonBundle);
                    setSelectedButton(view);
                    break;

                case HomeSpotter:
                    // The launch event is logged before the requirement check or the listener
                    // call.
                    FlurryAgent.logEvent("HomeSpotterLaunched");
                    close = showHomeSpotter(buttonBundle);
                    break;

                case Logout:
                    close = logout(buttonBundle);
                    break;

                case MlsCarts:
                    close = showMlsCarts(buttonBundle);
                    setSelectedButton(view);
                    break;

                case MortgageCalculator:
                    close = showMortgageCalculator(buttonBundle);
                    setSelectedButton(view);
                    break;

                case MyContacts:
                    close = showMyContacts(buttonBundle);
                    setSelectedButton(view);
                    break;
                case MyListings:
                    close = showMyListings(buttonBundle);
                    break;
                case RateApp:
                    close = rateApp(buttonBundle);
                    break;

                case RemoveAgent:
                    close = removeAgent(buttonBundle);
                    break;

                case SavedSearches:
                    close = showSavedSearches(buttonBundle);
                    setSelectedButton(view);
                    break;

                case Search:
                    close = search(buttonBundle);
                    break;

                case ShareApp:
                    close = shareApp(buttonBundle);
                    break;    

                case ShowContactHours:
                    close = showContactHours(buttonBundle);
                    break;

                case SmsAgent:
                    close = smsAgent(buttonBundle);
                    break;
            }
            
            if (close) {
                // toggleMenu does nothing in embedded mode, so there the menu stays shown.
                toggleMenu(false);
            }
        }
        catch(Exception e) {
            // Catches valueOf failures for an unknown or null function name and any error thrown
            // by an action. The menu is not closed in that case.
            Log.e(TAG, "Error handling action for contact button ID " + view.getId(), e);
        }
    }

    /**
     * Opens the app feedback activity.
     */
    protected boolean showAppFeedback(Bundle buttonBundle) {
        BaseApplication app = BaseApplication.getInstance();
        
        try {
            // The context must be a BaseFragmentActivity so the fragment manager can be reached.
            // If it is not, or the created fragment is not a BaseDialogFragment, only a log line
            // results.
            BaseFragmentActivity activity = (BaseFragmentActivity)getContext();
            BaseDialogFragment fragment = (BaseDialogFragment)app.createFragment(FeedbackDialogFragment.class.getSimpleName());
            fragment.setIsAlertDialog(true);            
            fragment.show(activity.getSupportFragmentManager(), "app_feedback");
        }
        catch(ClassCastException e) {
            Log.e(TAG, "Could not start application feedback activity");
        }

        // Returns false so the menu stays open behind the feedback dialog.
        return false;
    }

    /**
     * Starts an intent to send an email to the configured billing email address.
     */
    protected boolean sendBillingEmail() {
        String emailAddress = BrandConfig.getInstance().getString("mraBillingEmail");
        String emailSubject = "I have a billing question about my " + BrandConfig.getInstance().getString("mraBrandName") + " app.";
        EmailIntents.sendEmailWithSubject(getContext(), emailAddress, emailSubject);
        
        return false;
    }

    /**
     * Opens the suggestion/voting dialog.
     */
    protected boolean openAppSuggestions() {
        // All three identity values come from the saved preferences and default to empty strings.
        SharedPreferences userPrefs = getContext().getSharedPreferences("APP_PREFS", 0);
        String mraAgentId = userPrefs.getString("mraAgentId", "");
        String fullname = userPrefs.getString("fullname", "");
        String email = userPrefs.getString("email", "");

        BrandConfig brandConfig = BrandConfig.getInstance();
        String userVoiceUrl = brandConfig.getString("mraUserVoiceUrl");
        int userVoiceForumId = brandConfig.getInt("mraUserVoiceForumId");

        Config aconfig = new Config(userVoiceUrl);
        aconfig.setShowContactUs(false);
        aconfig.setShowKnowledgeBase(false);

        // A forum ID of 0, which getInt returns when the key is missing, leaves the forum at its
        // default.
        if (userVoiceForumId != 0) {
            aconfig.setForumId(userVoiceForumId);
        }

        // The user is identified only when all three values are non-empty; otherwise the session
        // stays anonymous.
        if (!TextUtils.isEmpty(mraAgentId) && !TextUtils.isEmpty(fullname) && !TextUtils.isEmpty(email)) {
            aconfig.identifyUser(mraAgentId, fullname, email);
        }

        // The configuration must be initialized before launch so that the forum and identity
        // settings apply.
        UserVoice.init(aconfig, getContext());

        UserVoice.launchUserVoice(getContext());

        return false;
    }

    /**
     * Shows the agent roster.
     */
    protected boolean showAgentRoster(Bundle buttonBundle) {
        // The event is logged in every mode, even when the listener is not reached.
        FlurryAgent.logEvent("AgentRoster");

        // notifyListener forwards only in embedded mode. With a menu button, this action only logs
        // the event and closes the menu.
        notifyListener(ContactButtonType.AgentRoster);
        return true;
    }


    /**
     * Opens the book-a-showing activity.
     */
    protected boolean openBookAShowing(Bundle buttonBundle) {
        FlurryAgent.logEvent("OpenBookAShowingMainMenu");
        
        notifyListener(ContactButtonType.BookAShowing);

        return true;
    }

    /**
     * Calls the agency phone number.
     */
    protected boolean callAgency(Bundle buttonBundle) {
        HashMap<String, String> params = new HashMap<String, String>();
        // The button's own "buttonPhone" takes priority over the brand-wide "AgencyPhoneNumber".
        String phoneNumber = buttonBundle.getString("buttonPhone");
        
        if (phoneNumber == null) {
            phoneNumber = BrandConfig.getInstance().getString("AgencyPhoneNumber");            
        }
        
        if (!TextUtils.isEmpty(phoneNumber)) {
            PhoneHelper.callNumber(getContext(), phoneNumber);
        }
        else {
            Log.e(TAG, "Could not find agency phone number");
        }

        // The event is logged even when no number was found, with a null or empty value.
        params.put("Agency phone number", phoneNumber);
        FlurryAgent.logEvent("CallCompany", params);
        return true;
    }

    /**
     * Calls the agent phone number.
     */
    protected boolean callAgent(Bundle buttonBundle) {
        HashMap<String, String> params = new HashMap<String, String>();
        // agentPhone, which already falls back to the cell number, is tried first, then the office
        // phone. The event is logged with empty parameters when neither exists.
        if (!TextUtils.isEmpty(this.agentPhone)) {
            PhoneHelper.callNumber(getContext(), this.agentPhone);
            params.put("Branded Agent Phone", this.agentPhone);
        }
        else if (!TextUtils.isEmpty(this.agentOfficePhone)){
            PhoneHelper.callNumber(getContext(), this.agentOfficePhone);
            params.put("Branded Agent Office phone", this.agentOfficePhone);
        }
        else {
            Log.e(TAG, "Could not find agent phone number");
        }
        FlurryAgent.logEvent("CallBrandedAgent", params);
        return true;
    }

    /**
     * Calls the current office phone number.
     */
    protected boolean callOffice(Bundle buttonBundle) {
        // Uses the current MLS office's number, not the saved agent office phone.
        String phoneNumber = MlsManager.getInstance().getCurrentOfficePhone();

        if (!TextUtils.isEmpty(phoneNumber)) {
            PhoneHelper.callNumber(getContext(), phoneNumber);
        }
        else {
            Log.e(TAG, "Could not find agent phone number");
        }

        return true;
    }
    
    /**
     * Shows the full contact us page.
     */
    protected boolean contactUs(Bundle buttonBundle) {
        notifyListener(ContactButtonType.ContactUs);
        
        return true;
    }
    
    /**
     * Displays a web page.
     */
    protected boolean displayWebPage(Bundle buttonBundle) {
        String url = buttonBundle.getString("buttonUrl");
        
        // With no URL the method still returns true, so the menu just closes.
        if(url != null) {
            openUrl(url);
        }
        
        return true;
    }

    /**
     * Emails the agency email address.
     */
    protected boolean emailAgency(Bundle buttonBundle) {
        // The button's own "buttonEmail" takes priority over "AgencyEmailAddress".
        String emailAddress = buttonBundle.getString("buttonEmail");
        HashMap<String, String> params = new HashMap<String, String>();
        
        if (emailAddress == null) {
            emailAddress = BrandConfig.getInstance().getString("AgencyEmailAddress");
        }
        
        if (!TextUtils.isEmpty(emailAddress)) {
            params.put("Agency Email", emailAddress);
            FlurryAgent.logEvent("EmailCompany", params);

            // use the configured subject, otherwise the default string
            String subject = BrandConfig.getInstance().getString("AgencyEmailSubject");

            // Falls back to the R.string.question text when no agency subject is configured.
            if (subject == null){
                subject = getResources().getString(R.string.question);
            }

            // The chooser title comes from R.string.email_us.
            EmailIntents.sendEmailFromResourceWithSubject(getContext(), R.string.email_us, emailAddress, subject);
        }
        else {
            Log.e(TAG, "Could not find agency email address");
        }
        return true;
    }

    /**
     * Emails the agent email address.
     */
    protected boolean emailAgent(Bundle buttonBundle) {
        if (!TextUtils.isEmpty(this.agentEmail)) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("Branded Agent Email", this.agentEmail);
            FlurryAgent.logEvent("EmailBrandedAgent", params);

            // use the configured subject, otherwise the default string
            String subject = BrandConfig.getInstance().getString("mraAgentEmailSubject");
            // The chooser title comes from the button's "dialogTitle" and may be null.
            String dialogTitle = buttonBundle.getString("dialogTitle");

            if (subject == null){
                subject = getResources().getString(R.string.question);
            }

            EmailIntents.sendEmailChooser(getContext(), dialogTitle, agentEmail, subject);
        }
        else {
            Log.e(TAG, "Could not find agency email address");
        }


        return true;
    }

    /**
     * Emails the current office email address.
     */
    protected boolean emailOffice(Bundle buttonBundle) {
        // Uses the current MLS office address, with the same subject rule as emailAgent.
        String primaryEmail = MlsManager.getInstance().getCurrentOfficeEmail();

        if (!TextUtils.isEmpty(primaryEmail)) {
            // use the configured subject, otherwise the default string
            String subject = BrandConfig.getInstance().getString("mraAgentEmailSubject");
            String dialogTitle = buttonBundle.getString("dialogTitle");

            if (subject == null){
                subject = getResources().getString(R.string.question);
            }

            EmailIntents.sendEmailChooser(getContext(), dialogTitle, primaryEmail, subject);
        }
        else {
            Log.e(TAG, "Could not find agency email address");
        }

        return true;
    }

    /**
     * Opens the favorites (agent list) activity.
     */
    protected boolean openFavorites(Bundle buttonBundle) {
        boolean closeMenu = false;
        // In embedded mode with a listener, the action is forwarded and the menu stays open.
        // Otherwise AgentListActivity is looked up by name and started, and true is returned even
        // when the lookup fails.
        if (this.hideMenuButton && this.listener != null) {
            this.listener.onContactInfoViewButtonClick(ContactButtonType.Favorites);
        }
        else {
            BaseApplication app = BaseApplication.getInstance();
            closeMenu = true;

            try {
                Intent intent = new Intent(app, app.findClass("activities.AgentListActivity"));
                getContext().startActivity(intent);
                toggleMenu(false);
            }
            catch(ClassNotFoundException e) {
                Log.e(TAG, "Could not start agent list activity");
            }
        }

        return closeMenu;
    }
    
    /**
     * Opens the find-an-agent (agent list) activity.
     */
    protected boolean findAnAgent(Bundle buttonBundle) {
        boolean closeMenu = true;
        
        // With a listener the action is always forwarded, whatever hideMenuButton is, and the menu
        // closes only on the phone app. Without a listener the agent list is opened directly.
        if (this.listener != null) {
            this.listener.onContactInfoViewButtonClick(ContactButtonType.FindAnAgent);            
            closeMenu = !this.isNativeApp;
        }
        else {
            BaseApplication app = BaseApplication.getInstance();

            try {
                Intent intent = new Intent(app, app.findClass("activities.AgentListActivity"));
                getContext().startActivity(intent);
                toggleMenu(false);
            }
            catch(ClassNotFoundException e) {
                Log.e(TAG, "Could not start agent list activity");
            }
        }
        
        return closeMenu;
    }

    /**
     * Shows the HomeSpotter splash screen.
     */
    protected boolean showHomeSpotter(Bundle buttonBundle) {
        boolean closeMenu;

        // Embedded hosts handle HomeSpotter themselves. Otherwise
        // HomeSpotterSplashActivity.checkRequirements is given the context and the menu closes.
        if (this.hideMenuButton && this.listener != null) {
            this.listener.onContactInfoViewButtonClick(ContactButtonType.HomeSpotter);
            closeMenu = false;
        }
        else {
            HomeSpotterSplashActivity.checkRequirements(getContext());
            closeMenu = true;
        }

        return closeMenu;
    }

    /**
     * Notifies listeners that the user is attempting to log out.
     */
    protected boolean logout(Bundle buttonBundle) {
        // With "mraConfirmUserLogout" set, the logout is passed on only after "Yes"; "No" just
        // dismisses the dialog.
        if(BrandConfig.getInstance().getBoolean("mraConfirmUserLogout")) {
            new AlertDialog.Builder(getContext())
            .setTitle("Logout?")
            .setMessage("Are you sure you want to logout?")
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Goes through notifyListener, so the logout reaches the host only in embedded
                    // mode.
                    notifyListener(ContactButtonType.Logout);
                }
            })
            .setNegativeButton("No", null)
            .create()
            .show();
        }
        else {
            notifyListener(ContactButtonType.Logout);
        }

        // Returns true at once, so the menu closes while the confirmation dialog is still open.
        return true;
    }

    /**
     * Opens the MLS carts menu.
     */
    protected boolean showMlsCarts(Bundle buttonBundle) {
        FlurryAgent.logEvent("SelectPropertyTypeCarts");

        notifyListener(ContactButtonType.MlsCarts);

        return true;
    }
    
    /**
     * Opens the mortgage calculator activity.
     */
    protected boolean showMortgageCalculator(Bundle buttonBundle) {
        notifyListener(ContactButtonType.MortgageCalculator);
        
        return true;        
    }

    /**
     * Opens the MyContacts menu.
     */
    protected boolean showMyContacts(Bundle buttonBundle) {
        FlurryAgent.logEvent("SelectMyContacts");

        notifyListener(ContactButtonType.MyContacts);

        return true;
    }
    
    /**
     * Opens the MyListings menu.
     */
    protected boolean showMyListings(Bundle buttonBundle) {
        FlurryAgent.logEvent("MyListings");

        notifyListener(ContactButtonType.MyListings);

        return true;
    }

    /**
     * Shows the rate app dialog.
     */
    protected boolean rateApp(Bundle buttonBundle) {
        RateAppDialog.showRateDialog(getContext());
        return false;
    }
    
    /**
     * Removes the branded agent.
     */
    protected boolean removeAgent(Bundle buttonBundle) {
        // With "mraAgentRemovalConfirmationDialog" set, the agent is removed only after "Remove".
        // The message uses agentName as read at the last refresh.
        if(BrandConfig.getInstance().getBoolean("mraAgentRemovalConfirmationDialog")) {
            new AlertDialog.Builder(getContext())
                .setTitle("Remove Agent?")
                .setMessage("Do you want to remove " + this.agentName + " as your preferred agent?")
                .setPositiveButton("Remove", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        unbrandFromAgent();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
        }
        else {
            unbrandFromAgent();
        }
        
        return true;
    }
    
    /**
     * Removes all agent info and resets views/listeners.
     */
    protected void unbrandFromAgent() {
        AgentFacade agentFacade = new AgentFacade();
        // Clears the saved agent first. agentId and agentName still hold the values from the last
        // refresh, so the event below reports the removed agent.
        agentFacade.clearAgent();
        
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("Agent ID", this.agentId);
            params.put("Agent Name", this.agentName);
            FlurryAgent.logEvent("AgentUnbranded", params);

            if(BrandConfig.getInstance().getBoolean("mraOfficeBrandingEnabled")) {
                // With office branding on, the agent header and find-agent button are shown again.
                setAgentHeaderVisibility(menuContainer, false);
            }

            // The follow-up depends on the interface version; for any other value the method ends
            // after the event.
            switch(BrandConfig.getInstance().getInt("mraAppInterfaceVersion")) {
                case 1:
                    if (this.isNativeApp) {
                        // Rebuilds the menu from the unbranded bundle, then hides it, because
                        // refreshContent(true) leaves the menu visible.
                        refreshContent(true);
                        menuContainer.setVisibility(View.GONE);

                        if (this.listener != null) {
                            this.listener.onContactInfoViewButtonClick(ContactButtonType.RemoveAgent);
                        }
                    }
                    else {
                        // The context must be an Activity. The main menu is brought up with
                        // CLEAR_TOP and the current screen is finished.
                        Activity activity = (Activity)getContext();
                        Intent intent = new Intent(activity, MainMenuActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(intent);
                        activity.finish();
                        toggleMenu(false);
                    }
                    break;
    
                case 2:
                    // A recreation re-reads the cleared preferences and inflates the unbranded
                    // layout.
                    refreshContent(true); // update contact view

                    if(!this.isNativeApp) {
                        AgentUtil.clearAgentViews();
                        toggleMenu(false);
                    }
                    else if (this.hideMenuButton && this.listener != null) {
                        // Only an embedded host with a listener is told that the branding changed.
                        this.listener.onContactInfoViewButtonClick(ContactButtonType.BrandUpdate);
                    }
                    break;
            }
        }
        catch(Exception e) {
            // Any failure, such as a context that is not an Activity, is logged; the agent has
            // already been cleared by then.
            Log.e(TAG, "Error unbranding from agent.");
        }        
    }
    
    /**
     * Opens the saved searches activity.
     */
    protected boolean showSavedSearches(Bundle buttonBundle) {
        FlurryAgent.logEvent("SelectSavedSearches");

        // Forwards whenever a listener is set, unlike notifyListener, which also requires
        // hideMenuButton.
        if (this.listener != null) {
            this.listener.onContactInfoViewButtonClick(ContactButtonType.SavedSearches);
        }

        return true;
    }

    /**
     * Like showSavedSearches, this forwards to any listener that is set and always closes the
     * menu.
     */
    protected boolean search(Bundle buttonBundle) {
        if (this.listener != null) {
            this.listener.onContactInfoViewButtonClick(ContactButtonType.Search);
        }
        return true;
    }
    
    /**
     * Share app link.
     */
    protected boolean shareApp(Bundle buttonBundle) {
        final BrandConfig brand = BrandConfig.getInstance();
        
        // With a customer short code, ShareAppTask runs and shareAppLink is called from its
        // callback with the returned message. Otherwise the link is shared at once with a null
        // message.
        if (brand.hasValue("mraCustomerShortCode")) {
            new ShareAppTask(agentId, new ShareAppTask.MessageListener() {
                public void onMessage(String message) {
                    ContactInfoView.this.shareAppLink(brand, message);
                }
            }).execute();
        }
        else {
            this.shareAppLink(brand, null);
        }
        
        // Returns false so the menu stays open behind the share chooser.
        return false;
    }

    private void shareAppLink(BrandConfig brand, String message) { 
        // A non-empty message means the task supplied the full text, so no default message or URL
        // is built below.
        boolean hasLiveShortCode = !TextUtils.isEmpty(message);
        String shareAppUrl = brand.getString("mraShareAppUrl");
        String agencyName = brand.getString("AgencyName");
        SharedPreferences userPrefs = BaseApplication.getInstance().getSharedPreferences("APP_PREFS", 0);
        String defaultMessage;
        String defaultSubject;

        // Without a task message, sharing needs both "mraShareAppUrl" and "AgencyName". If either
        // is empty, only an error is logged and nothing is shared.
        if (!hasLiveShortCode && (TextUtils.isEmpty(shareAppUrl) || TextUtils.isEmpty(agencyName))) {
            Log.e(TAG, "There was an error sharing the app. Please check that brand.xml file for <mraShareAppUrl> and <AgencyName> are present and filled in.");
        }
        else {
            HashMap<String, String> params = new HashMap<String, String>();

            if (!TextUtils.isEmpty(this.agentId)) {
                if (!hasLiveShortCode) {
                    // For a branded share, the saved "agentHostName" is appended to the base URL,
                    // so the link points at the agent's version.
                    shareAppUrl += userPrefs.getString("agentHostName", "");
                    defaultMessage = brand.getString("mraShareAppAgentMessage");

                    if (TextUtils.isEmpty(defaultMessage)) {
                        // Used only when no "mraShareAppAgentMessage" is configured. The agency
                        // name fills the %s and the URL is appended after it.
                        defaultMessage = String.format("I am using my agent's %s Mobile App to search the most accurate listing data in our area. Download it at: ", agencyName);
                    }

                    message = defaultMessage + shareAppUrl;
                }

                // The subject names the agent even when the message text came from the task.
                defaultSubject =  String.format("Check out the %s Mobile App from %s", agencyName, this.agentName);

                params.put("Agent ID", agentId);
                params.put("Agent Name", this.agentName);
            }
            else {
                // The unbranded subject and message leave out any agent details.
                defaultSubject = String.format("Check out the %s Mobile App",  agencyName);

                if (!hasLiveShortCode) {
                    defaultMessage = brand.getString("mraShareAppMessage");

                    if (TextUtils.isEmpty(defaultMessage)) {
                        defaultMessage = String.format("I am using the %s Mobile App to search the most accurate listing data in our area. Download it at: ", agencyName);
                    }

                    message = defaultMessage + shareAppUrl;
                }
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, defaultSubject);
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            // The chooser lets the user pick the app that receives the plain-text subject and
            // body.
            Intent chooser = Intent.createChooser(sendIntent, "Share Via...");
            getContext().startActivity(chooser);

            // The parameters carry agent ID and name only for a branded share; an unbranded share
            // logs an empty map.
            FlurryAgent.logEvent("ShareApp", params);
        }
    }
    
    /**
     * Shows the contact hours dialog.
     */
    protected boolean showContactHours(Bundle buttonBundle) {
        int layoutId = buttonBundle.getInt("dialogLayout");
        
        // getInt returns 0 for a missing key, so values below 1 mean no layout is configured. An
        // error is logged and the menu still closes.
        if (layoutId < 1) {
            Log.e(TAG, "No layout specified for hours dialog");
        }
        else {
            Context context = getContext();
            Resources res = context.getResources();
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent because the dialog supplies the container.
            View dialogLayout = inflater.inflate(layoutId, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            String title = buttonBundle.getString("dialogTitle");
            
            if (title != null) {
                builder.setTitle(title);
            }
            
            // The icon is set only when the key exists, so a missing key never sets a resource ID
            // of 0.
            if (buttonBundle.containsKey("dialogIcon")) {
                builder.setIcon(buttonBundle.getInt("dialogIcon"));
            }
            
            builder.setView(dialogLayout);
            builder.setNeutralButton(res.getString(R.string.ok), null);

            final Dialog dialog = builder.create();
            View callBtn = dialogLayout.findViewById(R.id.contact_menu_call_button);

            // The layout may contain a call button, which closes the dialog before dialing the
            // agency.
            if (callBtn != null) {
                callBtn.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                            PhoneHelper.callAgency(v.getContext());
                        }
                    }
                );
            }

            dialog.show();
        }
        
        return true;
    }

    /**
     * Shows a content page (About Us, EULA, Privacy Policy, etc.) based on the configured URL for those resources.
     */
    protected boolean showContentPage(Bundle buttonBundle, ContactButtonType buttonType) {
        // In embedded mode with a listener, the type is forwarded and no dialog or page is opened
        // here.
        if (this.hideMenuButton && this.listener != null) {
            this.listener.onContactInfoViewButtonClick(buttonType);
        }
        else {
            BrandConfig brandConfig = BrandConfig.getInstance();
            String html = null;
            String url = null;

            switch (buttonType) {
                case AboutUs:
                    html = brandConfig.getString("mraAboutUsText");
                    url = brandConfig.getString("mraAboutUsUrl");
                    break;
                case ShareApp:
                    html = brandConfig.getString("mraShareAppText");
                    url = brandConfig.getString("mraShareAppUrl");
                    break;
                case ShowContactHours:
                    html = brandConfig.getString("mraPrivacyPolicyText");
                    url = brandConfig.getString("mraPrivacyPolicyUrl");
                    break;
                case ShowDisclosure:
                    html = brandConfig.getString("mraDisclosureText");
                    url = brandConfig.getString("mraDisclosureUrl");
                    break;
                case ShowEula:
                    html = brandConfig.getString("mraTermsOfUseText");
                    url = brandConfig.getString("EULA");
                    break;
                case ShowPrivacyPolicy:
                    html = brandConfig.getString("mraPrivacyPolicyText");
                    url = brandConfig.getString("mraPrivacyPolicyUrl");
                    break;
            }

            // Text takes priority: when both text and URL are configured, the dialog is shown and
            // the URL is ignored. With neither, nothing happens.
            if (html != null) {
                String title = buttonBundle.getString("dialogTitle");
                showHtmlDialog(title, html);
            }
            else if (url != null) {
                openUrl(url);
            }
        }

        // Always returns false, so the menu stays open behind the dialog or page.
        return false;
    }
    
    /**
     * Opens the messaging app to compose an SMS directed to the agent.
     */
    protected boolean smsAgent(Bundle buttonBundle) {
        // The cell number is tried first, then agentPhone.
        if (!TextUtils.isEmpty(this.agentCellPhone)) {
            PhoneHelper.textNumber(getContext(), this.agentCellPhone);
        }
        else if (!TextUtils.isEmpty(this.agentPhone)) {
            PhoneHelper.textNumber(getContext(), this.agentPhone);
        }
        else {
            Log.e(TAG, "Could not find agent phone number");
        }
        
        return true;
    }
    
    /**
     * Displays HTML content in Alert dialog.
     */
    protected void showHtmlDialog(String title, String html) {
        Context context = getContext();
        Resources res = context.getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (title != null) {
            builder.setTitle(title);
        }

        // Html.fromHtml renders the configured markup as styled text in the message.
        builder.setMessage(Html.fromHtml(html));
        builder.setNeutralButton(res.getString(R.string.ok), null);    

        // The message view exists only after show(), so the lookup must come after it.
        AlertDialog dialog = builder.show();
        TextView messageTextView = (TextView)dialog.findViewById(android.R.id.message);

        // The dimension is already in pixels, so COMPLEX_UNIT_PX keeps it from being scaled a
        // second time.
        messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)res.getDimension(R.dimen.contact_message_text_size));
    }

    /**
     * Opens a URL in the web view activity.
     */
    protected void openUrl(String url) {
        // WebActivity is looked up by name through the application. If the lookup fails, only a
        // log line results.
        BaseApplication app = BaseApplication.getInstance();

        try {
            // The activity reads the URL from the "com.aldevex.URL" extra.
            Intent intent = new Intent(app, app.findClass("activities.WebActivity"));
            intent.putExtra("com.aldevex.URL", url);
            getContext().startActivity(intent);
        } 
        catch (ClassNotFoundException e) {
            Log.e(TAG, "Could not start web view activity");
        }
    }

    /**
     * Toggles the agent header (and the button that changes the agent).
     * @param menuView Contact menu view
     * @param hide true to hide the header, false to show it
     */
    private void setAgentHeaderVisibility(ViewGroup menuView, boolean hide) {
        // Searches only inside menuView; either view may be missing from a layout and is then
        // skipped.
        View headerLayout = menuView.findViewById(R.id.agent_header);
        View findAnAgentButton = menuView.findViewById(R.id.btn_find_agent);

        if (headerLayout != null) {
            headerLayout.setVisibility(hide ? View.GONE : View.VISIBLE);
        }

        if (findAnAgentButton != null) {
            findAnAgentButton.setVisibility(hide ? View.GONE : View.VISIBLE);
        }
    }

    public void refreshButtonVisibility() {
        // Update button visibility on load for app interface version 2
        if (this.menuContainer != null && this.isNativeApp) {
            // Runs only for the tablet app once a menu exists, and only acts on interface version
            // 2.
            BrandConfig config = BrandConfig.getInstance();

            if(BrandConfig.getInstance().getInt("mraAppInterfaceVersion") == 2) {
                SharedPreferences prefs = getContext().getSharedPreferences("APP_PREFS", 0);
                boolean showContactMenu = true;
                boolean removeAgentBranding = config.getBoolean("mraRemoveAgentBranding");

                // Get the button list
                Bundle brandBundle = selectMenuBundle(config, null);
                // Passing null as agentId changes nothing here, because this gate already selects
                // "mraContactMenu".
                ArrayList<Bundle> buttonList = brandBundle.getParcelableArrayList("buttonList");

                if(buttonList != null) {
                    for(Bundle b : buttonList) { 
                        int id = b.getInt("buttonId");
                        View btnView = this.menuContainer.findViewById(id);

                        if(btnView != null) {
                            // Favorites and saved searches appear only on the account screen, and
                            // saved searches also need "loggedIn". For example, on the account
                            // screen while logged out, favorites is shown and saved searches is
                            // hidden.
                            if(id == R.id.btn_favorites || id == R.id.btn_saved_searches) {
                                // show favorites and saved searches on the account screen (saved searches only when logged in)
                                if (this.isAccount && (id != R.id.btn_saved_searches || prefs.getBoolean("loggedIn", false))) {
                                    btnView.setVisibility(View.VISIBLE);
                                }
                                else {
                                    btnView.setVisibility(View.GONE);
                                }
                            }
                            else {
                                if (this.isAccount) {
                                    // some buttons should still be visible on the account screen
                                    if (id == R.id.btn_contact_app_feedback || id == R.id.btn_contact_rate_app || id == R.id.btn_contact_privacy
                                            || id == R.id.btn_contact_eula ||  id == R.id.btn_contact_share_app) {
                                        // On the account screen only feedback, rate, privacy, EULA
                                        // and share stay visible among the other buttons; off it,
                                        // they are all shown.
                                        btnView.setVisibility(View.VISIBLE);
                                    }
                                    else {
                                        btnView.setVisibility(View.GONE);
                                    }
                                }
                                else {
                                    btnView.setVisibility(View.VISIBLE);
                                }
                            }

                            // hide find agent button if agent already chosen
                            if(id  == R.id.btn_find_agent && !removeAgentBranding && !TextUtils.isEmpty(this.agentId)) {
                                // Applied after the rules above, so a chosen agent hides
                                // find-an-agent on every screen unless removeAgentBranding is set.
                                btnView.setVisibility(View.GONE);
                            }
                        }

                        // The first button left visible triggers handleButtonType(null) once,
                        // which clicks the first visible entry so its content is shown.
                        if (showContactMenu && btnView != null && btnView.getVisibility() == View.VISIBLE) {
                            handleButtonType(null);
                            showContactMenu = false;
                        }
                    }
                }

                // Reset so the next call shows the regular screen unless setIsAccount(true) is
                // called again.
                this.isAccount = false;
            }
        }
    }
    
    private void updateAgentHeader(ViewGroup menuView) {
        BrandConfig config = BrandConfig.getInstance();
        // Hides the agent header and find-agent button while branding is hidden, and shows them
        // otherwise.
        setAgentHeaderVisibility(menuView, config.isBrandingHidden());
    }

    /**
     * Notifies the view listener that a contact button has been clicked.
     */
    private void notifyListener(ContactButtonType type) {
        // When a menu button exists nothing is forwarded, so these actions only close the menu.
        if (this.hideMenuButton && this.listener != null) {
            this.listener.onContactInfoViewButtonClick(type);
        }
    }
    
    /**
     * Returns true if the view is open, false otherwise.
     */
    public boolean isMenuVisible() {
        boolean menuVisible = false;
        
        // Reports false until refreshContent has built a menu container.
        if (this.menuContainer != null) {
            menuVisible = this.menuContainer.getVisibility() == View.VISIBLE;
        }
        
        return menuVisible;
    }

    /**
     * Sets the context view.
     */
    public void setIsAccount(boolean isAccount) {
        // Must be set before refreshButtonVisibility, which reads it once and then resets it.
        this.isAccount = isAccount;
    }
    
    /**
     * Opens or closes the menu.
     */
    public void toggleMenu(boolean open) {
        // In embedded mode the menu never moves and no visibility callback is sent.
        if (!this.hideMenuButton) {
            TranslateAnimation animation = null;
            View container = (View)this.getParent();
            int menuWidth = menuContainer.getWidth();
    
            // On first run the menu width will be 0, we need to calculate the layout dimensions
            if (menuWidth == 0) {
                // Before the first layout pass the width is 0, so the menu is measured against the
                // parent's size to get a slide distance.
                ViewGroup parent = (ViewGroup)getParent();
                menuContainer.measure(parent.getWidth(), parent.getHeight());
                menuWidth = menuContainer.getMeasuredWidth();
            }
    
            if(open) {
                this.menuContainer.setVisibility(View.VISIBLE);
    
                // Update branding/unbrand text
                if (BrandConfig.getInstance().getBoolean("mraVowHideBranding")) {
                    // With "mraVowHideBranding" set, the header is updated on each open to match
                    // whether branding is currently hidden.
                    updateAgentHeader(menuContainer);
                }
    
                // Slides the whole view in from menuWidth pixels to the right; a 300 px menu
                // starts 300 px right and ends at 0.
                animation = new TranslateAnimation(menuWidth, 0, 0, 0);
                // The parent becomes clickable and tinted while the menu is open, so taps behind
                // the menu are absorbed.
                container.setClickable(true);
                container.setBackgroundColor(0x80000000);
            }
            else {
                // Closing slides right by the current width, and the listener hides the menu and
                // notifies the host when the slide ends.
                animation = new TranslateAnimation(0, menuContainer.getWidth(), 0, 0);
                animation.setAnimationListener(menuAnimationListener);
                container.setBackgroundColor(0x00000000);
                container.setClickable(false);
            }
            
            animation.setDuration(300);
            // 300 ms with a factor of 1, so the slide starts slowly and speeds up.
            animation.setInterpolator(new AccelerateInterpolator(1f));
            startAnimation(animation);
            
            // Set when the animation starts, so a second tap during it reverses from the new
            // state.
            this.menuOpen = open;
            
            if (open && this.listener != null) {
                this.listener.onContactInfoViewVisibilityChanged(true);
            }    
        }
    }

    public void showPropertyWatchHint() {
        // Shows the hint without storing the flag, so it appears again on the next refresh until
        // it is dismissed.
        setPropertyWatchHintVisibility(View.VISIBLE);
    }

    public void hidePropertyWatchHint() {
        // Hides the hint at once and stores the flag, so refreshContent never shows it again.
        setPropertyWatchHintVisibility(View.GONE);
        setPropertyWatchHintPreference(true);
    }

    private void findPropertyWatchHintViews() {
        // Tapping any of the four parts dismisses the whole hint.
        propertyWatchHintTopBg = findViewById(R.id.property_watch_hint_top_bg);

        if (propertyWatchHintTopBg != null) {
            propertyWatchHintTopBg.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    dismissPropertyWatchHint(v);
                }
            });
        }

        propertyWatchHintMiddleBg = findViewById(R.id.property_watch_hint_middle_bg);

        if (propertyWatchHintMiddleBg != null) {
            propertyWatchHintMiddleBg.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    dismissPropertyWatchHint(v);
                }
            });
        }

        propertyWatchHintBottomBg = findViewById(R.id.property_watch_hint_bottom_bg);

        if (propertyWatchHintBottomBg != null) {
            propertyWatchHintBottomBg.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    dismissPropertyWatchHint(v);
                }
            });
        }

        propertyWatchHintPopover = findViewById(R.id.property_watch_hint_popover);

        if (propertyWatchHintPopover != null) {
            propertyWatchHintPopover.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    dismissPropertyWatchHint(v);
                }
            });
        }
    }

    private void dismissPropertyWatchHint(View button) {
        // The flag is saved right away, before the fade ends.
        animatePropertyWatchHintOut();
        setPropertyWatchHintPreference(true);
    }

    private void animatePropertyWatchHintOut() {
        // One 250 ms fade is started on each part that exists. When it ends, every part is set to
        // GONE.
        AlphaAnimation out = new AlphaAnimation(1.f, 0.f);
        out.setDuration(250);

        out.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {}
            public void onAnimationEnd(Animation animation) {
                setPropertyWatchHintVisibility(View.GONE);
            }
            public void onAnimationRepeat(Animation animation) {}    
        });

        if (this.propertyWatchHintPopover != null) {
            this.propertyWatchHintPopover.startAnimation(out);
        }

        if (this.propertyWatchHintTopBg != null) {
            this.propertyWatchHintTopBg.startAnimation(out);
        }

        if (this.propertyWatchHintMiddleBg != null) {
            this.propertyWatchHintMiddleBg.startAnimation(out);
        }

        if (this.propertyWatchHintBottomBg != null) {
            this.propertyWatchHintBottomBg.startAnimation(out);
        }
    }

    private void setPropertyWatchHintVisibility(int visibility) {
        if (propertyWatchHintPopover != null) {
            // The background is rebuilt on each call and the padding is set after it, because
            // setting a nine-patch background replaces the view's padding with the drawable's own.
            propertyWatchHintPopover.setBackgroundDrawable(createPopoverBackground());
            propertyWatchHintPopover.setVisibility(visibility);
            propertyWatchHintPopover.setPadding(getResources().getDimensionPixelSize(R.dimen.property_watch_hint_popover_padding_left),
                    getResources().getDimensionPixelSize(R.dimen.property_watch_hint_popover_padding_top),
                    getResources().getDimensionPixelSize(R.dimen.property_watch_hint_popover_padding_right),
                    getResources().getDimensionPixelSize(R.dimen.property_watch_hint_popover_padding_bottom));
        }

        if (propertyWatchHintTopBg != null) {
            propertyWatchHintTopBg.setVisibility(visibility);
        }

        if (propertyWatchHintMiddleBg != null) {
            propertyWatchHintMiddleBg.setVisibility(visibility);
        }

        if (propertyWatchHintBottomBg != null) {
            propertyWatchHintBottomBg.setVisibility(visibility);
        }
    }

    private NinePatchDrawable createPopoverBackground() {
        Resources res = getResources();
        // If decoding fails, null is returned and the popover is left with no background.
        Bitmap popoverBitmap = BitmapFactory.decodeResource(res, R.drawable.property_watch_popover);
        NinePatchDrawable patchy = null;

        if (popoverBitmap != null) {
            // The chunk carries the stretch areas, so the rebuilt drawable still scales as a
            // nine-patch.
            byte[] chunk = popoverBitmap.getNinePatchChunk();
            int color = res.getColor(R.color.popover_background_color);
            patchy = new NinePatchDrawable(getResources(), popoverBitmap, chunk, new Rect(), null);
            // SRC_IN keeps the image's alpha shape but fills it with the popover background color.
            patchy.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }

        return patchy;
    }

    private boolean getPropertyWatchHintPreference() {
        Context context = getContext();
        // Without a context it reports false, so the hint counts as not yet shown.
        return context != null ? context.getSharedPreferences("APP_PREFS", 0).getBoolean("propertyWatchHintShown", false) : false;
    }

    private void setPropertyWatchHintPreference(boolean value) {
        Context context = getContext();

        if (context != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences("APP_PREFS", 0).edit();
            editor.putBoolean("propertyWatchHintShown", value);
            // commit writes synchronously, so the flag is stored before the next refreshContent
            // reads it.
            editor.commit();
        }
    }
    
    /**
     * Contact menu open/close animation listener.
     */
    Animation.AnimationListener menuAnimationListener = new Animation.AnimationListener() {
        public void onAnimationEnd(Animation animation) {
            menuContainer.setVisibility(View.GONE);

            if (listener != null) {
                listener.onContactInfoViewVisibilityChanged(false);
            }
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    };

    /**
     * Shared by every unbrand tap listener. Field initializers run before each constructor's body,
     * so these are already zero when refreshContent builds the first listener.
     */
    private long lastClickTime = 0;

    private int clickCount = 0;
}
