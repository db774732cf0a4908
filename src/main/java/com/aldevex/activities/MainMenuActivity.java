/*
 * Builds the app's main menu screen from brand configuration bundles and from the agent and role
 * values kept in the "APP_PREFS" shared preferences. onCreate picks the unbranded or branded menu
 * bundle depending on whether the stored agent ID is "0". It then inflates that bundle's layout,
 * records each configured button in buttonBundles and fills the agent contact views. onClick maps
 * a button's configured function name to an activity launch, a dial, an email, a share or a
 * search; search buttons build FilterCriteria from the button bundle and may first require a VOW
 * agreement dialog. onResume compares the stored agent ID with the cached one and, on a change,
 * runs BrandingTask to refresh agent data off the UI thread and rebuild the menu.
 */
package com.aldevex.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.activities.homespotter.HomeSpotterSplashActivity;
import com.aldevex.api.AgentFacade;
import com.aldevex.config.BrandConfig;
import com.aldevex.fragments.VowDialogFragment;
import com.aldevex.http.DeviceRegistrationApi;
import com.aldevex.search.HomeOptions;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;
import com.aldevex.search.SearchCriteriaBuilder;
import com.aldevex.util.DevToolTrigger;
import com.aldevex.util.DrawableUtil;
import com.aldevex.util.EmailIntents;
import com.aldevex.util.PhoneHelper;
import com.aldevex.widgets.WebImage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements OnClickListener itself, so every registered menu button shares one handler that looks
 * up the button's configuration bundle by its view ID.
 */
public class MainMenuActivity extends BaseFragmentActivity implements OnClickListener {
	
    private static final String tag = MainMenuActivity.class.getSimpleName();

    /**
     * Obtained in onCreate to check that at least one of the GPS or network location providers is
     * enabled.
     */
    protected LocationManager locationManager;

    /**
     * Location-disabled warning, created only when both providers are off; it is kept in a field
     * so onStop can dismiss it.
     */
    protected AlertDialog alertDialog2;

    /**
     * Maps each shown menu button's view ID to its configuration bundle. configureMenu rebuilds
     * it, and onClick, updateMenuForRole and the VOW retry read it. Buttons hidden by branding are
     * left out, so no bundle is found for them.
     */
    protected SparseArray<Bundle> buttonBundles;
    
    private String cachedAgentId; //Last agent ID read from the preferences, compared in onResume to detect a change
    
    private boolean agentBranded; 	   // Indicates if the agent is currently branded.
    
    /**
     * Constant names must match a button bundle's "buttonFunction" string exactly, because
     * handleMenuButtonClick converts it with valueOf. Values with no case there, such as
     * BookShowing or OfficeSearch, do nothing on click.
     */
    protected static enum MenuButtonType {
        AgentRosterSearch,
        AppInfo,
        BookShowing,
        CallAgency,
        CallAgent,
        ClearSavedAgent,
        DisplayWebPage,
        EmailAgency,
        FindAnAgent,
        GpsPropertyMap,
        HomeSpotter,
        LearnMore,
        Logout,
        MemberLogin,
        MoreBrandedOptions,
        MyAccount,
        MyContacts,
        MyListings,
        OfficeSearch,
        OfficeMap,
        PropertyCarts,
        PropertyList,
        PropertyMap,
        PropertySearch, 
        PropertySearchByList,
        SavedListings,
        SavedSearches,
        ShowMessage,
        ShareApp
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        BaseApplication appContext = (BaseApplication)getApplicationContext();
        SharedPreferences prefs = getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
        String role = prefs.getString("role", "");
        try {
            // Users whose stored role is "agent", or every user when mraAgentAccessOnly is set,
            // are sent to the agent menu. The instanceof test stops the agent menu subclass from
            // redirecting to itself.
            if (!(this instanceof MainMenuAgentActivity) && (role.equals("agent") || BrandConfig.getInstance().getBoolean("mraAgentAccessOnly"))) {
                // The class is resolved by name through the application. A missing class lands in
                // the catch below, which relaunches this plain menu instead.
                Class<?> menuClass = appContext.findClass("activities.MainMenuAgentActivity");
                Intent intent = new Intent(this, menuClass);
                startActivity(intent);
                finish();
            }
        } catch (ClassNotFoundException cex) {
            Log.e(tag, "Could not find menu activity class");
            startActivity(new Intent(this, MainMenuActivity.class));
            finish();
        }
        
        // Reading the ID also primes cachedAgentId, which onResume compares against later; "0"
        // means no agent is branded.
        String agentId = getAgentId();
        agentBranded = !"0".equals(agentId);
        
        // Setup main menu layout from configuration settings
        BrandConfig brandConfig = BrandConfig.getInstance();
        // A null bundle means the configuration has no menu for this state, so only the default
        // layout is shown, with no buttons wired.
        Bundle menuBundle = getMenuParameters(brandConfig);
        if (menuBundle != null) {
            // getInt yields 0 when "menuLayout" is absent, and setMenuLayout turns 0 into the
            // default layout.
            setMenuLayout(menuBundle.getInt("menuLayout"));
            configureMenu(brandConfig, menuBundle);
            // Must run after configureMenu, because it only toggles buttons already recorded in
            // buttonBundles.
            updateMenuForRole();
        }
        else {
            Log.e(tag, "Could not find menu parameters for class: " + this.getLocalClassName());
            setMenuLayout(0);
        }
        
        //Setup the Footer
        String copyright = brandConfig.getString("mraCopyright");
        TextView tvFooter = (TextView)this.findViewById(R.id.footer_text);
        if (copyright != null && tvFooter != null) {
            tvFooter.setText(copyright);
        }

        // Check for availability of location services and warn user if disabled
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Warns only when both GPS and network providers are off; either one being enabled is
        // enough to skip the dialog.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Not cancelable with the back key, so the user has to pick either the settings button
            // or cancel.
            builder.setMessage(getString(R.string.location_disabled))
                   .setCancelable(false)
                   .setPositiveButton(getString(R.string.settings_page), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                           // Request code 0 is not handled in onActivityResult, so returning from
                           // the settings screen does not change the menu.
                           startActivityForResult(intent, 0);
                       }
                   });
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.cancel();
                }
            });

            alertDialog2 = builder.create();
            // show can throw BadTokenException when the activity's window token is not valid; the
            // warning is then simply not shown.
            try {
                alertDialog2.show();
            }
            catch (android.view.WindowManager.BadTokenException wmex) {
                // Ignore
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The role may have changed while another screen was on top, for example after a login, so
        // visibility is reapplied on each resume.
        updateMenuForRole();
        
        final SharedPreferences prefs = getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
        // Defaults to "0", so an absent key compares as unbranded.
        String currId = prefs.getString("agentId", "0");
        // cachedAgentId was set by getAgentId during onCreate or a later menu rebuild. getAgentId
        // below refreshes it to the stored value, so one change starts only one BrandingTask.
        // Example: cached "0" and stored "123" start the task with "123".
        if(!this.cachedAgentId.equalsIgnoreCase(currId)){
        	new BrandingTask().execute(getAgentId());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissing here keeps the warning dialog from outliving the activity's window.
        if (alertDialog2 != null) {
            alertDialog2.dismiss();
        }
    }

    /**
     * Chooses "mraMainMenu" when the stored agent ID is exactly "0" and "mraMainMenuBranded" for
     * any other value, including an empty string. Callers check for a null result. Calling it also
     * updates cachedAgentId through getAgentId.
     */
    protected Bundle getMenuParameters(BrandConfig brandConfig) {
        String agentId = getAgentId();
        // If the agent ID is set and it isn't our default available value then switch to branded menu.
        Bundle menuBundle;
        if("0".equals(agentId)){
        	//unbranded menu
        	menuBundle = brandConfig.getBundle("mraMainMenu");
        }else{
        	menuBundle = brandConfig.getBundle("mraMainMenuBranded"); 
        }
        return menuBundle;
    }

    /**
     * A zero layout ID, as produced by a missing "menuLayout" key, falls back to
     * R.layout.mainmenu. Calling this again replaces the whole view hierarchy, so all views must
     * be configured again afterwards.
     */
    protected void setMenuLayout(int menuLayout) {
        if (menuLayout == 0) {
            menuLayout = R.layout.mainmenu;
        }
        setContentView(menuLayout);
    }

    protected void configureMenu(BrandConfig brandConfig, Bundle menuBundle) {
        // A fresh map is created on every call, so a rebuild after branding drops buttons that
        // belonged to the previous layout.
        buttonBundles = new SparseArray<Bundle>();
        // Each entry carries a "buttonId" view ID; IDs not present in the current layout are
        // skipped without logging.
        ArrayList<Bundle> buttonList = menuBundle.getParcelableArrayList("buttonList");
        if (buttonList != null) {
            for (Bundle bb : buttonList) {
                // Failures are caught per button, so one bad entry only logs and the remaining
                // buttons are still set up.
                try {
                    int buttonId = bb.getInt("buttonId");
                    View buttonView = this.findViewById(buttonId);
                    if (buttonView != null) {
                        // With branding hidden, the find-an-agent button is hidden and never put
                        // in buttonBundles, so onClick and updateMenuForRole ignore it as well.
                        if (brandConfig.isBrandingHidden() && (buttonId == R.id.btn_find_agent)) {
                            buttonView.setVisibility(View.GONE);
                            Log.d(tag, "Skipping find an agent button since branding is hidden..");
                        }
                        else {
                            buttonBundles.put(buttonId, bb);
                            // Made visible here; updateMenuForRole may hide it again based on the
                            // button's "userRole".
                            buttonView.setVisibility(View.VISIBLE);
                            buttonView.setOnClickListener(this);
                            
                            DrawableUtil.tintButtonImage(this, buttonView, bb);
                            
                            String buttonImageType = bb.getString("buttonImageType");
                            
                            // A badge is drawn only when "buttonImageType" is non-empty, using the
                            // default badge color resource.
                            if(!TextUtils.isEmpty(buttonImageType)){
                            	int color = getResources().getColor(R.color.default_badge_color);
                            	DrawableUtil.addIconBadge(this, buttonView, color, buttonImageType);
                            }
                        }
                    }
                }
                catch (Exception ex) {
                    Log.d(tag, "Error setting up main menu buttons", ex);
                }
            }
            // The agent views, the share link and device registration are set up only when the
            // menu bundle has a button list.
            configureAgentMenu(brandConfig, menuBundle);
        }
    }

    protected void configureAgentMenu(BrandConfig brandConfig, Bundle menuBundle) {
        SharedPreferences prefs = getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
        // Agent views are filled only when the menu bundle names them in an "agentInfo" bundle.
        Bundle agentBundle = menuBundle.getBundle("agentInfo");
        if (agentBundle != null) {
            // The header takes the agent's stored colors only when mraUseBrandedAgentForColor is
            // on; otherwise it keeps the layout's colors.
            if (brandConfig.getBoolean("mraUseBrandedAgentForColor")) {
                setAgentColors(brandConfig, prefs, agentBundle);
            }
            setAgentInfo(prefs, agentBundle);
        }
        
        //Add our Agent Id to the App Website URL when Share App Button is clicked
        String shareurl = brandConfig.getString("mraShareEmailLinkUrl");
        if(shareurl != null){
        	// Any existing "?agent_id=" and everything after it is cut before the current ID is
        	// appended, so repeated calls do not stack parameters. Example: "base?agent_id=12"
        	// with stored ID "7" becomes "base?agent_id=7", and plain "base" becomes
        	// "base?agent_id=7".
        	int agentQuery = shareurl.indexOf("?agent_id=");
        	if (agentQuery >= 0) {
        		shareurl = shareurl.substring(0, agentQuery);
        	}
        	shareurl += "?agent_id="+getAgentId();
        	// Written back into the shared configuration, so later readers of mraShareEmailLinkUrl
        	// get the agent-specific link.
        	brandConfig.putString("mraShareEmailLinkUrl",shareurl);
        }
        
        // Prompt for user name if indicated and it has not been set yet.
        if(brandConfig.getBoolean("mraPromptForName")){
        	
        	// An empty userId is treated as not registered yet.
        	String userId = prefs.getString("userId", "");
        	
        	if (userId.equals(""))
        		promptForName(brandConfig, prefs);
        	
        }
        // Runs on every configureAgentMenu call while the flag is set, including each menu rebuild
        // after branding.
        if (brandConfig.getBoolean("mraRegisterUserDevice")) {
        	DeviceRegistrationApi registrationApi = new DeviceRegistrationApi(prefs); 
        	registrationApi.registerDeviceAsync();
        }
    }

    protected void setAgentInfo(SharedPreferences prefs, Bundle agentBundle) {

    	// Every agent field is optional: a view ID of 0 (key absent) skips that field, and so does
    	// a view missing from the layout. underlineLinks turns on Linkify for the phone and email
    	// views.
    	boolean underlineLinks = agentBundle.getBoolean("underlineLinks", false);

        int agentNameViewId = agentBundle.getInt("agentName");
        if (agentNameViewId != 0) {
            TextView tv = (TextView)this.findViewById(agentNameViewId);
            if (tv != null) {
                tv.setText(prefs.getString("agentName", ""));
                if (agentBundle.containsKey("agentNameColor")) {
                    tv.setTextColor(agentBundle.getInt("agentNameColor"));
                }
            }
        }
        int agentPhoneViewId = agentBundle.getInt("agentPhone");
        if (agentPhoneViewId != 0) {
            TextView tv = (TextView)this.findViewById(agentPhoneViewId);
            if (tv != null) {
                String agentPhone = prefs.getString("agentPhoneNumber", "");
                String agentCellPhone = prefs.getString("agentCellPhone", "");
                
                // An empty office number falls back to the stored cell number, which is then both
                // shown and dialed.
                if(agentPhone.length() <= 0)
                	agentPhone = agentCellPhone;
                
                String phoneLabel = agentBundle.getString("agentPhoneLabel");
                // A configured label replaces the number as the shown text, but a click still
                // dials the real number captured below.
                tv.setText(phoneLabel != null ? phoneLabel : agentPhone);
                int color = agentBundle.getInt("agentPhoneColor", Color.BLACK);
                // With no number at all, the view keeps its layout color and gets no click
                // handler.
                if (agentPhone.length() > 0) {
                    tv.setTextColor(color);
                    tv.setLinkTextColor(color);
                    if (underlineLinks) {
                        Linkify.addLinks(tv, Linkify.ALL);
                    }
                    
                    // Copied into a final local so the anonymous listener can capture it.
                    final String phoneNumber = agentPhone;
                    
                    tv.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            PhoneHelper.callBrandedAgent(MainMenuActivity.this, phoneNumber);
                            
                        }
                    });
                    
                }
            }
        }
        
        int agentOfficePhoneViewId = agentBundle.getInt("agentOfficePhone");
        if (agentOfficePhoneViewId != 0) {
        	// The broker number is shown only when one is stored; the agent phone line is then
        	// relabeled.
        	String broker_phone = prefs.getString("agentOfficePhone", "");
        	
        	if(!TextUtils.isEmpty(broker_phone)){
        		TextView tv = (TextView)this.findViewById(agentOfficePhoneViewId);
        		
        		tv.setText("Broker: "+broker_phone);
        		tv.setTextColor(agentBundle.getInt("agentOfficePhoneColor",Color.BLACK));
        		tv.setVisibility(View.VISIBLE);
        		
        		// Looks up R.id.agent_phone directly rather than agentPhoneViewId. Because the
        		// agent phone block ran first, its text is already the label or the number.
        		// Non-empty text gets an "Agent: " prefix, and empty text hides the view.
        		TextView tv2 = (TextView)this.findViewById(R.id.agent_phone);
        		
        		String agent = tv2.getText().toString();
        		
        		if (agent.length() > 0) {
        			tv2.setText("Agent: "+agent);
        		} else{
        			tv2.setVisibility(View.GONE);
        		}
        	}
        }
        
        int agentEmailViewId = agentBundle.getInt("agentEmail");
        if (agentEmailViewId != 0) {
            TextView tv = (TextView)this.findViewById(agentEmailViewId);
            if (tv != null) {
                final String email = prefs.getString("agentEmail", "");
                String emailLabel = agentBundle.getString("agentEmailLabel");
                // As with the phone, a label may replace the shown address while a click still
                // emails the stored one.
                tv.setText(emailLabel != null ? emailLabel : email);
                // An empty stored email leaves the view unstyled and not clickable, even when a
                // label is shown.
                if (email.length() > 0) {
                    int color = agentBundle.getInt("agentEmailColor", Color.BLACK);
                    tv.setTextColor(color);
                    tv.setLinkTextColor(color);
                    if (underlineLinks) {
                        Linkify.addLinks(tv, Linkify.ALL);
                    }
                    tv.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            EmailIntents.sendEmail(MainMenuActivity.this, email);
                        }
                    });
                }
            }
        }
        
        int agentPhotoViewId = agentBundle.getInt("agentPhoto");
        if (agentPhotoViewId != 0) {
            View photoView = findViewById(agentPhotoViewId);
            String photoName = prefs.getString("agentPhoto", "");
            if (photoView != null && photoName.length() > 0) {
                // Remote loading happens only for WebImage views, and the URL first passes through
                // DevToolTrigger.applyDevUrlOverride.
                if (photoView instanceof WebImage) {
                    photoName = DevToolTrigger.applyDevUrlOverride(photoName);
                    ((WebImage)photoView).loadImage(photoName);
                }
            }
        }

        int agentLogoViewId = agentBundle.getInt("agentLogo");
        // Unlike the other fields, the logo lookup runs without a 0 check on the ID. A found logo
        // view with no stored logo name is hidden.
        View logoView = this.findViewById(agentLogoViewId);

        if (logoView != null) {
            String logoName = prefs.getString("agentLogo", "");

            if (logoName.length() > 0) {
                if (logoView instanceof WebImage) {
                    ((WebImage)logoView).loadImage(logoName);
                }
            }
            else {
                logoView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Color.parseColor throws IllegalArgumentException on an empty or malformed string, including
     * the "" default. Missing agent colors therefore jump to the catch and the header keeps its
     * layout colors. Both colors must parse before anything changes.
     */
    protected void setAgentColors(BrandConfig brandConfig, SharedPreferences prefs, Bundle agentBundle) {
        try {
            String hbgc = prefs.getString("agentHeaderColor", "");
            String htc = prefs.getString("agentTextColor", "");
            int headerBgColor = Color.parseColor(hbgc);
            int headerTextColor = Color.parseColor(htc);

            // Update header
            TextView tvHeader = (TextView)this.findViewById(R.id.menu_header);
            if (tvHeader != null) {
                tvHeader.setBackgroundColor(headerBgColor);
                tvHeader.setTextColor(headerTextColor);
                // The header text defaults to "Listing Guide" when no agent header text is stored.
                tvHeader.setText(prefs.getString("agentHeaderText", "Listing Guide"));
            }
        }
        catch (Exception ex) {
            // Ignore but leave layout colors at default settings
        }
    }

    /**
     * Also stores the value read in cachedAgentId; onResume relies on this side effect to detect a
     * later change.
     */
    protected String getAgentId() {
    	SharedPreferences prefs = getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
    	this.cachedAgentId = prefs.getString("agentId", "0");
    	return this.cachedAgentId;
    }
    
    /**
     * Returns "0" when no name is stored, matching the default used for the agent ID.
     */
    protected String getAgentName() {
    	SharedPreferences prefs = getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
    	return prefs.getString("agentName", "0");
    }

    protected void updateMenuForRole() {
        SharedPreferences prefs = getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
        String role = prefs.getString("role", "");
        // When no role is stored, the role falls back to "member" if loggedIn is true and to
        // "public" otherwise.
        if (TextUtils.isEmpty(role)) {
            if(prefs.getBoolean("loggedIn", false)){
            	 role = "member";
            }else{
            	 role = "public";
            }
        }
        // Show or hide appropriate menu items based on role
        if (buttonBundles != null) {
            
            // Only buttons with a "userRole" value are touched, and such a button is visible only
            // when that value matches the role, ignoring case. Example: role "member" hides a
            // button marked "public" and shows one marked "MEMBER". Buttons without userRole keep
            // the visibility configureMenu gave them.
            for (int ndx = 0; ndx < buttonBundles.size(); ++ndx) {
                int buttonId = buttonBundles.keyAt(ndx);
                try {
                    Bundle bb = buttonBundles.get(buttonId);
                    String userRole = bb.getString("userRole");
                    View buttonView = this.findViewById(buttonId);
                    if (userRole != null && buttonView != null) {
                        if (role.equalsIgnoreCase(userRole)) {
                            buttonView.setVisibility(View.VISIBLE);
                        }
                        else {
                            buttonView.setVisibility(View.GONE);
                        }
                    }
                }
                catch (Exception ex) {
                    Log.d(tag, "Error setting up main menu buttons", ex);
                }
            }
        }
    }

    /**
     * StateListDrawable uses the first state set that matches, so the pressed image is added
     * before the empty state set, which matches every state and acts as the default. A
     * pressedImageId of 0 or less leaves only the normal image.
     */
    protected void setButtonImage(View buttonView, int normalImageId, int pressedImageId) {
        Resources res = this.getResources();
        StateListDrawable stateImage = new StateListDrawable();
        if (pressedImageId > 0) {
            stateImage.addState(new int[] { android.R.attr.state_pressed }, res.getDrawable(pressedImageId));
        }
        stateImage.addState(new int[] {}, res.getDrawable(normalImageId));
        // The drawable is applied only to ImageView or Button views; other view types are left as
        // they are.
        if (normalImageId > 0) {
            if (buttonView instanceof ImageView) {
                ((ImageView)buttonView).setImageDrawable(stateImage);
            }
            else if (buttonView instanceof Button) {
                buttonView.setBackgroundDrawable(stateImage);
            }
        }
    }

    /**
     * Matches buttonType against default, top, bottom and single, ignoring case; a null or other
     * value leaves the current background. brandConfig is not read.
     */
    protected void setButtonBackground(BrandConfig brandConfig, View buttonView, String buttonType) {
        if (buttonType != null) {
            if (buttonType.equalsIgnoreCase("default")) {
                buttonView.setBackgroundResource(R.drawable.bg_default_button);
            }
            else if (buttonType.equalsIgnoreCase("top")) {
                buttonView.setBackgroundResource(R.drawable.bg_top_button);
            }
            else if (buttonType.equalsIgnoreCase("bottom")) {
                buttonView.setBackgroundResource(R.drawable.bg_bottom_button);
            }
            else if (buttonType.equalsIgnoreCase("single")) {
                buttonView.setBackgroundResource(R.drawable.bg_single_button);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        BaseApplication appContext = (BaseApplication)getApplicationContext();
        // Only request code 1 is handled; the Logout and MemberLogin buttons use it.
        switch (requestCode) {
        case 1:
            // Changed member login state so update main menu accordingly
            if (resultCode == RESULT_OK) {
                try {
                    // On success the agent menu replaces this one: CLEAR_TOP removes activities
                    // above an existing instance, and finish closes this screen.
                    Class<?> menuClass = appContext.findClass("activities.MainMenuAgentActivity");
                    Intent intent = new Intent(this, menuClass);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
                catch (ClassNotFoundException cex) {
                    Log.e(tag, "Could not find class to start activity", cex);
                }
            }
            else if (resultCode == RESULT_CANCELED) {
                // A cancelled result relaunches the plain menu with CLEAR_TOP, without finishing
                // this instance.
                try {
                    Class<?> menuClass = appContext.findClass("activities.MainMenuActivity");
                    Intent intent = new Intent(this, menuClass);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                catch (ClassNotFoundException cex) {
                    Log.e(tag, "Could not find class to start activity", cex);
                }
            }
        break;
        }
    }

    @Override
    public void onClick(View v) {
        // Views with no registered bundle, such as the find-an-agent button when branding is
        // hidden, are ignored.
        Bundle bb = null;
        if (buttonBundles != null) {
            bb = buttonBundles.get(v.getId());
        }
        if (bb != null) {
            handleMenuButtonClick(v, bb);
        }
    }

    protected void handleMenuButtonClick(View v, Bundle bb) {
        BrandConfig brandConfig = BrandConfig.getInstance();
        BaseApplication appContext = (BaseApplication)getApplicationContext();
        SharedPreferences prefs = getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
        
        // Every failure inside the switch, including a missing class from findClass, is caught
        // below and logged with the button's view ID.
        try {
            // valueOf throws for an unknown name and for a null "buttonFunction", which ends in
            // the catch, so a misconfigured button does nothing.
            MenuButtonType menuButton = MenuButtonType.valueOf(bb.getString("buttonFunction"));
            switch(menuButton) {
            case AgentRosterSearch:
                startActivity(new Intent(getApplicationContext(), appContext.findClass("activities.AgentRosterSearchActivity")));
            break;
            case AppInfo:
                startActivity(new Intent(getApplicationContext(), appContext.findClass("activities.InfoActivity")));
                break;
            case CallAgency:
                {
                    // The button's own "buttonPhone" wins over the agency-wide AgencyPhoneNumber;
                    // if both are absent, only an error is logged.
                    String phoneNumber = bb.getString("buttonPhone");
                    if (phoneNumber == null) {
                        phoneNumber = brandConfig.getString("AgencyPhoneNumber");
                    }
                    if (phoneNumber != null) {
                        PhoneHelper.callCompany(this, phoneNumber);
                    }
                    else {
                        Log.e(tag, "Could not find agency phone number");
                    }
                }
                break;
            case CallAgent:
                {
                	// Dials the stored agent number, or else the broker office number; with
                	// neither, the click does nothing. ACTION_DIAL only opens the dialer with the
                	// number filled in.
                	String phoneNumber = prefs.getString("agentPhoneNumber", "");
                	
                	String broker_phone = prefs.getString("agentOfficePhone", "");
                	
                	if(!TextUtils.isEmpty(phoneNumber)){
                		String uri = String.format("tel:%s", phoneNumber);
                		startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(uri)));
                	}else if(!TextUtils.isEmpty(broker_phone)){
                		String uri = String.format("tel:%s", broker_phone);
                		startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(uri)));
                	}
                }
                break;
            case ClearSavedAgent:
                {
                    // Tracking
                    Map<String, String> params = new HashMap<String, String>();
                    // The agent ID and name are read before clearAgent, so the analytics event
                    // records the agent being removed.
                    params.put("Agent ID", getAgentId());
                    params.put("Agent Name", getAgentName());
                    FlurryAgent.logEvent("AgentUnbranded", params);
                    
                    new AgentFacade().clearAgent();
                    
                    // The menu is relaunched with CLEAR_TOP, so it rebuilds from the cleared agent
                    // data.
                    Intent intent = new Intent(getApplicationContext(), appContext.findClass("activities.MainMenuActivity"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                break;
            case DisplayWebPage:
                {
                    // A missing "buttonUrl" only logs; a present one is opened with ACTION_VIEW.
                    String url = bb.getString("buttonUrl");
                    if (url != null) {
                        final Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(viewIntent);
                    } else {
                        Log.e(tag, "No URL defined for button");
                    }
                }
                break;
            case EmailAgency:
                {
                    // The address falls back from the button's "buttonEmail" to
                    // AgencyEmailAddress, and the subject from AgencyEmailSubject to the
                    // R.string.question text.
                    String emailAddress = bb.getString("buttonEmail");
                    if (emailAddress == null) {
                        emailAddress = brandConfig.getString("AgencyEmailAddress");
                    }
                    String subject = brandConfig.getString("AgencyEmailSubject");
                    if (subject == null) {
                        subject = getString(R.string.question);
                    }
                    EmailIntents.sendEmailWithSubject(this, emailAddress, subject);
                }
                break;
            case FindAnAgent:
                startActivity(new Intent(getApplicationContext(), appContext.findClass("activities.AgentListActivity")));
                break;
            case PropertySearch:
            case PropertySearchByList:
                {
                	// Criteria may be null here when the button defines neither a category nor
                	// field values; startSearchActivity then launches without criteria or
                	// analytics.
                	FilterCriteria filterCriteria = getFilterCriteriaValues(bb);
                	//explicitly request list mode for a search by list
                	boolean isUseList = menuButton == MenuButtonType.PropertySearchByList;
                	startSearchActivity(PropertySearchCriteriaActivity.class.getSimpleName(), filterCriteria, isUseList);
                }
                break;
            case PropertyList:
                {
                	FilterCriteria filterCriteria = getFilterCriteriaValues(bb);
                	//assume a dynamic search if no criteria was built from the button data
                	if (filterCriteria == null) {
                		filterCriteria = FilterCriteria.createDynamicFilterCriteria();
                	}
                	// The list button forces the LIST search type, turns off map mode and passes
                	// isUseList as true.
                	filterCriteria.setLocationSearchType(HomeOptions.SearchType.LIST);
                	filterCriteria.setMapSearchMode(false);
                	
                	//launch VOW approval dialog if required
                	if (!hasVowRestrictedFields(filterCriteria, v.getId())) {
                		startSearchActivity(PropertyMapActivity.class.getSimpleName(), filterCriteria, true);
                	}
                }
                break;
            case PropertyMap:
            case GpsPropertyMap:
                {
                	FilterCriteria filterCriteria = getFilterCriteriaValues(bb);
                	//assume a dynamic search if no criteria was built from the button data
                	if (filterCriteria == null) {
                		filterCriteria = FilterCriteria.createDynamicFilterCriteria();
                	}
                	// Only the GPS variant overrides the location search type; PropertyMap keeps
                	// whatever the criteria carry and opens without list mode unless the type is
                	// LIST.
                	if (menuButton == MenuButtonType.GpsPropertyMap){
                		filterCriteria.setLocationSearchType(HomeOptions.SearchType.GPS);
                	}
                	
                	//launch VOW approval dialog if required
                	if (!hasVowRestrictedFields(filterCriteria, v.getId())) {
                		startSearchActivity(PropertyMapActivity.class.getSimpleName(), filterCriteria, false);
                	}
                }
                break;
            case HomeSpotter:
        		//Tracking
        		FlurryAgent.logEvent("HomeSpotterLaunched");
        		
        		HomeSpotterSplashActivity.checkRequirements(this);
        		
        		break;
        		
            case LearnMore:
                {
				Intent intent2 = new Intent(
				getApplicationContext(),
				appContext.findClass("activities.LearnMoreActivity"));
				
				startActivity(intent2);
                }
            	break;
            	
            case Logout:
                {
                    Class<?> tabClass = appContext.findClass("activities.MainMenuActivity");
                    Intent intent1 = new Intent(getApplicationContext(), tabClass);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Logout starts this same menu class for request code 1 with CLEAR_TOP; the
                    // result is handled in onActivityResult.
                    startActivityForResult(intent1, 1);
                }
                break;
            case MemberLogin:
                {
                    Class<?> tabClass = appContext.findClass("activities.AgentLoginActivity");
                    Intent intent1 = new Intent(getApplicationContext(), tabClass);
                    // The login result arrives in onActivityResult under request code 1, which
                    // switches to the agent menu on RESULT_OK.
                    startActivityForResult(intent1, 1);
                }
                break;
            case MoreBrandedOptions:
                {
                	Intent intent2 = new Intent(getApplicationContext(),appContext.findClass("activities.MainMenuBrandedMoreActivity"));
					startActivity(intent2);
                }
                break;
            case MyContacts:
                {
                    Intent intent2 = new Intent(getApplicationContext(), appContext.findClass("activities.MyContactsActivity"));
                    startActivity(intent2);
                }
                break;
            case MyListings:
                {
                    // MyListings, MyAccount and SavedListings all open the same sign-in activity.
                    Intent intent2 = new Intent(getApplicationContext(), appContext.findClass("activities.SignInActivity"));
                    startActivity(intent2);
                }
                break;
            case MyAccount:
                {
                    Intent intent2 = new Intent(getApplicationContext(), appContext.findClass("activities.SignInActivity"));
                    startActivity(intent2);
                }
                break;
                
            case OfficeMap:
                {
    				Intent intent2 = new Intent(getApplicationContext(),appContext.findClass("activities.OfficeMapActivity"));
    				startActivity(intent2);
                }
                break;
            case PropertyCarts:
                {
                    Intent intent2 = new Intent(getApplicationContext(), appContext.findClass("activities.CartsActivity"));
                    startActivity(intent2);
                }
                break;
            case SavedListings:
                {
                    Intent intent2 = new Intent(getApplicationContext(), appContext.findClass("activities.SignInActivity"));
                    startActivity(intent2);
                }
                break;
            case SavedSearches:
                {
                    Intent intent2 = new Intent(getApplicationContext(), appContext.findClass("activities.SavedSearchesActivity"));
                    startActivity(intent2);
                }
                break;
            case ShareApp:
                {
                    SharedPreferences pfrs = getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
                    String agentName = pfrs.getString("agentName", "");

                    String shorturl = pfrs.getString("agentShortUrl", "");
                    
                    BrandConfig bc = BrandConfig.getInstance();
                    
                    String agencyName = bc.getString("mraIDXAgencyName");
             
                    Intent sharingIntent = new Intent();
                    sharingIntent.setAction(Intent.ACTION_SEND);
                    // The shared text combines the trimmed agent name, the IDX agency name from
                    // the configuration and the stored short URL; empty stored values are inserted
                    // as they are.
                    sharingIntent.putExtra(Intent.EXTRA_TEXT,"Download "+agentName.trim() + "'s "+agencyName+ " home search app. Click on the link to be directed to your app store: " + shorturl);
                    sharingIntent.setType("text/plain");
                    startActivity(sharingIntent);
                }
                break;
            case ShowMessage:
                {
                    String message = bb.getString("buttonMessage");
                    // A missing "buttonMessage" makes the button do nothing.
                    if (message != null) {
                        Toast.makeText(v.getContext(), message, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
        }
        catch (Exception ex) {
            Log.e(tag, "Error handling action for main menu button ID " + v.getId(), ex);
        }
    }
    
    //extract search criteria from the bundle assembled from menu button data
    protected FilterCriteria getFilterCriteriaValues(Bundle bb) {
    	// Returns null when the bundle has neither a "searchCategory" nor a
    	// "searchFieldValueList". A category builds base criteria, and the field values are then
    	// layered over them.
    	FilterCriteria filterCriteria = null;

    	String searchCategory = bb.getString("searchCategory");
    	// A category clears the filter criteria stored in the application before new ones are
    	// built.
    	if (!TextUtils.isEmpty(searchCategory)) {    		
    		//clear any persisted filter criteria if a search category is defined
    		BaseApplication.getInstance().clearFilterCriteria();   	
    		
    		//create FilterCriteria instance from string data defining the search category
    		filterCriteria = SearchCriteriaBuilder.createCategoryCriteria(searchCategory);
    		
    		//if the button data specified a "Last Map" search ensure that there is a defined
    		//map region.  If no previous map region is available then default to a GPS search
    		if (filterCriteria != null && filterCriteria.getLocationSearchType() == HomeOptions.SearchType.LAST_MAP) {
    			// LAST_MAP needs a previously saved map region; without one, the search falls back
    			// to GPS.
    			if (!BaseApplication.getInstance().hasMapRegion()) {
    				filterCriteria.setLocationSearchType(HomeOptions.SearchType.GPS);
    			}
    		}
    	}  	

    	//fill in any field values retrieved from the button data
        ArrayList<Bundle> fieldList = bb.getParcelableArrayList("searchFieldValueList");
        if (fieldList != null) {
        	
        	// Field values without a category start from dynamic criteria.
        	if (filterCriteria == null) {
        		//no category defined so create a dynamic search criteria instance
        		filterCriteria = FilterCriteria.createDynamicFilterCriteria();
        	}
        	
	        for (Bundle fb : fieldList) {
	            String fieldName = fb.getString("fieldName");
	            
	            if (fieldName != null) {

	            	BrandConfig brandConfig = BrandConfig.getInstance();
	            	
	            	// Each field's type comes from the brand configuration; fields whose type is
	            	// not CHECKBOX, OPTION_LIST or DATE are skipped.
	            	switch (brandConfig.getFieldType(fieldName)) {
	            	case CHECKBOX:
	            		// A checkbox is set only when "fieldValue" is present; otherwise the
	            		// criteria keep their current value.
	            		if (fb.containsKey("fieldValue")) {
	            			filterCriteria.setBooleanValue(fieldName, fb.getBoolean("fieldValue"));
	            		}
	            		break;
	            	case OPTION_LIST:
	            		
	            		// The option list comes from the field's configured bundle, with
	            		// HomeOptions as the fallback; if neither provides one, the field is
	            		// skipped.
	            		OptionList options = (OptionList)brandConfig.getFieldBundle(fieldName).getParcelable("optionList");
	            		
	            		if (options == null) {
	            			//fall back to the home options
	            			options = HomeOptions.getOptions(fieldName);
	            		}
	            		
	            		if (options != null) {
		            		List<String> optionValues = null;
		            		
		            		// A single "fieldValue" is wrapped in a one-element list; otherwise
		            		// "fieldValueList" is used, and if that is also absent the field is
		            		// skipped.
		            		if (fb.containsKey("fieldValue")) {
		            			//create a single element array
		            			optionValues = new ArrayList<String>(1);
		            			optionValues.add(fb.getString("fieldValue"));
		            		}
		            		else {
		            			//fetch the array from the bundle
		            			optionValues = fb.getStringArrayList("fieldValueList");
		            		}

		            		if (optionValues != null) {
			            		//assemble the list of selected option items
			            		ArrayList<OptionItem> optionItemList = new ArrayList<OptionItem>(optionValues.size());
			            
			            		// Values with no matching option item are dropped. Example: values
			            		// "2" and "9", where only "2" exists, set one selected item; if
			            		// none match, an empty list is still set.
			            		for (String oValue : optionValues) {
			            			OptionItem item = options.getOptionItemByValue(oValue);
			            			if (item != null) {
			            				optionItemList.add(item);
			            			}		            			
			            		}
			            		filterCriteria.setOptionValues(fieldName, optionItemList);
		            		}
	            		}
	            		break;
                    case DATE:
	            		if(fb.containsKey("fieldValue")){
	            			// Dates arrive as a long millisecond value and are converted with new
	            			// Date.
	            			filterCriteria.setDateValue(fieldName, new Date(fb.getLong("fieldValue")));
	            		}
	            		break;
                    default:
                    	break;
	            	}
	            }
	        }
        }
        
        return filterCriteria;
    }
    
    //detect validity of a VOW authorization
    //@retval true - VOW restricted fields were encountered and a registration dialog has been launched
    protected boolean hasVowRestrictedFields(FilterCriteria criteria, final int viewId) {
		// Returns true only when the criteria require a VOW agreement and
		// VowDialogFragment.isVowReady reports it is not yet in place. The caller then skips its
		// launch, and the dialog drives a retry.
		boolean phase2 = false;
		
		if (criteria.requiresVowAgreement() && !VowDialogFragment.isVowReady(this)) {
			phase2 = true;
			
			//Pop up the VOW agreement screen and mark this as being in phase 2 so we don't
			//start the activity
		
			VowDialogFragment vowFrag = 
					VowDialogFragment.newInstance(true, BrandConfig.getInstance().getString("vowDialogTitle"));

			vowFrag.setIsAlertDialog(true);
			vowFrag.setListener(new VowDialogFragment.VowDialogListener() {

				@Override
				public void onDismissed() {
					//do nothing 
				}
				
				@Override
				public void onVowRegistered() {
					// The view ID is captured rather than the view, so the retry looks up the
					// button and its bundle again after the dialog. If the view is gone or
					// buttonBundles is null, nothing happens.
					View v = findViewById(viewId);
					if (v != null && buttonBundles != null)
					{
						Bundle bb = buttonBundles.get(viewId);
						//cause search criteria to be rebuilt to capture
						//any additional changes which may have occurred during the
						//course of completing the VOW dialog interactions
						handleMenuButtonClick(v, bb);
					}
				}
				
			});
			// Shown through the support fragment manager under the tag "vow".
			vowFrag.show(getSupportFragmentManager(), "vow");
		}

		return phase2;
    }
   
    /**
     * Starts asynchronous device registration with the given preferences; brandConfig is not read
     * here.
     */
    protected void promptForName(BrandConfig brandConfig, SharedPreferences prefs) {
    	DeviceRegistrationApi registrationApi = new DeviceRegistrationApi(prefs); 
    	registrationApi.registerDeviceAsync();
    }
    
    //start a search activity with the given filter criteria
    protected void startSearchActivity(String className, FilterCriteria filterCriteria, boolean isUseList) {
    	BaseApplication appContext = BaseApplication.getInstance();
    	
    	try {
    		// The class is resolved as "activities." plus className through findClass; a missing
    		// class only logs.
    		Intent intent = new Intent(getApplicationContext(), appContext.findClass("activities." + className));
    		
    		if (filterCriteria != null) {
				// Analytics and extras are added only when criteria exist, and the event records
				// the criteria's search category.
				HashMap<String,String> params = new HashMap<String,String>();		
				
				params.put("QuickSearchName", filterCriteria.getSearchCategory());
										
				FlurryAgent.logEvent("QuickSearchRun", params);
    			
    			// List mode is requested either by the LIST search type or by the caller's flag.
    			// Example: PropertySearchByList passes true even for map-type criteria.
    			if (filterCriteria.getLocationSearchType() == HomeOptions.SearchType.LIST || isUseList) {
    				//use the launch extra if a list search or explicitly requested
    				//that a list be used to view the results
    				intent.putExtra("com.aldevex.LISTMODE", true);
    			}
    			// The criteria object travels to the search activity as the FILTER_CRITERIA extra.
    			intent.putExtra("com.aldevex.FILTER_CRITERIA", filterCriteria);
    		}   		
			startActivity(intent);
    	}
    	catch (ClassNotFoundException cnfex) {
    		Log.e(tag, "Could not start search activity: " + className);
    	}
    }
	
	/**
	 * Runs applyBranding on a background thread, then applyMenu on the UI thread with its result.
	 * onResume starts one whenever the stored agent ID differs from the cached one.
	 */
	protected class BrandingTask extends AsyncTask<String, Integer, Boolean> {
		
		@Override
		protected Boolean doInBackground(String... params) {
			return applyBranding(params);     
		}
		
		@Override
	    protected void onPostExecute(Boolean result) {
	        applyMenu(result);
	    }
		
	protected Boolean applyBranding(String... params) {
		// Refreshes agent data only when no agent is branded yet and the new ID is not "0"; an
		// already branded menu is not refreshed here. The result is true unless refreshAgent or
		// posting the toast throws.
		boolean success = false;
		try {
			if (!agentBranded && !"0".equals(params[0])) {
				// Toasts need the UI thread, so this background method posts the message with
				// runOnUiThread.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(MainMenuActivity.this, 
								getString(R.string.branding_app_message), 
								Toast.LENGTH_SHORT).show();			
					}
				});
				// Use the agent facade to refresh the agent info
				new AgentFacade().refreshAgent(params[0]); 
				// Treat it as a success if setting the agent info doesn't fail.
				agentBranded = true;
				success = true;
			}
			
			// Reached on every path without an exception, so a skipped refresh still reports true
			// and the menu is still rebuilt.
			success = true; //didn't fail
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	    }
	
	/**
	 * On success, rebuilds the whole menu: it picks the menu bundle by the now stored agent ID,
	 * replaces the layout, then wires the buttons and role visibility in the same order as
	 * onCreate. The footer text and the location check from onCreate are not repeated.
	 */
	protected void applyMenu(Boolean isSuccess) {
		//redraw the menu if branding was applied successfully 
		if (isSuccess) {
			Bundle menuBundle = getMenuParameters(BrandConfig.getInstance());
			if (menuBundle != null) {
        	setMenuLayout(menuBundle.getInt("menuLayout"));
			configureMenu(BrandConfig.getInstance(), menuBundle);
			updateMenuForRole();
			}
		}
	    }
	}}
