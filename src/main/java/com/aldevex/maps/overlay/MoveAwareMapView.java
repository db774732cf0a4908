/*
 * Map view that checks after every draw whether the center or zoom has changed. At most once per
 * 400 ms it logs the new region and tells a listener. The last center and zoom are stored only
 * when a report is sent, so a change dropped by the throttle is picked up by a later draw once the
 * window has passed.
 */
package com.aldevex.maps.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;

import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class MoveAwareMapView extends MapView {
    public static interface MapMoveListener {
        public void onMapMoved(GeoPoint mapCenter, int latSpanE6, int lonSpanE6, int zoomLevel);
    }

    private MapMoveListener mapMoveListener;

    /**
     * A zero time lets the first change report at once.
     */
    private long lastMoveTime = 0;
    private int lastLatitudeE6 = 0;
    private int lastLongitudeE6 = 0;
    private int lastZoomLevel = 0;

    public MoveAwareMapView(Context context, int tileSizePixels, ResourceProxy resourceProxy) {
        super(context, tileSizePixels, resourceProxy);
    }

    public void setMapMoveListener(MapMoveListener listener) {
        mapMoveListener = listener;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // Because the stored values start at zero, a map centered at 0,0 at zoom 0 triggers no
        // first report.
        int latitudeE6 = getMapCenter().getLatitudeE6();
        int longitudeE6 = getMapCenter().getLongitudeE6();
        int zoomLevel = getZoomLevel();

        if((lastLatitudeE6 != latitudeE6) ||
                (lastLongitudeE6 != longitudeE6) ||
                (lastZoomLevel != zoomLevel)) {
            // the center or zoom level changed
            long now = System.currentTimeMillis();

            if(now > lastMoveTime + 400) {
                // report at most once every 400 ms
                Log.d("MapView", "Center=" + getMapCenter() + ", lat span=" + getLatitudeSpan() +
                        ", lon span=" + getLongitudeSpan() + ", zoom=" + getZoomLevel());

                lastMoveTime = now;
                lastLatitudeE6 = latitudeE6;
                lastLongitudeE6 = longitudeE6;
                lastZoomLevel = zoomLevel;

                if(mapMoveListener != null) {
                    // The spans are passed in E6 units, and the cast expects the center to be a
                    // GeoPoint.
                    mapMoveListener.onMapMoved((GeoPoint) getMapCenter(), getLatitudeSpan(), getLongitudeSpan(), zoomLevel);
                }
            }
        }
    }
}
