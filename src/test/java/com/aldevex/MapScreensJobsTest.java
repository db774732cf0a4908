package com.aldevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.aldevex.activities.CommuteTimeListActivity;
import com.aldevex.activities.SplashActivity;
import com.aldevex.maps.overlay.AnnotationItem;
import com.aldevex.maps.overlay.PolygonOverlay;
import com.aldevex.search.IHomeAnnotation;
import com.aldevex.shadows.LenientZoomButtonsControllerShadow;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.FileReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import stubserver.StubServer;

/**
 * Map screens the start opens with interface 2 (and on a tablet), commute times, and the property
 * database update screen, each against the stub server.
 */
@RunWith(HttpsRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = LenientZoomButtonsControllerShadow.class)
public class MapScreensJobsTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.ensureStarted();
	}

	/** Each test is a new process: the app-wide search service and property database start unset. */
	@Before
	public void freshProcess() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		for (String name : new String[] {"searchService", "propertyDatabase", "propertyDbUpdater"}) {
			Field field = BaseApplication.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	@After
	public void clearOverrides() {
		for (String name : System.getProperties().stringPropertyNames()) {
			if (name.startsWith("brand.")) System.clearProperty(name);
		}
	}

	/** Draws the window as the display would; the map notices its moves while drawing. */
	private static void frame(Activity screen) {
		View root = screen.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
	}

	private static MapView mapView(View view) {
		if (view instanceof MapView) return (MapView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				MapView found = mapView(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * Runs the start with the given brand keys, opens the map screen it starts and waits for its
	 * "N properties found"; checks that the markers are listings of the stub's data set (which
	 * the start loaded into the local database) and returns the screen.
	 */
	@SuppressWarnings("unchecked")
	private static Activity startToMap(String expected, String... keys) throws Exception {
		for (int i = 0; i < keys.length; i += 2) System.setProperty("brand." + keys[i], keys[i + 1]);
		StartAppTest.applyBrandOverrides();
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = StartAppTest.runUntilNextActivity(splash, 60000);
		assertNotNull("the splash opened no screen", next);
		assertEquals("com.aldevex.activities." + expected, next.getComponent().getClassName());
		Activity map = Robolectric.buildActivity(
				(Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
		String suffix = " " + map.getString(R.string.properties_found), count = null;
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && count == null; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			frame(map);
			List<String> texts = new ArrayList<String>();
			StartAppTest.visibleTexts(map.getWindow().getDecorView(), texts);
			for (String text : texts) {
				if (text.endsWith(suffix)) count = text;
			}
		}
		assertNotNull("no listings shown", count);

		JsonArray listings = JsonParser.parseReader(new FileReader("stubs/backend.json")).getAsJsonObject().getAsJsonArray("listings");
		List<String> addresses = new ArrayList<String>();
		for (JsonElement l : listings) addresses.add(l.getAsJsonObject().get("address").getAsString());
		Set<String> shown = new HashSet<String>();
		for (Overlay overlay : mapView(map.getWindow().getDecorView()).getOverlays()) {
			if (overlay instanceof ItemizedOverlay) {
				for (int i = 0; i < ((ItemizedOverlay<?>) overlay).size(); i++) {
					shown.add(((IHomeAnnotation) ((AnnotationItem) ((ItemizedOverlay<?>) overlay).getItem(i)).getData()).getAddress());
				}
			}
		}
		assertEquals(count, Integer.parseInt(count.substring(0, count.length() - suffix.length())), shown.size());
		assertTrue(shown.size() > 0);
		assertTrue(shown + " not all in " + addresses, addresses.containsAll(shown));
		return map;
	}

	@Test
	public void mapMayflower() throws Exception {
		startToMap("PropertyMapMayflowerActivity", "mraAppInterfaceVersion", "2");
	}

	@Test
	public void mapEnhanced() throws Exception {
		startToMap("PropertyMapEnhancedActivity", "mraAppInterfaceVersion", "2", "mraEnableZoomLevelEnhancements", "true");
	}

	@Test
	public void mapMlsSwitcher() throws Exception {
		startToMap("PropertyMapMlsSwitcherActivity", "mraAppInterfaceVersion", "2", "mraMlsSwitchingEnabled", "true");
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp-mdpi")
	public void mapTablet() throws Exception {
		startToMap("PropertyMapActivity");
	}

	/** Runs the main looper until the condition holds (background work finishes) or 30 s pass. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && !done.getAsBoolean(); Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	@SuppressWarnings("unchecked")
	private static Activity open(Intent intent) throws Exception {
		return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
	}

	/** Hands the finished screen's result back to the screen that started it. */
	private static void returnResult(Activity from, IntentForResult started, Activity finished) {
		assertTrue(finished.isFinishing());
		shadowOf(from).receiveResult(started.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The rings of the commute-time areas drawn on the map, by commute slot. */
	@SuppressWarnings("unchecked")
	private static Map<String, List<GeoPoint[]>> commuteAreas(Activity map) throws Exception {
		Map<String, List<GeoPoint[]>> areas = new HashMap<String, List<GeoPoint[]>>();
		for (Overlay overlay : mapView(map.getWindow().getDecorView()).getOverlays()) {
			if (overlay instanceof PolygonOverlay) {
				Field byKey = PolygonOverlay.class.getDeclaredField("entriesByKey");
				byKey.setAccessible(true);
				for (Map.Entry<String, Object> e : ((Map<String, Object>) byKey.get(overlay)).entrySet()) {
					Field rings = e.getValue().getClass().getDeclaredField("rings");
					rings.setAccessible(true);
					areas.put(e.getKey(), (List<GeoPoint[]>) rings.get(e.getValue()));
				}
			}
		}
		return areas;
	}

	/**
	 * J14: from the map's Commute button, add a destination (geocoded), set 30 minutes by car
	 * arriving 08:15 and apply; the map shows the area reachable in that time (INRIX drive-time
	 * polygon: 12.5 km around the destination at rush-hour speed).
	 */
	@Test
	public void j14CommuteTimes() throws Exception {
		Activity map = startToMap("PropertyMapMayflowerActivity", "mraAppInterfaceVersion", "2");
		map.findViewById(R.id.btn_commute_time).performClick();
		IntentForResult toList = shadowOf(map).getNextStartedActivityForResult();
		Activity list = open(toList.intent);
		assertEquals(CommuteTimeListActivity.class, list.getClass());

		list.findViewById(R.id.btn_commute_add).performClick();
		IntentForResult toAdd = shadowOf(list).getNextStartedActivityForResult();
		Activity add = open(toAdd.intent);
		((EditText) add.findViewById(R.id.commute_address)).setText("800 Nicollet Mall, Minneapolis, MN");
		((EditText) add.findViewById(R.id.commute_name)).setText("Work");
		add.findViewById(R.id.btn_commute_save).performClick();
		waitFor(add::isFinishing);
		returnResult(list, toAdd, add);

		IntentForResult toDetails = shadowOf(list).getNextStartedActivityForResult();
		Activity details = open(toDetails.intent);
		assertEquals("Work", ((TextView) details.findViewById(R.id.lbl_commute_name)).getText().toString());
		details.findViewById(R.id.btn_commute_type_drive).performClick();
		for (int i = 0; i < 3; i++) details.findViewById(R.id.btn_plus).performClick();
		assertEquals("30 m", ((TextView) details.findViewById(R.id.commute_time_duration)).getText().toString());
		details.findViewById(R.id.btn_commute_save).performClick();
		returnResult(list, toDetails, details);
		List<String> rows = new ArrayList<String>();
		StartAppTest.visibleTexts(list.getWindow().getDecorView(), rows);
		assertTrue(rows.toString(), rows.contains("Work"));

		list.findViewById(R.id.btn_commute_apply).performClick();
		returnResult(map, toList, list);
		waitFor(() -> {
			try {
				return commuteAreas(map).containsKey("0");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		List<GeoPoint[]> rings = commuteAreas(map).get("0");
		assertNotNull("no commute area drawn", rings);
		GeoPoint work = new GeoPoint(44.976, -93.272);
		for (GeoPoint p : rings.get(0)) {
			assertEquals(12500, work.distanceTo(p), 150);
		}
	}
}
