/*
 * Shows a property's details in a two-column form: a web view holds the listing page and a
 * vertical list shows its images, where the base class would otherwise use a paged gallery. Each
 * constructor calls init, which finds both views inside the inherited detailsLayout. The
 * overridden hooks then work on those views: loadWebViewUrl loads a page and sets the favorite
 * button, webViewGoBack steps back through history, and setPropertyImages fills the list. A click
 * on a row reports every adapter URL and the row position to the registered listener. The current
 * image index is not tracked here.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.aldevex.R;
import com.aldevex.adapters.PropertyImageListAdapter;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.DevToolTrigger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PropertyDetailsViewTwoColumn extends AbsPropertyDetailsView {

    private ListView imageList;
    private PropertyImageListener imageClickListener;

    public PropertyDetailsViewTwoColumn(final Context context) {
        super(context);
        init(context);
    }

    public PropertyDetailsViewTwoColumn(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PropertyDetailsViewTwoColumn(final Context context, final AttributeSet attrs,
                                        final int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Runs only outside edit mode, so in a layout preview webView and imageList stay unset.
     * detailsLayout must already be set when super(...) returns, because it is used here right
     * away.
     */
    private void init(final Context context) {
        if (!isInEditMode()) {
            // Under agent-only access the realtor button is hidden; a layout without that button
            // is tolerated.
            if (agentAccessOnly) {
                View realtorBtn = detailsLayout.findViewById(R.id.realtor);
                if (realtorBtn != null) {
                    realtorBtn.setVisibility(View.GONE);
                }
            }

            // setup webview
            webView = (WebView) detailsLayout.findViewById(R.id.webview);
            // The web view is used without a null check, so the details layout must contain
            // R.id.webview.
            webView.getSettings().setJavaScriptEnabled(true);
            // JavaScript is switched on before the inherited webViewClient is attached, and before
            // any page is loaded through loadWebViewUrl.
            webView.setWebViewClient(webViewClient);

            // setup main image listview
            imageList = (ListView) detailsLayout.findViewById(
                    R.id.property_image_list);
        }
    }

    @Override
    public void initializeProperty(final HomeAnnotation annotation, final int annotationIndex) {

        super.initializeProperty(annotation, annotationIndex);
        // Binding runs after super.initializeProperty, so the overlay's fields and request views
        // are filled for the annotation just passed in.
        fieldOverlay.bindFields(detailsLayout, annotation);
        fieldOverlay.bindRequestShowing(detailsLayout, annotation);
    }

    @Override
    public boolean hasCloseButton() {
        return true;
    }

    /**
     * This variant supplies no separate detail, agent or contact views, so all three hooks return
     * null.
     */
    @Override
    protected View getDetailView() {
        return null;
    }

    @Override
    protected View getAgentView() {
        return null;
    }

    @Override
    protected View getContactInfoView() {
        return null;
    }

    @Override
    public View getSaveToButton() {
        return detailsLayout.findViewById(R.id.btn_save_to);
    }

    @Override
    protected View getCloseButton() {
        return detailsLayout.findViewById(R.id.close_button);
    }

    @Override
    public void updateFavoriteButton(final boolean isSaved) {
        // The favorite button's selected state mirrors isSaved; a layout without the button is
        // skipped.
        View style = detailsLayout.findViewById(R.id.btn_listing_favorite);
        if (style != null) {
            style.setSelected(isSaved);
        }
    }

    @Override
    protected void loadWebViewUrl(final String url, final HashMap<String, String> headers) {
        // The URL goes through DevToolTrigger.applyDevUrlOverride before loading. Clearing history
        // right after keeps pages from earlier loads out of reach of webViewGoBack.
        webView.loadUrl(DevToolTrigger.applyDevUrlOverride(url), headers);
        webView.clearHistory();

        View favBtn = detailsLayout.findViewById(R.id.btn_listing_favorite);
        // The button's visibility is touched only when this config flag is true. It is then hidden
        // only when the property type is non-null and its type string contains "Rent"; a null type
        // shows the button.
        if (appConfig.getBoolean("mraHideFavoriteButtonForRental")) {
            if (favBtn != null) {
                if (annotation.getPropertyType() == null ||
                        !annotation.getPropertyType().getType().contains("Rent")) {
                    favBtn.setVisibility(View.VISIBLE);
                } else {
                    favBtn.setVisibility(View.GONE);
                }
            }
        }

    }

    @Override
    public boolean webViewGoBack() {
        // Returns true only when it actually went back. With history present, it still refuses
        // when the current URL contains the listing-view path, so a listing page is never left by
        // going back.
        boolean result = false;
        if (webView.canGoBack()) {

            String currentUrl = webView.getUrl(); // null if no page is loaded

            if (currentUrl != null && currentUrl.contains("aldevex.com/listing/view/")) {
                result = false; // no back navigation from a listing view page
            } else {
                webView.goBack();
                result = true;
            }
        }
        return result;
    }

    @Override
    protected void setPropertyImages(final List<String> images) {
        // A new adapter is built on each call, so the list shows only the latest images.
        PropertyImageListAdapter adapter = new PropertyImageListAdapter(getContext(), images);
        imageList.setAdapter(adapter);

    }

    /**
     * The list has no single current image, so the setter does nothing and the getter always
     * reports 0.
     */
    @Override
    protected void setCurrentImageIndex(final int index) {
        // no-op
    }

    @Override
    public int getCurrentImageIndex() {
        return 0;
    }

    @Override
    public void setOnPropertyImageClickedListener(final PropertyImageListener listener) {
        this.imageClickListener = listener;
        // The click handler reads the imageClickListener field on every click, so a later call
        // replaces the target; the handler itself is also replaced on each call.
        imageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView,
                                    final View view, final int position, final long id) {
                PropertyImageListAdapter adapter =
                        (PropertyImageListAdapter) adapterView.getAdapter();
                // The full URL list comes from the adapter, with the tapped row's index; for
                // example, a tap on the third of three rows reports all three URLs and position 2.
                final ArrayList<String> imageUrls = adapter.getUrls();
                imageClickListener.onPropertyImageClicked(imageUrls, position);
            }
        });
    }

    @Override
    public void setupAgentBranding() {
        // not implemented by this variant
    }
}
