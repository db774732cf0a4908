/*
 * Abstract base for a map screen fragment. It builds the map user interface: a touch-watching
 * overlay around the subclass's map view, an info balloon, tool buttons, a status bar or header,
 * and a polygon drawing view. It renders and caches marker drawables, tracks the bounds of added
 * annotations and places the balloon over a selected marker. Events go to the hosting activity as
 * a MapListener and to an optional MapToolListener. The subclass supplies the real map through the
 * abstract methods, which the base calls for zooming, panning, marker geometry and selection. The
 * call order is onAttach, then onCreate, then onCreateView, and the instance is retained across
 * activity recreation.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.config.BrandConfig;
import com.aldevex.maps.MapBalloonView;
import com.aldevex.maps.MarkerBitmaps;
import com.aldevex.maps.PolygonDrawView;
import com.aldevex.maps.ValueHolder;
import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegionMinMax;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.search.GeoBounds;
import com.aldevex.search.IHomeAnnotation;
import com.aldevex.widgets.StatusBarView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared fields such as selectedMarker, balloonTouched and suppressViewChange tie balloon handling
 * to view-change callbacks; the subclass reports camera changes through notifyMapViewChanged and
 * marker taps through notifyMarkerSelected.
 */
public abstract class MraMapFragment extends Fragment implements PolygonDrawView.OnPolygonDrawnListener {

    private static final String logTag = MraMapFragment.class.getSimpleName();

    /**
     * Receives map tool button presses; it is set through setToolListener and may be null,
     * although the my-location and draw tool click handlers call it without checking.
     */
    public interface MapToolListener {
        void onMyLocationButtonClick(View view);

        void onSatelliteButtonClicked();

        void onCommuteTimeButtonClicked(View view);

        void onDrawToolButtonClicked(View view);

        void onInfoButtonClick(View view, boolean longClick);
    }

    /**
     * Implemented by the host activity; onAttach casts the activity to it, and the notify methods
     * below do nothing while it is null.
     */
    public interface MapListener {
        void onMapInitialized(MraMapFragment mapFragment);
        void onMapTap(double lat, double lon);
        void onMapViewChanged(GeoBounds visibleRegion, float zoom, boolean gesture);
        void onMarkerSelected(ValueHolder annotation);
        void onMarkerInfoWindowClicked(ValueHolder annotation);
        void onMarkerInfoWindowsHidden();
        void onPolygonDrawn(CoordinateRegionPolygon path);
    }

    protected MapListener mapListener;

    private MapToolListener toolListener;

    private BrandConfig settings;

    protected ViewGroup headerView;

    protected StatusBarView statusBar;

    protected TextView propertyCountView;

    protected View infoButton;
    protected View satelliteButton;
    protected View centerMeButton;
    protected View drawToolButton;

    protected View commuteTimeButton;
    /**
     * These three flags survive view recreation because the instance is retained; onCreateView
     * reads commuteTimeSelected to restore the button's selected state.
     */
    protected boolean commuteInrixEnabled = false;
    protected boolean commuteWalkScoreEnabled = false;
    protected boolean commuteTimeSelected = false;

    /**
     * Changed only through setSatelliteEnabled, which keeps it in step with the button state and
     * with applySatelliteMode.
     */
    protected boolean satelliteEnabled;

    protected ViewGroup rootView;

    protected PolygonDrawView polygonView;

    protected MapBalloonView balloonView;

    /**
     * Wraps the subclass overlay view so that every touch on the map passes through its
     * dispatchTouchEvent first.
     */
    protected BalloonTouchLayout overlayLayout;

    /**
     * Marker whose balloon is showing; showBalloon sets it last, and hideBalloon clears it.
     */
    protected ValueHolder selectedMarker;

    protected int layoutId;

    /**
     * Fallback spans in degrees, used by zoomToCurrentRegion when all annotations share one
     * latitude or one longitude.
     */
    protected double defaultLatitudeSpan;
    protected double defaultLongitudeSpan;

    /**
     * Null until extendBounds sees the first coordinate; resetMap and setAnnotations set it back
     * to null so collection starts over.
     */
    protected CoordinateRegionMinMax regionMinMax;

    /**
     * True after a touch reaches the overlay and false after any updateRegion call, so
     * onMapViewChanged can tell gesture-driven moves from code-driven ones.
     */
    protected boolean balloonTouched = false;

    /**
     * Set when showBalloon pans the map, so the next notifyMapViewChanged is swallowed and the
     * listener is not told about a move it did not request.
     */
    protected boolean suppressViewChange = false;

    /**
     * Keyed by markerCacheKey and unbounded; resetMap does not clear it, so bitmaps live as long
     * as the fragment.
     */
    protected SparseArray<Bitmap> markerBitmapCache = new SparseArray<Bitmap>();
    /**
     * Bounded to 100 entries by the eviction in MaxSizeHashMap and keyed by annotationCacheKey.
     */
    protected MaxSizeHashMap<String,StateListDrawable> markerDrawableCache = new MaxSizeHashMap<String,StateListDrawable>(100);
    /**
     * Stays null unless a custom font is configured; MarkerBitmaps receives it as-is in either
     * case.
     */
    private Typeface customTypeface;

    // Markers for text based annotations
    protected View markerView;
    /**
     * Inflated once in onAttach and reused for every text marker, so its text and selection are
     * overwritten on each render.
     */
    protected TextView markerText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the spans, the layout id and the commute flags once per instance;
        // setRetainInstance keeps these values when the activity is recreated.
        super.onCreate(savedInstanceState);

        settings = BrandConfig.getInstance();

        defaultLatitudeSpan = settings.getDoubleOrDefault("mraMapSearchLatitudeSpan", 0.03);
        defaultLongitudeSpan = settings.getDoubleOrDefault("mraMapSearchLongitudeSpan", 0.03);

        layoutId = R.layout.property_map_fragment;

        commuteInrixEnabled = settings.getBoolean("mraEnableCommuteTimeInrix");
        commuteWalkScoreEnabled = settings.getBoolean("mraEnableCommuteTimeWalkScore");

        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching so that the overlay, balloon and buttons can be wired before
        // the fragment manager adds the view.
        rootView = (ViewGroup)inflater.inflate(layoutId, container, false);

        overlayLayout = new BalloonTouchLayout(getActivity());

        // Custom font for the marker text
        String customFontName = settings.getString("mraCustomFont");
        // Font file name is relative to the assets folder's fonts directory; an empty or missing
        // setting leaves customTypeface null.
        if (!TextUtils.isEmpty(customFontName)) {
            customTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/" + customFontName);
        }

        // The subclass map view fills the touch layout; a null return still leaves an empty touch
        // layout in the container.
        View overlayView  = createOverlayView();
        if (overlayView != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.TOP | Gravity.LEFT;

            overlayLayout.addView(overlayView, params);
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

        ViewGroup mapContainer = (ViewGroup)rootView.findViewById(R.id.map_container);
        if (mapContainer != null) {
            // Index 0 puts the overlay first in drawing order, so the container's other children,
            // such as the tool buttons, draw above the map.
            mapContainer.addView(overlayLayout, 0, params);
        }

        balloonView = createBalloonView(rootView);

        headerView = (ViewGroup)rootView.findViewById(R.id.header);
        propertyCountView = (TextView)rootView.findViewById(R.id.property_count);

        // With zoom level enhancements on, the status bar replaces the header, and
        // setPropertyCount and the status methods write to it instead of propertyCountView.
        if (settings.getBoolean("mraEnableZoomLevelEnhancements")) {
            statusBar = (StatusBarView)rootView.findViewById(R.id.status_bar_header);
            if (statusBar != null) {
                statusBar.setVisibility(View.VISIBLE);
                statusBar.setViewListener(getActivity());
            }

            // The status bar replaces the header
            if (headerView != null) {
                headerView.setVisibility(View.GONE);
            }
        }

        polygonView = (PolygonDrawView)rootView.findViewById(R.id.polygon_draw_view);
        if (polygonView != null) {
            polygonView.setOnPolygonDrawnListener(this);
            // Hidden until setDrawPolygonEnabled shows it; drawn shapes come back through
            // onPolygonDrawn.
            polygonView.setVisibility(View.GONE);
        }

        satelliteButton = rootView.findViewById(R.id.btn_satellite_tool);
        if (satelliteButton != null) {
            satelliteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (toolListener != null) {
                        // The state is flipped before notifying, so a listener that calls
                        // isSatelliteEnabled sees the new mode; without a tool listener the click
                        // changes nothing.
                        setSatelliteEnabled(!isSatelliteEnabled());
                        toolListener.onSatelliteButtonClicked();
                    }
                }
            });
        }

        if (commuteInrixEnabled || commuteWalkScoreEnabled) {
            commuteTimeButton = rootView.findViewById(R.id.btn_commute_time_tool);
            if (commuteTimeButton != null) {
                commuteTimeButton.setVisibility(View.VISIBLE);
                commuteTimeButton.setSelected(commuteTimeSelected);
                commuteTimeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (toolListener != null) {
                            toolListener.onCommuteTimeButtonClicked(v);
                        }
                        // The selection is read after the listener runs, so any change the
                        // listener makes to the button's selected state is what is kept across
                        // view recreation.
                        commuteTimeSelected = v.isSelected();
                    }
                });
            }
        }

        centerMeButton = rootView.findViewById(R.id.btn_my_location_tool);
        if (centerMeButton != null) {
            centerMeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toolListener.onMyLocationButtonClick(view);
                }
            });
        }

        drawToolButton = rootView.findViewById(R.id.btn_map_draw_tool);
        if (drawToolButton != null) {
            if (settings.getBoolean("mraEnableDrawingTool")) {
                drawToolButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toolListener.onDrawToolButtonClicked(view);
                    }
                });
            } else {
                // With drawing disabled the button stays in the layout but is hidden, so
                // isDrawToolSelected still finds it.
                drawToolButton.setVisibility(View.GONE);
            }
        }

        infoButton = rootView.findViewById(R.id.btn_info);
        if (infoButton != null) {
            infoButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (toolListener != null) {
                        toolListener.onInfoButtonClick(view, true);
                    }
                    return true;
                }
            });

            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (toolListener != null) {
                        toolListener.onInfoButtonClick(view, false);
                    }
                }
            });
        }

        return rootView;
    }

    public void setToolListener(MapToolListener listener) {
        toolListener = listener;
    }

    /**
     * Looks the balloon up in the inflated layout rather than creating it; a tap on the balloon
     * reports the marker currently in selectedMarker.
     */
    protected MapBalloonView createBalloonView(View container) {
        MapBalloonView view = (MapBalloonView)container.findViewById(R.id.map_balloon);
        if (view != null) {
            view.setClickable(true);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mapListener != null && selectedMarker != null) {
                        mapListener.onMarkerInfoWindowClicked(selectedMarker);
                    }
                }
            });
        }
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A failed cast is only logged and leaves mapListener as it was, which is null on a first
        // attach.
        try {
            mapListener = (MapListener)activity;
        } catch (ClassCastException e) {
            Log.e(logTag, "Parent activity must implement MapListener interface");
        }

        // Text marker view
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflating with a null parent ignores the root's layout parameters, which
        // renderViewToDrawable does not need because it measures with unspecified size.
        markerView = inflater.inflate(R.layout.text_map_marker, null);
        if (markerView != null) {
            markerText = (TextView)markerView.findViewById(R.id.text);
        }
    }

   @Override
   public void onDestroyView() {
        // Hiding first clears selectedMarker and calls setSelectedMarker(null) while the views
        // still exist; the children are then removed from rootView.
        hideBalloon();

        rootView.removeAllViews();

        super.onDestroyView();
    }

    /**
     * Every annotation added through these entry points widens regionMinMax before the subclass
     * places the marker.
     */
    public void addAnnotation(double lat, double lng, Object annotation, int color, boolean saved) {
        extendBounds(lat, lng);
        addAnnotationMarker(lat, lng, annotation, color, saved);
    }

    public void addAnnotationWithDrawable(double lat, double lng, Object annotation, Drawable drawable, boolean saved) {
        extendBounds(lat, lng);
        addDrawableMarker(lat, lng, annotation, drawable, saved);
    }

    public void addHomeAnnotation(double lat, double lng, Object annotation, int color, boolean markerPin, boolean saved, boolean useSubAnnotationIndicator) {
        addHomeAnnotationWithLabel(lat, lng, annotation, "", color, markerPin, saved, useSubAnnotationIndicator);
    }

    public void addHomeAnnotationWithLabel(double lat, double lng, Object annotation, String label, int color, boolean markerPin, boolean saved, boolean useSubAnnotationIndicator) {

        // The annotation must be an IHomeAnnotation or this cast throws. A count of 0 uses the
        // given label, 3 gives "3", and 7 gives "5+".
        int subAnnotationCount = ((IHomeAnnotation)annotation).getSubAnnotationSize();
        boolean hasSubAnnotations = (subAnnotationCount > 0);

        // Determine the marker label
        String markerLabel;
        if (hasSubAnnotations) {
            if (subAnnotationCount > 5) {
                markerLabel = "5+";
            } else {
                markerLabel = "" + subAnnotationCount;
            }
        } else {
            markerLabel = label;
        }

        // On a cache hit both state bitmaps are reused, so markers with the same key share one
        // StateListDrawable instance.
        String markerKey = annotationCacheKey(color, annotation, markerLabel, markerPin, useSubAnnotationIndicator);
        StateListDrawable drawable = markerDrawableCache.get(markerKey);
        if (drawable == null) {

            BitmapDrawable normalDrawable = createIconMarker(markerLabel, color, markerPin, false, saved, hasSubAnnotations, useSubAnnotationIndicator);
            // The selected variant uses the fixed color 0xFFFBFBFB and a true bold flag; the other
            // arguments match the normal variant.
            BitmapDrawable selectedDrawable = createIconMarker(markerLabel, 0xFFFBFBFB, markerPin, true, saved, hasSubAnnotations, useSubAnnotationIndicator);

            drawable = new StateListDrawable();
            // A StateListDrawable picks the first matching state set, so the empty set, which
            // matches anything, has to come last as the fallback. Selected, focused and pressed
            // all show the selected image.
            drawable.addState(new int[] { android.R.attr.state_selected }, selectedDrawable);
            drawable.addState(new int[] { android.R.attr.state_focused }, selectedDrawable);
            drawable.addState(new int[] { android.R.attr.state_pressed }, selectedDrawable);
            drawable.addState(new int[] { }, normalDrawable);

            markerDrawableCache.put(markerKey, drawable);
        }

        addAnnotationWithDrawable(lat, lng, annotation, drawable, markerPin);
    }

    public void addTextMarker(double lat, double lng, Object annotation, int srcTextBackground, String text, boolean markerPin) {

        // Without markerView, which exists only after onAttach, no marker is added at all.
        if (markerView != null) {
            String markerKey = annotationCacheKey(srcTextBackground, annotation, text, markerPin, false);
            StateListDrawable drawable = markerDrawableCache.get(markerKey);
            if (drawable == null) {

                // The shared text view must hold the new text before either render, because both
                // renders draw the same view and differ only in selected state.
                markerText.setText(text);

                BitmapDrawable normalDrawable = createBackgroundMarker(markerView, markerText, srcTextBackground, markerPin, false);
                BitmapDrawable selectedDrawable = createBackgroundMarker(markerView, markerText, srcTextBackground, markerPin, true);

                drawable = new StateListDrawable();
                drawable.addState(new int[] { android.R.attr.state_selected }, selectedDrawable);
                drawable.addState(new int[] { android.R.attr.state_focused }, selectedDrawable);
                drawable.addState(new int[] { android.R.attr.state_pressed }, selectedDrawable);
                drawable.addState(new int[] { }, normalDrawable);

                markerDrawableCache.put(markerKey, drawable);
            }

            addAnnotationWithDrawable(lat, lng, annotation, drawable, markerPin);
        }
    }

    /**
     * Grows the bounding box one point at a time. Starting from (10,20), adding (12,18) gives a
     * latitude range of 10 to 12 and a longitude range of 18 to 20.
     */
    protected void extendBounds(double lat, double lng) {
        if (regionMinMax == null) {
            regionMinMax = new CoordinateRegionMinMax(lat, lng, lat, lng);
        } else {
            if (lat < regionMinMax.getMinLatitude()) {
                regionMinMax.setMinLatitude(lat);
            }
            if (lat > regionMinMax.getMaxLatitude()) {
                regionMinMax.setMaxLatitude(lat);
            }
            if (lng < regionMinMax.getMinLongitude()) {
                regionMinMax.setMinLongitude(lng);
            }
            if (lng > regionMinMax.getMaxLongitude()) {
                regionMinMax.setMaxLongitude(lng);
            }
        }
    }

    /**
     * Changes the shared text view's background before rendering, so each text marker render sets
     * the background it needs.
     */
    protected BitmapDrawable createBackgroundMarker(View root, TextView text, int srcTextBackground, boolean markerPin, boolean selected) {
        text.setBackgroundResource(srcTextBackground);
        return renderViewToDrawable(root, text, markerPin, selected);
    }

    /**
     * Works in two stages: a base bitmap that is cached, then per-call decorations that are not. A
     * saved badge is added whenever markerPin is set. When useMarkerIndicator is set and
     * selectedMarker is not, the label is drawn afterwards, as a count badge for sub-annotations
     * or as default text otherwise.
     */
    protected BitmapDrawable createIconMarker(String text, int color, boolean markerPin, boolean markerBold, boolean useMarkerIndicator, boolean hasSubAnnotations, boolean selectedMarker) {
        Resources r = getResources();
        Bitmap icon = null;

        int markerKey = markerCacheKey(color, text, useMarkerIndicator, selectedMarker);
        Bitmap cachedBitmap = markerBitmapCache.get(markerKey);
        if (cachedBitmap != null) {
            icon = cachedBitmap;
        } else {
            icon = MarkerBitmaps.createMarkerBitmap(r, text, color, useMarkerIndicator, selectedMarker);
            // Only bitmaps without the indicator get their upper-cased text drawn before caching;
            // indicator bitmaps are cached bare and labelled after the cache lookup.
            if (!useMarkerIndicator) {
                icon = MarkerBitmaps.drawMarkerText(icon, text.toUpperCase(), color, markerBold, customTypeface, false, r.getDisplayMetrics().density);
            }
            markerBitmapCache.put(markerKey, icon);
        }

        // The badge is applied to the bitmap taken from the cache after caching, so cached entries
        // do not carry it.
        if (markerPin) {
            icon = MarkerBitmaps.addSavedBadge(r, icon);
        }

        BitmapDrawable drawable;
        if (!selectedMarker && useMarkerIndicator) {
            float density = r.getDisplayMetrics().density;
            if (hasSubAnnotations) {
                drawable = new BitmapDrawable(r, MarkerBitmaps.drawCountBadge(icon, text, customTypeface, density));
            } else {
                drawable = new BitmapDrawable(r, MarkerBitmaps.drawMarkerTextDefault(icon, text, color, markerBold, customTypeface, density));
            }
        } else {
            drawable = new BitmapDrawable(r, icon);
        }

        return drawable;
    }

    /**
     * createIconMarker passes its useMarkerIndicator value in the markerPin position, so indicator
     * bitmaps are keyed without their text.
     */
    protected int markerCacheKey(int color, String text, boolean markerPin, boolean selectedMarker) {
        int key;
        if (!markerPin) {
            // Non-pin bitmaps carry their text, so they are keyed by color plus text hash, plus 1
            // when selected; different colors and labels can sum to the same int and share a
            // cached bitmap. Pin bitmaps ignore text and only add 1 for selected, e.g. color
            // 0xFFFBFBFB selected gives 0xFFFBFBFC.
            key = color + text.hashCode() + (selectedMarker ? 1 : 0);
        } else {
            key = color + (selectedMarker ? 1 : 0);
        }
        return key;
    }

    protected String annotationCacheKey(int color, Object annotation, String text, boolean markerPin, boolean saved) {
        String key;
        if (saved) {
            // Saved markers share the selected-bitmap key and ignore the annotation's status, so
            // all saved markers of one color and label reuse one drawable.
            key = "" + markerCacheKey(color, text, false, true);
        } else {
            // Non-saved keys are built as readable strings. For example, color -65536, text "3", a
            // non-IHomeAnnotation annotation and markerPin false give "-65536|3||false".
            String status = "";
            if (annotation instanceof IHomeAnnotation) {
                status = ((IHomeAnnotation)annotation).getDisplayStatus();
            }
            key = color + "|" + text + "|" + status + "|" + markerPin;
        }
        return key;
    }

    /**
     * Renders a view off screen into a bitmap. It sets the selection state, measures at natural
     * size, lays out at that size, then copies the drawing cache. It returns null when the cache
     * cannot be built.
     */
    private BitmapDrawable renderViewToDrawable(View root, TextView view, boolean markerPin, boolean selected) {
        BitmapDrawable drawable = null;

        view.setSelected(selected);

        // Saved markers use the favorite state
        if (markerPin) {
            Drawable background = view.getBackground();
            if (selected) {
                background.setState(new int[] { R.attr.state_favorite, android.R.attr.state_selected });
            } else {
                background.setState(new int[] { R.attr.state_favorite });
            }
        }

        // UNSPECIFIED in both directions lets the marker take its content size, with no limit from
        // any parent.
        root.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());

        root.setDrawingCacheEnabled(true);
        root.buildDrawingCache(true);

        if (root.getDrawingCache() != null) {
            // The cache bitmap is copied before the cache is disabled, so the drawable keeps its
            // own pixels.
            Bitmap markerBitmap = Bitmap.createBitmap(root.getDrawingCache());
            if (markerBitmap != null) {
                root.setDrawingCacheEnabled(false);

                drawable = new BitmapDrawable(getResources(), markerBitmap);
            }
        } else {
            Log.d(logTag, "Could not create text map marker: drawing cache is null");
        }

        return drawable;
    }

    abstract protected View createOverlayView();

    public void zoomToPoint(double lat, double lng) {
        // A point zoom passes zero for maxLat and maxLng and leaves it to the subclass's
        // zoomToRegion to read them.
        updateRegion(lat, lng, 0f, 0f, true);
    }

    public void zoomToBounds(double minLat, double minLng, double maxLat, double maxLng) {
        updateRegion(minLat, minLng, maxLat, maxLng, true);
    }

    public void setPointRegion(double lat, double lng) {
        updateRegion(lat, lng, 0f, 0f, false);
    }

    public void setRegionNoAnimate(double minLat, double minLng, double maxLat, double maxLng) {
        updateRegion(minLat, minLng, maxLat, maxLng, false);
    }

    /**
     * Every programmatic region change clears balloonTouched so the resulting view change is
     * reported as not from a gesture, and closes any open balloon.
     */
    public void updateRegion(double minLat, double minLng, double maxLat, double maxLng, boolean animate) {
        balloonTouched = false;

        hideBalloon();
        zoomToRegion(minLat, minLng, maxLat, maxLng, animate);
    }

    public void panMap(int deltaX, int deltaY) {
        panByPixels(deltaX, deltaY, true);
    }

    /**
     * Set drawTool selected from map button
     */
    public void setDrawToolSelected(boolean selected) {
        // Expects drawToolButton to have been found in onCreateView.
        drawToolButton.setSelected(selected);
    }

    /**
     * Check if drawTool from map button is selected
     */
    public boolean isDrawToolSelected() {
        return drawToolButton != null && drawToolButton.isSelected();
    }

    // Zooms to the min/max region of the added annotations
    public void zoomToCurrentRegion() {
        if (regionMinMax != null) {
            double lat = regionMinMax.getCenterLatitude();
            double lng = regionMinMax.getCenterLongitude();

            // A single annotation gives zero deltas, so the configured defaults (0.03 unless
            // overridden) take their place. The center and the spans are then passed to
            // zoomToBounds in its four bound arguments.
            double latitudeDelta = regionMinMax.getLatitudeDelta();
            double longitudeDelta = regionMinMax.getLongitudeDelta();
            if (latitudeDelta == 0) {
                latitudeDelta = defaultLatitudeSpan;
            }
            if (longitudeDelta == 0) {
                longitudeDelta = defaultLongitudeSpan;
            }

            zoomToBounds(lat, lng, latitudeDelta, longitudeDelta);
        }
    }

    public void resetMap() {
        // Clears the drawable cache and the bounds but not markerBitmapCache, whose entries depend
        // only on color, text and state.
        markerDrawableCache.clear();
        regionMinMax = null;
        removeAllMarkers();
    }

    public void clearPolygons() {
        refreshMarkers();
    }

    public void showAnnotations() {
        clearMapOverlays();
    }

    public void removeAnnotations(List<IHomeAnnotation> annotations) {
        addAnnotations(annotations);
    }

    public void setAnnotations(List<IHomeAnnotation> annotations) {
        // Bounds are dropped before the new list is added, so any bounds extended by the subclass
        // afterwards start fresh.
        regionMinMax = null;
        addAnnotations(annotations);
    }

    public void onResumeMap() {
        refreshMarkers();
    }

    public void onPauseMap() {
        refreshOverlays();
    }

    public void setPropertyCount(int propertyCount) {
        String countText = "";
        // A negative count clears the text, zero shows the no-listings string, and 4 shows "4 "
        // followed by the properties-found string.
        if (propertyCount < 0) {
            countText = "";
        } else if (propertyCount == 0) {
            countText = getResources().getString(R.string.no_listings_found);
        } else {
            countText = propertyCount + " " + getResources().getString(R.string.properties_found);
        }

        // The status bar takes priority; the plain count view is used only when no status bar was
        // enabled.
        if (statusBar != null) {
            statusBar.setPropertyCount(countText);
        } else if (propertyCountView != null) {
            propertyCountView.setText(countText);
        }
    }

    public void setPropertyCountWithTotal(int propertyCount, int totalPropertyCount) {
        String countText = "";
        // The checks run in order, so a zero total with a positive count always reads like "12
        // newest". Otherwise (25, 100) gives "25 of 100", and (25, 20) falls into the
        // properties-found text.
        if (totalPropertyCount == 0 && propertyCount > 0) {
             countText = propertyCount + " newest";
        } else if (propertyCount < 0) {
            countText = "";
        } else if (propertyCount == 0) {
            countText = getResources().getString(R.string.no_listings_found);
        } else if (totalPropertyCount <= propertyCount) {
            countText = propertyCount + " " + getResources().getString(R.string.properties_found);
        } else {
            countText = propertyCount + " of " + totalPropertyCount;
        }

        if (statusBar != null) {
            statusBar.setPropertyCount(countText);
        } else if (propertyCountView != null) {
            propertyCountView.setText(countText);
        }
    }

    public void setTitle(String title) {
        if (statusBar != null) {
            statusBar.setTitleText(title);
        }
    }

    public void showStatus(CharSequence message) {
        showStatusWithOption(message, false);
    }

    public void showStatusWithOption(CharSequence message, boolean fromIndex) {
        // Null or empty messages are ignored. Both flags passed on equal !fromIndex.
        if (statusBar != null && !TextUtils.isEmpty(message)) {
            statusBar.showMessage(message, !fromIndex, !fromIndex ? true : false);
        }
    }

    public void hideStatus() {
        if (statusBar != null) {
            statusBar.hideMessage();
        }
    }

    public void setStatusVisible(boolean visible) {
        if (statusBar != null) {
            statusBar.setUpdating(visible);
        }
    }

    /**
     * Final, so the stored flag, the button's selected state and the subclass map mode are always
     * updated together.
     */
    public final void setSatelliteEnabled(boolean enabled) {
        satelliteEnabled = enabled;
        if (satelliteButton != null) {
            satelliteButton.setSelected(satelliteEnabled);
        }
        applySatelliteMode(satelliteEnabled);
    }

    public void requestCommuteTime() {
        // The button exists only when a commute option was enabled and the layout contains it; the
        // tool listener is called without a null check.
        if (commuteTimeButton != null) {
            toolListener.onCommuteTimeButtonClicked(commuteTimeButton);
        }
    }

    public void showBalloon(final ValueHolder marker, final View contentView) {
        // The early returns skip work when the balloon already shows this marker with the same
        // content view.
        if (balloonView == null || marker == null || contentView == null) {
            return;
        }

        if (selectedMarker == marker && balloonView.getVisibility() == View.VISIBLE &&
                balloonView.getContentView() == contentView) {
            return;
        }

        balloonView.setContentView(contentView);

        View mapView = getMapView();

        final int mapWidth = mapView.getWidth();
        final int mapHeight = mapView.getHeight();

        // The marker rectangle is compared with the map view's width and height, so it is treated
        // as pixels in map view coordinates.
        Rect markerRect = getMarkerRect(marker);

        // Pan the map if the marker is occluded
        int panX = 0;
        int panY = 0;

        // Correct marker rect position if outside map view
        if (markerRect.left < 0) {
            panX = markerRect.left;

        } else if (markerRect.right >= mapWidth) {
            panX = markerRect.right - mapWidth;
        }

        if (markerRect.top < 0) {
            panY = markerRect.top;

        } else if (markerRect.bottom >= mapHeight) {
            panY = markerRect.bottom - mapHeight;
        }

        if (panX != 0 || panY != 0) {

            // Both vertical and horizontal pans are done at the same time
            panMap(panX, panY);

            // Move the marker rect along with the map
            markerRect.offset(-panX, -panY);

            // The pan will cause a camera change that the listener did not ask for, so the next
            // notifyMapViewChanged is skipped.
            suppressViewChange = true;
        }

        // Measure the balloon and compute its position over the marker
        Rect balloonRect = layoutBalloon(balloonView, mapWidth, mapHeight, markerRect);

        int balloonViewSideMargin = (int)getResources().getDimension(R.dimen.balloon_side_margin);

        // Balloon top is cut off. Position below marker if it fits
        if (balloonRect.top < 0 && markerRect.bottom + balloonView.getMeasuredHeight() < mapHeight) {

            // Move the balloon below the marker
            balloonRect.offsetTo(balloonRect.left, markerRect.bottom);

            // Position the pointer on top
            int offsetX = markerRect.centerX() - balloonViewSideMargin - balloonRect.left;
            balloonView.setPointerPosition(MapBalloonView.PointerPosition.TOP, offsetX);

        } else {
            // Adjust offset for bottom pointer
            int offsetX = markerRect.centerX() - balloonViewSideMargin - balloonRect.left;
            balloonView.setPointerPosition(MapBalloonView.PointerPosition.BOTTOM, offsetX);

            // Pan the map so the top of the balloon is visible
            if (balloonRect.top < 0) {

                // If the balloon does not fit below either, the map is panned by the overflow, so
                // a top of -50 pans by -50 and the balloon is pinned at 0.
                panMap(0, balloonRect.top);

                // The balloon is now at the top of the view
                balloonRect.offsetTo(balloonRect.left, 0);

                suppressViewChange = true;
            }
        }

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)balloonView.getLayoutParams();
        // Layout parameters are replaced only when the margins change, which avoids a new layout
        // pass on every call. The parent must use margin layout parameters for the cast to work.
        if (params.leftMargin != balloonRect.left || params.topMargin != balloonRect.top) {
            params.setMargins(balloonRect.left, balloonRect.top, 0, 0);
            balloonView.setLayoutParams(params);
        }

        balloonView.setVisibility(View.VISIBLE);

        // The marker is recorded only after the balloon is visible, so the duplicate check above
        // matches only a balloon that is fully shown.
        selectedMarker = marker;
    }

    /**
     * Measuring with AT_MOST keeps the balloon no wider than the map, so mapWidth - balloonWidth
     * is never negative and the clamp holds. Example: marker center x 100, balloon width 300, map
     * width 1080 gives left max(-50, 0) = 0. A marker from top 400 to bottom 460 with balloon
     * height 200 gives top 200, bottom 400, so the balloon's bottom sits on the marker's top.
     */
    protected Rect layoutBalloon(MapBalloonView balloonView, int mapWidth, int mapHeight, Rect markerRect) {
        Rect balloonRect = new Rect();

        // Measure balloon to find its size to correctly position in parent view.
        balloonView.measure(View.MeasureSpec.makeMeasureSpec(mapWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(mapHeight, View.MeasureSpec.AT_MOST));

        int balloonWidth = balloonView.getMeasuredWidth();
        int balloonHeight = balloonView.getMeasuredHeight();

        // Position balloon left side so it is centered over marker
        balloonRect.left = Math.max(markerRect.centerX() - balloonWidth / 2, 0);
        balloonRect.left = Math.min(balloonRect.left, mapWidth - balloonWidth);
        balloonRect.right = balloonRect.left + balloonWidth;

        // Position balloon bottom above the marker
        balloonRect.top = markerRect.bottom - markerRect.height() - balloonHeight;
        balloonRect.bottom = balloonRect.top + balloonHeight;

        return balloonRect;
    }

    /**
     * INVISIBLE keeps the balloon's layout space. The base selection is cleared before the
     * subclass is told, so setSelectedMarker(null) sees no selected marker.
     */
    public void hideBalloon() {
        if (balloonView != null) {
            balloonView.setVisibility(View.INVISIBLE);
        }
        selectedMarker = null;
        setSelectedMarker(null);
    }

    public ValueHolder getSelectedMarker() {
        return selectedMarker;
    }

    /**
     * Shows the draw surface and applies the colors on each call; without a polygon view in the
     * layout nothing happens.
     */
    public void setDrawPolygonEnabled(boolean allowMultiplePolygons, int drawStrokeColor, int polygonStrokeColor, int polygonFillColor) {
        if (polygonView != null) {
            polygonView.setVisibility(View.VISIBLE);
            polygonView.setAllowMultiplePolygons(allowMultiplePolygons);
            polygonView.setDrawStrokeColor(drawStrokeColor);
            polygonView.setPolygonStrokeColor(polygonStrokeColor);
            polygonView.setPolygonFillColor(polygonFillColor);
        }
    }

    public void disablePolygonDraw() {
        if (polygonView != null) {
            polygonView.clearPolygons();
            polygonView.setVisibility(View.GONE);
        }
    }

    /**
     * The map backend hooks. The base calls them during marker creation, zooming, panning, balloon
     * placement and polygon conversion.
     */
    public abstract ValueHolder addMarker(Object annotation);
    public abstract void setSelectedMarker(ValueHolder marker);
    public abstract void drawPolygon(CoordinateRegionPolygon path, float strokeWeight, int strokeColor, int fillColor);
    public abstract void drawMultiPolygon(CoordinateRegionPolygon path, List<List<Coordinate>> holes, float strokeWeight,
                                          int strokeColor, int fillColor, String description);
    public abstract void setRegionName(String name);
    protected abstract Rect getMarkerRect(ValueHolder annotation);
    public abstract void clearMapOverlays();
    protected abstract Coordinate toCoordinate(Point point);
    // Map interface

    protected abstract void addAnnotationMarker(double lat, double lng, Object annotation, int color, boolean saved);
    protected abstract void addDrawableMarker(double lat, double lng, Object annotation, Drawable drawable, boolean saved);
    protected abstract void zoomToRegion(double minLat, double minLng, double maxLat, double maxLng, boolean animate);
    public abstract void panByPixels(int deltaX, int deltaY, boolean animate);

    protected abstract void addAnnotations(List<IHomeAnnotation> annotations);
    public abstract GeoBounds getVisibleRegion();
    public abstract void setTrafficEnabled(boolean enable);
    public abstract void  setCompassEnabled(boolean enable);
    public abstract void setZoomControlsEnabled(boolean enable);
    protected abstract void applySatelliteMode(boolean enabled);

    protected abstract void removeAllMarkers();
    public abstract void refreshMarkers();
    protected abstract void refreshOverlays();
    protected abstract View getMapView();

    /**
     * Uses LinkedHashMap's default insertion order, so reads do not refresh an entry. After each
     * put, the 101st distinct key evicts the first one inserted.
     */
    protected class MaxSizeHashMap<K, V> extends LinkedHashMap<K, V> {
        private final int maxSize;

        public MaxSizeHashMap(int maxSize) {
            this.maxSize = maxSize;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
            return size() > maxSize;
        }
    }

    // Hides the balloon and notifies the listener when the map is touched.
    private class BalloonTouchLayout extends FrameLayout {

        public BalloonTouchLayout(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {

            // Only the first finger's down event matches ACTION_DOWN; later moves and ups pass
            // through without closing the balloon again.
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    hideBalloon();

                    balloonTouched = true;

                    if (mapListener != null) {
                        mapListener.onMarkerInfoWindowsHidden();
                    }
                    break;
            }

            // The event is always passed on, so the map still receives every gesture after the
            // balloon is hidden.
            return super.dispatchTouchEvent(ev);
        }

    }

    @Override
    public void onPolygonDrawn(List<Point> polygonPathScreenCoords) {
        if (mapListener != null) {
            CoordinateRegionPolygon polygonPath = new CoordinateRegionPolygon(polygonPathScreenCoords.size());
            for (Point screenPosition : polygonPathScreenCoords) {
                Coordinate coord = toCoordinate(screenPosition);
                if (coord != null) {
                    polygonPath.addPoint(coord);
                }
            }

            mapListener.onPolygonDrawn(polygonPath);
        }
    }

    protected void notifyMapTap(double lat,  double lon) {
        if (mapListener != null) {
            mapListener.onMapTap(lat, lon);
        }
    }

    protected void notifyMarkerSelected(ValueHolder annotation) {
        if (mapListener != null) {
            mapListener.onMarkerSelected(annotation);
        }
    }

    protected void notifyMapViewChanged(GeoBounds visibleRegion, float zoom) {
        // Example: after showBalloon pans, the first call here is swallowed and the flag reset,
        // and the next camera change is reported normally with the current balloonTouched value.
        if (!suppressViewChange && mapListener != null) {
            mapListener.onMapViewChanged(visibleRegion, zoom, balloonTouched);
        }

        suppressViewChange = false;
    }

    public boolean isSatelliteEnabled() {
        return satelliteEnabled;
    }

    public void setMyLocationSelected(boolean selected) {
        if (centerMeButton != null) {
            // Sets both the selected and pressed states, so selectors keyed to either state show
            // the button as active.
            centerMeButton.setSelected(selected);
            centerMeButton.setPressed(selected);
        }
    }
}
