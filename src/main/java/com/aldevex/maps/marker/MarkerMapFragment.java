/*
 * Hosts a Google Maps MapView inside the inherited overlay framework, passes the fragment
 * lifecycle calls on to it, and wires map, marker, info-window and camera callbacks once a map
 * object is available. Markers come from drawable resources or Drawables, which are rendered to
 * bitmaps in plain, selected, favorite and selected-favorite variants. Each marker is tracked by
 * its id in parallel maps holding its data, favorite flag, icon and pixel size. Selecting a marker
 * turns the previous selection back to its unselected icon and gives the new one its selected
 * icon. Polygons are kept either in a flat list or in named groups so each kind can be removed
 * separately, and the camera helpers convert regions and screen points between map and inherited
 * coordinate types.
 */
package com.aldevex.maps.marker;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.aldevex.fragments.MraMapFragment;
import com.aldevex.maps.ValueHolder;
import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegionMinMax;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.search.GeoBounds;
import com.aldevex.search.IHomeAnnotation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MarkerMapFragment extends MraMapFragment implements
GoogleMap.OnCameraChangeListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener {
	
	private static final String TAG = MarkerMapFragment.class.getSimpleName();
	
	/**
	 * Pixel width and height of a rendered marker bitmap, used to build the marker's on-screen hit
	 * rectangle.
	 */
	private static class MarkerSize {
		int width;
		int height;
		
		public MarkerSize(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}
	
	private GoogleMap map;
	private UiSettings uiSettings;
	private MapView mapView;
	/**
	 * Markers currently on the map, in the order they were added; duplicate checks and lookups by
	 * data scan this list.
	 */
	private ArrayList<Marker> markers;
	private ArrayList<Polygon> polygons;
	/**
	 * Polygon groups keyed by region name, so one region's shapes can be removed without touching
	 * the others.
	 */
	private HashMap<String, List<Polygon>> polygonGroups;
	/**
	 * Keyed by marker id: the data object passed when the marker was created.
	 */
	private HashMap<String, Object> markerData;
	private HashMap<String, Boolean> markerFavorites;
	/**
	 * Marker id to drawable resource id, filled only by addAnnotationMarker, so updateMarkerIcon
	 * can find icons cached per resource instead of per marker.
	 */
	private HashMap<String, Integer> markerIndexById;
	/**
	 * The four icon maps mix two key kinds: resource ids as strings (from addAnnotationMarker) and
	 * marker ids (from addMarker and addDrawableMarker).
	 */
	private HashMap<String, BitmapDescriptor> markerIcons;
	private HashMap<String, BitmapDescriptor> selectedIcons;
	private HashMap<String, BitmapDescriptor> favoriteIcons;
	private HashMap<String, BitmapDescriptor> selectedFavoriteIcons;
	/**
	 * Keyed by marker id; read by getMarkerRect, which returns an empty rectangle when a marker
	 * has no entry.
	 */
	private HashMap<String, MarkerSize> markerSizes;
	/**
	 * Sizes of cached icons keyed by resource id, so a cache hit in addAnnotationMarker can still
	 * record a size for the new marker.
	 */
	private SparseArray<MarkerSize> iconSizes;
	private SparseArray<MarkerSize> favoriteIconSizes;
	
	/**
	 * Marker currently showing its selected icon, reverted when another marker is selected.
	 */
	private Marker selectedMarker2;
	
	/* LIFECYCLE */
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// All tracking collections are created here rather than per view, so markers and caches
		// persist for the fragment's whole lifetime.
		markers = new ArrayList<Marker>();
		polygons= new ArrayList<Polygon>();
		polygonGroups = new HashMap<String, List<Polygon>>();
		markerData = new HashMap<String, Object>();
		markerFavorites = new HashMap<String, Boolean>();
		markerIndexById = new HashMap<String,Integer>();
		markerIcons = new HashMap<String, BitmapDescriptor>();
		selectedIcons = new HashMap<String, BitmapDescriptor>();
		favoriteIcons = new HashMap<String, BitmapDescriptor>();
		selectedFavoriteIcons = new HashMap<String, BitmapDescriptor>();
		markerSizes = new HashMap<String, MarkerSize>();
		iconSizes = new SparseArray<MarkerSize>();
		favoriteIconSizes = new SparseArray<MarkerSize>();
		
		// Maps must be initialized before MapView is built; the view is created once here and
		// reused each time the overlay view is requested.
		MapsInitializer.initialize(getActivity());
		mapView = new MapView(getActivity());
		mapView.onCreate(savedInstanceState);
	}
	
	/**
	 * Returns the same MapView instance on every call; onDestroyView detaches it from its parent
	 * so it can be attached again.
	 */
	@Override
	protected View createOverlayView () {
		View rootView = null;
		rootView = mapView;
		
		return rootView;
	}
	
	/**
	 * First attempt to obtain the map; it is retried in onResume because the map may not be
	 * available yet.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ensureMap();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
		ensureMap();
	}
	
	@Override
	public void onPause() {
		mapView.onPause();
		super.onPause();
	}
	
	/**
	 * A View can have only one parent, so the long-lived mapView is removed from the old hierarchy
	 * before a new view is built around it.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(mapView != null) {
			ViewParent p = mapView.getParent();
			if(p != null) {
				ViewGroup pviewGroup = (ViewGroup)p;
				pviewGroup.removeView(mapView);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		mapView.onDestroy();
		super.onDestroy();
		
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}
	
	@Override 
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		mapView.onSaveInstanceState(savedInstanceState);
	}
	
	/**
	 * Runs the setup only once: after map is non-null later calls do nothing. If getMap still
	 * returns null, setup waits for the next call from onActivityCreated or onResume.
	 */
	private void ensureMap() {
		if(map == null) {
			map = mapView.getMap();
			if(map != null) {
				//  get the ui settings
				uiSettings =  map.getUiSettings();
				uiSettings.setZoomControlsEnabled(false);
				uiSettings.setRotateGesturesEnabled(false);
				
				// add callbacks
				map.setOnMapClickListener((GoogleMap.OnMapClickListener)MarkerMapFragment.this);
				map.setOnMarkerClickListener((GoogleMap.OnMarkerClickListener)MarkerMapFragment.this);
				map.setOnInfoWindowClickListener((GoogleMap.OnInfoWindowClickListener)MarkerMapFragment.this);
				map.setOnCameraChangeListener((GoogleMap.OnCameraChangeListener)MarkerMapFragment.this);
				
				// notify when initialized
				ViewTreeObserver observer =  mapView.getViewTreeObserver();
				// The listener removes itself on the first layout pass, so
				// mapListener.onMapInitialized fires once per successful setup, after the map view
				// has a size.
				if(observer != null && observer.isAlive()) {
					observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			            @Override
			            @SuppressLint("NewApi")
			            public void onGlobalLayout() {
			                ViewTreeObserver observer =  mapView.getViewTreeObserver();
			                if(observer != null) {
			                	// The older removeGlobalOnLayoutListener name is used below API
			                	// 16, where removeOnGlobalLayoutListener is not available.
			                	if(Build.VERSION.SDK_INT < 16){
			                		observer.removeGlobalOnLayoutListener(this);
			                	} else {
			                		observer.removeOnGlobalLayoutListener(this);
			                	}
			                }
			                
			                if(mapListener != null) {
			                	mapListener.onMapInitialized(MarkerMapFragment.this);
			                }
			            }
			        });
				}
			}
		}
	}
	
	/**
	 * A BitmapDrawable returns its own bitmap unchanged, ignoring both flags. Any other drawable
	 * has its state set from the flags and is drawn onto a new ARGB bitmap at its intrinsic size,
	 * so a StateListDrawable yields the variant for that state.
	 */
	protected static Bitmap drawableToBitmap(Drawable drawable, boolean state_selected, boolean state_favorite) {
		Bitmap bitmap = null;
		if(drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			if(state_selected && state_favorite) {
				drawable.setState(new int[] {android.R.attr.state_selected, com.aldevex.R.attr.state_favorite});
			} else if (state_selected) {
				drawable.setState(new int[] {android.R.attr.state_selected});
			} else if (state_favorite) {
				drawable.setState(new int[] {com.aldevex.R.attr.state_favorite});
			} else {
				drawable.setState(new int[0]);
			}
			
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		
		return bitmap;
	}
	
	/* OVERLAYS */
	
	@Override
	protected void addAnnotationMarker(double latitude, double longitude, Object data, int icon_drawable_id, boolean favorite) {
		// Icons are cached per resource id, with separate caches for favorite and non-favorite, so
		// many markers sharing a resource render the bitmap only once.
		BitmapDescriptor icon = null;
		
		MarkerSize markerSize = null;
		if(favorite) {
			icon = favoriteIcons.get(String.valueOf(icon_drawable_id));
		} else {
			icon = markerIcons.get(String.valueOf(icon_drawable_id));
		}
		
		// On a cache miss the icon is rendered and its size stored; a selected variant is cached
		// only when the drawable is a StateListDrawable, since other drawables look the same in
		// every state.
		if(icon == null) {
			Drawable drawable = this.getResources().getDrawable(icon_drawable_id);
			Bitmap bitmap = this.drawableToBitmap(drawable, false, favorite);
			if(bitmap != null) {
				icon = BitmapDescriptorFactory.fromBitmap(bitmap);
				markerSize = new MarkerSize(bitmap.getWidth(), bitmap.getHeight());
				
				if(favorite) {
					favoriteIcons.put(String.valueOf(icon_drawable_id), icon);
					favoriteIconSizes.put(icon_drawable_id, markerSize);
				} else {
					markerIcons.put(String.valueOf(icon_drawable_id), icon);
					iconSizes.put(icon_drawable_id, markerSize);
				}
			}
		
			
			if(drawable instanceof StateListDrawable) {
				// store the selected icon
				Bitmap selectedBitmap = this.drawableToBitmap(drawable, true, favorite);
				if(selectedBitmap != null) {
					if(favorite) {
						this.selectedFavoriteIcons.put(String.valueOf(icon_drawable_id), BitmapDescriptorFactory.fromBitmap(selectedBitmap));
					} else {
						this.selectedIcons.put(String.valueOf(icon_drawable_id), BitmapDescriptorFactory.fromBitmap(selectedBitmap));
					}
				}
			}
		} else {
			// On a cache hit the size is taken from the size cache filled on the first render of
			// that resource.
			if(favorite) {
				markerSize = favoriteIconSizes.get(icon_drawable_id);
			} else {
				markerSize = iconSizes.get(icon_drawable_id);
			}
		}
		
		// addMarker may return an existing marker with equal data; its id is then mapped again to
		// this resource id.
		Marker marker = addMarker(latitude, longitude, data, icon, favorite);
		if(marker != null) {
			markerIndexById.put(marker.getId(), icon_drawable_id);
			if(markerSize != null) {
				markerSizes.put(marker.getId(), markerSize);
			}
		}
	}
	
	/**
	 * Icons here are stored per marker id, not shared. With a null drawable the default marker is
	 * used for both states and no size is recorded, so getMarkerRect returns an empty rectangle
	 * for it.
	 */
	@Override
	protected void addDrawableMarker(double latitude, double longitude, Object data, Drawable drawable, boolean favorite) {
		BitmapDescriptor icon = null;
		BitmapDescriptor selectedIcon = null;
		
		if(drawable != null) {
			icon = BitmapDescriptorFactory.fromBitmap(this.drawableToBitmap(drawable, false, favorite));
			selectedIcon = BitmapDescriptorFactory.fromBitmap(this.drawableToBitmap(drawable, true, favorite));
		} else {
			selectedIcon = icon = BitmapDescriptorFactory.defaultMarker();
		}
		
		Marker marker = addMarker(latitude, longitude, data, icon, favorite);
		if(marker != null && drawable != null) {
			// Size comes from the drawable's intrinsic dimensions, which match the bitmap
			// drawableToBitmap builds for non-bitmap drawables.
			markerSizes.put(marker.getId(), new MarkerSize(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
			if(favorite) {
				favoriteIcons.put(marker.getId(), icon);
				selectedFavoriteIcons.put(marker.getId(), selectedIcon);
			} else {
				selectedIcons.put(marker.getId(), selectedIcon);
			}
		}
	}
	
	/**
	 * Returns the existing marker if any tracked marker's data equals the new data, so the same
	 * annotation is never placed twice. Otherwise it adds a marker only when map, data and icon
	 * are all non-null, and records its icon, data and favorite flag under the new marker id; it
	 * returns null when nothing was added.
	 */
	protected Marker addMarker(double latitude, double longitude, Object data, BitmapDescriptor icon, boolean favorite) {
		Marker marker = null;
		if (markers != null && !markers.isEmpty()) {
			// first verify that the marker data is not the same as an existing marker
			Iterator<Marker> itr = markers.iterator();
			while (itr.hasNext()) {
				marker = itr.next();
				
				Object markerData = this.markerData.get(marker.getId());
				if (((IHomeAnnotation) markerData).equals(data)) {
					return marker;
				}
			}
		}
		
		if(map != null && data != null && icon != null) {
			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.position(new LatLng(latitude,longitude));
			markerOptions.icon(icon);
			marker = map.addMarker(markerOptions);
			if(marker != null) {
				markers.add(marker);
				markerIcons.put(marker.getId(), icon);
				markerData.put(marker.getId(), data);
				markerFavorites.put(marker.getId(), favorite);
			}
		} else {
			marker = null;
		}
		return marker;
	}

	@Override
	public void clearMapOverlays() {
		// not implemented
	}

	/**
	 * Does not create anything: scans the tracked markers for one whose data equals the annotation
	 * and wraps it in a MarkerItem, or returns null when none matches.
	 */
	@Override
	public ValueHolder addMarker(Object annotation) {
		ValueHolder marker = null;
		if (annotation != null) {
			Marker options = null;
			for (Iterator<Marker> itr = markers.iterator(); itr.hasNext(); ) {
				options = itr.next();
				Object data = markerData.get(options.getId());
				
				if(data != null && annotation.equals(data)) {
					marker = new MarkerItem(annotation, options);
					break;
				}
			}
		}
		
		return marker;
	}

	/**
	 * Anything other than a MarkerItem, including null, is passed on as a null marker, which only
	 * reverts the current selection's icon.
	 */
	@Override
	public void setSelectedMarker(ValueHolder annotation) {
		if(annotation != null && annotation instanceof MarkerItem) {
			this.notifyMarkerSelected(((MarkerItem) annotation).getMarker());
		} else {
			this.notifyMarkerSelected((Marker)null);
		}
		
	}

	/**
	 * Polygons drawn here go into the flat list cleared by refreshMarkers, not into the named
	 * groups.
	 */
	@Override
	public void drawPolygon(CoordinateRegionPolygon geoRegionInfo, float strokeWidth, int color, int outlineColor) {
		PolygonOptions polyOptions = new PolygonOptions();
		for (Coordinate coord : geoRegionInfo) {
			polyOptions.add(new LatLng(coord.getLatitude(), coord.getLongitude()));
		}
		
		polyOptions.strokeColor(color);
		polyOptions.fillColor(outlineColor);
		polyOptions.strokeWidth(strokeWidth);
		Polygon polygon = map.addPolygon(polyOptions);
		if(polygon != null) {
			polygons.add(polygon);
		}
	}

	/**
	 * An existing group with the same region name is removed from the map first, so redrawing a
	 * region replaces it instead of stacking a second copy.
	 */
	@Override
	public void drawMultiPolygon(CoordinateRegionPolygon geoRegionInfo, List<List<Coordinate>> holes, float strokeWidth, int color, int outlineColor, String regionName) {
		if(polygonGroups.get(regionName) != null) {
			this.setRegionName(regionName);
		}
		
		List<Polygon> polygonSet = new ArrayList<Polygon>();
		
		PolygonOptions options = new PolygonOptions();
		for(Coordinate coord: geoRegionInfo) {
			options.add(new LatLng(coord.getLatitude(), coord.getLongitude()));
		}
		
		// Each hole is added as a cutout of the outer ring.
		for(List<Coordinate> regions: holes) {
			List<LatLng> hole = new ArrayList<LatLng>();
			for(Coordinate coord: regions) {
				hole.add(new LatLng(coord.getLatitude(), coord.getLongitude()));
			}
			
			options.addHole(hole);
		}
		
		polygonSet = this.addPolygon(polygonSet, options, strokeWidth, color, outlineColor);

		polygonGroups.put(regionName, polygonSet);
	}
	
	/**
	 * Applies the stroke and fill settings to the given options, adds the polygon, and appends it
	 * to the passed list, which is also returned; if the map returns null the list is left
	 * unchanged.
	 */
	public List<Polygon> addPolygon(List<Polygon> polygonSet, PolygonOptions options, float strokeWidth, int color, int outlineColor) {
		options.strokeColor(color);
		options.fillColor(outlineColor);
		options.strokeWidth(strokeWidth);
		
		Polygon polygon = map.addPolygon(options);
		if(polygon != null) {
			polygonSet.add(polygon);
		}
		
		return polygonSet;
	}
	
	/**
	 * Markers are removed from the map before the lists are cleared. Because the resource-keyed
	 * icon caches are emptied as well, later addAnnotationMarker calls render their bitmaps again.
	 */
	@Override
	public void removeAllMarkers() {
		for (Marker marker: markers) {
			marker.remove();
		}
		
		markers.clear();
		markerIcons.clear();
		favoriteIcons.clear();
		selectedIcons.clear();
		selectedFavoriteIcons.clear();
		markerData.clear();
		markerIndexById.clear();
	}
	
	/**
	 * Removes from the map every tracked marker whose data is contained in the given list. The
	 * iterator's remove is used so the markers list can shrink while it is being walked.
	 */
	@Override
	public void addAnnotations(List<IHomeAnnotation> annotations) {
		for (Iterator<Marker> itr = markers.iterator(); itr.hasNext(); ) {
			Marker marker = itr.next();
			String id = marker.getId();

			IHomeAnnotation annotation = (IHomeAnnotation) markerData.get(id);
					
			if(annotations.contains(annotation)) {
				// remove this marker
				markerIcons.remove(id);
				selectedIcons.remove(id);
				markerData.remove(id);
				markerFavorites.remove(id);
				markerSizes.remove(id);
				
				marker.remove();
				itr.remove();
			}
		}
	}
	
	/**
	 * Only the flat polygon list from drawPolygon is affected; markers and grouped polygons stay.
	 */
	@Override
	public void refreshMarkers() {
		// remove polygons
		for (Polygon polygon: polygons) {
			polygon.remove();
		}
			
		polygons.clear();
	}
	
	/**
	 * Removes every grouped polygon from the map, then replaces the group map so no stale handles
	 * remain.
	 */
	@Override
	protected void refreshOverlays() {
		for (Iterator<List<Polygon>> itr = polygonGroups.values().iterator(); itr.hasNext(); ) {
			List<Polygon> polygonSet = itr.next();
			for (Polygon polygon : polygonSet) {
				polygon.remove();
			}
		}
		
		this.polygonGroups = new HashMap<String, List<Polygon>>();
	}
	
	/**
	 * Removes the named region's polygons from the map and drops the group; an unknown name does
	 * nothing.
	 */
	@Override 
	public void setRegionName(String regionName) {
		List<Polygon> polygonSet = polygonGroups.get(regionName);
		if (polygonSet != null) {
			for (Polygon polygon : polygonSet) {
				polygon.remove();
			}
			
			polygonGroups.remove(regionName);
		}
		
	}

	/**
	 * Returns null until the map is available; otherwise the corners are passed as south, west,
	 * north, east.
	 */
	@Override
	public GeoBounds getVisibleRegion() {
		GeoBounds bounds = null;
		if(map != null) { 
			LatLngBounds region = map.getProjection().getVisibleRegion().latLngBounds;
			bounds = new CoordinateRegionMinMax(
					region.southwest.latitude,
					region.southwest.longitude,
					region.northeast.latitude, 
					region.northeast.longitude);
		}
		return bounds;
	}

	/**
	 * With both deltas non-zero the region becomes bounds around the center: center (10, 20) with
	 * deltas 2 and 4 gives southwest (9, 18) and northeast (11, 22). If either delta is zero, the
	 * camera only recenters without changing zoom.
	 */
	@Override
	protected void zoomToRegion(double centerLatitude, double centerLongitude, double latitudeDelta, double longitudeDelta, boolean animated) {
		if(mapView != null) {
			CameraUpdate update = null;
			if(latitudeDelta != 0d && longitudeDelta != 0 ) {
				LatLng northeast = new LatLng(centerLatitude + (latitudeDelta/2d), centerLongitude + (longitudeDelta/2d));
				LatLng southwest = new LatLng(centerLatitude - (latitudeDelta/2d), centerLongitude - (longitudeDelta/2d));
		
				LatLngBounds bounds = new LatLngBounds(southwest, northeast);
				
				int w = mapView.getWidth();
				int h = mapView.getHeight();
				
				// When the map view has been laid out, its own size is used and only the padding
				// is given.
				if (w > 0 && h > 0) {
					update = CameraUpdateFactory.newLatLngBounds(bounds, minDimensionTenth(w, h));
				} else {
					// view is not laid out, use parent view
					
			        ViewGroup vg = (ViewGroup)this.getView().getParent();
			        if(vg != null) {
			        	w = vg.getWidth();
				        h = vg.getHeight();
			        }
			        
			        // if parent view doesn't have a size, use default display
			        if(w == 0 || h == 0) {
				        DisplayMetrics metrics = new DisplayMetrics();
						getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
						w = metrics.widthPixels;
						h = metrics.heightPixels;
			        }
			        
			        update = CameraUpdateFactory.newLatLngBounds(bounds, w, h, minDimensionTenth(w, h));
				}
			} else {
				update = CameraUpdateFactory.newLatLng(new LatLng(centerLatitude, centerLongitude));
			}
			
			if(update != null) {
				if(animated) {
					map.animateCamera(update);
				} else {
					map.moveCamera(update);
				}
			}
		}
	}
	
	/**
	 * Padding is a tenth of the smaller side: a 1080 by 1920 view gives 108 pixels.
	 */
	private int minDimensionTenth(int w, int h) {
		return (int) (Math.min(w, h)*0.1); // min dimension's 10th -> pixels
	}

	/**
	 * Scrolls the camera by the pixel offsets; nothing happens before the map is available.
	 */
	@Override
	public void panByPixels(int pixelsX, int pixelsY, boolean animated) {
		if(this.map != null) {
			CameraUpdate update = CameraUpdateFactory.scrollBy(pixelsX, pixelsY);
			if(animated) {
				map.animateCamera(update);
			} else {
				map.moveCamera(update);
			}
		}
	}
	
	/* SETTINGS */

	@Override
	public void setTrafficEnabled(boolean trafficEnabled) {
		if (uiSettings != null) {
			uiSettings.setMyLocationButtonEnabled(trafficEnabled);
		}
	}

	@Override
	public void setCompassEnabled(boolean compassEnabled) {
		// uiSettings is set whenever map is set, so it is not null here.
		if(map != null) {
			// uiSettings is set whenever map is set, so it is not null here.
			uiSettings.setCompassEnabled(compassEnabled);
		}
	}

	@Override
	protected void applySatelliteMode(boolean isSatellite) {
		if (map != null) {
			// Satellite mode uses the hybrid type, which shows imagery with labels.
			map.setMapType(isSatellite? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);
		}
	}

	@Override
	public void setZoomControlsEnabled(boolean enabled) {
		if(uiSettings != null) {
			uiSettings.setZoomControlsEnabled(enabled);
		}
	}

	
	/* EVENTS */

	@Override
	public void onInfoWindowClick(Marker marker) {
		// The click is passed on only when a listener is set and the marker has recorded data;
		// markers without data are ignored.
		if(marker != null) {
			if(mapListener != null) {
				Object data = markerData.get(marker.getId());
				if(data != null) {
					mapListener.onMarkerInfoWindowClicked(new MarkerItem(data, marker));
				}
			}
		}
	}

	/**
	 * Returning true consumes the click, so the map does not run its default marker behavior of
	 * centering and opening an info window.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		Object data = markerData.get(marker.getId());
		this.notifyMarkerSelected(new MarkerItem(data, marker));
		this.notifyMarkerSelected(marker);
		return true;
	}

	/**
	 * Each camera change sends the new visible bounds, as south, west, north and east, together
	 * with the zoom level.
	 */
	@Override
	public void onCameraChange(CameraPosition position) {
		if(mapListener != null) {
			LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
			notifyMapViewChanged(new CoordinateRegionMinMax(
					bounds.southwest.latitude, 
					bounds.southwest.longitude, 
					bounds.northeast.latitude, 
					bounds.northeast.longitude), 
				position.zoom);
		}
	}

	@Override
	public void onMapClick(LatLng latlng) {
		notifyMapTap(latlng.latitude, latlng.longitude);
	}

	
	/* HELPERS */

	protected void notifyMarkerSelected(Marker markerItem) {
		// The previous selection gets its unselected icon back first; a missing favorite flag
		// counts as false.
		if(this.selectedMarker2 != null) {
			Boolean favorite = markerFavorites.get(selectedMarker2.getId());
			this.updateMarkerIcon(selectedMarker2, false, favorite != null ? favorite.booleanValue() : false);
		}
		
		// A null marker only reverts the previous icon and leaves selectedMarker2 as it was.
		if(markerItem != null) {
			Boolean favorite = markerFavorites.get(markerItem.getId());
			this.updateMarkerIcon(markerItem, true, favorite != null ? favorite.booleanValue() : false);
			this.selectedMarker2 = markerItem;
		}
	}
	
	/**
	 * Resolves the icon key: markers from addAnnotationMarker use their resource id string, others
	 * keep their marker id. It then chooses one of the four maps by the two flags. When no icon is
	 * stored for that state, such as the selected icon of a plain bitmap resource, the marker
	 * keeps its current icon.
	 */
	protected void updateMarkerIcon(Marker marker, boolean selected, boolean favorite) {
		if(marker != null) {
			String id = marker.getId();
			if(markerIndexById.containsKey(id)) {
				id = String.valueOf(markerIndexById.get(id));
			}
			
			if (id != null) {
				BitmapDescriptor icon = null;
				if(selected && favorite) {
					icon = selectedFavoriteIcons.get(id);
				} else if(selected) {
					icon = selectedIcons.get(id);
				} else if(favorite) {
					icon = favoriteIcons.get(id);
				} else {
					icon = markerIcons.get(id);
				}
				
				if(icon != null) {
					marker.setIcon(icon);
				}
			}
		}
	}
	
	/**
	 * Builds a rectangle whose bottom center is the marker's screen position, sized from
	 * markerSizes. For width 31 it runs from x-15 to x+16, which keeps an odd width exact. Markers
	 * with no recorded size get an empty rectangle.
	 */
	@Override
	protected Rect getMarkerRect(ValueHolder markerItem) {
		Rect rect = new Rect(); // empty rect
		if(markerItem instanceof MarkerItem) {
			Marker marker = ((MarkerItem) markerItem).getMarker();
			MarkerSize markerSize = markerSizes.get(marker.getId());
			
			if(markerSize != null) {
				// create a rect that represents the marker
				Point position = map.getProjection().toScreenLocation(marker.getPosition());
				
				rect.left = position.x - markerSize.width/2;
				rect.right = position.x + (markerSize.width+1)/2;
				rect.top = position.y - markerSize.height;
				rect.bottom = position.y;
				
				// adjust the top of the rect for the camera tilt
				CameraPosition camera = map.getCameraPosition();
				
	            // Tilt correction: b is the marker's vertical offset from the view center, scaled
	            // to -1 to 1. With height 800, y 600 and tilt 45, b is 0.5 and h is about 0.247,
	            // so a 40 pixel tall rectangle has its top raised by about 9.9 pixels.
	            double r = mapView.getHeight() / 2;
	            double b = (position.y - r) / r;
	            double h = b * .7 * Math.sin(Math.toRadians(camera.tilt));
	            
	            // The compound assignment truncates the double result back to an int.
	            rect.top -= h * rect.height();
			}
		}
		
		return rect;
	}

	
	/**
	 * Converts a screen point to a map coordinate; returns null before the map is available.
	 */
	@Override
	protected Coordinate toCoordinate(Point point) {
		Coordinate coord = null;
		if(map != null) {
			LatLng latLng = map.getProjection().fromScreenLocation(point);
			coord = new Coordinate(latLng.latitude, latLng.longitude);
		}
		return coord;
	}

	@Override
	protected View getMapView() {
		return mapView;
	}
}
