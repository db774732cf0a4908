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

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.i;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.d;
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
com.google.android.gms.maps.c_2.a_2, com.google.android.gms.maps.c_2.b_2, com.google.android.gms.maps.c_2.c_3, com.google.android.gms.maps.c_2.d {
	
	private static final String TAG = MarkerMapFragment.class.getSimpleName();
	
	private static class MarkerSize {
		int width;
		int height;
		
		public MarkerSize(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}
	
	private com.google.android.gms.maps.c_2 map;
	private i uiSettings;
	private MapView mapView;
	private ArrayList<com.google.android.gms.maps.model.c_2> markers;
	private ArrayList<d> polygons;
	private HashMap<String, List<d>> polygonGroups;
	private HashMap<String, Object> markerData;
	private HashMap<String, Boolean> markerFavorites;
	private HashMap<String, Integer> markerIndexById;
	private HashMap<String, com.google.android.gms.maps.model.a_2> markerIcons;
	private HashMap<String, com.google.android.gms.maps.model.a_2> selectedIcons;
	private HashMap<String, com.google.android.gms.maps.model.a_2> favoriteIcons;
	private HashMap<String, com.google.android.gms.maps.model.a_2> selectedFavoriteIcons;
	private HashMap<String, MarkerSize> markerSizes;
	private SparseArray<MarkerSize> iconSizes;
	private SparseArray<MarkerSize> favoriteIconSizes;
	
	private com.google.android.gms.maps.model.c_2 selectedMarker2;
	
	/* LIFECYCLE */
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		markers = new ArrayList<com.google.android.gms.maps.model.c_2>();
		polygons= new ArrayList<d>();
		polygonGroups = new HashMap<String, List<d>>();
		markerData = new HashMap<String, Object>();
		markerFavorites = new HashMap<String, Boolean>();
		markerIndexById = new HashMap<String,Integer>();
		markerIcons = new HashMap<String, com.google.android.gms.maps.model.a_2>();
		selectedIcons = new HashMap<String, com.google.android.gms.maps.model.a_2>();
		favoriteIcons = new HashMap<String, com.google.android.gms.maps.model.a_2>();
		selectedFavoriteIcons = new HashMap<String, com.google.android.gms.maps.model.a_2>();
		markerSizes = new HashMap<String, MarkerSize>();
		iconSizes = new SparseArray<MarkerSize>();
		favoriteIconSizes = new SparseArray<MarkerSize>();
		
		com.google.android.gms.maps.d.a(getActivity());
		mapView = new MapView(getActivity());
		mapView.a(savedInstanceState);
	}
	
	@Override
	protected View createOverlayView () {
		View rootView = null;
		rootView = mapView;
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ensureMap();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mapView.a();
		ensureMap();
	}
	
	@Override
	public void onPause() {
		mapView.b();
		super.onPause();
	}
	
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
		mapView.c();
		super.onDestroy();
		
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.d();
	}
	
	@Override 
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		mapView.b(savedInstanceState);
	}
	
	private void ensureMap() {
		if(map == null) {
			map = mapView.getMap();
			if(map != null) {
				//  get the ui settings
				uiSettings =  map.b();
				uiSettings.a(false);
				uiSettings.d(false);
				
				// add callbacks
				map.a((com.google.android.gms.maps.c_2.c_3)MarkerMapFragment.this);
				map.a((com.google.android.gms.maps.c_2.d)MarkerMapFragment.this);
				map.a((com.google.android.gms.maps.c_2.b_2)MarkerMapFragment.this);
				map.a((com.google.android.gms.maps.c_2.a_2)MarkerMapFragment.this);
				
				// notify when initialized
				ViewTreeObserver observer =  mapView.getViewTreeObserver();
				if(observer != null && observer.isAlive()) {
					observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			            @Override
			            @SuppressLint("NewApi")
			            public void onGlobalLayout() {
			                ViewTreeObserver observer =  mapView.getViewTreeObserver();
			                if(observer != null) {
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
	 * A BitmapDrawable's own bitmap is returned as is, so the selected and favorite flags only
	 * take effect for other drawables such as a StateListDrawable. For those, the state is set
	 * before drawing at intrinsic size, so a drawable with no intrinsic size (-1) cannot be drawn
	 * this way.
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
		com.google.android.gms.maps.model.a_2 icon = null;
		
		MarkerSize markerSize = null;
		// Icons are cached per drawable id, in separate maps for plain and favorite, so markers
		// that share an id share one icon and one size entry.
		if(favorite) {
			icon = favoriteIcons.get(String.valueOf(icon_drawable_id));
		} else {
			icon = markerIcons.get(String.valueOf(icon_drawable_id));
		}
		
		if(icon == null) {
			Drawable drawable = this.getResources().getDrawable(icon_drawable_id);
			Bitmap bitmap = this.drawableToBitmap(drawable, false, favorite);
			if(bitmap != null) {
				icon = com.google.android.gms.maps.model.b_2.a(bitmap);
				markerSize = new MarkerSize(bitmap.getWidth(), bitmap.getHeight());
				
				if(favorite) {
					favoriteIcons.put(String.valueOf(icon_drawable_id), icon);
					favoriteIconSizes.put(icon_drawable_id, markerSize);
				} else {
					markerIcons.put(String.valueOf(icon_drawable_id), icon);
					iconSizes.put(icon_drawable_id, markerSize);
				}
			}
		
			
			// The selected variants are built only on a cache miss, so they exist only for ids
			// whose first use was a StateListDrawable.
			if(drawable instanceof StateListDrawable) {
				// store the selected icon
				Bitmap selectedBitmap = this.drawableToBitmap(drawable, true, favorite);
				if(selectedBitmap != null) {
					if(favorite) {
						this.selectedFavoriteIcons.put(String.valueOf(icon_drawable_id), com.google.android.gms.maps.model.b_2.a(selectedBitmap));
					} else {
						this.selectedIcons.put(String.valueOf(icon_drawable_id), com.google.android.gms.maps.model.b_2.a(selectedBitmap));
					}
				}
			}
		} else {
			if(favorite) {
				markerSize = favoriteIconSizes.get(icon_drawable_id);
			} else {
				markerSize = iconSizes.get(icon_drawable_id);
			}
		}
		
		com.google.android.gms.maps.model.c_2 marker = addMarker(latitude, longitude, data, icon, favorite);
		if(marker != null) {
			// The marker id is mapped to its drawable id because updateMarkerIcon looks up the
			// icon caches by drawable id, not by marker id.
			markerIndexById.put(marker.b(), icon_drawable_id);
			if(markerSize != null) {
				markerSizes.put(marker.b(), markerSize);
			}
		}
	}
	
	@Override
	protected void addDrawableMarker(double latitude, double longitude, Object data, Drawable drawable, boolean favorite) {
		com.google.android.gms.maps.model.a_2 icon = null;
		com.google.android.gms.maps.model.a_2 selectedIcon = null;
		
		if(drawable != null) {
			// Each call builds new icons, so these are never shared. The selected icon is stored
			// under the marker id, which updateMarkerIcon reaches only when the id is absent from
			// markerIndexById.
			icon = com.google.android.gms.maps.model.b_2.a(this.drawableToBitmap(drawable, false, favorite));
			selectedIcon = com.google.android.gms.maps.model.b_2.a(this.drawableToBitmap(drawable, true, favorite));
		} else {
			// With no drawable both icons use the same default marker, and no size is stored, so
			// getMarkerRect returns an empty rect for it.
			selectedIcon = icon = com.google.android.gms.maps.model.b_2.a();
		}
		
		com.google.android.gms.maps.model.c_2 marker = addMarker(latitude, longitude, data, icon, favorite);
		if(marker != null && drawable != null) {
			markerSizes.put(marker.b(), new MarkerSize(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
			selectedIcons.put(marker.b(), selectedIcon);
		}
	}
	
	/**
	 * If an existing marker already holds equal data, that marker is returned and no new one is
	 * added, so adding the same annotation twice gives one marker. The returned marker is not
	 * checked against the icon or favorite values of the new call.
	 */
	protected com.google.android.gms.maps.model.c_2 addMarker(double latitude, double longitude, Object data, com.google.android.gms.maps.model.a_2 icon, boolean favorite) {
		com.google.android.gms.maps.model.c_2 marker = null;
		if (markers != null && !markers.isEmpty()) {
			// first verify that the marker data is not the same as an existing marker
			Iterator<com.google.android.gms.maps.model.c_2> itr = markers.iterator();
			while (itr.hasNext()) {
				marker = itr.next();
				
				Object markerData = this.markerData.get(marker.b());
				// This cast assumes every stored data object is an IHomeAnnotation. Stored data is
				// never null, because null data is refused below.
				if (((IHomeAnnotation) markerData).equals(data)) {
					return marker;
				}
			}
		}
		
		if(map != null && data != null && icon != null) {
			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.position(new LatLng(latitude,longitude));
			markerOptions.icon(icon);
			marker = map.a(markerOptions);
			if(marker != null) {
				markers.add(marker);
				markerIcons.put(marker.b(), icon);
				markerData.put(marker.b(), data);
				markerFavorites.put(marker.b(), favorite);
			}
		} else {
			// This also clears the last marker examined in the loop above, so a failed add returns
			// null rather than that marker.
			marker = null;
		}
		return marker;
	}

	@Override
	public void createOverlayViewStub() {
		// not implemented
	}

	/**
	 * Only an annotation that is already on the map is wrapped. An unknown or null annotation
	 * gives null, and nothing is added.
	 */
	@Override
	public ValueHolder addMarker(Object annotation) {
		ValueHolder marker = null;
		if (annotation != null) {
			com.google.android.gms.maps.model.c_2 options = null;
			for (Iterator<com.google.android.gms.maps.model.c_2> itr = markers.iterator(); itr.hasNext(); ) {
				options = itr.next();
				Object data = markerData.get(options.b());
				
				if(data != null && annotation.equals(data)) {
					marker = new MarkerItem(annotation, options);
					break;
				}
			}
		}
		
		return marker;
	}

	@Override
	public void setSelectedMarker(ValueHolder annotation) {
		if(annotation != null && annotation instanceof MarkerItem) {
			this.notifyMarkerSelected(((MarkerItem) annotation).getMarker());
		} else {
			this.notifyMarkerSelected((com.google.android.gms.maps.model.c_2)null);
		}
		
	}

	@Override
	public void drawPolygon(CoordinateRegionPolygon geoRegionInfo, float strokeWidth, int color, int outlineColor) {
		PolygonOptions polyOptions = new PolygonOptions();
		for (Coordinate coord : geoRegionInfo) {
			polyOptions.add(new LatLng(coord.getLatitude(), coord.getLongitude()));
		}
		
		polyOptions.strokeColor(color);
		polyOptions.fillColor(outlineColor);
		polyOptions.strokeWidth(strokeWidth);
		d polygon = map.a(polyOptions);
		if(polygon != null) {
			polygons.add(polygon);
		}
	}

	@Override
	public void drawMultiPolygon(CoordinateRegionPolygon geoRegionInfo, List<List<Coordinate>> holes, float strokeWidth, int color, int outlineColor, String regionName) {
		// Drawing a region name that already exists first removes its old polygons, so each name
		// holds only the latest set.
		if(polygonGroups.get(regionName) != null) {
			this.setRegionName(regionName);
		}
		
		List<d> polygonSet = new ArrayList<d>();
		
		PolygonOptions options = new PolygonOptions();
		for(Coordinate coord: geoRegionInfo) {
			options.add(new LatLng(coord.getLatitude(), coord.getLongitude()));
		}
		
		polygonSet = this.addPolygon(polygonSet, options, strokeWidth, color, outlineColor);
		
		// Each hole is drawn as its own filled polygon with the same colors, not as a cutout of
		// the outer ring.
		for(List<Coordinate> regions: holes) {
			options = new PolygonOptions();
			for(Coordinate coord: regions) {
				options.add(new LatLng(coord.getLatitude(), coord.getLongitude()));
			}
			
			polygonSet = this.addPolygon(polygonSet, options, strokeWidth, color, outlineColor);
		}

		polygonGroups.put(regionName, polygonSet);
	}
	
	public List<d> addPolygon(List<d> polygonSet, PolygonOptions options, float strokeWidth, int color, int outlineColor) {
		options.strokeColor(color);
		options.fillColor(outlineColor);
		options.strokeWidth(strokeWidth);
		
		d polygon = map.a(options);
		if(polygon != null) {
			polygonSet.add(polygon);
		}
		
		return polygonSet;
	}
	
	@Override
	public void removeAllMarkers() {
		for (com.google.android.gms.maps.model.c_2 marker: markers) {
			marker.a();
		}
		
		// markerFavorites and markerSizes are not cleared here, so their entries outlive the
		// markers. selectedMarker2 also keeps pointing at a removed marker.
		markers.clear();
		markerIcons.clear();
		favoriteIcons.clear();
		selectedIcons.clear();
		selectedFavoriteIcons.clear();
		markerData.clear();
		markerIndexById.clear();
	}
	
	@Override
	public void addAnnotations(List<IHomeAnnotation> annotations) {
		for (Iterator<com.google.android.gms.maps.model.c_2> itr = markers.iterator(); itr.hasNext(); ) {
			com.google.android.gms.maps.model.c_2 marker = itr.next();
			String id = marker.b();

			IHomeAnnotation annotation = (IHomeAnnotation) markerData.get(id);
					
			// Markers whose data appears in the given list are removed. The iterator removal keeps
			// the markers list in step with the id-keyed maps.
			if(annotations.contains(annotation)) {
				// remove this marker
				markerIcons.remove(id);
				selectedIcons.remove(id);
				markerData.remove(id);
				markerFavorites.remove(id);
				markerSizes.remove(id);
				
				marker.a();
				itr.remove();
			}
		}
	}
	
	@Override
	public void refreshMarkers() {
		// remove polygons
		for (d polygon: polygons) {
			polygon.a();
		}
			
		polygons.clear();
	}
	
	@Override
	protected void refreshOverlays() {
		for (Iterator<List<d>> itr = polygonGroups.values().iterator(); itr.hasNext(); ) {
			List<d> polygonSet = itr.next();
			for (d polygon : polygonSet) {
				polygon.a();
			}
		}
		
		// A new map replaces the old one instead of clearing it, so any list returned earlier from
		// polygonGroups is not emptied.
		this.polygonGroups = new HashMap<String, List<d>>();
	}
	
	@Override 
	public void setRegionName(String regionName) {
		List<d> polygonSet = polygonGroups.get(regionName);
		if (polygonSet != null) {
			for (d polygon : polygonSet) {
				polygon.a();
			}
			
			polygonGroups.remove(regionName);
		}
		
	}

	@Override
	public GeoBounds getVisibleRegion() {
		GeoBounds bounds = null;
		if(map != null) { 
			LatLngBounds region = map.c().a().latLngBounds;
			bounds = new CoordinateRegionMinMax(
					region.southwest.latitude,
					region.southwest.longitude,
					region.northeast.latitude, 
					region.northeast.longitude);
		}
		return bounds;
	}

	@Override
	protected void zoomToRegion(double centerLatitude, double centerLongitude, double latitudeDelta, double longitudeDelta, boolean animated) {
		if(mapView != null) {
			com.google.android.gms.maps.a_2 update = null;
			// Zero on either delta means there is no span, so the camera only recenters and keeps
			// the zoom.
			if(latitudeDelta != 0d && longitudeDelta != 0 ) {
				LatLng northeast = new LatLng(centerLatitude + (latitudeDelta/2d), centerLongitude + (longitudeDelta/2d));
				LatLng southwest = new LatLng(centerLatitude - (latitudeDelta/2d), centerLongitude - (longitudeDelta/2d));
		
				LatLngBounds bounds = new LatLngBounds(southwest, northeast);
				
				int w = mapView.getWidth();
				int h = mapView.getHeight();
				
				// The bounds-only update needs a laid-out map. Otherwise the explicit-size form is
				// used, with the parent view's size or else the screen size.
				if (w > 0 && h > 0) {
					update = com.google.android.gms.maps.b_2.a(bounds, minDimensionTenth(w, h));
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
			        
			        // For example, a 1080x1920 screen gives 108 px of padding around the bounds.
			        update = com.google.android.gms.maps.b_2.a(bounds, w, h, minDimensionTenth(w, h));
				}
			} else {
				update = com.google.android.gms.maps.b_2.a(new LatLng(centerLatitude, centerLongitude));
			}
			
			if(update != null) {
				if(animated) {
					map.b(update);
				} else {
					map.a(update);
				}
			}
		}
	}
	
	private int minDimensionTenth(int w, int h) {
		// For example, a 480x800 view gives (int)(480 * 0.1) = 48 px.
		return (int) (Math.min(w, h)*0.1); // min dimension's 10th -> pixels
	}

	@Override
	public void panByPixels(int pixelsX, int pixelsY, boolean animated) {
		if(this.map != null) {
			com.google.android.gms.maps.a_2 update = com.google.android.gms.maps.b_2.a(pixelsX, pixelsY);
			if(animated) {
				map.b(update);
			} else {
				map.a(update);
			}
		}
	}
	
	/* SETTINGS */

	@Override
	public void setTrafficEnabled(boolean trafficEnabled) {
		if (uiSettings != null) {
			uiSettings.b(trafficEnabled);
		}
	}

	@Override
	public void setCompassEnabled(boolean compassEnabled) {
		if(map != null) {
			map.a(compassEnabled);
			// This always turns the compass setting off on the UI settings, whatever value is
			// passed. uiSettings is set whenever map is set, so it is not null here.
			uiSettings.c(false);
		}
	}

	@Override
	protected void applySatelliteMode(boolean isSatellite) {
		if (map != null) {
			// These numbers are the map type constants: 4 for hybrid and 1 for normal.
			map.a(isSatellite? 4 : 1);
		}
	}

	@Override
	public void setZoomControlsEnabled(boolean enabled) {
		if(uiSettings != null) {
			uiSettings.a(enabled);
		}
	}

	
	/* EVENTS */

	@Override
	public void a(com.google.android.gms.maps.model.c_2 marker) {
		if(marker != null) {
			if(mapListener != null) {
				Object data = markerData.get(marker.b());
				if(data != null) {
					mapListener.onMarkerInfoWindowClicked(new MarkerItem(data, marker));
				}
			}
		}
	}

	/**
	 * Returning true consumes the click. The first call goes to the overload that takes a
	 * ValueHolder, which leads back into the marker overload, so the icon update runs twice.
	 */
	@Override
	public boolean b(com.google.android.gms.maps.model.c_2 marker) {
		Object data = markerData.get(marker.b());
		this.notifyMarkerSelected(new MarkerItem(data, marker));
		this.notifyMarkerSelected(marker);
		return true;
	}

	@Override
	public void a(CameraPosition position) {
		if(mapListener != null) {
			LatLngBounds bounds = map.c().a().latLngBounds;
			mapViewChanged(new CoordinateRegionMinMax(
					bounds.southwest.latitude, 
					bounds.southwest.longitude, 
					bounds.northeast.latitude, 
					bounds.northeast.longitude), 
				position.zoom);
		}
	}

	@Override
	public void a(LatLng latlng) {
		notifyMapTap(latlng.latitude, latlng.longitude);
	}

	
	/* HELPERS */

	protected void notifyMarkerSelected(com.google.android.gms.maps.model.c_2 markerItem) {
		// The previous selection is first reset to its normal or favorite icon. A null argument
		// only deselects and leaves selectedMarker2 unchanged.
		if(this.selectedMarker2 != null) {
			Boolean favorite = markerFavorites.get(selectedMarker2.b());
			this.updateMarkerIcon(selectedMarker2, false, favorite != null ? favorite.booleanValue() : false);
		}
		
		if(markerItem != null) {
			Boolean favorite = markerFavorites.get(markerItem.b());
			this.updateMarkerIcon(markerItem, true, favorite != null ? favorite.booleanValue() : false);
			this.selectedMarker2 = markerItem;
		}
	}
	
	protected void updateMarkerIcon(com.google.android.gms.maps.model.c_2 marker, boolean selected, boolean favorite) {
		if(marker != null) {
			String id = marker.b();
			// Markers built from a resource use their drawable id as the cache key. Drawable-built
			// markers keep their own marker id as the key.
			if(markerIndexById.containsKey(id)) {
				id = String.valueOf(markerIndexById.get(id));
			}
			
			if (id != null) {
				com.google.android.gms.maps.model.a_2 icon = null;
				if(selected && favorite) {
					icon = selectedFavoriteIcons.get(id);
				} else if(selected) {
					icon = selectedIcons.get(id);
				} else if(favorite) {
					icon = favoriteIcons.get(id);
				} else {
					icon = markerIcons.get(id);
				}
				
				// When there is no cached variant, for example no selected icon for a
				// non-StateList resource, the current icon is left as it is.
				if(icon != null) {
					marker.a(icon);
				}
			}
		}
	}
	
	@Override
	protected Rect getMarkerRect(ValueHolder markerItem) {
		Rect rect = new Rect(); // empty rect
		if(markerItem instanceof MarkerItem) {
			com.google.android.gms.maps.model.c_2 marker = ((MarkerItem) markerItem).getMarker();
			MarkerSize markerSize = markerSizes.get(marker.b());
			
			if(markerSize != null) {
				// create a rect that represents the marker
				Point position = map.c().a(marker.c());
				
				// The anchor is the bottom center. For an odd width such as 31, the rect runs 15
				// px to the left and 16 px to the right, so the total width stays 31.
				rect.left = position.x - markerSize.width/2;
				rect.right = position.x + (markerSize.width+1)/2;
				rect.top = position.y - markerSize.height;
				rect.bottom = position.y;
				
				// adjust the top of the rect for the camera tilt
				CameraPosition camera = map.a();
				
	            // b runs from -1 at the top of the view to +1 at the bottom. Markers nearer the
	            // bottom are stretched further up in proportion to sin(tilt) scaled by 0.7. For
	            // example, with a tilt of 30 degrees and b = 1, the top rises by 0.35 of the
	            // marker height.
	            double r = mapView.getHeight() / 2;
	            double b = (position.y - r) / r;
	            double h = b * .7 * Math.sin(Math.toRadians(camera.tilt));
	            
	            rect.top -= h * rect.height();
			}
		}
		
		return rect;
	}

	
	@Override
	protected Coordinate toCoordinate(Point point) {
		Coordinate coord = null;
		if(map != null) {
			LatLng latLng = map.c().a(point);
			coord = new Coordinate(latLng.latitude, latLng.longitude);
		}
		return coord;
	}

	@Override
	protected View getMapView() {
		return mapView;
	}
}
