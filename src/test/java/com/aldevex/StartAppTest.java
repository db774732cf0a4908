/*
 * Starts the app from its splash screen against the stub server and checks what the start loads
 * and opens, with helpers that other tests reuse. Brand keys travel through `brand.*` system
 * properties. They are written as a small XML file and merged into BrandConfig before an activity
 * is built, so they must be set first. Static singletons are cleared by reflection to mimic a
 * fresh process. The main looper is advanced in short steps, with real sleeps between them, until
 * the splash starts another activity, fails, or a wall-clock limit passes.
 */
package com.aldevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aldevex.activities.SplashActivity;
import com.aldevex.auth.SessionManager;
import com.aldevex.config.BrandConfig;
import com.aldevex.favorites.FavoritesManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * The start: the stub server, BaseApplication, SplashActivity (login, agent, messages, property
 * database update) and the screen it opens, whose visible texts are printed and whose window is
 * saved to target/start/&lt;Activity&gt;.png. Brand keys can be overridden for a run with
 * -Dbrand.&lt;key&gt;=&lt;value&gt; (e.g. -Dbrand.mraAppInterfaceVersion=2 for the map screens), all but
 * mraRequireAgentSubscription and mraMatrixApiSubscriptionUrl.
 *
 *   mvn -q test -Dtest=StartAppTest#start
 */
@RunWith(HttpsRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAppTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.ensureStarted();
	}

	/** As in a new process: the app-wide search service, property database, session and favourites start unset. */
	static void newProcess() {
		// The fields are found by name, so renaming any of them in BaseApplication makes this
		// reflection call fail at run time.
		for (String name : new String[] {"searchService", "propertyDatabase", "propertyDbUpdater"}) {
			ReflectionHelpers.setStaticField(BaseApplication.class, name, null);
		}
		ReflectionHelpers.setStaticField(SessionManager.class, "instance", null);
		ReflectionHelpers.setStaticField(FavoritesManager.class, "instance", null);
	}

	/**
	 * Merges -Dbrand.* values over the loaded brand configuration, typed as bool, int or string; the
	 * subscription check's keys stay as brand.xml ships them.
	 */
	static void applyBrandOverrides() throws Exception {
		StringBuilder xml = new StringBuilder("<brand>");
		for (String name : System.getProperties().stringPropertyNames()) {
			// Both subscription keys are skipped on purpose, so a run keeps the shipped
			// subscription check whatever is passed.
			if (name.startsWith("brand.") && !name.matches("brand\\.(mraRequireAgentSubscription|mraMatrixApiSubscriptionUrl)")) {
				String value = System.getProperty(name);
				// Only the whole value is tested: "false" becomes bool, "-12" becomes int, and
				// "2.5" or "12a" becomes string.
				String tag = value.matches("true|false") ? "bool" : value.matches("-?\\d+") ? "int" : "string";
				// The 6-character "brand." prefix is cut off, so -Dbrand.mraAppInterfaceVersion=2
				// writes <int name="mraAppInterfaceVersion">2</int>.
				xml.append(String.format("<%s name=\"%s\">%s</%s>", tag, name.substring(6), value, tag));
			}
		}
		BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
		// The file name matches the "brand-overrides" name passed to loadSearchConfig below; with
		// no matching properties it holds just <brand></brand>.
		try (FileWriter out = new FileWriter(new File(app.getFilesDir(), "brand-overrides.xml"))) {
			out.write(xml.append("</brand>").toString());
		}
		BrandConfig.getInstance().loadSearchConfig(app, app.getResources(), "brand-overrides");
	}

	/** Brand keys (key, value, ...) for one test, merged as applyBrandOverrides does; cleared again afterwards. */
	static void brand(String... keys) throws Exception {
		try {
			// Keys come in name/value pairs, and an odd count throws on keys[i + 1].
			for (int i = 0; i < keys.length; i += 2) System.setProperty("brand." + keys[i], keys[i + 1]);
			applyBrandOverrides();
		} finally {
			// Only the properties are cleared, which keeps them out of later runs; the values
			// already merged into BrandConfig stay for the rest of the test.
			for (int i = 0; i < keys.length; i += 2) System.clearProperty("brand." + keys[i]);
		}
	}

	/** Runs the main looper (and its clock) until the activity starts another or the time is up. */
	static Intent runUntilNextActivity(Activity activity, long millis) throws InterruptedException {
		// The deadline is wall-clock time, not looper time. Each round moves the looper clock 200
		// ms and sleeps 20 ms, so background threads can progress. Null means nothing started in
		// time.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			// Robolectric removes the intent it returns, so a later call reports only a newer
			// start; the pause test below relies on this.
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(20);
		}
		return null;
	}

	static void visibleTexts(View view, List<String> texts) {
		// isShown also checks ancestors, so text inside a hidden container is left out; the walk
		// is depth-first and keeps the view tree's order.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				visibleTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	static void show(Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		List<String> texts = new ArrayList<String>();
		visibleTexts(root, texts);
		System.out.println("SCREEN " + activity.getClass().getName());
		for (String text : texts) {
			System.out.println("  " + text);
		}
		// The size comes from the finished layout, and createBitmap throws if the decor view has
		// zero width or height.
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		// The file is named by the activity's simple name, so each run overwrites the previous
		// image of that screen.
		File png = new File("target/start/" + activity.getClass().getSimpleName() + ".png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("PNG " + png.getAbsolutePath());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		applyBrandOverrides();
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = runUntilNextActivity(splash, 60000);
		assertNotNull("the splash opened no screen", next);

		JsonObject backend = JsonParser.parseReader(new FileReader("stubs/backend.json")).getAsJsonObject();
		int[] occupied = ((BaseApplication) RuntimeEnvironment.getApplication()).getPropertyDatabase().countOccupied();
		// Each listing in the stub backend must land in the property database, counted by the
		// first element of countOccupied.
		assertEquals(backend.getAsJsonArray("listings").size(), occupied[0]);
		// An interface-version override can route the splash elsewhere, so the main menu is only
		// expected without one.
		if (System.getProperty("brand.mraAppInterfaceVersion") == null) {
			assertEquals("com.aldevex.activities.MainMenuActivity", next.getComponent().getClassName());
		}

		// The recorded intent is passed to the new activity so it receives the splash's extras.
		Activity screen = Robolectric.buildActivity(
				(Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		show(screen);
	}

	@Test
	public void pausedAfterTheUpdateTheSplashOpensOneScreen() throws Exception {
		ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
		ProgressBar progress = (ProgressBar) controller.get().findViewById(R.id.progress_bar);
		// Stops as soon as the bar reaches 100 or after 60 seconds, before the splash has moved
		// on.
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end && progress.getProgress() < 100; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		// the first launch shows the finished splash a while longer; a pause then must not start the load again
		controller.pause().resume();
		assertNotNull(runUntilNextActivity(controller.get(), 60000));
		// A second start within 15 seconds would mean the pause and resume restarted the load.
		assertNull(runUntilNextActivity(controller.get(), 15000));
	}

	@Test
	public void failingUpdateShowsItsMessageOnTheSplash() throws Exception {
		// A short code the stub server does not know makes the database update fail. The splash
		// must then stay, keep its text visible, show the error message and start no screen.
		BrandConfig.getInstance().putString("mraCustomerShortCode", "nobody");
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		TextView progress = (TextView) splash.findViewById(R.id.progress_text);
		String expected = splash.getString(R.string.db_update_error_message);
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
				&& !expected.equals(progress.getText().toString()); Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
		assertEquals(expected, progress.getText().toString());
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertTrue(progress.isShown());
	}
}
