/*
 * Shows nearby property listings over a live camera view: a camera preview fills the screen, with
 * a radar view and a compass drawn on top of it. A selected listing appears either in a sliding
 * details pane (tablets) or in a swipeable card pager (other devices). Location fixes passed to
 * updateLocation start radius-based property searches. Each completed result is either searched
 * again with a smaller or larger radius, or grouped by coordinate into clusters sorted by bearing
 * and pushed to the radar, compass and card list. Magnetometer and accelerometer readings become a
 * smoothed azimuth and pitch that drive both the radar and the compass. Listeners and sensors are
 * attached in onResume and detached in onPause, the camera is released on pause, and the surface
 * callbacks open the camera again once the preview surface exists.
 */
package com.aldevex.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.activities.PropertyImageGalleryActivity;
import com.aldevex.activities.homespotter.AnnotationGestureListener;
import com.aldevex.activities.homespotter.CameraListener;
import com.aldevex.activities.homespotter.CardViewPager;
import com.aldevex.activities.homespotter.CompassView;
import com.aldevex.activities.homespotter.PropertyCallout;
import com.aldevex.activities.homespotter.PropertyPagerAdapter;
import com.aldevex.activities.homespotter.RadarView;
import com.aldevex.activities.homespotter.RotatableMessageLayout;
import com.aldevex.apis.ApiRouter;
import com.aldevex.config.BrandConfig;
import com.aldevex.favorites.FavoritesManager;
import com.aldevex.models.Agent;
import com.aldevex.search.AnnotationCluster;
import com.aldevex.search.CoordinateRegionCenterSpan;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.HomeDetails;
import com.aldevex.search.HomeOptions;
import com.aldevex.search.IHomeAnnotation;
import com.aldevex.search.PropertySearchListener;
import com.aldevex.search.PropertySearchManager;
import com.aldevex.search.SearchCriteriaBuilder;
import com.aldevex.tasks.AddToCartTask;
import com.aldevex.util.ListingIntents;
import com.aldevex.util.LocationHelper;
import com.aldevex.util.MlsManager;
import com.aldevex.widgets.AbsPropertyDetailsView;
import com.aldevex.widgets.HorizontalSlidingPane;
import com.aldevex.widgets.NavigationBar;
import com.aldevex.widgets.PageChangeListener;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own sensor listener, radar selection listener and search listener. All three are
 * attached in registerListeners and detached in unregisterListeners, so their callbacks arrive
 * only between onResume and onPause; sensor listening is also dropped again in onDestroy.
 */
public class HomeSpotterFragment extends BaseDialogFragment implements SensorEventListener, RadarView.OnCoordinateSelectedListener, PropertySearchListener{

	private static final String logTag = HomeSpotterFragment.class.getSimpleName();
	/**
	 * Time of the last orientation push to the views; onSensorChanged skips recomputation when
	 * less than 100 ms have passed since then.
	 */
	private long lastSensorUpdate = 0;
	private SensorManager sensorManager;
	/**
	 * Passed as the second (inclination) argument of SensorManager.getRotationMatrix, so it holds
	 * the inclination matrix rather than the rotation.
	 */
	private float [] rotationMatrix = new float[9];
	/**
	 * Receives the device rotation matrix from getRotationMatrix; the remapped result goes into a
	 * local array, not back into this one.
	 */
	private float [] remappedMatrix = new float[9];
	/**
	 * Latest low-pass filtered orientation in degrees: azimuth kept near 0..360, pitch with its
	 * sign flipped, and roll, which is always fed in as 0 and so decays toward 0.
	 */
	private float [] smoothedOrientation =  new float[3];
	/**
	 * The last raw accelerometer and magnetometer vectors, cloned from each event so the stored
	 * copy is independent of the event object.
	 */
	private float [] gravityValues = new float[3];
	private float [] geomagneticValues = new float[3];
	/**
	 * Set by the first magnetic reading; orientation is computed only after that, because the
	 * geomagnetic array starts as zeros.
	 */
	private boolean magneticReady;
	private Camera camera;
	private RadarView mapView;
	private CompassView compassView;
	/**
	 * True only after startPreview succeeded; stopCameraPreview calls stopPreview only in that
	 * case.
	 */
	private boolean previewRunning;
	/**
	 * Set in surfaceChanged once the camera is configured; startCameraPreview does nothing until
	 * then.
	 */
	private boolean surfaceReady;
	/**
	 * Set on every completed search and cleared on error; the 10 s no-results runnable stays
	 * silent while it is true.
	 */
	private boolean searchCompleted;
	private SurfaceView cameraSurface;
	private PropertySearchManager searchManager;
	private Location currentLocation;
	/**
	 * Radius in meters of the current search. It starts at 1200, and onPropertySearchCompleted
	 * either divides it by 1.5 or multiplies it by 1.5 up to a cap of 1600.
	 */
	private int searchRadius;
	private int screenWidth;
	private int screenHeight;
	private RotatableMessageLayout toastLayout;
	private RotatableMessageLayout progressIndicator;
	private CardViewPager listPager;
	private AbsPropertyDetailsView propertyDetailsView;
	private HorizontalSlidingPane slidingPane;

	private PropertyPagerAdapter listAdapter;
	/**
	 * One callout per coordinate cluster, ordered by bearing; null until a search completes
	 * without being run again.
	 */
	private ArrayList<PropertyCallout> annotationItems;
	/**
	 * Annotation whose details are shown. It carries over result refreshes when an equal
	 * annotation is found in the new clusters, and it is saved across recreation while the overlay
	 * is open.
	 */
	private IHomeAnnotation selectedAnnotation;
	/**
	 * Start time of the latest search; updateLocation waits at least 2500 ms after it before a
	 * movement-based search.
	 */
	private long lastSearchTime;
	/**
	 * Copy of the location used for the latest search and the origin for picking the nearest
	 * listings; null forces a new search on the next location update.
	 */
	private Location searchLocation;
	/**
	 * Whether onCreate found a brand-specific FilterCriteria class with a String constructor;
	 * searchWithRadius tries to build that class only when this is true.
	 */
	private boolean filterClassFound;
	private AnnotationGestureListener.AnnotationListener webPropertyListener;
	private AnnotationCluster selectedGroup;
	/**
	 * Set when opening the camera fails; after that the no-results, compass-interference and
	 * empty-result toasts are suppressed.
	 */
	private boolean cameraError;
	/**
	 * Smallest and largest radius used since the last resetSearchRadius. The grow step in
	 * onPropertySearchCompleted runs only while the current radius equals the largest, so once the
	 * radius has been shrunk it is not grown again within the same cycle.
	 */
	private int minRadius;
	private int maxRadius;
	/**
	 * True on tablets, where the details pane and sliding pane are used; otherwise the card pager
	 * and its adapter are created instead, and later code checks this flag to know which set of
	 * views exists.
	 */
	private boolean usePropertyOverlay;
	/**
	 * Notified 3.5 s after each timed toast, on the Timer's background thread.
	 */
	private DismissListener dismissListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The Handler posts on the thread running onCreate; the runnable fires once, 10 s after
		// creation. The noResultsRunnable field initializer has already run at this point, so the
		// reference is non-null.
		Handler handler = new Handler();
		handler.removeCallbacks(noResultsRunnable);
		handler.postDelayed(noResultsRunnable, 10000);
		
		// Initial radius in meters. For example, 1200 m grows to min(1800, 1600) = 1600 m if fewer
		// than 20 homes come back.
		searchRadius = 1200;
		
		BrandConfig brandConfig = BrandConfig.getInstance();
		
		// Only probes for a FilterCriteria class in the brand class package that has a String
		// constructor. Any failure, including a missing class or a missing constructor, leaves the
		// flag false.
		try {
			Class<?> filterClass = Class.forName(String.format("%s.FilterCriteria", brandConfig.getBrandClass()));
			filterClass.getConstructor(String.class);
			filterClassFound = true;
		} catch (Exception e) {
			filterClassFound = false;
		}
		
		sensorManager = (SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);
		lastSearchTime = System.currentTimeMillis();

		// Search manager backed by the application's property database; its listener is attached
		// in registerListeners.
		searchManager = PropertySearchManager.create(
				((BaseApplication)getContext().getApplicationContext()).getPropertyDatabase());

		// Handed to the card adapter as its swipe callback. It opens the web property activity,
		// which is resolved by name at run time, so a missing class only logs an error. The
		// annotation is cast to Parcelable for the intent, so it must implement that interface.
		webPropertyListener = new AnnotationGestureListener.AnnotationListener() {
			@Override
			public void onAnnotationSelected(IHomeAnnotation annotation) {
				Class<?> webPropertyClass;
				try {
					BaseApplication baseApp = BaseApplication.getInstance();
					webPropertyClass = baseApp.findClass("activities.WebPropertyActivity");
					Intent webPropertyIntent = new Intent(getActivity(), webPropertyClass);
					webPropertyIntent.putExtra("com.aldevex.URL", annotation.getUrl());
					webPropertyIntent.putExtra("com.aldevex.ANNOTATION", (Parcelable) annotation);
					startActivity(webPropertyIntent);
				} catch (ClassNotFoundException e) {
					Log.e(logTag, "Unable to find WebPropertyActivity class");
				}
			}
		};
		
	}
	
	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		
		View layoutView =  inflater.inflate(R.layout.homespotter, parent, false);
		
		if (layoutView != null) {
			NavigationBar header = (NavigationBar)layoutView.findViewById(R.id.homespotter_header);
			
			if (header != null) {
				header.setOptionsHidden(true);
				// The header's back navigation carries the feature name, and pressing it finishes
				// the hosting activity, like the back button below.
				header.setBackNavigation(getString(R.string.homespotter));
				header.setNavigationBarListener(new NavigationBar.NavigationBarListener() {
					@Override
					public void onOptionButtonPressed(View optionsAnchorView, NavigationBar.NavBarButtonType navButtonType) {}
					
					@Override
					public void onNavigateBackPressed() {
						if (getActivity() != null) {
							getActivity().finish();
						}
					}
					
					@Override
					public void onNavIconPressed() {}

					@Override
					public void onRefineIconPressed() {}
				});
			}
			
			// Views are stacked in the order they are added to this container: camera surface at
			// the bottom, then the full-screen radar, the compass in the bottom-right corner, the
			// card pager on phones, and finally the progress indicator.
			RelativeLayout container = (RelativeLayout)layoutView.findViewById(R.id.layout_container);
			
			Button btnBack = (Button)layoutView.findViewById(R.id.btn_back);
			if (btnBack != null) {
				btnBack.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (getActivity() != null) {
							getActivity().finish();
						}
					}
				});
			}
			
			// The radar is created first because it is the CameraListener that receives the opened
			// camera in surfaceChanged. initCameraPreview also creates cameraSurface, which must
			// exist before it is added on the next line.
			mapView = new RadarView(getActivity());
			initCameraPreview(mapView);
			container.addView(cameraSurface);

			ViewGroup.LayoutParams radarParams = new ViewGroup.LayoutParams(
	                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			mapView.setLayoutParams(radarParams);
			container.addView(mapView);
			
			// Screen size in pixels is read here and reused for rotated toast messages and for the
			// pager adapter, so it must be known before the adapter is built below.
			DisplayMetrics displaymetrics = new DisplayMetrics();
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			display.getMetrics(displaymetrics);
			screenWidth = displaymetrics.widthPixels;
			screenHeight = displaymetrics.heightPixels;
			
			compassView = new CompassView(getActivity());
			RelativeLayout.LayoutParams compassParams = new RelativeLayout.LayoutParams(
	                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			compassParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			compassParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			compassView.setLayoutParams(compassParams);
			container.addView(compassView);
			
			ViewPager.LayoutParams listParams = new ViewPager.LayoutParams();
			
			usePropertyOverlay = BaseApplication.getInstance().isTablet();
			if (usePropertyOverlay) {
				
				propertyDetailsView = (AbsPropertyDetailsView)layoutView.findViewById(R.id.homespotter_property_overlay);
				
				if (propertyDetailsView != null) {
					propertyDetailsView.setOnPropertyOptionsButtonsClickedListener(new AbsPropertyDetailsView.PropertyOptionsListener() {
						
						@Override
						public void onSaveTo(IHomeAnnotation annotation) {
							onSaveToClicked(annotation);
						}
						
						@Override
						public void onDirections(IHomeAnnotation annotation) {
							openPropertyIntent(annotation);
						}
						
						@Override
						public void onRequestInfo(IHomeAnnotation annotation, Agent agent) {
							showRequestInfo(annotation, false, agent);
						}
						
						@Override
						public void onFavorite(IHomeAnnotation annotation) {
							updateFavoriteState(annotation);
						}
						
						@Override
						public void onShare(IHomeAnnotation annotation) {
							openPropertyIntentWithPrefs(annotation);
						}
						
						@Override
						public void onRequestShowing(IHomeAnnotation annotation, Agent agent) {
							showRequestInfo(annotation, true, agent);
						}
						
						@Override
						public void onTouchBase(IHomeAnnotation position) {
							openTouchBase(position);
						}

						@Override
						public void onOpenUrl(String url) {
							openWebActivity(url);
						}
					});
				}
				
				slidingPane = (HorizontalSlidingPane)layoutView.findViewById(R.id.overlay_sliding_drawer);
				if (slidingPane != null) {
					slidingPane.setOnPanePositionChangedListener(new PageChangeListener() {
						@Override
						public void onPageChanged(int position) {
							// Position 0 is treated as the closed pane. Dropping the selection
							// here means the next result refresh finds no match and does not
							// reopen the pane.
							if (position == 0) {
								selectedAnnotation = null;
							}
						}
					});
				}

				// The close action, image gallery click and zero left drag margin are wired only
				// for detail views that report a close button.
				if (propertyDetailsView.hasCloseButton()) {
					
					propertyDetailsView.setOnCloseDetailsViewClicked(new AbsPropertyDetailsView.CloseListener() {
						@Override
						public void onClose() {
							if (slidingPane != null) {
								slidingPane.close();
								selectedAnnotation = null;
							}
						}	
					});
					
					propertyDetailsView.setOnPropertyImageClickedListener(new AbsPropertyDetailsView.PropertyImageListener() {
						@Override
						public void onPropertyImageClicked(ArrayList<String> imageUrls, int imageIndex) {
							Intent intent = new Intent(getActivity(), PropertyImageGalleryActivity.class);
							intent.putExtra("com.aldevex.INDEX", imageIndex);
							intent.putExtra("com.aldevex.PHOTOS", imageUrls);
							startActivity(intent);
						}
					});
					
					slidingPane.setLeftDragMargin(0.0f);
				}
				
			} else {
				// Phone path. The pager starts invisible and usually empty, since annotationItems
				// is still null here, and becomes visible when showSelectedGroup gets a selected
				// annotation.
				listPager = new CardViewPager(getActivity());
				listPager.setLayoutParams(listParams);
				listAdapter = new PropertyPagerAdapter(getActivity(), listPager, screenWidth, screenHeight, mapView);
				listAdapter.setClusters(annotationItems);
				
				if (webPropertyListener != null) {
					listAdapter.setSwipeCallback(webPropertyListener);
				}

				listPager.setAdapter(listAdapter);
				listPager.setVisibility(View.INVISIBLE);
				container.addView(listPager);
			}

			// Both rotatable layouts are inflated without being attached; the toast layout is
			// reused as the view of every toast this fragment shows.
			toastLayout = (RotatableMessageLayout)inflater.inflate(R.layout.custom_toast_text, container, false);
			progressIndicator = (RotatableMessageLayout)inflater.inflate(R.layout.progress_indicator, container, false);
			
			if (progressIndicator != null) {
				// Added at index 0 and then brought to the front, so it ends up drawn above the
				// camera, radar and cards.
				container.addView(progressIndicator, 0);
				progressIndicator.bringToFront();
			}
			
		}
		
		return layoutView;
	}

	/**
	 * Resolves the generic web activity by name. A missing class is logged and nothing starts; a
	 * null url starts the activity without a URL extra.
	 */
	private void openWebActivity(String url) {
		BaseApplication baseApp = BaseApplication.getInstance();
	    Class<?> webActivityClass;
	    try {
	        webActivityClass = baseApp.findClass("activities.WebActivity");
	    } catch (ClassNotFoundException e) {
	        Log.e(logTag, "Web activity class not found");
	        return;
	    }
	    
	    Intent webActivityIntent = new Intent(getActivity(), webActivityClass);
	    if (url != null) {
	        webActivityIntent.putExtra("com.aldevex.URL", url);
	    }
	    
	    startActivity(webActivityIntent);
	}	
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Restore the property overlay for the previously selected annotation
		if(savedInstanceState != null && usePropertyOverlay) {
			// Reads back what onSaveInstanceState stored only while the overlay was open. The cast
			// to HomeAnnotation requires the saved annotation to be that concrete type.
			selectedAnnotation = (IHomeAnnotation) savedInstanceState.getParcelable("selectedAnnotation");
			if(selectedAnnotation != null && propertyDetailsView != null && slidingPane != null) {
				propertyDetailsView.initializeProperty((HomeAnnotation)selectedAnnotation, 0);
				if(slidingPane != null) {
					slidingPane.openFully();
				}
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		registerListeners();
		
		// Clearing the search origin makes updateLocation start a fresh search on every resume
		// that has a last known fix.
		searchLocation = null;
		LocationHelper locationHelper = new LocationHelper(getContext());
		Location location = locationHelper.findLastKnownLocation();
		if (location != null){
			updateLocation(location);
		}
		
		// This only starts the preview if the camera is still open and the surface ready. After a
		// pause the camera has been released, so the surface callbacks open it and start the
		// preview instead.
		startCameraPreview();
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    // The camera is released on every pause so other apps can open it; the surface callbacks
	    // reopen it afterwards.
	    stopCameraPreview();
	    unregisterListeners();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		sensorManager.unregisterListener(this);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		try {
			// Clears, by reflection, the support Fragment field declared with the name "E" on this
			// instance; a missing field or an access failure is only printed.
			Field field = Fragment.class.getDeclaredField("E");
			field.setAccessible(true);
			field.set(this, null);
		} catch (NoSuchFieldException e) {
		    e.printStackTrace();
		} catch (IllegalAccessException e) {
		    e.printStackTrace();
		}
	}
	
	private Runnable noResultsRunnable = new Runnable() {
		@SuppressWarnings("deprecation")
		@Override
		public void run() {
			// Runs once, 10 s after onCreate. It stays quiet unless the fragment is still added
			// and visible, no search has completed, no callouts exist and the camera opened. The
			// message then depends on whether any search has started, that is, whether
			// searchLocation is set.
			if ( getActivity() != null && isAdded() && !isHidden() && !searchCompleted && 
					(annotationItems == null || annotationItems.size() < 1) && !cameraError ) {
				
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setProgressVisible(false);
						Toast toast = new Toast(getActivity());
						
						if (searchLocation != null) {
							toastLayout.showRotatedMessage("Unable to find properties.", screenWidth, screenHeight);
						} else {
							toastLayout.showRotatedMessage("HomeSpotter was unable to determine your current location." +
									" Check Settings -> Security & Location to see if GPS & wireless networks are enabled.", screenWidth, screenHeight);
						}

						toast.setView(toastLayout);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.setDuration(Toast.LENGTH_LONG);
						toast.show();
					}
				});
				
			}
		}
	};

	/**
	 * Despite its name, true means the last field strength was in range and the interference toast
	 * is armed. Showing the toast clears it, so the toast appears once per drop out of range, and
	 * never before a first in-range reading.
	 */
	private boolean magneticWarningShown;
	
	/**
	 * Creates the surface only. The camera opens in surfaceCreated once the surface exists;
	 * surfaceChanged then sets the JPEG picture format, hands the camera to the listener, marks
	 * the surface ready and starts the preview.
	 */
	private void initCameraPreview(final CameraListener cameraListener) {
		cameraSurface = new SurfaceView(getActivity());
		
		SurfaceHolder holder = cameraSurface.getHolder();
		if(holder != null) {
			cameraSurface.setZOrderMediaOverlay(true);
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			holder.addCallback(new SurfaceHolder.Callback() {
				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {}
				
				@Override
				public void surfaceCreated(SurfaceHolder holder) {
					try {
						camera = Camera.open();
						setCameraDisplayOrientation(0, camera);
						camera.setPreviewDisplay(holder);
					} catch (NullPointerException ex) {
						cameraError = true;
						Log.e(logTag, "Error opening camera", ex);
						String message = String.format("We're sorry. The %s feature requires your device to have a rear-facing camera.", getString(R.string.homespotter));
						showTimedToast(message);
					} catch (Exception ex) {
						cameraError = true;
						Log.e(logTag, "Error opening camera", ex);
						showTimedToast("Could not open camera! Another app may be using it. Try again later.");
					}
				}
				
				@Override
				public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
					// Runs only if surfaceCreated opened the camera; after an open failure the
					// camera stays null and the preview never starts.
					if(camera != null) {
						Camera.Parameters parameters = camera.getParameters();
						parameters.setPictureFormat(ImageFormat.JPEG);
						camera.setParameters(parameters);
						cameraListener.setCamera(camera);
						surfaceReady = true;
						startCameraPreview();
					}
				}
			});
		}
	}
	
	public void setDismissListener(DismissListener listener) {
		dismissListener = listener;
	}
	
	/**
	 * Rotates the preview to match the display as result = (sensor orientation - display rotation
	 * + 360) % 360. For example, a sensor mounted at 90 gives 90 with the display at rotation 0,
	 * and 0 with the display at rotation 90.
	 */
	public void setCameraDisplayOrientation(int cameraId, android.hardware.Camera camera) {
	    int result;
	    int degrees = 0;
	    int orientation = 0;
	    
	    // Below API 8 there is no rotation query, so the activity's requested orientation value is
	    // used in place of degrees.
	    if (Build.VERSION.SDK_INT >= 8) {
	        // API 8+
	        switch (getActivity().getWindowManager().getDefaultDisplay().getRotation()) {
	            case Surface.ROTATION_0: degrees = 0; break;
	            case Surface.ROTATION_90: degrees = 90; break;
	            case Surface.ROTATION_180: degrees = 180; break;
	            case Surface.ROTATION_270: degrees = 270; break;
	        }
	    } else {
	        // API 4
	        degrees = getActivity().getRequestedOrientation();
	    }
	    
	    // Below API 9 the sensor orientation cannot be read and stays 0.
	    if (Build.VERSION.SDK_INT >= 9) {
	        // API 9+
	        CameraInfo info = new android.hardware.Camera.CameraInfo();
	        android.hardware.Camera.getCameraInfo(cameraId, info);
	        orientation = info.orientation;
	    }
	    
	    android.hardware.Camera.Parameters parameters = camera.getParameters();
	    // For the listed Build.MODEL values, 180 is subtracted and the absolute value taken. A
	    // sensor at 90 with rotation 0 gives |(90 - 0 - 180) % 360| = 90, and a sensor at 270 also
	    // gives |90| = 90.
	    if (Arrays.asList("KFAPWA", "KFSOWI", "KFTHWA", "KFAPWI", "KFJWI", "KFJWA", "KFTHWI").contains(Build.MODEL)) {
	        result = Math.abs((orientation - degrees - 180) % 360);
	    } else {
	        result = (orientation - degrees + 360) % 360;
	    }
	    
	    // API 8 and later rotate the preview with setDisplayOrientation. Older levels get rotation
	    // and orientation camera parameters, where 90 or 270 means portrait.
	    if (Build.VERSION.SDK_INT >= 8) {
	        // API 8+
	        camera.setDisplayOrientation(result);
	    } else {
	        // API 4
	        parameters.set("rotation", result);
	        if (result == 90 || result == 270 ) {
	            parameters.set("orientation", "portrait");
	        } else {
	            parameters.set("orientation", "landscape");
	        }
	        camera.setParameters(parameters);
	    }
	}	
	
	/**
	 * Needs both an open camera and a ready surface. It is called from onResume and from
	 * surfaceChanged, and whichever call comes second actually starts the preview. A failure only
	 * logs and toasts, leaving previewRunning false.
	 */
	private void startCameraPreview() {
		if(camera != null && surfaceReady) {
			try {
				camera.startPreview();
				previewRunning = true;
			} catch (Exception ex) {
				Log.e(logTag, "Error starting camera preview", ex);
				showTimedToast("Could not open camera; another app may be using it. Try again later.");
			}
		}
	}
	
	/**
	 * Releases and forgets the camera, then resets both flags so the next surface callbacks start
	 * from scratch; exceptions are only logged.
	 */
	private void stopCameraPreview() {
		try {
			if(camera != null) {
				if(previewRunning) {
					camera.stopPreview();
				}
				camera.release();
				camera = null;
			}
			previewRunning = false;
			surfaceReady = false;
		} catch(Exception ex) {
			Log.e(logTag, "Error closing camera", ex);
		}
	}
	
	/**
	 * Shows the message in the rotated layout as a long toast built on the application context.
	 * After 3500 ms it notifies the dismiss listener on a new Timer's background thread, not on
	 * the UI thread.
	 */
	private void showTimedToast(String message) {
		@SuppressWarnings("deprecation")
		Toast toast = new Toast(BaseApplication.getInstance());
		toastLayout.showRotatedMessage(message, screenWidth, screenHeight);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setView(toastLayout);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
		
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if(dismissListener != null) {
					dismissListener.onDismissTimeout();
				}
			}
		}, 3500);
	}
	
	/**
	 * Applies at most one 360 correction: -10 becomes 350 and 370 becomes 10, but a value such as
	 * 730 would only come down to 370. The parameter holds degrees despite its name.
	 */
	private float normalizeDegrees(float rads) {
		if (rads < 0.0f) { 
			rads = rads + 360.0f;
		} else if (rads > 360.0f) {
			rads = rads - 360.0f;
		}
		
		return rads;
	}
	
	/**
	 * Exponential low-pass filter with alpha = dt / (RC + dt) = (1/60) / (0.25 + 1/60) = 0.0625,
	 * so each call moves 1/16 of the way toward the new reading. It returns a new array, but the
	 * caller's smoothed array may first be shifted by 360 in place.
	 */
	private float[] smoothOrientation(float newOrientation[], float smoothedOrientation[]) {
		
		float framesPerSecond = 60.0f;
		float dt = 1.0f / framesPerSecond;
		float filterConstant = 1.0f / 4.0f;
		float alpha = dt / (filterConstant + dt);
		
		float [] filteredOrientation;
		filteredOrientation = new float[3];
		
		// Unwraps azimuth across north so the filter does not sweep the long way round. For
		// example, smoothed 10 with new 350 turns smoothed into 370; filtered = 0.0625 * 350 +
		// 0.9375 * 370 = 368.75, which normalizes to 8.75.
		if (smoothedOrientation[0] < 90.0f && newOrientation[0] > 270.0f) {
			smoothedOrientation[0] += 360.0f;
		} else if (smoothedOrientation[0] > 270.0f && newOrientation[0] < 90.0f) {
			smoothedOrientation[0] -= 360.0f;
		}
		
		filteredOrientation[0] = (alpha * newOrientation[0] + (1.0f - alpha) * smoothedOrientation[0]);
		filteredOrientation[1] = (alpha * newOrientation[1] + (1.0f - alpha) * smoothedOrientation[1]);
		filteredOrientation[2] = (alpha * newOrientation[2] + (1.0f - alpha) * smoothedOrientation[2]);
		filteredOrientation[0] = normalizeDegrees(filteredOrientation[0]);
		
		return filteredOrientation;
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		
		// Each new raw vector is stored before the throttle check, so every reading updates the
		// stored values even when no recomputation follows.
		switch (event.sensor.getType()) {
			case Sensor.TYPE_MAGNETIC_FIELD:
				geomagneticValues = event.values.clone();
				magneticReady = true;
				break;
			case Sensor.TYPE_ACCELEROMETER:
				gravityValues = event.values.clone();
				break;
		}
		
		if (System.currentTimeMillis() - lastSensorUpdate < 100) {
			return;
		}
		
		float [] orientation = new float[3];
		float [] remappedRotation = new float[9];
		
		if (geomagneticValues != null) {
			// Field strength is the vector magnitude in microtesla, and 20..70 counts as
			// undisturbed. For example, (30, 0, 40) gives 50, which is in range, while (60, 40,
			// 30) gives about 78, which is out of range.
			double totalStrength = Math.sqrt(	
					Math.pow(geomagneticValues[0], 2.0) +
					Math.pow(geomagneticValues[1], 2.0) +
					Math.pow(geomagneticValues[2], 2.0));
			
			if (totalStrength < 20.0 || totalStrength > 70.0) {
				if (magneticWarningShown && !cameraError) {
					magneticWarningShown = false;
					getActivity().runOnUiThread(new Runnable() {
						@SuppressWarnings("deprecation")
						@Override
						public void run() {
							Toast toast = new Toast(getActivity());
							toastLayout.showRotatedMessage("Compass heading may be inaccurate. Move away from any interference or re-calibrate your phone by waving it in a figure eight.", screenWidth, screenHeight);
							toast.setView(toastLayout);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.setDuration(Toast.LENGTH_LONG);
							toast.show();		
						}
					});
				}
			} else if (totalStrength >= 20.0 && totalStrength <= 70.0){
				magneticWarningShown = true;
			}
		}
		
		if (geomagneticValues != null && gravityValues != null && magneticReady) {
			
			// The rotation matrix goes into remappedMatrix and the inclination matrix into
			// rotationMatrix. Remapping with AXIS_X and AXIS_Z expresses orientation for a device
			// held upright with its camera facing forward.
			SensorManager.getRotationMatrix(remappedMatrix, rotationMatrix, gravityValues, geomagneticValues);
			SensorManager.remapCoordinateSystem(remappedMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedRotation);
			SensorManager.getOrientation(remappedRotation, orientation);
			
			// orientation contains: azimuth, pitch and roll
			float [] orientationDegrees;
			orientationDegrees = new float[3];
			
			// Azimuth is converted from radians and brought into range (for example -90 becomes
			// 270), and the pitch sign is flipped. Index 2 is never set, so roll is always fed to
			// the filter as 0.
			orientationDegrees[0] = (float)Math.toDegrees(orientation[0]);
			orientationDegrees[1] = (float)Math.toDegrees(orientation[1]);
			orientationDegrees[0] = normalizeDegrees(orientationDegrees[0]);
			orientationDegrees[1] *= -1.0f;
			
			smoothedOrientation = smoothOrientation(orientationDegrees, smoothedOrientation);
		}
		
		// The views receive the last smoothed value even when no new orientation could be
		// computed, and the throttle timestamp is reset either way.
		mapView.setOrientation(smoothedOrientation);
		compassView.setOrientation(smoothedOrientation);
		lastSensorUpdate = System.currentTimeMillis();
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) { }
	
	/**
	 * Both sensors use SENSOR_DELAY_NORMAL; the 100 ms throttle in onSensorChanged further limits
	 * how often the views are updated.
	 */
	protected void registerListeners() {
		searchManager.setListener(this);
		mapView.addSelectionListener(this);
		
		if(sensorManager != null) {
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
			
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
	
	protected void unregisterListeners() {
		searchManager.setListener((PropertySearchListener)null);
		mapView.removeSelectionListener(this);
		
		if(sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
	}
	
	/**
	 * Always refreshes distances and the radar. A new search starts when there is no search origin
	 * yet, or when the user has moved more than 200 m and the last search began at least 2.5 s
	 * ago.
	 */
	public void updateLocation(Location location) {
		currentLocation = location;
		// Distances on the existing callouts are refreshed before the radar gets the new position.
		updateAnnotationDistances(currentLocation);
		mapView.setLocation(currentLocation);
		
		// For example, after moving 250 m, a search that began 3 s ago triggers a new one, while
		// one that began 2 s ago does not, and the check runs again on the next update.
		if((searchLocation == null) || ((searchLocation.distanceTo(currentLocation) > 200.0f)
				&& (System.currentTimeMillis() - lastSearchTime) >= 2500) ) {
			resetSearchRadius();
		}
	}
	
	/**
	 * INVISIBLE keeps the indicator's layout space, so showing it again does not shift other
	 * views.
	 */
	private void setProgressVisible(boolean visible) {
		if (visible) {
			progressIndicator.setVisibility(View.VISIBLE);
		} else {
			progressIndicator.setVisibility(View.INVISIBLE);
		}
	}
	
	@SuppressLint("DefaultLocale")
	public void searchWithRadius(int searchRadius) {
		
		// Requires currentLocation to be set. It is copied so that later location updates do not
		// move the origin used to pick the nearest listings.
		searchLocation = new Location(currentLocation);
		lastSearchTime = System.currentTimeMillis();
		
		// Criteria come from the configured category first. Only when that yields nothing does the
		// code fall back to the brand FilterCriteria built with the brand name, and then to
		// dynamic criteria; only these fallbacks are limited to active listings.
		FilterCriteria fc = null;
		String categoryName = BrandConfig.getInstance().getString("mraHomeSpotterCategory");
		if (categoryName != null) {
			fc = SearchCriteriaBuilder.createCategoryCriteria(categoryName);
		}
		
		if (fc == null) {
			if (filterClassFound) {
		        try {
		            BrandConfig brandConfig = BrandConfig.getInstance();
		            String brandClass = brandConfig.getBrandClass();
		            Class<?> filterCritClass = Class.forName(String.format("%s.FilterCriteria", brandClass));
		            Constructor<?> filterCritConstructor = filterCritClass.getConstructor(String.class);
		            fc = (FilterCriteria)filterCritConstructor.newInstance(BrandConfig.getInstance().getBrandName());
		        } catch (Exception e) {
		            fc = FilterCriteria.createDynamicFilterCriteria();
		        }
			} else {
				fc = FilterCriteria.createDynamicFilterCriteria();
			}
			fc.setStatusType(HomeOptions.PropertyStatus.ACTIVE);
		}
		
		// Without VOW readiness, the fields VOW restricts are removed from the criteria before
		// searching.
		if (!VowDialogFragment.isVowReady(this.getActivity())){
			fc.clearVowRestrictedFields();
		}
		
		fc.setMapSearchMode(true);
		fc.setLocationSearchType(HomeOptions.SearchType.GPS);		
		
		double latRad = currentLocation.getLatitude() * (2*Math.PI) / 360;
		double m1 = 111132.92;            // latitude calculation term 1
		double m2 = -559.82;              // latitude calculation term 2
		double m3 = 1.175;                // latitude calculation term 3
		double m4 = -0.0023;              // latitude calculation term 4
		double p1 = 111412.84;            // longitude calculation term 1
		double p2 = -93.5;                // longitude calculation term 2
		double p3 = 0.118;                // longitude calculation term 3
		
		// Calculate the length of a degree of latitude and longitude in meters
		double latLen = m1 + (m2 * Math.cos(2 * latRad)) + (m3 * Math.cos(4 * latRad)) +
		    (m4 * Math.cos(6 * latRad));
		double longLen = (p1 * Math.cos(latRad)) + (p2 * Math.cos(3 * latRad)) +
		    (p3 * Math.cos(5 * latRad));
		
		double latOffset = searchRadius / latLen;
		double longOffset = searchRadius / longLen;
		
		// Search region centered on the current location
		fc.setLocationSearchRegion(new CoordinateRegionCenterSpan(
				currentLocation.getLatitude(), 
				currentLocation.getLongitude(), 
				latOffset, 
				longOffset));
		
		// Stored before the min and max update so onPropertySearchCompleted grows or shrinks from
		// the radius just searched.
		this.searchRadius = searchRadius;
		if (searchRadius < minRadius) {
			minRadius = searchRadius;
		}
		
		if (searchRadius > maxRadius) {
			maxRadius = searchRadius;
		}
		
		searchManager.search(fc);
		
		// runOnUiThread runs the show call directly when already on the UI thread, and posts it
		// otherwise.
		getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				setProgressVisible(true);
			}
			
		});

	}
	
	/**
	 * Starts a new expansion cycle at the current radius. With min and max both equal to it, one
	 * grow step is allowed again.
	 */
	private void resetSearchRadius() {
		minRadius = maxRadius = searchRadius;
		searchWithRadius(searchRadius);
	}
	
	@Override
	public List<IHomeAnnotation> onProcessPropertySearchResults(FilterCriteria fc, List<IHomeAnnotation> annotations, int iterationCount) {
		return annotations;
	}

	/**
	 * Decides between searching again and displaying. Empty results after at least one iteration
	 * shrink the radius by 1.5 (1200 to 800). Fewer than 20 results, at this cycle's largest
	 * radius and below 1600, grow it by 1.5 capped at 1600 (1200 to 1600, after which growing
	 * stops). Everything else is trimmed, clustered and shown.
	 */
	@Override
	public void onPropertySearchCompleted(FilterCriteria fc, List<IHomeAnnotation> homeAnnotations, int iterationCount) {
		
		// Set even when another search follows, so the 10 s no-results message will not appear
		// after any completion.
		searchCompleted = true;
		
		int count = homeAnnotations.size();
		if (count == 0 && iterationCount > 0) {
			searchWithRadius((int)(searchRadius / 1.5));
		} else if (count < 20 && searchRadius >= maxRadius && searchRadius < 1600) {
			int radius = (int) (searchRadius * 1.5);
			if (radius > 1600) {
				radius = 1600;
			}
			searchWithRadius(radius);
		} else { 

			double sortedDistances[] = null;
			double maxDistance = 0.0;

			// With more than 40 results, the 40th smallest distance from the search origin becomes
			// the cutoff, and every listing at or within it is kept, so ties at the cutoff can
			// keep more than 40. With 40 or fewer, maxDistance is simply the distance of the
			// farthest listing.
			if (count > 40) {
				double listingDistances[] = new double[count];
				sortedDistances = new double[count];

				for (int i = 0; i < count; i++) {
					double distance = homeAnnotations.get(i).getCoordinate().distanceFromLocation(searchLocation);	
					listingDistances[i] = distance;
					sortedDistances[i] = distance;
				}

				Arrays.sort(sortedDistances);

				maxDistance = sortedDistances[39];
				List<IHomeAnnotation> nearest40 = new ArrayList<IHomeAnnotation>(count);
				for (int i = 0; i < count; i++) {
					if (listingDistances[i] <= maxDistance) {
						nearest40.add(homeAnnotations.get(i));
					}	
				}
				homeAnnotations = nearest40;
			} else {
				for(IHomeAnnotation annotation : homeAnnotations) {
					double distance = annotation.getCoordinate().distanceFromLocation(searchLocation);		
					if (distance > maxDistance) {
						maxDistance = distance;
					}
				}
			}

			int listSize = homeAnnotations.size();
			// Listings are grouped by coordinates printed to five decimals, so homes that share a
			// position to that precision (about a metre of latitude) form one cluster.
			Map<String, ArrayList<IHomeAnnotation>> listingGroups = new HashMap<String, ArrayList<IHomeAnnotation>>(listSize);

			for(IHomeAnnotation annotation : homeAnnotations) {
				String latLongStr = String.format("%.5f,%.5f", annotation.getCoordinate().getLatitude(), annotation.getCoordinate().getLongitude());
				ArrayList<IHomeAnnotation> groupList = listingGroups.get(latLongStr);

				if (groupList == null) {
					groupList = new ArrayList<IHomeAnnotation>(4);
					listingGroups.put(latLongStr, groupList);
				}

				groupList.add(annotation);
			}

			ArrayList<AnnotationCluster> clusters = new ArrayList<AnnotationCluster>(listingGroups.size());

			for (ArrayList<IHomeAnnotation> groupList: listingGroups.values()) {	
				// Order group by price
				Collections.sort(groupList, new Comparator<IHomeAnnotation>() {
					@Override
					public int compare(IHomeAnnotation lhs, IHomeAnnotation rhs) {
						int priceA = lhs.getListingPrice();
						int priceB = rhs.getListingPrice();
						return priceA - priceB;
					}    
				});    

				// Radar distance is a share of maxDistance: a cluster 300 m away, with the
				// farthest kept listing at 600 m, gets 0.5. The numerator is measured from the
				// current location, while maxDistance was measured from the search origin.
				double annotationDistance = groupList.get(0).getCoordinate().distanceFromLocation(currentLocation);
				double radarDistance = annotationDistance / maxDistance;

				AnnotationCluster cluster = new AnnotationCluster(groupList, radarDistance);
				cluster.updateLocation(currentLocation);
				clusters.add(cluster);
			}

			// Order clusters by bearing
			Collections.sort(clusters, new Comparator<AnnotationCluster>() {
				@Override
				public int compare(AnnotationCluster lhs, AnnotationCluster rhs) {
					return lhs.compareBearing(rhs);
				}
			});  

			ArrayList<PropertyCallout> newItems = new ArrayList<PropertyCallout>(clusters.size());
			for (AnnotationCluster cluster : clusters) {
				newItems.add(new PropertyCallout(getActivity(), cluster));
			}
			// The list is replaced as a whole, so the radar, compass and adapter below must each
			// be handed the new list.
			annotationItems = newItems;

			updateAnnotationDistances(currentLocation);

			AnnotationCluster matchedGroup = null;
			IHomeAnnotation matchedAnnotation = null;

			// Searches the new clusters for an annotation equal to the previous selection so the
			// selection carries over. With no match, both values stay null and showSelectedGroup
			// clears the selection.
			if (selectedAnnotation != null) {
				for (AnnotationCluster group : clusters) {
					for (IHomeAnnotation annotation : group.getAnnotations()) {
						if (annotation.equals(selectedAnnotation)) {
							matchedAnnotation = annotation;
							matchedGroup = group;
							break;
						}
					}
				}
			}

			// An empty result gets here only on iteration 0 when no grow step applies, for example
			// when the radius is already 1600.
			if ((homeAnnotations.size() == 0) && !cameraError) {
				setProgressVisible(false);
				@SuppressWarnings("deprecation")
				Toast toast = new Toast(getActivity());
				toastLayout.showRotatedMessage("No properties within a one mile radius", screenWidth, screenHeight);
				toast.setView(toastLayout);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.setDuration(Toast.LENGTH_LONG);
				toast.show();
			}

			setProgressVisible(false);

			// The radar and compass share the same callout list instance.
			mapView.setMarkers(annotationItems);
			compassView.setMarkers(annotationItems);

			if (listAdapter != null) {
				listAdapter.setClusters(annotationItems);
				listAdapter.notifyDataSetChanged();
			}

			showSelectedGroup(matchedGroup, matchedAnnotation);		
		}	
	}
	
	@Override
	public void onTooManyPropertySearchResults(FilterCriteria fc) {}

	/**
	 * Each callout's cluster is updated with the given location; nothing happens before the first
	 * clustered result.
	 */
	private void updateAnnotationDistances(Location location) {
		if (annotationItems != null) {
			for(PropertyCallout callout : annotationItems) {
				callout.getCoordinate().updateLocation(location);
			}
		}
	}

	/**
	 * Highlights only the callout whose cluster is the same object as group (identity, not
	 * equality), so a null group clears every highlight. Tablets fill and open the details pane
	 * and toggle the dimmed background; phones jump the pager to the annotation's card or hide the
	 * pager. getView() must be non-null on tablets.
	 */
	private void showSelectedGroup(AnnotationCluster group, IHomeAnnotation annotation) {
		
		if(annotationItems != null) {
			for(PropertyCallout callout : annotationItems) {
				boolean selected = callout.getCoordinate() == group;
				callout.setSelected(selected);	
			}
		}
		
		selectedGroup = group;
		selectedAnnotation = annotation;
		
		if(usePropertyOverlay) {

			BrandConfig rsBrandConfig = BrandConfig.getInstance();
			// When MLS switching is enabled and no MLS is current (id 0), the selected listing's
			// MLS becomes the current one.
			if (rsBrandConfig.getBoolean("mraMlsSwitchingEnabled")){
				MlsManager mlsManager = MlsManager.getInstance();
				if (mlsManager.getCurrentMlsId() == 0){
					if (selectedAnnotation != null){
						mlsManager.setCurrentMlsId(selectedAnnotation.getMlsId());
					}
				}
			}
			
			if(selectedAnnotation != null) {
				propertyDetailsView.initializeProperty((HomeAnnotation)selectedAnnotation, 0);
				if(slidingPane != null) {
					slidingPane.openFully();
				}
			}
			
			View transparentView = getView().findViewById(R.id.transparent_background);
			if(transparentView != null) {
				transparentView.setVisibility(selectedAnnotation == null ? View.GONE : View.VISIBLE);
			}
		}
		else {
			if(selectedAnnotation != null) {
				listPager.setCurrentItem(listAdapter.indexOfAnnotation(selectedAnnotation));
				listPager.setVisibility(View.VISIBLE);
			} else {
				listPager.clearAnimation();
				listPager.setVisibility(View.INVISIBLE);
			}
		}

		// postInvalidate only schedules a redraw, and it can be called from any thread.
		compassView.postInvalidate();

	}
	
	@Override
	public void onPropertySearchCancelled(FilterCriteria fc) {
		// Hides the progress indicator without showing a toast.
		setProgressVisible(false);
	}

	@Override
	public void onPropertySearchError(FilterCriteria fc, final Exception exception) {
		// Clearing searchCompleted lets the pending no-results check still fire. Unlike the other
		// result toasts, this one is not suppressed by cameraError.
		searchCompleted = false;
		Log.e(logTag, "Annotations failed to update... do something", exception);

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setProgressVisible(false);
				@SuppressWarnings("deprecation")
				Toast toast = new Toast(getActivity());
				toastLayout.showRotatedMessage("Annotations failed to load with error '" +
						exception.toString() + "'. Please try again.", screenWidth, screenHeight);
				toast.setView(toastLayout);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.setDuration(Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}
	
	@Override
	public void onCoordinateSelected(AnnotationCluster group) {		
		// Selecting a cluster opens its first annotation, the cheapest after sorting; null clears
		// the selection.
		showSelectedGroup(group, group != null ? group.getAnnotations().get(0) : null);
	}
	
	public boolean isDetailsOverlayShown() {
		
		// Interface versions below 2 judge by the transparent background's visibility, which
		// showSelectedGroup sets; version 2 and later ask the sliding pane. Phones always get
		// false.
		int appInterfaceVersion = BrandConfig.getInstance().getInt("mraAppInterfaceVersion");
		if (appInterfaceVersion < 2){
			if(!usePropertyOverlay || propertyDetailsView == null) {
				return false;
			}
		
			View transparentView = getView().findViewById(R.id.transparent_background);
			return (transparentView.getVisibility() == View.VISIBLE);
		} else {
			if (!usePropertyOverlay || propertyDetailsView == null) {
				return false;
			}
			
			return slidingPane.isPaneOpen();
		}
	}

	/**
	 * Shows the details overlay for the given home; null closes it.
	 */
	public void showDetails(HomeDetails details) {
		// A null details object or an annotation-less one closes the pane. showSelectedGroup then
		// gets a null group, so no callout stays highlighted.
		IHomeAnnotation annotation = details != null ? details.getAnnotation() : null;
		if (annotation == null && slidingPane != null) {
			slidingPane.close();
		}
		showSelectedGroup(null, annotation);
	}
	
	protected void showRequestInfo(IHomeAnnotation selectedAnnotation, boolean isShowing, Agent agent) {
		
		// The request dialog is shown through the child fragment manager with an empty tag;
		// isShowing is true only for the request-showing action.
		RequestInfoFragment frag = RequestInfoFragment.getInstance(selectedAnnotation, isShowing, agent);
		// Add fragment in child FragmentManager
		frag.show(getChildFragmentManager(), "");
	}	

	private void openPropertyIntent(IHomeAnnotation annotation){
		startActivity(ListingIntents.getDirectionsIntent(annotation));
	}

	private void openPropertyIntentWithPrefs(IHomeAnnotation annotation) {
		// Mode 0 is Context.MODE_PRIVATE, the same preferences file the other methods here read.
		SharedPreferences prefs = getActivity().getSharedPreferences("APP_PREFS", 0);
		Intent sendIntent = ListingIntents.getShareIntent(prefs, annotation);
		startActivity(sendIntent);
	}
	
	private void updateFavoriteState(IHomeAnnotation annotation) {
		// Toggles the favorite, then reads the pending state back so the button reflects the
		// result. The same view id is an ImageView below interface version 2 and a TextView from
		// version 2 on.
		String mlsNumber = annotation.getMlsNumber();
		saveFavorite(annotation.getMlsId(), mlsNumber);

		int appInterfaceVersion = BrandConfig.getInstance().getInt("mraAppInterfaceVersion");
		if (appInterfaceVersion < 2){
			ImageView btnFavoriteListing = (ImageView)getView().findViewById(R.id.btn_listing_favorite);
			setFavoriteIcon(btnFavoriteListing, FavoritesManager.getInstance().isPending(mlsNumber));
		} else {
			TextView btnFavoriteListing = (TextView)getView().findViewById(R.id.btn_listing_favorite);
			setFavoriteSelected(btnFavoriteListing, FavoritesManager.getInstance().isPending(mlsNumber));	
		}
	}

	protected void openTouchBase(IHomeAnnotation position) {

		// Open touchbase
		WebFragment webFrag = new WebFragment();
		webFrag.setLayoutId(R.layout.touch_base);
		
		BrandConfig rsBrandConfig = BrandConfig.getInstance();
		String touchBaseUrl = rsBrandConfig.getString("mraTouchbaseUrl");
		// Does nothing when no URL is configured. Otherwise it builds
		// url?mls=<number>&agentusername=<saved username, empty if none> and adds the web fragment
		// through the parent fragment manager, on the back stack.
		if (!TextUtils.isEmpty(touchBaseUrl)){
			StringBuffer sb = new StringBuffer("");
			BaseApplication baseApp = BaseApplication.getInstance();
			SharedPreferences prefs = baseApp.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
			String username = prefs.getString("username", "");

			sb.append(touchBaseUrl)
			.append("?mls=")
			.append(position.getMlsNumber())
			.append("&agentusername=")
			.append(username);
			webFrag.setUrl(sb.toString());

			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.add(webFrag, "touchBase");
			ft.addToBackStack("touchBase");
			ft.commit();
		} 
	}
	
	protected void onSaveToClicked(IHomeAnnotation position) {
		// Honeycomb and later get a popup anchored to the details view's save button; older
		// versions get a single-choice dialog.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			View view = propertyDetailsView.getSaveToButton();
			showSaveToPopupMenu(view);
		} else {
			showSaveToDialog();
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void showSaveToPopupMenu(View view) {
		PopupMenu popup = new PopupMenu(getActivity(), view);
		
		Menu menu = popup.getMenu();
		menu.clear();
		
		// Item id 1 is Contact and id 2 is the carts entry; the click handler treats only id 1 as
		// a contact save.
		if (ApiRouter.getInstance().isFusionOrMatrixEnabled()) {
			menu.add(Menu.FIRST, 1, 0, "Contact");
		}
		
		menu.add(Menu.FIRST, 2, 0, getResources().getString(R.string.save_to_my_carts));
		
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
		    @Override
		    public boolean onMenuItemClick(MenuItem item) {
		        
		    	int itemId = item.getItemId();
		        openSaveToFlow(itemId == 1);
		        
		        return false;
		    }
		});

		popup.show();
	}

	protected void showSaveToDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setTitle("Save To...");
		final String[] choices;
		
		if (ApiRouter.getInstance().isFusionOrMatrixEnabled()) {
			choices = new String[]{"Contact", getResources().getString(R.string.save_to_my_carts)};
		} else {
			choices = new String[]{getResources().getString(R.string.save_to_my_carts)};
		}

		builder.setSingleChoiceItems(choices, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				// The contact option is recognized by its label, because its index shifts when it
				// is absent from the list.
				openSaveToFlow(choices[which].equals("Contact"));
			}
		}); 		
		
		builder.show();
	}
	
	/**
	 * Every path ends in an AddToCartTask that uses the annotation currently in the details view.
	 * With MRA enabled and a cart save, the task runs at once with no cart id; otherwise a
	 * contacts or carts list dialog is shown, and its choice is routed through the listener below.
	 */
	private void openSaveToFlow(boolean contactSaveToClicked) {
		
		
		final WebFragment.SaveToListener addToCartListener = new WebFragment.SaveToListener() {
			// Remembers the last list dialog so onError can dismiss it when the error arrives
			// without a dialog.
			private BaseDialogFragment dialog;
			
			@Override
			public void onError(BaseDialogFragment dialog, Exception exception) {
				if (dialog != null) {
					dialog.dismiss();
				} else if (this.dialog != null) {
					this.dialog.dismiss();
				}
				
				Toast.makeText(HomeSpotterFragment.this.getActivity(), "Error: " + exception.getMessage(), Toast.LENGTH_LONG).show();
			}
			
			@Override
			public void onContactSelected(BaseDialogFragment dialog, IHomeAnnotation annotation, String customerId) {
				this.dialog = dialog;
				if(dialog != null) {
					dialog.dismiss();
				}
				
				if(propertyDetailsView != null) {
					HomeAnnotation enhancedAnnotation = propertyDetailsView.getAnnotation();
					new AddToCartTask(HomeSpotterFragment.this.getActivity(), customerId, enhancedAnnotation, this).execute();
				}
			}
			
			@Override
			public void onCartSelected(BaseDialogFragment dialog, IHomeAnnotation position, String cartId) {
				this.dialog = dialog;
				if(dialog != null) {
					dialog.dismiss();
				}
				
				if (propertyDetailsView != null){
					IHomeAnnotation annotation = propertyDetailsView.getAnnotation();
					// Requires at least one non-empty uid (alternate or property) and a non-empty
					// cart id; otherwise an error dialog is shown instead of running the task.
					if(!(TextUtils.isEmpty(annotation.getAlternateUid()) && TextUtils.isEmpty(annotation.getPropertyUid())) && !TextUtils.isEmpty(cartId)) {
						new AddToCartTask(HomeSpotterFragment.this.getActivity(), null, annotation, this).execute(cartId);	
					} else {
						showErrorDialog("There was an unknown error saving to the cart.", false);
					}
				}
			}

			@Override
			public void onMissMatchClick(String customerId, IHomeAnnotation annotation, String cartId) {
				// Runs the task again with both the customer id and the cart id.
				new AddToCartTask(HomeSpotterFragment.this.getActivity(), customerId, annotation, this).execute(cartId);
			}
		};

		ApiRouter apiRouter = ApiRouter.getInstance();
		if(apiRouter.isMraEnabled() && !contactSaveToClicked) {

			new AddToCartTask(getActivity(), null, propertyDetailsView.getAnnotation(), addToCartListener).execute();
			
		} else {

			final String dialogTitle = String.format("Select a %s...", (contactSaveToClicked ? "Contact" : "Cart"));
			
			// List selections pass a null annotation; the listener reads the annotation from the
			// details view instead.
			WebFragment.SelectionCallback webListener = new WebFragment.SelectionCallback() {
				@Override
				public void onCartChosen(BaseDialogFragment modal, String cartId) {
					addToCartListener.onCartSelected(modal, null, cartId);
				}

				@Override
				public void onContactChosen(BaseDialogFragment modal, String customerId) {
					addToCartListener.onContactSelected(modal, null, customerId);
				}
			};
			
			BaseDialogFragment listDialogFragment;
			if (contactSaveToClicked){
				listDialogFragment = ContactsFragment.newInstance(true);
				((ContactsFragment)listDialogFragment).setWebListener(webListener);
			} else {
				listDialogFragment = CartsListFragment.newInstance(true);
				((CartsListFragment)listDialogFragment).setWebListener(webListener);
			}
		    
			listDialogFragment.setDialogTitle(dialogTitle);
			listDialogFragment.setIsAlertDialog(true);
			// Shown as an alert-style dialog through the parent fragment manager under the tag
			// "saveTo".
			listDialogFragment.show(getFragmentManager(), "saveTo");
		}
		
	}	

	@SuppressWarnings("deprecation")
	private void setFavoriteIcon(ImageView imageView, boolean isFavorite){
		if (isFavorite) {
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.favorite_checked));
		} else {
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.favorite_unchecked));
		}
	}

	private void setFavoriteSelected(TextView tv, boolean isFavorite){
		tv.setSelected(isFavorite);
	}

	/**
	 * Works only for logged-in users, read from the loggedIn flag in APP_PREFS. A pending favorite
	 * is removed; otherwise it is added and a Flurry event is logged.
	 */
	protected void saveFavorite(final int propertyListId, final String mlsNumber) {
		// Add to favorites
		BrandConfig brandConfig = BrandConfig.getInstance();
		String brandId = brandConfig.getBrandName();
		SharedPreferences prefs = getActivity().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
		boolean isLoggedIn = prefs.getBoolean("loggedIn", false);

		if (isLoggedIn) {
			FavoritesManager fm = FavoritesManager.getInstance();
			if (fm.isPending(mlsNumber)){
				fm.removeFavorite(propertyListId, mlsNumber);
			}else {
				FlurryAgent.logEvent("FavoritedListing");
				fm.addFavorite(propertyListId, mlsNumber);	
			}
		}
		else {
			Toast.makeText(getActivity(), 
					"You must be logged in to save properties.", 
					Toast.LENGTH_LONG).show(); 
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the open overlay's annotation under the key that onActivityCreated reads. Nothing
		// is saved on phones or while the overlay is closed.
		if(isDetailsOverlayShown()) {
			IHomeAnnotation annotation = propertyDetailsView.getAnnotation();
			outState.putParcelable("selectedAnnotation", annotation);
		}
	}
	
	/**
	 * Called from the timed-toast Timer thread rather than the UI thread, 3.5 s after a
	 * camera-related or preview-related toast.
	 */
	public interface DismissListener {
		public void onDismissTimeout();
	}
	
}
