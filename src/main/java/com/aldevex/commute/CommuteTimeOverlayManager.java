/*
 * Keeps the map's commute-time overlays in step with the stored commute-time settings for three
 * slots, indexed 0 to 2 across the parallel arrays. A preference change or a direct call to
 * loadOverlayState either clears a slot or resolves its polygons. The polygons come from a small
 * cache or from a background Inrix or Walk Score task, which reports back through onSuccess or
 * onFailure. Each slot carries a rising request id, and every newer request or clear bumps it, so
 * a late callback whose id no longer matches is dropped. Request ids and progress flags change
 * only while this object's lock is held.
 */
package com.aldevex.commute;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.aldevex.R;
import com.aldevex.SearchResultCallback;
import com.aldevex.commutehelpers.CommuteUrls;
import com.aldevex.commutehelpers.WalkScoreUrls;
import com.aldevex.constants.CommuteType;
import com.aldevex.favorites.CommuteTimeStore;
import com.aldevex.http.InrixHttpApi;
import com.aldevex.http.WalkScoreApi;
import com.aldevex.models.CommuteTime;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.tasks.InrixCommuteTask;
import com.aldevex.tasks.WalkScoreCommuteTask;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommuteTimeOverlayManager implements SharedPreferences.OnSharedPreferenceChangeListener, SearchResultCallback, Serializable
{
	private static final String TAG 						= CommuteTimeOverlayManager.class.getSimpleName();
	/**
	 * Caps the number of cached polygon lists; the map below drops its oldest-inserted entry as
	 * soon as a sixth is added.
	 */
	public static final int COMMUTE_TIME_POLYGON_CACHE_MAX 	= 5;
	/**
	 * Holds the latest id issued for each slot, starting from 0 so the first id is 1; a callback
	 * carrying any other id is stale.
	 */
	public int[] requestIds                                 = new int[3];
	/**
	 * Marks whether each slot is still waiting for a response; the duplicate check and the
	 * progress bar both read it.
	 */
	public boolean[] requestInProgress                      = new boolean[3];
	/**
	 * Holds the commute time last sent for each slot, used only to spot a repeated request while
	 * one is still pending.
	 */
	public CommuteTime[] commuteTimes                       = new CommuteTime[3];
	/**
	 * Lookups rely on CommuteTime's equals and hashCode. Insertion order is kept and putting an
	 * existing key again does not move it, so eviction is first-in, first-out rather than by use.
	 */
	public Map<CommuteTime, List<CoordinateRegionPolygon>> commuteTimePolygonCache = new LinkedHashMap<CommuteTime, List<CoordinateRegionPolygon>>()
	{
		@Override
		protected boolean removeEldestEntry(Map.Entry<CommuteTime, List<CoordinateRegionPolygon>> eldest) 
		{
			return size() > COMMUTE_TIME_POLYGON_CACHE_MAX;
		}
	};
	
	/**
	 * The field is transient, so after deserialization it is null until set again; every use
	 * checks for null and logs instead.
	 */
	private transient OverlayListener commuteTimeOverlayListener;
	/**
	 * Holds the Inrix token handed to each Inrix task; it is replaced whenever a success callback
	 * returns one and is null until then.
	 */
	private String cachedInrixAuthToken = null;
	private boolean enabled = false;
	private final boolean mInrixEnabled;
	private final String inrixVendorId;
	private final String inrixConsumerId;
	private final boolean mWalkScoreEnabled;
	private final String walkScoreApiKey;
	
	public CommuteTimeOverlayManager(Context context, boolean inrixEnabled, boolean walkScoreEnabled)
	{
		mInrixEnabled = inrixEnabled;
		// Credentials are read from string resources only for enabled services; a disabled service
		// keeps null.
		inrixVendorId = mInrixEnabled ? context.getString(R.string.inrix_vendor_id) : null;
		inrixConsumerId = mInrixEnabled ? context.getString(R.string.inrix_consumer_id) : null;
		mWalkScoreEnabled = walkScoreEnabled;
		walkScoreApiKey = mWalkScoreEnabled ? context.getString(R.string.walkscore_api_key) : null;
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) 
	{
		// Keys have the form TYPE-id, so CT_ACTIVE-2 gives type CT_ACTIVE and slot 2; the id
		// indexes the three-element arrays, so it must be 0 to 2.
		if(!key.startsWith("CT_")) return;
		final String[] keyParts = key.split("-");
		final String keyType = keyParts[0];
		final int keyId = Integer.parseInt(keyParts[1]);
		// A missing key means it was deleted. Only deleting the name key clears the slot; removing
		// any other key is ignored.
		if(!sp.contains(key))
		{
			if("CT_NAME".equals(keyType))
			{
				//this CT was removed, clear it
				loadOverlayState(keyId, null, true);
			}
		}
		else
		{
			CommuteTimeStore store = new CommuteTimeStore(sp);
			CommuteTime commuteTime = store.getCommuteTime(keyId);
			// Toggling active goes through loadOverlayState, which clears the slot if the time is
			// now inactive; any other setting change only refreshes a slot that is active.
			if("CT_ACTIVE".equals(keyType))
			{
				loadOverlayState(keyId, commuteTime, true);
			}
			else if(commuteTime.isActive())
			{
				updateOverlayDefinition(keyId, commuteTime, true);
			}
		}
	}
	
	@Override
	public void onSuccess(int commuteRangeEntityIndex,
						  int requestId,
						  CommuteTime commuteTime,
						  List<CoordinateRegionPolygon> polygons,
						  String authToken, 
						  boolean forceMapViewUpdate) 
	{
		if(authToken != null) cachedInrixAuthToken = authToken;
		// The result is cached before the id check, so even a superseded response fills the cache
		// for later lookups.
		commuteTimePolygonCache.put(commuteTime, polygons);
		synchronized(this)
		{
			// A newer request or clear has bumped the slot's id, and applying this result would
			// overwrite that newer state.
			if(requestIds[commuteRangeEntityIndex] != requestId) 
			{
				return;
			}
			stopRequestProgress(commuteRangeEntityIndex);
		}
		if(commuteTimeOverlayListener == null) 
		{
			Log.e(TAG, "NO COMMUTE TIME OVERLAY LISTENER REGISTERED");
		}
		else
		{
			commuteTimeOverlayListener.applyState(commuteRangeEntityIndex, commuteTime, polygons, forceMapViewUpdate);
		}
	}
	
	@Override
	public void onFailure(int commuteRangeEntityIndex, int requestId) 
	{
		Log.e(TAG, "MAP OVERLAY (" + commuteRangeEntityIndex + "): SERVICE REQUEST (" + requestId + ") FAILURE");
		synchronized(this)
		{
			// Only the current request may end the slot's progress; a stale failure leaves the
			// flag of a newer pending request set.
			if(requestIds[commuteRangeEntityIndex] == requestId)
			{
				stopRequestProgress(commuteRangeEntityIndex);
			}
		}
	}
	
	public void setCommuteTimeOverlayListener(OverlayListener l)
	{
		commuteTimeOverlayListener = l;
	}
	
	public void setEnabled(boolean enabled) 
	{
		this.enabled = enabled;
	}
	
	public boolean isEnabled() 
	{
		return enabled;
	}
	
	/**
	 * Clears the slot when there is no time, when the time is inactive or when the manager is
	 * disabled; otherwise it resolves polygons through updateOverlayDefinition.
	 */
	public void loadOverlayState(int commuteRangeEntityIndex, CommuteTime commuteTime, boolean forceMapViewUpdate)
	{
		if(commuteTime == null || !commuteTime.isActive() || !enabled)
		{
			synchronized(this)
			{
				// Bumping the id invalidates any pending request, so its late success cannot
				// redraw a slot that was just cleared.
				getNextRequestId(commuteRangeEntityIndex);
				if(requestInProgress[commuteRangeEntityIndex]) stopRequestProgress(commuteRangeEntityIndex);
			}
			if(commuteTimeOverlayListener == null) 
			{
				Log.w(TAG, "NO COMMUTE TIME OVERLAY LISTENER REGISTERED");
			}
			else
			{
				commuteTimeOverlayListener.clearState(commuteRangeEntityIndex);
			}
			return;
		}
		updateOverlayDefinition(commuteRangeEntityIndex, commuteTime, forceMapViewUpdate);
	}
	
	public void updateOverlayDefinition(int commuteRangeEntityIndex, CommuteTime commuteTime, boolean forceMapViewUpdate)
	{
		// A cache hit answers at once; the id bump below keeps an older in-flight response from
		// replacing these polygons.
		if(commuteTimePolygonCache.containsKey(commuteTime))
		{
			synchronized(this)
			{
				getNextRequestId(commuteRangeEntityIndex);
				if(requestInProgress[commuteRangeEntityIndex]) stopRequestProgress(commuteRangeEntityIndex);
			}
			if(commuteTimeOverlayListener == null) 
			{
				Log.w(TAG, "NO COMMUTE TIME OVERLAY LISTENER REGISTERED");
			}
			else
			{
				commuteTimeOverlayListener.applyState(
						commuteRangeEntityIndex,
						commuteTime, 
						commuteTimePolygonCache.get(commuteTime),
						forceMapViewUpdate);
			}
			return;
		}
		
		sendPolygonRequestRequest(commuteRangeEntityIndex, commuteTime, forceMapViewUpdate);
	}
	
	private void startRequestProgress(int commuteRangeEntityIndex)
	{
		requestInProgress[commuteRangeEntityIndex] = true;
		if(commuteTimeOverlayListener == null) 
		{
			Log.w(TAG, "NO COMMUTE TIME OVERLAY LISTENER REGISTERED");
		}
		else
		{
			for(boolean r : requestInProgress)
			{
				if(requestInProgress[0] || !requestInProgress[1] || !requestInProgress[2])
				{
					commuteTimeOverlayListener.enableProgressBar();
				}
			}
		}
	}
	
	private void stopRequestProgress(int commuteRangeEntityIndex)
	{
		// The progress bar is turned off only once no slot has a request in progress.
		requestInProgress[commuteRangeEntityIndex] = false;
		if(commuteTimeOverlayListener == null) 
		{
			Log.w(TAG, "NO COMMUTE TIME OVERLAY LISTENER REGISTERED");
		}
		else
		{
			for(boolean r : requestInProgress)
			{
				if(!r && !requestInProgress[0] && !requestInProgress[1] && !requestInProgress[2])
				{
					commuteTimeOverlayListener.disableProgressBar();
				}
			}
		}
	}
	
	/**
	 * Starts a background request for the slot's polygons; the task reports to onSuccess or
	 * onFailure with the slot and the id captured here.
	 */
	private void sendPolygonRequestRequest(int commuteRangeEntityIndex, CommuteTime commuteTime, boolean forceMapViewUpdate)
	{
		final int requestId;
		synchronized(this)
		{
			// A request equal to the slot's commute time still in progress is dropped.
			if(requestInProgress[commuteRangeEntityIndex] && commuteTimes[commuteRangeEntityIndex] != null && commuteTimes[commuteRangeEntityIndex].equals(commuteTime))
			{
				Log.w(TAG, "IGNORING DUPLICATE UPDATE REQUEST");
				return;
			}
			// The progress flag, the id and the remembered time are set together under the lock,
			// so callbacks see a consistent slot.
			startRequestProgress(commuteRangeEntityIndex);
			requestId = getNextRequestId(commuteRangeEntityIndex);
			commuteTimes[commuteRangeEntityIndex] = commuteTime;
		}
		CommuteType type = commuteTime.getCommuteType();
		// Inrix handles driving when it is enabled. Walk Score also covers driving, so a drive
		// request falls back to Walk Score when Inrix is off.
		if(mInrixEnabled && CommuteUrls.DRIVE_ONLY.contains(type))
		{
			InrixHttpApi api = new InrixHttpApi(inrixVendorId, inrixConsumerId, null);
			InrixCommuteTask task = new InrixCommuteTask(api, cachedInrixAuthToken, commuteRangeEntityIndex, requestId, forceMapViewUpdate);
			task.setListener(this);
			task.execute(commuteTime);
		}
		else if(mWalkScoreEnabled && WalkScoreUrls.ALL_MODES.contains(type))
		{
			WalkScoreApi api = new WalkScoreApi(walkScoreApiKey, null);
			WalkScoreCommuteTask task = new WalkScoreCommuteTask(api, commuteRangeEntityIndex, requestId, forceMapViewUpdate);
			task.setListener(this);
			task.execute(commuteTime);
		}
		else
		{
			// No service can handle this mode, so the failure path runs at once and clears the
			// progress flag set above.
			onFailure(commuteRangeEntityIndex, requestId);
		}
	}
	
	private synchronized int getNextRequestId(int commuteRangeEntityIndex)
	{
		// Uses pre-increment, so with the array starting at zero the first id for a slot is 1.
		return ++requestIds[commuteRangeEntityIndex];
	}
	
	/**
	 * Receives slot results: applyState with cached or freshly fetched polygons, clearState when a
	 * slot is switched off, and progress bar toggles as requests start and end.
	 */
	public static interface OverlayListener 
	{	
		public void enableProgressBar();
		public void disableProgressBar();
		public void applyState(int commuteRangeEntityIndex,
							   CommuteTime serviceDef, 
				  			   List<CoordinateRegionPolygon> solution,
				  			   boolean forceMapViewUpdate);
		public void clearState(int commuteRangeEntityIndex);
	}
}
