/*
 * Drives polygon drawing end to end under Robolectric. The first test hosts a MarkerMapFragment in
 * a small activity that receives its MapListener callbacks, centres the map, turns on draw mode,
 * feeds touch events to the PolygonDrawView that appears, and passes the reported region through
 * FilterCriteria into a point-in-polygon test. The second test strokes a bare PolygonDrawView and
 * fails if it reports any polygon.
 */
package com.aldevex.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.aldevex.FilterCriteria;
import com.aldevex.R;
import com.aldevex.fragments.MraMapFragment;
import com.aldevex.maps.marker.MarkerMapFragment;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.search.GeoBounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PolygonDrawSearchTest {

	/**
	 * Public and static so Robolectric can create it by reflection; every callback but
	 * onPolygonDrawn ignores its input, and drawn stays null until a region is reported.
	 */
	public static class MapActivity extends FragmentActivity implements MraMapFragment.MapListener {
		CoordinateRegionPolygon drawn;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			FrameLayout content = new FrameLayout(this);
			content.setId(R.id.fragment_container);
			setContentView(content);
		}

		public void onMapInitialized(MraMapFragment mapFragment) {
		}

		public void onMapTap(double lat, double lon) {
		}

		public void onMapViewChanged(GeoBounds visibleRegion, float zoom, boolean gesture) {
		}

		public void onMarkerSelected(ValueHolder annotation) {
		}

		public void onMarkerInfoWindowClicked(ValueHolder annotation) {
		}

		public void onMarkerInfoWindowsHidden() {
		}

		public void onPolygonDrawn(CoordinateRegionPolygon path) {
			drawn = path;
		}
	}

	@Test
	public void aShapeDrawnOnTheMapBecomesTheRegionTheSearchFiltersBy() {
		MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
		MraMapFragment map = new MarkerMapFragment();
		activity.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, map, "map").commit();
		// commit only schedules the add; executing pending transactions runs it now, and idling
		// the main looper then runs what was posted while the fragment was being created.
		activity.getSupportFragmentManager().executePendingTransactions();
		ShadowLooper.idleMainLooper();

		// Centred on (44.95, -93.25); the assertions below treat that point as the middle of the
		// view.
		map.zoomToBounds(44.95, -93.25, 0.1, 0.1);
		map.setDrawPolygonEnabled(false, 0xFF000000, 0xFF0000FF, 0x400000FF);
		ShadowLooper.idleMainLooper();
		PolygonDrawView drawView = (PolygonDrawView) activity.findViewById(R.id.polygon_draw_view);
		assertEquals(View.VISIBLE, drawView.getVisibility());

		// a square around the middle of the map, drawn with one finger
		int w = drawView.getWidth();
		int h = drawView.getHeight();
		// The view must have been laid out; with a zero size every corner below would collapse to
		// (0, 0).
		assertTrue(w > 0 && h > 0);
		// Corners at a quarter and three quarters of each side, clockwise from top-left: on a
		// 480x800 view, (120, 200), (360, 200), (360, 600), (120, 600).
		float[][] stroke = { { w / 4f, h / 4f }, { 3 * w / 4f, h / 4f }, { 3 * w / 4f, 3 * h / 4f }, { w / 4f, 3 * h / 4f } };
		// Four events for four corners: the size check below expects DOWN and UP to give a vertex
		// each, as well as the moves.
		touch(drawView, MotionEvent.ACTION_DOWN, stroke[0]);
		touch(drawView, MotionEvent.ACTION_MOVE, stroke[1]);
		touch(drawView, MotionEvent.ACTION_MOVE, stroke[2]);
		touch(drawView, MotionEvent.ACTION_UP, stroke[3]);

		// Read with no looper idle in between, so the region must already have been reported while
		// UP was being dispatched.
		CoordinateRegionPolygon region = activity.drawn;
		assertNotNull(region);
		assertEquals(4, region.size());
		// the first corner is the north-west one
		assertTrue(region.getPoint(0).getLatitude() > 44.95 && region.getPoint(0).getLongitude() < -93.25);

		FilterCriteria criteria = FilterCriteria.createDynamicFilterCriteria();
		criteria.setMapPolygonRegions(Collections.singletonList(region));
		// Checked through the criteria's stored list: the centre must fall inside, and a point 0.1
		// degrees of longitude further west must fall outside.
		assertTrue(CoordinateRegionPolygon.isLocationInPolygonList(criteria.getMapPolygonRegions(), 44.95, -93.25));
		assertFalse(CoordinateRegionPolygon.isLocationInPolygonList(criteria.getMapPolygonRegions(), 44.95, -93.35));
	}

	@Test
	public void aTapOrAShortLineIsNoShape() {
		MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
		PolygonDrawView drawView = new PolygonDrawView(activity);
		drawView.setOnPolygonDrawnListener(new PolygonDrawView.OnPolygonDrawnListener() {
			public void onPolygonDrawn(java.util.List<android.graphics.Point> points) {
				throw new AssertionError("no polygon expected");
			}
		});
		// A 40-pixel straight stroke encloses no area; the listener throws, so any report fails
		// the test.
		touch(drawView, MotionEvent.ACTION_DOWN, new float[] { 10, 10 });
		touch(drawView, MotionEvent.ACTION_MOVE, new float[] { 50, 10 });
		touch(drawView, MotionEvent.ACTION_UP, new float[] { 50, 10 });
		assertNull(activity.drawn);
	}

	/**
	 * Each event takes the current time as both its down time and its event time; dispatch returns
	 * only after handling, so the event is recycled afterwards.
	 */
	private static void touch(View view, int action, float[] at) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, at[0], at[1], 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}
