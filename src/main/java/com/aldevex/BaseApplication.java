/*
 * Application subclass that loads the brand configuration at startup and keeps app-wide state such
 * as filter criteria, the map region and tablet mode. It lazily creates the shared property
 * database and search service. It fetches a per-search-context XML configuration, asynchronously
 * on the main thread or synchronously elsewhere, and applies it; on forced reloads it restarts the
 * property database updater. It is itself that updater's listener and relays progress, cancel,
 * completion and error callbacks to weakly held listeners, saving the active search context once
 * an update completes. Brand-specific classes are located by name through findClass.
 */
package com.aldevex;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieSyncManager;

import com.aldevex.config.BrandConfig;
import com.aldevex.http.HttpContextManager;
import com.aldevex.http.PropertyDbUpdateWebService;
import com.aldevex.http.PropertyUpdateListener;
import com.aldevex.search.CoordinateRegionMinMax;
import com.aldevex.search.GeoBounds;
import com.aldevex.search.GeocodeCache;
import com.aldevex.search.PropertyDbUpdateManager;
import com.aldevex.search.PropertySearchManager;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class BaseApplication extends Application implements PropertyUpdateListener {
    private static final String TAG = BaseApplication.class.getSimpleName();

    /**
     * Assigned partway through onCreate, after the config and filter setup, so getInstance returns
     * null before that point.
     */
    private static BaseApplication instance;
    private BrandConfig appConfig;
    private FilterCriteria filterCriteria;
    private boolean dynamicFilterActive = false;
    private String searchContext = "";
    /**
     * These are static, so the lazily created objects are shared process-wide rather than held per
     * instance.
     */
    private static PropertySearchManager searchService = null;
    private static GeocodeCache propertyDatabase = null;
    private static PropertyDbUpdateManager propertyDbUpdater = null;
    /**
     * System.nanoTime of the last configuration fetch, used for the 30-second throttle in
     * processSearchConfiguration.
     */
    private long lastConfigFetchNanos;
    private boolean tabletMode;
    private GeoBounds mapRegion = null;
    /**
     * Weak references let listeners be garbage-collected without unregistering; every access holds
     * this set's own lock.
     */
    private final Set<WeakReference<PropertyUpdateListener>> listeners = new HashSet<WeakReference<PropertyUpdateListener>>();

    @Override
    public void onCreate() {
        super.onCreate();

        // The brand resource id is looked up by name at runtime; getIdentifier returns 0 if no
        // such resource exists.
        int configId = getResources().getIdentifier("brand", "xml", getPackageName().toLowerCase());
        this.appConfig = BrandConfig.getInstance();
        appConfig.loadConfig(getApplicationContext(), configId);

        // load up the search context if we have one stored.
        SharedPreferences appPrefs = getSharedPreferences("APP_PREFS", 0);
        // With a dynamic search context, the last saved context is reloaded with forceReload
        // false, which loads its search config but does not start the updater.
        if(appConfig.getBoolean("mraDynamicSearchContext")) {
            String defaultSearchContext = appPrefs.getString("searchContext", null);
            processSearchConfiguration(defaultSearchContext, false);
        }

        // check for custom font
        String customFontFileName = appConfig.getString("mraCustomFont");
        if (!TextUtils.isEmpty(customFontFileName)) {
            CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                    .setDefaultFontPath("fonts/" + customFontFileName)
                    .build()
            );
        }

        filterCriteria = FilterCriteria.createDynamicFilterCriteria();
        instance = this;
        // One-time migration marker: cookies are cleared once, and storing 1 stops later launches
        // from clearing them again.
        int currentVersion = appPrefs.getInt("forceCookieReset", 0);
        if(currentVersion < 1) {
            // reset the cookies if they're not already reset.
            HttpContextManager hcManager = HttpContextManager.getInstance();
            hcManager.getCookieStore().clear();
            SharedPreferences.Editor appPrefsEditor = appPrefs.edit();
            appPrefsEditor.putInt("forceCookieReset", 1);
            appPrefsEditor.apply();
        }
        CookieSyncManager.createInstance(this);

        // Computed once at startup; later configuration changes do not update it.
        this.tabletMode = isTabletLayout(appConfig);
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    public void addListener(PropertyUpdateListener l) {
        synchronized(listeners) {
            listeners.add(new WeakReference<PropertyUpdateListener>(l));
        }
    }

    public void removeListener(PropertyUpdateListener l) {
        synchronized(listeners) {
            // Removal also prunes references whose listener has already been collected.
            for(Iterator<WeakReference<PropertyUpdateListener>> i = listeners.iterator(); i.hasNext(); ) {
                PropertyUpdateListener nl = i.next().get();
                if(nl == null || nl == l) {
                    i.remove();
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private boolean isTabletLayout(BrandConfig appConfig) {
        if(!appConfig.getBoolean("mraEnableTablet"))
            return false;
        else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
            return false;
        Configuration config = getResources().getConfiguration();
        // A tablet layout needs the brand flag, API 13 or higher, and at least 600 dp in both
        // current width and smallest width; a screen 720 dp wide with a 540 dp smallest width is
        // not a tablet.
        if(Math.min(config.screenWidthDp, config.smallestScreenWidthDp) >= 600)
            return true;
        return false;
    }

    public boolean isTablet() {
        return tabletMode;
    }

    public boolean isDynamicFilterActive() {
        return dynamicFilterActive;
    }

    public boolean hasMapRegion() {
        return mapRegion != null;
    }

    public void setMapRegion(GeoBounds region) {
        mapRegion = region;

        SharedPreferences appPrefs = getSharedPreferences("APP_PREFS", 0);

        SharedPreferences.Editor appPrefsEdit = appPrefs.edit();
        // A null region clears only the in-memory value; the stored bounds remain, so getMapRegion
        // reads them back afterwards.
        if(appPrefsEdit != null && region != null) {
            // Doubles are stored as raw bit patterns in long preferences so they round-trip
            // exactly.
            appPrefsEdit.putLong("mapMinLatitude", Double.doubleToRawLongBits(region.getMinLatitude()));
            appPrefsEdit.putLong("mapMinLongitude", Double.doubleToRawLongBits(region.getMinLongitude()));
            appPrefsEdit.putLong("mapMaxLatitude", Double.doubleToRawLongBits(region.getMaxLatitude()));
            appPrefsEdit.putLong("mapMaxLongitude", Double.doubleToRawLongBits(region.getMaxLongitude()));
            appPrefsEdit.apply();
        }
    }

    public GeoBounds getMapRegion() {
        if(mapRegion != null)
            return mapRegion;

        SharedPreferences appPrefs = getSharedPreferences("APP_PREFS", 0);
        // Bounds are read back from their bit patterns; the check below returns null when any
        // result is NaN or outside the valid latitude or longitude range, instead of building a
        // bad region.
        double minLatitude = Double.longBitsToDouble(appPrefs.getLong("mapMinLatitude", -91l));
        double minLongitude = Double.longBitsToDouble(appPrefs.getLong("mapMinLongitude", -181l));
        double maxLatitude = Double.longBitsToDouble(appPrefs.getLong("mapMaxLatitude", 91l));
        double maxLongitude = Double.longBitsToDouble(appPrefs.getLong("mapMaxLongitude", 181l));
        // validate values (NaN values fail validation)
        if(!(minLatitude >= -90 && minLongitude >= -180 && maxLatitude <= 90 && maxLongitude <= 180)) {
            return null;
        }
        // The rebuilt region is not cached in mapRegion, so each call re-reads preferences until
        // setMapRegion is called.
        return new CoordinateRegionMinMax(minLatitude, minLongitude, maxLatitude, maxLongitude);
    }

    public void cancelUpdate() {
        if(propertyDbUpdater != null) {
            propertyDbUpdater.cancel();
        }
    }

    public FilterCriteria getFilterCriteria() {
        return filterCriteria;
    }

    public void setFilterCriteria(FilterCriteria filter) {
        // The filter is wrapped in a new dynamic criteria object rather than kept as passed.
        dynamicFilterActive = true;
        filterCriteria = FilterCriteria.createDynamicFilterCriteria(filter);
    }

    public void clearFilterCriteria() {
        dynamicFilterActive = false;
        // After clearing, getFilterCriteria returns null until a filter is set again.
        filterCriteria = null;
    }

    public GeocodeCache getPropertyDatabase() {
        if (propertyDatabase == null) {
            synchronized (this) {
                Log.d(TAG, "Instantiating app-wide property database");
                try {
                    // A brand-specific PropertyDatabase is preferred: its first public constructor
                    // is called with this application. Any failure, including a missing class,
                    // falls back to a plain GeocodeCache; if the class has no public constructor,
                    // the field stays null.
                    Class<?> clazz = findClass("search.PropertyDatabase");
                    Constructor<?>[] ctor = clazz.getConstructors();
                    if(ctor != null && ctor.length > 0) {
                        propertyDatabase = (GeocodeCache) ctor[0].newInstance(this);
                    }
                } catch (Exception e) {
                    propertyDatabase = new GeocodeCache(this);
                }
            }
        }
        return propertyDatabase;
    }

    public PropertySearchManager getSearchService() {
        if (searchService == null) {
            synchronized (this) {
                Log.d(TAG, "Instantiating app-wide SearchService");
                // The search service is built on the same shared property database, creating that
                // database first if needed.
                searchService = PropertySearchManager.create(getPropertyDatabase());
            }
        }
        return searchService;
    }

    public Class<?> findClass(String name) throws ClassNotFoundException {
        Class<?> clazz = null;
        String p = null;

        BrandConfig config = BrandConfig.getInstance();

        if(config != null) {
            p = config.getBrandClass();
        }

        // The class prefix is the brand class package from the brand configuration, or the app's
        // package name when none is set.
        if(p == null || p.length() < 0) {
            p = getPackageName();
        }

        // For example, prefix "x.y" and name "fragments.Map" give "x.y.fragments.Map"; if that
        // class is missing, "com.aldevex.fragments.Map" is tried, and its ClassNotFoundException
        // reaches the caller.
        String className = String.format("%s.%s", p, name);

        try {
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            /* We may just have a class in the base package. so let's try that. */
            clazz = Class.forName(String.format("com.aldevex.%s", name));
        }

        return clazz;
    }

    public Fragment createFragment(String name) {
        Fragment f = null;

        try {
            Class<?> clazz = findClass("fragments." + name);
            // The fragment class needs a public no-argument constructor; any failure is logged and
            // null is returned.
            f = (Fragment)clazz.getConstructor().newInstance();
        } catch(Exception e) {
            Log.e(TAG, "Could not find fragment class: " + name);
        }

        return f;
    }

    @Override
    public void onPropertyUpdateProgress(String text, double pctComplete) {
        synchronized(listeners) {
            // Each callback below forwards to every listener still alive, skipping collected ones
            // without removing them.
            for(WeakReference<PropertyUpdateListener> l: listeners) {
                PropertyUpdateListener nl = l.get();
                if(nl != null)
                    nl.onPropertyUpdateProgress(text, pctComplete);
            }
        }
    }

    @Override
    public void onPropertyUpdateCancelled() {
        Log.e(TAG, "PropertyDatabase updating was cancelled!");
        synchronized(listeners) {
            for(WeakReference<PropertyUpdateListener> l: listeners) {
                PropertyUpdateListener nl = l.get();
                if(nl != null)
                    nl.onPropertyUpdateCancelled();
            }
        }
    }

    @Override
    public void onPropertyUpdateComplete(PropertyDbUpdateWebService.UpdateStatus status) {
        Log.e(TAG, "PropertyDatabase update complete!");
        synchronized(listeners) {
            for(WeakReference<PropertyUpdateListener> l: listeners) {
                PropertyUpdateListener nl = l.get();
                if(nl != null)
                    nl.onPropertyUpdateComplete(status);
            }
        }

        // The current search context is saved only after a completed update, so the next launch
        // reloads the context whose data finished loading.
        SharedPreferences appPrefs = getSharedPreferences("APP_PREFS", 0);
        SharedPreferences.Editor appPrefsEdit = appPrefs.edit();
        appPrefsEdit.putString("searchContext", searchContext);
        appPrefsEdit.apply();
    }

    @Override
    public void onPropertyUpdateError(Exception error) {
        Log.e(TAG, "PropertyDatabase updating experienced an error!", error);
        synchronized(listeners) {
            for(WeakReference<PropertyUpdateListener> l: listeners) {
                PropertyUpdateListener nl = l.get();
                if(nl != null)
                    nl.onPropertyUpdateError(error);
            }
        }
    }

    private String buildSearchContext(SharedPreferences appPrefs) {
        String currentMlsId = appPrefs.getString("currentMlsId", "");
        // The context is "search" plus the current MLS id, e.g. "search12", or just "search" when
        // no id is stored; it is never null.
        currentMlsId = "search" + currentMlsId;
        return currentMlsId;
    }

    public void checkSearchContextChanged() {
        if(appConfig.getBoolean("mraDynamicSearchContext")) {
            SharedPreferences appPrefs = getSharedPreferences("APP_PREFS", 0);
            String prevSearchContext = appPrefs.getString("searchContext", null);
            String newSearchContext = buildSearchContext(appPrefs);
            boolean searchContextChanged = false;

            // Changed means the stored context differs from the freshly built one, including when
            // nothing was stored yet.
            if(prevSearchContext == null) {
                if(newSearchContext != null) {
                    searchContextChanged = true;
                }
            } else {
                if(newSearchContext == null) {
                    searchContextChanged = true;
                } else {
                    if(!prevSearchContext.equals(newSearchContext)) {
                        searchContextChanged = true;
                    }
                }
            }
            Log.d(TAG, "SearchContext\nprevSearchContext = " + prevSearchContext + "\nnewSearchContext = " + newSearchContext + "\nsearchContextChanged = " + searchContextChanged);

            if(searchContextChanged) {
            	// remove the saved previous search list when switching MLS
            	SharedPreferences.Editor appPrefsEdit = appPrefs.edit();
            	// Saved previous searches belong to the old context, so they are dropped before
            	// the forced reload.
            	appPrefsEdit.remove("previousSearchItems");
            	appPrefsEdit.apply();
            	
                processSearchConfiguration(newSearchContext, true);
            }
        }
    }

    /**
     * Returns false only when a synchronous download fails; the asynchronous path returns true as
     * soon as the task starts. A non-forced call within 30 seconds of the last fetch returns true
     * at once, e.g. one made 10 seconds after a fetch downloads nothing.
     */
    public boolean processSearchConfiguration(String defaultSearchContext, boolean forceReload) {
        // Don't refetch config if it was refreshed recently
        if(lastConfigFetchNanos >= System.nanoTime() - TimeUnit.SECONDS.toNanos(30) && !forceReload)
            return true;

        SharedPreferences appPrefs = getSharedPreferences("APP_PREFS", 0);
        String etagHeader = appPrefs.getString("etagHeader",null);
        String resourceName = defaultSearchContext;
        // Network access is not allowed on the Android main thread, so the calling thread decides
        // between an AsyncTask and a direct download.
        boolean mainThread = (Thread.currentThread() == Looper.getMainLooper().getThread());
        Log.d(TAG,"processPropertySearchConfiguration("+resourceName+", "+forceReload+") called on UIThread? " + mainThread);

        if (mainThread) {
            // if we're on the main thread perform the download asynchronously
            new ConfigDownloadTask(forceReload).execute(resourceName, etagHeader);
        } else {
            // if we're not on the main thread, download the configuration synchronously
            resourceName = downloadConfiguration(buildSearchContext(appPrefs), etagHeader);
            // The synchronous path downloads the context built from preferences rather than the
            // passed name; a failed download skips applying it and leaves the fetch time
            // unchanged.
            if(resourceName == null) {
                return false;
            }
            applyConfiguration(resourceName, forceReload);
        }

        // The fetch time is recorded when the task starts, not when its download finishes.
        lastConfigFetchNanos = System.nanoTime();
        return true;
    }

    private void applyConfiguration(String resourceName, boolean forceReload) {
        appConfig.loadSearchConfig(getApplicationContext(), getResources(), resourceName);
        // Services restart only on forced reloads; the startup path just loads the search
        // configuration.
        if(forceReload) {
            startSearchServices(resourceName);
        }
    }

    private void startSearchServices(String resourceName) {
        // Recorded here and saved by onPropertyUpdateComplete once the updater started below
        // completes.
        this.searchContext = resourceName;
        if(getFilterCriteria() != null) {
            getFilterCriteria().reset();
        }
        getPropertyDatabase().load(appConfig);
        getPropertyDatabase().resetDetailCache();
        // A new updater is created on each start, and this application receives its callbacks and
        // relays them to listeners.
        propertyDbUpdater = new PropertyDbUpdateManager();
        propertyDbUpdater.setListener(this);
        propertyDbUpdater.start();
    }

    public class ConfigDownloadTask extends AsyncTask<String, Integer, String>
    {
        private boolean forceReload;

        public ConfigDownloadTask(boolean forceReload) {
            this.forceReload = forceReload;
        }

        /**
         * Runs off the main thread; the first argument is the resource name and the optional
         * second one is the stored ETag.
         */
        protected String doInBackground(String... urls) {
            return fetchConfiguration(urls);
        }

        @Override
        protected void onPostExecute(final String resourceName) {
            // Null means the download threw an IOException, so no configuration is applied.
            if(resourceName == null) {
                return;
            }
            applyDownloadedConfig(resourceName);
        }

        protected String fetchConfiguration(String... urls) {
            return downloadConfiguration(urls[0], (urls.length > 1) ? urls[1]:null);
        }

        protected void applyDownloadedConfig(String resourceName) {
            // Called from onPostExecute on the main thread, using the forceReload value captured
            // when the task was created.
            applyConfiguration(resourceName, forceReload);
        }
    }

    private String downloadConfiguration(String ConfigName, String etagHeader) {
        String resourceName = ConfigName;
        try {
            URL configUrl = new URL("https://rest.listings.example/customers/app_resource/client/" + ConfigName + ".xml");
            HttpURLConnection conn = (HttpURLConnection) configUrl.openConnection();
            // The ETag saved from the previous successful response is sent as an "ETag" request
            // header.
            conn.setRequestProperty("ETag", etagHeader);
            conn.connect();

            // check if success. 200 if successful.
            int responseCode = conn.getResponseCode();
            Log.d(TAG, "Status response code from request was: " + responseCode);
            // Only a 200 response writes a file; any other code still returns the name, and only
            // an IOException returns null.
            if(responseCode == HttpURLConnection.HTTP_OK) {
                Log.d(TAG,"Connected to " + configUrl.toString() + " successfully. Checking headers now...");
                int i = 0;
                // Header fields are logged by index until both key and value are null; a null key
                // alone does not end the loop.
                while(true) {
                    String key = conn.getHeaderFieldKey(i);
                    String value = conn.getHeaderField(i);
                    if(key == null && value == null)
                        break;
                    Log.d(TAG,key + ": " + value);
                    ++i;
                }

                SharedPreferences appPrefs = getSharedPreferences("APP_PREFS", 0);
                SharedPreferences.Editor appPrefsEdit = appPrefs.edit();

                // The new ETag is saved before the body is read, so it is stored even if the copy
                // below then fails.
                appPrefsEdit.putString("etagHeader",conn.getHeaderField("ETag"));
                appPrefsEdit.apply();
                // do download now.
                FileOutputStream os = openFileOutput(ConfigName + ".xml", Context.MODE_PRIVATE);

                InputStream is = conn.getInputStream();

                byte[] buf = new byte[1024];
                int bytesRead = 0;
                int totalBytesRead = 0;
                while((bytesRead = is.read(buf)) > 0) {
                    os.write(buf, 0, bytesRead);
                    totalBytesRead += bytesRead;
                }

                os.close();
                Log.d(TAG,"Finished downloading " + ConfigName + " which was " + totalBytesRead + " bytes");
            }
            conn.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
            resourceName = null;
        }
        return resourceName;
    }
}
