package com.aldevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.aldevex.activities.MainMenuActivity;
import com.aldevex.activities.SplashActivity;
import com.aldevex.shadows.LenientZoomButtonsControllerShadow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/**
 * The search jobs of a phone with interface 1: from the main menu the start opened (its property
 * database filled from the stub server) to the map, list, criteria, details, photos and tools.
 */
@RunWith(HttpsRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = LenientZoomButtonsControllerShadow.class)
public class SearchJobsTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.ensureStarted();
		org.robolectric.shadows.ShadowLog.stream = System.out;
	}

	/** Runs the main looper until the condition holds (background work finishes) or 30 s pass. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && !done.getAsBoolean(); Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The start: the splash updates the property database and opens the main menu. */
	static Activity mainMenu() throws Exception {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = StartAppTest.runUntilNextActivity(splash, 60000);
		assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
		return open(next);
	}

	@SuppressWarnings("unchecked")
	static Activity open(Intent intent) throws Exception {
		Activity screen = Robolectric.buildActivity(
				(Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	/** Clicks the view and opens the screen it starts. */
	static Activity click(Activity from, int viewId) throws Exception {
		from.findViewById(viewId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("the click started nothing", next);
		return open(next);
	}

	/** The phone's GPS reports a position. */
	static void locate(double lat, double lng) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Draws the window as the display would; the map notices its moves while drawing. */
	static void frame(Activity screen) {
		View root = screen.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
	}

	static List<String> texts(Activity screen) {
		List<String> texts = new ArrayList<String>();
		StartAppTest.visibleTexts(screen.getWindow().getDecorView(), texts);
		return texts;
	}

	/** The "N properties found" count the map or list shows, once the search is done. */
	static int shownCount(Activity screen) throws InterruptedException {
		String suffix = " " + screen.getString(R.string.properties_found);
		String[] found = new String[1];
		waitFor(() -> {
			frame(screen);
			for (String text : texts(screen)) {
				if (text.endsWith(suffix)) found[0] = text;
			}
			return found[0] != null;
		});
		assertNotNull("no count shown: " + texts(screen), found[0]);
		return Integer.parseInt(found[0].substring(0, found[0].length() - suffix.length()));
	}

	static MapView mapView(View view) {
		if (view instanceof MapView) return (MapView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				MapView found = mapView(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	static int markers(Activity screen) {
		for (Overlay overlay : mapView(screen.getWindow().getDecorView()).getOverlays()) {
			if (overlay instanceof ItemizedOverlay) return ((ItemizedOverlay<?>) overlay).size();
		}
		return 0;
	}

	@Test
	public void J1_mapSearch() throws Exception {
		Activity map = click(mainMenu(), R.id.btn_property_map);
		locate(44.9778, -93.2650);
		int count = shownCount(map);
		assertTrue("count " + count, count > 0);
		assertTrue("markers " + markers(map), markers(map) > 0);
	}
}
