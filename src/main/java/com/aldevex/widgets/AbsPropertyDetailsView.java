/*
 * Provides the shared behaviour of the listing details panel and leaves the concrete views,
 * gallery and web loading to subclasses through abstract methods. Construction inflates a layout
 * chosen from brand configuration and builds a map from option-button view ids to their config
 * bundles, and taps on those buttons become PropertyOptionsListener calls. initializeProperty
 * loads the listing page into the web view, fills the photo gallery and updates button visibility.
 * webViewClient intercepts every link the page opens; when a page finishes loading, it injects
 * commute times and an estimated monthly payment through JavaScript. Links that no branch handles
 * are forwarded to optionsListener.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAgent;
import com.aldevex.BaseApplication;
import com.aldevex.ProgressCallback;
import com.aldevex.R;
import com.aldevex.activities.ListingPhotosActivity;
import com.aldevex.commutehelpers.CommuteUrls;
import com.aldevex.commutehelpers.WalkScoreUrls;
import com.aldevex.config.BrandConfig;
import com.aldevex.constants.CommuteType;
import com.aldevex.favorites.CommuteTimeStore;
import com.aldevex.favorites.FavoritesManager;
import com.aldevex.http.InrixHttpApi;
import com.aldevex.http.WalkScoreApi;
import com.aldevex.models.Agent;
import com.aldevex.models.CommuteTime;
import com.aldevex.overlay.OverlayFactory;
import com.aldevex.overlay.OverlayRenderer;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.IHomeAnnotation;
import com.aldevex.tasks.InrixRouteTask;
import com.aldevex.tasks.WalkScoreTravelTimeTask;
import com.aldevex.util.DevToolTrigger;
import com.aldevex.util.MortgageUtils;
import com.aldevex.util.PhoneHelper;
import com.aldevex.util.PropertyDetailsUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class AbsPropertyDetailsView extends FrameLayout implements View.OnClickListener {

    public interface PropertyImageListener {
        public void onPropertyImageClicked(ArrayList<String> imageList, int selectedPage);
    }

    public interface PropertyOptionsListener {
        public void onDirections(IHomeAnnotation annotation);
        public void onTouchBase(IHomeAnnotation annotation);
        public void onSaveTo(IHomeAnnotation annotation);
        public void onRequestInfo(IHomeAnnotation annotation, Agent agent);
        public void onRequestShowing(IHomeAnnotation annotation, Agent agent);
        public void onFavorite(IHomeAnnotation annotation);
        public void onShare(IHomeAnnotation annotation);
        public void onOpenUrl(String urlString);
    }

    public interface CloseListener {
        public void onClose();
    }

    protected Context context;
    protected BrandConfig appConfig;
    protected HomeAnnotation annotation;
    protected Agent agent;
    /**
     * Keyed by view id; it is filled once in init and used by onClick to find the function of a
     * tapped button.
     */
    protected HashMap<Integer, Bundle> buttonBundles;
    protected boolean agentAccessOnly;
    protected View detailsLayout;
    protected WebView webView;
    protected View loadingProgressView;
    protected OverlayRenderer fieldOverlay;

    protected PropertyOptionsListener optionsListener;
    protected CloseListener closeListener;
    protected MortgageUtils.MortgageCalculatorListener mortgageCalculatorListener;

    public AbsPropertyDetailsView(Context context) {
        super(context);
        init(context);
    }

    public AbsPropertyDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AbsPropertyDetailsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        appConfig = BrandConfig.getInstance();
        fieldOverlay = OverlayFactory.createOverlay(context, appConfig, "mraListingDetailFieldList");
        agentAccessOnly = appConfig.getBoolean("mraAgentAccessOnly");

        // The configured layoutName stays 0 when the layout bundle or its key is missing, which
        // selects a default: the two-column layout for interface version 2 and the overlay layout
        // otherwise.
        int layoutName = 0;
        Bundle layoutBundle = appConfig.getBundle("mraListingDetailLayout");
        if (layoutBundle != null) {
            layoutName = layoutBundle.getInt("layoutName");
        }

        if (layoutName == 0) {
            if (appConfig.getInt("mraAppInterfaceVersion") == 2) {
                layoutName = R.layout.property_details_view_two_column;
            } else {
                layoutName = R.layout.property_overlay;
            }
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching so it can be added here as a child; the loading indicator is
        // looked up only after that, because it lives in the inflated tree.
        detailsLayout = inflater.inflate(layoutName, this, false);
        addView(detailsLayout);

        loadingProgressView = findViewById(R.id.loading_progress);

        // getCloseButton is called from the superclass constructor, before subclass fields are
        // initialized, so an override cannot rely on its own fields here.
        View closeButton = getCloseButton();
        if (closeButton != null) {
            closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (closeListener != null) {
                        closeListener.onClose();
                    }
                }
            });
        }

        // The config bundle passed on may be null; the helper wires the option buttons to this
        // view's onClick and returns their bundles by id.
        buttonBundles = PropertyDetailsUtil.setupOptionButtons(layoutBundle, detailsLayout, this);

    }

    @Override
    public void onClick(View v) {

        if (v == null) {
            return;
        }

        Bundle buttonBundle = null;
        if (buttonBundles != null) {
            buttonBundle = buttonBundles.get(v.getId());
        }

        // Taps on views with no bundle entry, or taps made before an options listener is set, are
        // ignored.
        if (buttonBundle == null || optionsListener == null) {
            return;
        }

        // buttonFunction must be the exact name of a ButtonType constant, because valueOf throws
        // for anything else.
        PropertyDetailsUtil.ButtonType buttonType = PropertyDetailsUtil.ButtonType.valueOf(buttonBundle.getString("buttonFunction"));

        switch (buttonType) {
        case Directions:
            optionsListener.onDirections(annotation);
            break;

        case SaveTo:
            optionsListener.onSaveTo(annotation);
            break;

        case RequestInfo:
            optionsListener.onRequestInfo(annotation, agent);
            break;

        case RequestShowing:
            optionsListener.onRequestShowing(annotation, agent);
            break;

        case Favorite:
            optionsListener.onFavorite(annotation);
            break;

        case Share:
            optionsListener.onShare(annotation);
            break;

        case TouchBase:
            optionsListener.onTouchBase(annotation);
            break;

        case BookAShowing:
            // Handled only when a booking URL is configured. The signed-in username is URL-encoded
            // and the MLS number appended as is, so username "j doe" with MLS "123" yields
            // <base>?agentusername=j+doe&mls=123; if encoding fails, the bare base URL is opened.
            String baseUrl = appConfig.getString("mraBookAShowingUrl");
            if (!TextUtils.isEmpty(baseUrl)) {
                String bookUrl = baseUrl;
                SharedPreferences prefs = BaseApplication.getInstance().getSharedPreferences("APP_PREFS", 0);
                String agentUsername = prefs.getString("username", "");
                try {
                    bookUrl = baseUrl + "?agentusername=" + URLEncoder.encode(agentUsername, "UTF-8");

                    if (annotation != null && !TextUtils.isEmpty(annotation.getMlsNumber())) {
                        bookUrl += "&mls=" + annotation.getMlsNumber();
                    }
                }
                catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                FlurryAgent.logEvent("OpenBookAShowingLDP");
                optionsListener.onOpenUrl(bookUrl);
            }
            break;

        }
    }

    public void setOnPropertyOptionsButtonsClickedListener(PropertyOptionsListener options) {
        optionsListener = options;
    }

    public void setOnCloseDetailsViewClicked(CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    public void setMortgageCalculatorListener(MortgageUtils.MortgageCalculatorListener listener) {
        this.mortgageCalculatorListener = listener;
    }

    /**
     * A null property is ignored. The page, gallery and buttons are rebuilt only when the MLS
     * number differs from the one already shown, while the image index and contact visibility are
     * applied on every call.
     */
    public void initializeProperty(HomeAnnotation property, int pageIndex) {
        if (property == null) {
            return;
        }

        // Don't need to reload it if it's already in view.
        if (annotation == null || !annotation.getMlsNumber().equals(property.getMlsNumber())) {

            annotation = property;

            if (loadingProgressView != null) {
                loadingProgressView.setVisibility(View.VISIBLE);
            }

            // Kept hidden until onPageFinished makes it visible again, with the progress view
            // shown in the meantime.
            webView.setVisibility(View.INVISIBLE);

            // Swaps the phone view flag for the tablet flags, so ...&iphone_listing_view=1 becomes
            // ...&new_ipad_view=1&allow_agent_card=1; the headers are built for this final URL.
            String url = annotation.getUrl().replace("&iphone_listing_view=1", "");
            url += "&new_ipad_view=1&allow_agent_card=1";

            loadWebViewUrl(url, new HashMap<String, String>(appConfig.buildHeaders(url)));

            FavoritesManager manager = FavoritesManager.getInstance();
            // A favorite still being saved for this MLS number is shown in its pending state.
            boolean isFavoriteBeingSaved = manager.isPending(property.getMlsNumber());
            updateFavoriteButton(isFavoriteBeingSaved);

            ArrayList<String> imageUrls = new ArrayList<String>();
            for (int i = 0; i < annotation.getImageCount(); i++) {
                // Every photo is requested at 1000 by 750, the same size as the map image below.
                imageUrls.add(annotation.getImageUrl(1000, 750, i, false));
            }

            // outside the two column interface a static map image leads the gallery
            if (appConfig.getInt("mraAppInterfaceVersion") != 2) {
                String coordinates = annotation.getCoordinate().toString();
                String mapUrl = "http://maps.googleapis.com/maps/api/staticmap?center=" + coordinates + "&zoom=14&size=1000x750&markers=color:red|" + coordinates + "&sensor=false";
                imageUrls.add(0, mapUrl);
            }

            setPropertyImages(imageUrls);

            // Update buttons since available features may differ per listing
           PropertyDetailsUtil.applyButtonVisibility(detailsLayout, annotation, buttonBundles);
        }

        // The +1 offset matches the map page that leads the gallery outside the two column interface.
        int mapOffset = appConfig.getInt("mraAppInterfaceVersion") != 2 ? 1 : 0;
        // For example, pageIndex 2 becomes gallery index 3 when the map leads the gallery and
        // stays 2 in the two-column layout.
        setCurrentImageIndex(pageIndex + mapOffset);

        showContactInfoBasedOnBranding();
    }

    /**
     * The developer override may change the URL that is loaded, but the headers are still built
     * from the URL passed in.
     */
    public void restoreUrl(String url) {
        if (webView != null) {
            String overriddenUrl = DevToolTrigger.applyDevUrlOverride(url);
            webView.loadUrl(overriddenUrl, appConfig.buildHeaders(url));
        }
    }

    /**
     * Contact info is shown only when the agent view is not visible and the detail view is
     * visible, and it is hidden with INVISIBLE so its space is kept; the agent and detail views
     * must exist whenever contact info does.
     */
    protected void showContactInfoBasedOnBranding() {
        View contactInfo = getContactInfoView();
        View agentInfo = getAgentView();
        View detailView = getDetailView();
        if (contactInfo != null) {
            if (agentInfo.getVisibility() == View.VISIBLE) {
                contactInfo.setVisibility(View.INVISIBLE);
            } else if (detailView.getVisibility() == View.GONE || detailView.getVisibility() == View.INVISIBLE) {
                contactInfo.setVisibility(View.INVISIBLE);
            } else {
                contactInfo.setVisibility(View.VISIBLE);
            }
        }
    }

    protected abstract View getCloseButton();
    protected abstract View getContactInfoView();
    protected abstract View getAgentView();
    protected abstract View getDetailView();
    public abstract void updateFavoriteButton(boolean isBeingSaved);
    protected abstract void loadWebViewUrl(String url, HashMap<String, String> customHeaders);
    protected abstract void setPropertyImages(List<String> imageUrls);
    protected abstract void setCurrentImageIndex(int index);
    public abstract int getCurrentImageIndex();
    public abstract void setupAgentBranding();
    public abstract View getSaveToButton();
    public abstract void setOnPropertyImageClickedListener(PropertyImageListener listener);
    public abstract boolean webViewGoBack();

    public HomeAnnotation getAnnotation() {
        return annotation;
    }

    public String getUrl() {
        return webView != null ? webView.getUrl() : null;
    }

    /**
     * Returns false unless a subclass overrides it.
     */
    public boolean hasCloseButton() {
        return false;
    }

    /**
     * Handles listing page links and injects commute and mortgage data once a page has loaded.
     */
    protected WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // The scheme is the text before the first colon. Every branch ends by returning true,
            // so the web view never follows a link by itself, and mortgage calculator pages are
            // loaded explicitly instead.
            int colonIndex = url.indexOf(":");
            String protocol = url.substring(0, colonIndex);

            if (protocol.equals("tel") || protocol.equals("telprompt")) {
                String name = url.substring(colonIndex + 1);
                String number = name.substring(protocol.length() + 1);
                HashMap<String, String> eventParams = setFlurryParams(annotation);

                // A number carrying smsAvailable=true after its '?' has the query stripped and
                // offers a choice of call or text; any other number is dialled as extracted.
                int paramIndex = number.indexOf('?');
                if (paramIndex >= 0 && number.indexOf("smsAvailable=true", paramIndex) >= 0) {
                    number = number.substring(0, paramIndex);
                    PhoneHelper.promptCallOrText(context, number);
                } else {
                    PhoneHelper.callNumber(context, number);
                }

                eventParams.put("Listing Agent Number", number);
                FlurryAgent.logEvent("CallListingAgent", eventParams);
            } else if (protocol.equals("mailto")) {
                // Email links open a chooser so the user can pick a mail app.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                getContext().startActivity(Intent.createChooser(i, getContext().getString(R.string.send_email)));

                HashMap<String, String> eventParams = setFlurryParams(annotation);
                eventParams.put("Listing Agent Email", url);
                FlurryAgent.logEvent("EmailListingAgent", eventParams);
            } else if (url.contains("mortgageCalc")) {
                // let the mortgage calculator page load in the web view itself
                view.loadUrl(url);
            } else if (mortgageCalculatorListener != null && protocol.equals("hsmortgagecalculator")) {
                // display mortgage calculator
                mortgageCalculatorListener.onMortgageCalculatorClicked(annotation);
            } else if (protocol.equals("photoupload")) {
                // Photo upload links open the listing photos screen with the current listing
                // passed as a parcelable extra.
                Intent intent = new Intent(getContext(), ListingPhotosActivity.class);
                Bundle extras = new Bundle();
                extras.putParcelable("com.aldevex.ANNOTATION", annotation);
                intent.putExtras(extras);
                getContext().startActivity(intent);

            } else {
                // Any other link goes to the options listener, including the mortgage calculator
                // scheme when no calculator listener is set.
                optionsListener.onOpenUrl(url);
            }

            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Each active saved commute is requested with its index as the transportation id, so
            // each result can be matched to its entry.
            SharedPreferences prefs = detailsLayout.getContext().getSharedPreferences("APP_PREFS", 0);
            CommuteTimeStore commute = new CommuteTimeStore(prefs);
            for (int i = 0; i < commute.getCount(); i++) {
                CommuteTime commuteTime = commute.getCommuteTime(i);
                if (commuteTime != null && commuteTime.isActive()) {
                    commuteTimeJS(i, commuteTime);
                }
            }

            // inject the estimated monthly payment into the page
            if (appConfig.getBoolean("mraHasMortgageCalculator") && MortgageUtils.isAvailableForPurchase(annotation)) {
                // Down payment, rate and term come from the user's saved settings, while taxes and
                // dues come from the listing; a down payment under 20 percent, for example 10,
                // marks a first-time buyer.
                double pct = MortgageUtils.getDownPayment(getContext());
                double interestRate = MortgageUtils.getInterestRate(getContext());
                int loanTerm = MortgageUtils.getLoanTerm(getContext());
                double propertyTaxes = MortgageUtils.getPropertyTaxRate(annotation);
                int laborCostPrice = MortgageUtils.getAssociationDues(annotation);
                boolean isAFirstTimeHomeBuyer = (pct < 20);
                double defaultEmpCostRate = 0.35;
                String monthly = MortgageUtils.formattedMonthlyPayment(annotation.getListingPrice(), pct,
                        interestRate, loanTerm,
                        propertyTaxes, defaultEmpCostRate, laborCostPrice, isAFirstTimeHomeBuyer);

                // setTimeout with a 1 ms delay defers the call to the page function until the
                // current script run finishes, and the formatted amount is passed as a quoted
                // string.
                String js = String.format("javascript:setTimeout(function () {" + "hsMortgageCalculator(\"%s\");" + "}, 1);", monthly);
                webView.loadUrl(js);
            }

            // Ends the loading state that initializeProperty started.
            if (loadingProgressView != null) {
                loadingProgressView.setVisibility(View.GONE);
            }

            view.setVisibility(View.VISIBLE);
        }
    };

    // builds Flurry event parameters for a listing
    public HashMap<String, String> setFlurryParams(IHomeAnnotation annotation) {
        // Always returns a mutable map, empty for a null listing, so callers can add their own
        // keys before logging.
        HashMap<String, String> params = new HashMap<String, String>();
        if (annotation != null) {
            params.put("MLS ID", Integer.toString(annotation.getMlsId()));
            params.put("MLS Number", annotation.getMlsNumber());
            params.put("Address", annotation.getAddress());
            params.put("City", annotation.getCity());
            params.put("State", annotation.getState());
            params.put("Zip", annotation.getZipCode());
            params.put("Listing Coordinates", annotation.getCoordinate().toString());
        }

        return params;
    }

    /**
     * Driving commutes go to the traffic routing service when it is enabled, and that takes
     * precedence; otherwise any supported mode goes to the travel-time service, and with neither
     * flag on nothing is requested. The listing's coordinates are always the origin.
     */
    private void commuteTimeJS(int transportationId, final CommuteTime commuteTime) {
        boolean inrix = BrandConfig.getInstance().getBoolean("mraEnableCommuteTimeInrix");
        boolean walkScore = BrandConfig.getInstance().getBoolean("mraEnableCommuteTimeWalkScore");
        CommuteType type = commuteTime.getCommuteType();
        double fromLat = annotation.getCoordinate().getLatitude();
        double fromLng = annotation.getCoordinate().getLongitude();

        if (inrix && CommuteUrls.DRIVE_ONLY.contains(type)) {
            // create INRIX service request
            String vendor = getContext().getString(R.string.inrix_vendor_id);
            String consumer = getContext().getString(R.string.inrix_consumer_id);
            InrixHttpApi inrixService = new InrixHttpApi(vendor, consumer, null);
            com.inrix.model.InrixRequest inriReq = CommuteUrls.createRouteParams(commuteTime, fromLat, fromLng);
            InrixRouteTask task = new InrixRouteTask(inrixService, null, transportationId);
            task.setListener(new ProgressCallback() {
                @Override
                public void onProgressDetail(int route, int travelTime) {
                    // Each route result becomes a script that fills in that commute's travel time
                    // on the page.
                    String js = CommuteTimeStore.buildTravelTimeScript(commuteTime, route, travelTime);
                    webView.loadUrl(js, null);
                }

                @Override
                public void onProgress(int total) {
                    // onProgress is used here only to log a failed request.
                    Log.d(PropertyDetailsViewTwoColumn.class.getSimpleName(), "INRIX SERVICE REQUEST FAILURE");
                }
            });

            task.execute(inriReq);
        } else if (walkScore && WalkScoreUrls.ALL_MODES.contains(type)) {
            // create WalkScore HTTP request
            String wsKey = getContext().getString(R.string.walkscore_api_key);
            WalkScoreApi wsService = new WalkScoreApi(wsKey,null);
            com.walkscore.api.WalkScoreRequest wsReq = WalkScoreUrls.createRouteParams(commuteTime, fromLat, fromLng);
            WalkScoreTravelTimeTask task = new WalkScoreTravelTimeTask(wsService, transportationId);
            task.setListener(new ProgressCallback() {

                @Override
                public void onProgressDetail(int route, int travelTime) {
                    // Same result handling as the routing branch: the travel time is written into
                    // the page for this commute.
                    String js = CommuteTimeStore.buildTravelTimeScript(commuteTime, route, travelTime);
                    webView.loadUrl(js, null);
                }

                @Override
                public void onProgress(int total) {
                    Log.d(PropertyDetailsViewTwoColumn.class.getSimpleName(), "WALKSCORE SERVICE REQUEST FAILURE");
                }

            });
            task.execute(wsReq);
        }
    }
}
