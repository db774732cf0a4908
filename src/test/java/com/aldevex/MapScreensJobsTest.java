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

import com.aldevex.activities.SplashActivity;
import com.aldevex.shadows.LenientZoomButtonsControllerShadow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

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
		org.robolectric.shadows.ShadowLog.stream = System.out;
	}

	@After
	public void clearOverrides() {
		for (String name : System.getProperties().stringPropertyNames()) {
			if (name.startsWith("brand.")) System.clearProperty(name);
		}
	}

	/** Runs the start with the given brand keys and opens the map screen it starts; returns that screen. */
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
		String count = null;
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && count == null; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			View root = map.getWindow().getDecorView();
			root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
			List<String> texts = new ArrayList<String>();
			StartAppTest.visibleTexts(map.getWindow().getDecorView(), texts);
			for (String text : texts) {
				if (text.endsWith(map.getString(R.string.properties_found))) count = text;
			}
		}
		if (count == null) {
			StartAppTest.show(map);
			for (String f : new String[] {"annotations", "mapLocationInitialized", "filterCriteria", "mapFragment", "resumed", "lastSearchTime", "lastZoomLevel", "mapCenterCoordinate"}) {
				java.lang.reflect.Field fl = com.aldevex.activities.PropertyMapActivity.class.getDeclaredField(f);
				fl.setAccessible(true);
				System.out.println("DBG " + f + " = " + fl.get(map));
			}
			java.lang.reflect.Field mff = com.aldevex.activities.PropertyMapActivity.class.getDeclaredField("mapFragment");
			mff.setAccessible(true);
			com.aldevex.fragments.MraMapFragment mf = (com.aldevex.fragments.MraMapFragment) mff.get(map);
			com.aldevex.search.PropertySearchManager sm = ((BaseApplication) map.getApplication()).getSearchService();
			java.lang.reflect.Field ct = sm.getClass().getDeclaredField("currentTask");
			ct.setAccessible(true);
			Object task = ct.get(sm);
			System.out.println("DBG task " + task + " " + (task == null ? "" : ((android.os.AsyncTask) task).getStatus() + " cancelled " + ((android.os.AsyncTask) task).isCancelled()));
			if (task != null) for (String f : new String[] {"lastError", "tooManyResults"}) {
				java.lang.reflect.Field fl = com.aldevex.search.PropertyDatabaseSearchTask.class.getDeclaredField(f);
				fl.setAccessible(true);
				System.out.println("DBG " + f + " = " + fl.get(task));
				if (fl.get(task) instanceof Throwable) ((Throwable) fl.get(task)).printStackTrace(System.out);
			}
			java.lang.reflect.Field lf = sm.getClass().getDeclaredField("listener");
			lf.setAccessible(true);
			System.out.println("DBG listener " + lf.get(sm) + " map " + map + " app " + (map.getApplication() == BaseApplication.getInstance()));
			System.out.println("DBG toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
			System.out.println("DBG region " + mf.getVisibleRegion() + " added " + mf.isAdded() + " view " + mf.getView());
		}
		assertNotNull("no listings shown", count);
		assertTrue(count, Integer.parseInt(count.split(" ")[0]) > 0);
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
}
