/*
 * Gets device location fixes from Android's LocationManager and passes them to an optional
 * LocationCallback. startUpdates first reports the cached fix or the best last-known fix. It then
 * registers this object with the best enabled fine-accuracy provider, for either one fix or a
 * stream of fixes. onLocationChanged decides which fixes are reported and keeps the latest one in
 * bestLocation. With no minimum time, updates stop when a fix under 20 m accuracy arrives or when
 * a 30-second timeout hands bestLocation to onLocationTimeout.
 */
package com.aldevex.util;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.aldevex.config.BrandConfig;
import com.aldevex.search.GeoBounds;

import java.util.List;

public class LocationHelper implements LocationListener {

    private static final String LOG_TAG = LocationHelper.class.getSimpleName();
    private static final long LOCATION_TIMEOUT_MILLIS = 30000;
    private static final long MAX_AGE_MILLIS = 15 * 60000; // 15 minutes
    private static final float GOOD_ENOUGH_ACCURACY = 20; // meters

    /**
     * Zero selects the mode in which an accurate fix or the timeout ends updates; stopUpdates
     * resets it to zero.
     */
    private long minTime = 0;
    /**
     * A new fix must move more than this many meters from bestLocation to be reported. The
     * provider itself is asked for a zero distance filter.
     */
    private float minDistance = 0;
    private LocationManager locationManager;
    private LocationCallback listener;
    private Handler handler;
    private Runnable timeoutRunnable;
    private Location bestLocation;
    private GeoBounds region;

    public LocationHelper(Context context, LocationCallback listener) {
        this.listener = listener;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        handler = new Handler();
        region = BrandConfig.getInstance().getMinMaxRegion("mraMarketDefaultRegion");
    }

    public LocationHelper(Context context) {
        this(context, null);
    }

    public static boolean isRecent(Location location) {
        long now = System.currentTimeMillis();
        // Null is never recent. For example, a fix 10 minutes old by the device clock is recent
        // and one 16 minutes old is not.
        return location != null && now - location.getTime() < MAX_AGE_MILLIS;
    }

    public Location findLastKnownLocation() {
        // This local shadows the field, so the search never changes the cached fix.
        Location bestLocation = null;
        // Among recent fixes the most accurate wins; if none is recent, the newest fix is chosen.
        long bestTime = Long.MIN_VALUE;
        float bestAccuracy = Float.MAX_VALUE;

        List<String> providers = locationManager.getAllProviders();
        for (String provider : providers) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                float accuracy = location.getAccuracy();
                long time = location.getTime();
                // Once a recent fix is accepted, bestAccuracy is no longer MAX_VALUE, so older
                // fixes can't win. A 2-hour-old GPS fix and a 5-minute-old network fix at 50 m
                // yield the network fix in either order.
                if (isRecent(location) && accuracy < bestAccuracy) {
                    bestTime = time;
                    bestAccuracy = accuracy;
                    bestLocation = location;
                }
                else if (bestAccuracy == Float.MAX_VALUE && time > bestTime) {
                    bestTime = time;
                    bestLocation = location;
                }
            }
        }

        Log.d(LOG_TAG, "Last known location: " + bestLocation);
        return bestLocation;
    }

    public void requestSingleUpdate() {
        startUpdates(0, 0, true);
    }
    
    public void requestUpdates() {
        startUpdates(5000, 50, false);
    }

    public void startUpdates(long time, int distance, boolean single) {
        // Cancelling the old timeout and registration first keeps repeated calls from stacking
        // listeners or timers.
        handler.removeCallbacks(timeoutRunnable);
        timeoutRunnable = null;
        locationManager.removeUpdates(this);

        minTime = time;
        minDistance = distance;

        // cache the best location until it's good enough
        if (bestLocation == null) {
            bestLocation = findLastKnownLocation();
        }

        // report it
        if (bestLocation != null) {
            notifyLocationUpdate(bestLocation);
        }

        // clear a stale location
        if (!isRecent(bestLocation)) {
            // The fix is dropped only after it has been reported, so onLocationChanged treats the
            // next fix as the first one and reports it unconditionally.
            bestLocation = null;
        }

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
        }

        // This is null when no enabled provider fits. Then nothing is registered and no timeout is
        // set, so the caller only gets the report above.
        String locationProvider = locationManager.getBestProvider(criteria, true);
        if (locationProvider != null) {
            Log.d(LOG_TAG, "Starting location updates for " + locationProvider);
            if (single && Build.VERSION.SDK_INT >= 9) {
                locationManager.requestSingleUpdate(locationProvider, this, null);
            }
            else {
                if (minTime > 0) {
                    locationManager.requestLocationUpdates(locationProvider, minTime, 0, this);
                }
                else {
                    // without a minimum time, poll every 5 seconds and give up after the timeout
                    locationManager.requestLocationUpdates(locationProvider, 5000, 0, this);
                    scheduleTimeout();
                }
            }
        }
    }

    public void stopUpdates() {
        handler.removeCallbacks(timeoutRunnable);
        timeoutRunnable = null;
        locationManager.removeUpdates(this);
        minTime = 0;
    }

    @Override
    public void onLocationChanged(Location location) {
        // A new fix counts as better when nothing is stored, or when both fixes carry an accuracy
        // and the new one is tighter.
        boolean better = bestLocation == null
                || (location.hasAccuracy() && bestLocation.hasAccuracy()
                    && location.getAccuracy() < bestLocation.getAccuracy());
        boolean badLocation = bestLocation != null && better && bestLocation.getAccuracy() > GOOD_ENOUGH_ACCURACY;
        // Example: with minDistance 50 and a stored 50 m fix, a 10 m fix 5 m away is reported
        // because it replaces a poor fix. Against a stored 15 m fix, the same fix is dropped.
        if (bestLocation == null || badLocation || location.distanceTo(bestLocation) > minDistance) {
            // Restamping the fix with the device clock makes isRecent measure its age from when it
            // was received.
            location.setTime(System.currentTimeMillis());
            notifyLocationUpdate(location);
            bestLocation = location;
            // Stopping here also cancels the pending timeout, so onLocationTimeout isn't called
            // after an accurate fix.
            if (minTime == 0 && bestLocation.hasAccuracy() && bestLocation.getAccuracy() < 20) {
                // if the location is accurate enough we're done
                stopUpdates();
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.d(LOG_TAG, provider + " location provider is disabled");
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d(LOG_TAG, provider + " location provider is enabled");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d(LOG_TAG, provider + " status has changed to " + status);
    }

    public boolean isInMarketRegion(double lat, double lon) {
        return region != null ? region.containsPoint(lat, lon) : true;
    }

    private void notifyLocationUpdate(Location location) {
        if (listener != null) {
            listener.onLocationUpdate(location);
        }
    }

    private void scheduleTimeout() {
        // The null check keeps a single timeout pending. stopUpdates clears the reference, so a
        // later start can schedule a new one.
        if (timeoutRunnable == null) {
            Log.d(LOG_TAG, "Creating location timeout callback");
            timeoutRunnable = new Runnable() {
                public void run() {
                    Log.d(LOG_TAG, "Location helper timed out. Sending location: " + bestLocation);
                    stopUpdates();
                    if (listener != null) {
                        listener.onLocationTimeout(bestLocation);
                    }
                }
            };
            handler.postDelayed(timeoutRunnable, LOCATION_TIMEOUT_MILLIS);
        }
    }

    /**
     * onLocationUpdate receives every reported fix, including the initial cached one.
     * onLocationTimeout is called only when the timeout fires.
     */
    public static interface LocationCallback {
        public void onLocationUpdate(Location location);
        public void onLocationTimeout(Location location);
    }

}
