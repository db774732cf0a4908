/*
 * Shows a map page in a WebView and, when the brand config has a property theme list, a legend of
 * colored markers above or beside it. createContentView inflates the layout and fills the marker
 * container from the theme list through addLegendItem. It then picks the page URL, adding
 * version=2 when themes exist, shows a progress view while the page loads, and shows or hides the
 * header from the flag set by newInstance. addLegendItem shares addedColors and density with
 * createContentView: each distinct color gets one row tagged with that color, and later themes
 * with the same color are appended to that row's text.
 */
package com.aldevex.fragments;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.config.BrandConfig;
import com.aldevex.maps.MarkerBitmaps;
import com.aldevex.search.ThemeItem;
import com.aldevex.search.ThemeList;
import com.aldevex.util.DevToolTrigger;

import java.util.ArrayList;
import java.util.Map;

public class MapLegendFragment extends BaseDialogFragment {
    /**
     * Colors that already have a legend row; recreated on every createContentView so a rebuilt
     * view starts with no rows.
     */
    private ArrayList<Integer> addedColors;
    /**
     * Set in createContentView before any addLegendItem call, which reads it for the icon padding.
     */
    private float density;

    /**
     * The header flag is kept in the fragment arguments, so createContentView can still read it
     * after the fragment is recreated.
     */
    public static MapLegendFragment newInstance(boolean header) {
        MapLegendFragment fragment = new MapLegendFragment();

        Bundle args = new Bundle();
        args.putBoolean("showHeader", header);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.map_legend, container, false);
        addedColors = new ArrayList<Integer>();

        if(content != null) {
            DevToolTrigger.enableDevTool(getActivity(), content.findViewById(R.id.marker_container), getChildFragmentManager());

            WebView map = (WebView)content.findViewById(R.id.web_view);
            ViewGroup markerContainer = (ViewGroup)content.findViewById(R.id.marker_container);
            density = getResources().getDisplayMetrics().density;
            // Four dp in pixels, e.g. density 2.0 gives 8 px on every side of each legend row.
            int margins = (int)(4 * density);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.gravity = Gravity.CENTER_VERTICAL;
            params.setMargins(margins, margins, margins, margins);

            //if the theme list is present, we need to use the version two and add the markers to our
            //table
            BrandConfig config = BrandConfig.getInstance();
            String url = DevToolTrigger.applyDevUrlOverride(config.getString("mraBasicInfoUrl"));
            ThemeList themeList = config.getThemeList("mraPropertyThemeList");

            // Without a theme list the legend stays empty and the plain URL is loaded.
            if(themeList != null)
            {
                for (Map.Entry<String, ThemeItem> entry : themeList.getThemeItems().entrySet()) {
                    // The "Default" entry is skipped in any letter case, so it never gets a legend
                    // row.
                    if(!"Default".equalsIgnoreCase(entry.getKey()))
                    {
                        // Null means either no item or a color that already has a row, whose text
                        // was extended instead, so only new colors add a view.
                        TextView item = addLegendItem(content, entry.getKey(), entry.getValue());

                        if(item != null) {
                            markerContainer.addView(item, params);
                        }
                    }
                }

                // This brand uses the designated theme colors for the markers.
                // We will switch to map version 2 to get this
                url += "&version=2";
            }
            else
            {
                // This brand uses standard markers.
                // Hide the marker container since it isn't being used.
                markerContainer.setVisibility(View.GONE);
            }

            // The progress view is optional; without it no WebViewClient is set and loading gives
            // no feedback.
            final View progress = content.findViewById(R.id.progress_dialog);

            if(progress != null) {
                map.setWebViewClient(new WebViewClient() {
                    @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        progress.setVisibility(View.VISIBLE);
                    }

                    @Override public void onPageFinished(WebView view, String url) {
                        progress.setVisibility(View.INVISIBLE);
                    }
                });
            }

            // Loaded after the client is set, so onPageStarted fires for this very load.
            map.loadUrl(url);

            // With no arguments the header keeps its layout visibility.
            if(getArguments() != null) {
                boolean showHeader = getArguments().getBoolean("showHeader", false);

                View header = content.findViewById(R.id.header);
                if(header != null) {
                    header.setVisibility(showHeader ? View.VISIBLE : View.GONE);
                }
            }
        }

        return content;
    }

    /**
     * Returns a new row only for a color not yet in addedColors. Example: themes A and B both red;
     * A creates a red row "A" and returns it, B finds that row by tag, changes it to "A, B" and
     * returns null.
     */
    private TextView addLegendItem(View parent, String themeName, ThemeItem item) {
        if(item != null) {
            int color = item.getColor();
            if(!addedColors.contains(color)) {
                Resources res = getResources();

                // create the text view
                TextView text = new TextView(getActivity());
                // The color tag is how a later theme with the same color finds this row; the
                // lookup works because createContentView adds the row to the container before the
                // next call.
                text.setTag(color);
                text.setGravity(Gravity.CENTER_VERTICAL);
                text.setText(themeName);
                text.setTextColor(res.getColor(R.color.default_text_color));
                text.setCompoundDrawables(MarkerBitmaps.createDefaultMarker(res, color), null, null, null);
                // Eight dp between marker and text, e.g. 16 px at density 2.0.
                text.setCompoundDrawablePadding((int)(density * 8));
                // Applies the Calligraphy default font to this view, which is built in code rather
                // than inflated.
                uk.co.chrisjenx.calligraphy.CalligraphyUtils.applyFontToTextView(getContext(), text, uk.co.chrisjenx.calligraphy.CalligraphyConfig.get(), null);

                // record the color and add the view
                addedColors.add(color);
                return text;

            }
            else {
                // Searches the whole content view for the row added earlier with this color.
                TextView text = (TextView)parent.findViewWithTag(color);
                text.setText(text.getText() + ", " + themeName);
            }
        }

        return null;
    }
}
