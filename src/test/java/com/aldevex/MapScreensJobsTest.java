package com.aldevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aldevex.activities.CommuteTimeListActivity;
import com.aldevex.activities.homespotter.RadarView;
import com.aldevex.activities.SplashActivity;
import com.aldevex.activities.UpdateDatabaseDialogActivity;
import com.aldevex.config.BrandConfig;
import com.aldevex.favorites.CommuteTimeStore;
import com.aldevex.favorites.FavoritesManager;
import com.aldevex.fragments.MraMapFragment;
import com.aldevex.activities.WebPropertyActivity;
import com.aldevex.commutehelpers.CommuteUrls;
import com.aldevex.commutehelpers.WalkScoreUrls;
import com.aldevex.maps.overlay.AnnotationItem;
import com.aldevex.maps.overlay.PolygonOverlay;
import com.aldevex.models.CommuteTime;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.IHomeAnnotation;
import com.aldevex.shadows.LenientZoomButtonsControllerShadow;
import com.aldevex.widgets.AbsPropertyDetailsView;
import com.aldevex.widgets.NavigationBar;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.FileReader;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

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
	public void freshProcess() {
		StartAppTest.newProcess();
	}

	@After
	public void clearOverrides() {
		screens.clear();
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
	private static Activity startToMap(String expected, String... keys) throws Exception {
		for (int i = 0; i < keys.length; i += 2) System.setProperty("brand." + keys[i], keys[i + 1]);
		StartAppTest.applyBrandOverrides();
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = StartAppTest.runUntilNextActivity(splash, 60000);
		assertNotNull("the splash opened no screen", next);
		assertEquals("com.aldevex.activities." + expected, next.getComponent().getClassName());
		return showsListings(open(next));
	}

	/** Waits for the map's "N properties found" and checks that its markers are that many listings of the data set. */
	private static Activity showsListings(Activity map) throws Exception {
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
		Activity map = startToMap("PropertyMapMayflowerActivity", "mraAppInterfaceVersion", "2");
		// a fix is given and the map moved away to Saint Paul; the navigation bar's search icon opens the search,
		// whose Current Location and Search bring the listings around the fix
		SearchJobsTest.locate(44.9106, -93.331663);
		mapView(map.getWindow().getDecorView()).getController().setCenter(new GeoPoint(44.9376, -93.1677));
		waitFor(() -> {
			frame(map);
			return SearchJobsTest.listings(SearchJobsTest.markers(map)).stream().anyMatch(l -> "6401254".equals(l.getMlsNumber()));
		});
		assertTrue(map.findViewById(R.id.nav_search).isShown());
		map.findViewById(R.id.nav_search).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View search = map.findViewById(R.id.right_fragment_container);
		search.findViewById(R.id.current_location_button).performClick();
		search.findViewById(R.id.btn_search).performClick();
		waitFor(() -> {
			frame(map);
			return SearchJobsTest.listings(SearchJobsTest.markers(map)).stream().anyMatch(l -> "6401219".equals(l.getMlsNumber()));
		});
		for (IHomeAnnotation listing : SearchJobsTest.listings(SearchJobsTest.markers(map))) {
			assertTrue(listing.getAddress(), Math.abs(listing.getCoordinate().getLongitude() + 93.3317) < 0.1);
		}
		showsListings(recreate(map));
	}

	/** Zoomed out, cluster markers of one colour keep their own counts. */
	@Test
	public void mapEnhanced() throws Exception {
		Activity map = startToMap("PropertyMapEnhancedActivity", "mraAppInterfaceVersion", "2", "mraEnableZoomLevelEnhancements", "true");
		MraMapFragment fragment = ReflectionHelpers.getField(map, "mapFragment");
		List<HomeAnnotation> clusters = new ArrayList<HomeAnnotation>();
		for (int count = 2; count <= 3; count++) {
			HomeAnnotation cluster = new HomeAnnotation();
			for (int i = 0; i < count; i++) cluster.addSubAnnotation(new HomeAnnotation());
			fragment.addHomeAnnotation(44.9, -93.3, cluster, Color.BLUE, false, false, true);
			clusters.add(cluster);
		}
		fragment.showAnnotations();
		Set<Drawable> icons = new HashSet<Drawable>();
		for (Overlay overlay : mapView(map.getWindow().getDecorView()).getOverlays()) {
			if (overlay instanceof ItemizedOverlay) {
				for (int i = 0; i < ((ItemizedOverlay<?>) overlay).size(); i++) {
					AnnotationItem marker = (AnnotationItem) ((ItemizedOverlay<?>) overlay).getItem(i);
					if (clusters.contains(marker.getData())) icons.add(marker.getMarker(0));
				}
			}
		}
		assertEquals(2, icons.size());
	}

	/** The list's MLS picker offers the MLSs with listings in view; picking the other one makes it current. */
	@Test
	public void mapMlsSwitcher() throws Exception {
		FragmentActivity map = (FragmentActivity) startToMap("PropertyMapMlsSwitcherActivity", "mraAppInterfaceVersion", "2", "mraMlsSwitchingEnabled", "true");
		map.findViewById(R.id.btn_list).performClick();
		View picker = map.getWindow().getDecorView().findViewWithTag(NavigationBar.NavBarButtonType.SwitchMls);
		assertTrue(picker.isShown());
		picker.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ((DialogFragment) map.getSupportFragmentManager().findFragmentByTag("OptionSelectDialogFragment")).getDialog();
		ListView options = (ListView) dialog.findViewById(R.id.option_list);
		List<String> rows = new ArrayList<String>();
		StartAppTest.visibleTexts(options, rows);
		assertEquals(Arrays.asList("Northstar MLS", "St. Croix Valley MLS"), Arrays.asList(rows.get(0), rows.get(2)));
		options.performItemClick(options.getChildAt(1), 1, 1);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		List<String> texts = new ArrayList<String>();
		StartAppTest.visibleTexts(map.getWindow().getDecorView(), texts);
		assertTrue(texts.toString(), texts.contains("St. Croix Valley MLS"));
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp-mdpi")
	public void mapTablet() throws Exception {
		Activity map = startToMap("PropertyMapActivity");
		// the shared tablet layout's interface-2 menu and the agents' My Listings do not show on interface 1
		assertFalse(map.findViewById(R.id.navigation_menu).isShown() || map.findViewById(R.id.btn_my_listings).isShown());
		// the search bar's clear button empties what the user typed into the opened search
		map.findViewById(R.id.btn_tablet_search).performClick();
		EditText search = (EditText) map.findViewById(R.id.location_search_edit_field);
		search.setText("Edina");
		map.findViewById(R.id.search_text_clear_button).performClick();
		assertEquals("", search.getText().toString());
		showsListings(recreate(map));
		// the screen made again tells of a refused favourite once, and its destroyed self not at all
		ConsumerJobsTest.prefs().edit().putBoolean("loggedIn", true).commit();
		FavoritesManager.getInstance().addFavorite(1, "6401219");
		int toasts = ShadowToast.shownToastCount();
		FavoritesManager.getInstance().addFavorite(1, "6401219");
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		ConsumerJobsTest.settle();
	}

	/** On a tablet, the search bar's MLS picker names the current MLS and switches to the other; a tapped marker selects its row. */
	@Test
	@Config(qualifiers = "w800dp-h1280dp-mdpi")
	public void mapMlsSwitcherTablet() throws Exception {
		Activity map = startToMap("PropertyMapMlsSwitcherActivity", "mraAppInterfaceVersion", "2", "mraMlsSwitchingEnabled", "true");
		TextView current = (TextView) map.findViewById(R.id.btn_mls_picker_text);
		assertTrue(current.isShown());
		assertEquals("Northstar MLS", current.getText().toString());
		waitFor(() -> map.findViewById(R.id.btn_tablet_mls_picker).performClick() && ShadowPopupMenu.getLatestPopupMenu().getMenu().size() > 1);	// once both MLSs' results are in
		PopupMenu picker = ShadowPopupMenu.getLatestPopupMenu();
		assertEquals("St. Croix Valley MLS", picker.getMenu().getItem(1).getTitle().toString());
		shadowOf(picker).getOnMenuItemClickListener().onMenuItemClick(picker.getMenu().getItem(1));
		assertEquals("St. Croix Valley MLS", current.getText().toString());
		// with the list pane open, a tapped marker of this MLS selects its own row of the sorted list
		map.findViewById(R.id.slider_handle).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		IHomeAnnotation tapped = SearchJobsTest.markers(map).stream().filter(m -> m.getMlsNumber().equals("2200424")).findFirst().get();
		SearchJobsTest.tapMarker(map, tapped);
		IHomeAnnotation selected = ReflectionHelpers.getField(ReflectionHelpers.getField(map, "listFragment"), "selectedAnnotation");
		assertEquals(tapped.getMlsNumber(), selected.getMlsNumber());
	}

	/** Clicks Touch Base on the details view: the Touch Base page opens in a dialog for its listing and the member. */
	private static void touchBase(FragmentActivity screen, AbsPropertyDetailsView details) throws Exception {
		IHomeAnnotation listing = details.getAnnotation();
		View button = details.findViewById(R.id.btn_touch_base);
		assertTrue(button.isShown());
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		WebView web = (WebView) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("touchBase")).getDialog().findViewById(R.id.web_view);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals(BrandConfig.getInstance().getString("mraTouchbaseUrl") + "?mls=" + listing.getMlsNumber() + "&agentusername=molsen", url);
		assertTrue(web.isShown());
		screen.getSupportFragmentManager().popBackStackImmediate();
	}

	/**
	 * A signed-in member opens Touch Base for a listing from the interface-2 tablet details panel,
	 * and from the HomeSpotter card of the listing the tablet points at.
	 */
	@Test
	@Config(qualifiers = "w800dp-h1280dp-mdpi")
	public void touchBaseOnATablet() throws Exception {
		AgentJobsTest.agentMenu();
		FragmentActivity map = (FragmentActivity) startToMap("PropertyMapMayflowerActivity", "mraAppInterfaceVersion", "2");
		AdapterView<?> list = (AdapterView<?>) map.findViewById(R.id.property_list_horizontal);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		for (int tap = 0; tap < 2; tap++) {	// the first tap selects the listing, the second opens its details
			list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
			shadowOf(Looper.getMainLooper()).idle();
		}
		AbsPropertyDetailsView panel = (AbsPropertyDetailsView) map.findViewById(R.id.property_overlay);
		assertEquals(((IHomeAnnotation) list.getAdapter().getItem(0)).getMlsNumber(), panel.getAnnotation().getMlsNumber());
		touchBase(map, panel);

		// the navigation menu's Contact opens the contact pane with its buttons: Contact Us shows the form beside them,
		// Book a Showing its page; My Account shows the account view
		View pane = map.findViewById(R.id.contact_fragment);
		map.findViewById(R.id.btn_nav_menu_contact).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(pane.isShown() && pane.findViewById(R.id.btn_book_a_showing).isShown());
		pane.findViewById(R.id.btn_contact_us).performClick();
		onScreen(pane.findViewById(R.id.contact_form));
		pane.findViewById(R.id.btn_book_a_showing).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		WebView page = SearchJobsTest.find(pane, WebView.class, v -> true);
		onScreen((View) page.getParent());	// Robolectric gives a WebView no bounds: its page's layout shows
		assertEquals(BrandConfig.getInstance().getString("mraBookAShowingUrl") + "?agentusername=molsen", shadowOf(page).getLastLoadedUrl());
		map.findViewById(R.id.btn_nav_menu_account).performClick();
		View account = onScreen(pane.findViewById(R.id.account_info));
		assertTrue(SearchJobsTest.texts(account).toString(), SearchJobsTest.texts(account).contains(map.getString(R.string.register)));
		assertFalse(account.findViewById(R.id.logout).isShown());
		map.findViewById(R.id.btn_nav_menu_map).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// HomeSpotter: standing south of 228 Chicago Ave, the tablet upright, facing north
		SensorManager sensors = (SensorManager) map.getSystemService(Context.SENSOR_SERVICE);
		Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD), gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(compass);
		shadowOf(sensors).addSensor(gravity);
		SearchJobsTest.locate(44.9106, -93.331663);
		map.findViewById(R.id.btn_nav_menu_homespotter).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AbsPropertyDetailsView card = (AbsPropertyDetailsView) map.findViewById(R.id.homespotter_property_overlay);
		View radar = SearchJobsTest.find(map.getWindow().getDecorView(), RadarView.class, v -> true);
		waitFor(() -> {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravity).setValues(new float[] {0, 9.81f, 0}).build());
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(compass).setValues(new float[] {0, -45, -18}).build());
			frame(map);
			for (int y = 0; y < radar.getHeight() && card.getAnnotation() == null; y += 20) {
				for (int x = 0; x < radar.getWidth() && card.getAnnotation() == null; x += 20) {
					SearchJobsTest.touch(radar, MotionEvent.ACTION_DOWN, x, y);
				}
			}
			return card.getAnnotation() != null;
		});
		touchBase(map, card);

		// a consumer signs in from the account view: it shows the name, not Log In
		map.findViewById(R.id.btn_nav_menu_account).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		account.findViewById(R.id.login).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ConsumerJobsTest.signIn(ShadowDialog.getLatestDialog().getWindow(), "sam@example.com", "northloop");
		map.findViewById(R.id.btn_nav_menu_account).performClick();
		assertEquals("Sam Novak", ((TextView) onScreen(account.findViewById(R.id.user_name))).getText().toString());
		assertFalse(account.findViewById(R.id.login).isShown());
		map.findViewById(R.id.btn_nav_menu_map).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		showsListings(recreate(map));	// the screen saves its state and is created again (as on rotation): it shows the listings again
	}

	/** Lays the window out; the view shows, has a height and lies within the window. */
	static View onScreen(View view) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		int[] at = new int[2];
		view.getLocationInWindow(at);
		assertTrue(view + " at y " + at[1] + ", " + view.getHeight() + " px high", view.isShown() && view.getHeight() > 0 && at[1] + view.getHeight() <= view.getRootView().getHeight());
		return view;
	}

	/** Runs the main looper until the condition holds (background work finishes) or 30 s pass. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && !done.getAsBoolean(); Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	private static final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<Activity, ActivityController<? extends Activity>>();

	/** Opens the screen the Intent names, as the system would: created, started and resumed. */
	@SuppressWarnings("unchecked")
	private static Activity open(Intent intent) throws Exception {
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(
				(Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
		screens.put(screen.get(), screen);
		return screen.get();
	}

	/** The screen saves its state and is created again from it, as on rotation. */
	private static Activity recreate(Activity screen) {
		ActivityController<? extends Activity> controller = screens.remove(screen).recreate();
		screens.put(controller.get(), controller);
		return controller.get();
	}

	/** Clicks the view; the screen it starts for a result opens over this one, which stops. */
	private static IntentForResult startFor(Activity from, int viewId) {
		from.findViewById(viewId).performClick();
		IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertNotNull("the click started nothing", started);
		screens.get(from).pause().stop();
		return started;
	}

	/** The finished screen closes; the one that started it comes back with its result. */
	private static void returnResult(Activity to, IntentForResult started, Activity finished) {
		assertTrue(finished.isFinishing());
		screens.remove(finished).pause().stop().destroy();
		screens.get(to).restart();
		shadowOf(to).receiveResult(started.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		screens.get(to).resume();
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

	/** Whether the first commute area drawn has the points ({lat, lng} each) of the service's answer. */
	private static boolean drawn(Activity map, List<double[]> answer) {
		try {
			List<GeoPoint[]> rings = commuteAreas(map).get("0");
			if (rings == null || rings.get(0).length != answer.size()) return false;
			for (int i = 0; i < answer.size(); i++) {
				GeoPoint p = rings.get(0)[i];
				if (Math.abs(p.getLatitude() - answer.get(i)[0]) > 1e-5 || Math.abs(p.getLongitude() - answer.get(i)[1]) > 1e-5) return false;
			}
			return true;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The stub's answer to the same request the app makes. */
	private static String answer(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** An INRIX token, its '|' escaped as the app's token parser does. */
	private static String inrixToken() throws Exception {
		return answer(CommuteUrls.buildTokenUrl("test", "test")).replaceAll("(?s).*<AuthToken[^>]*>([^<]+)</AuthToken>.*", "$1").replace("|", "%7C");
	}

	/** The minutes of the stub's INRIX route answer. */
	private static String routeMinutes(String url) throws Exception {
		return answer(url).replaceAll("(?s).*travelTimeMinutes=\"(\\d+)\".*", "$1");
	}

	/**
	 * From the map's Commute button: adds the destination (geocoded by the stub's Google geocoder),
	 * picks the mode, sets 30 minutes and applies; returns to the map.
	 */
	private static void addCommute(Activity map, String address, String name, int modeButton) throws Exception {
		IntentForResult toList = startFor(map, R.id.btn_commute_time);
		Activity list = open(toList.intent);
		assertEquals(CommuteTimeListActivity.class, list.getClass());

		IntentForResult toAdd = startFor(list, R.id.btn_commute_add);
		Activity add = open(toAdd.intent);
		((EditText) add.findViewById(R.id.commute_address)).setText(address);
		((EditText) add.findViewById(R.id.commute_name)).setText(name);
		add.findViewById(R.id.btn_commute_save).performClick();
		waitFor(add::isFinishing);
		returnResult(list, toAdd, add);

		IntentForResult toDetails = shadowOf(list).getNextStartedActivityForResult();
		screens.get(list).pause().stop();
		Activity details = open(toDetails.intent);
		assertEquals(name, ((TextView) details.findViewById(R.id.lbl_commute_name)).getText().toString());
		details.findViewById(modeButton).performClick();
		for (int i = 0; i < 3; i++) details.findViewById(R.id.btn_plus).performClick();
		assertEquals("30 m", ((TextView) details.findViewById(R.id.commute_time_duration)).getText().toString());
		details.findViewById(R.id.btn_commute_save).performClick();
		returnResult(list, toDetails, details);
		List<String> rows = new ArrayList<String>();
		StartAppTest.visibleTexts(list.getWindow().getDecorView(), rows);
		assertTrue(rows.toString(), rows.contains(name));

		list.findViewById(R.id.btn_commute_apply).performClick();
		returnResult(map, toList, list);
	}

	/**
	 * A destination with 30 minutes by car arriving 08:15: the map draws the area INRIX answers
	 * for that time, and a listing's page shows the drive time INRIX answers for the route.
	 */
	@Test
	public void commuteTimes() throws Exception {
		Activity map = startToMap("PropertyMapMayflowerActivity", "mraAppInterfaceVersion", "2");
		addCommute(map, "800 Nicollet Mall, Minneapolis, MN", "Work", R.id.btn_commute_type_drive);
		// the area of the entry as first saved (15 minutes) may show first; then the one of 30 minutes
		CommuteTime work = new CommuteTimeStore(map.getSharedPreferences("APP_PREFS", 0)).getCommuteTime(0);
		String[] pos = answer(CommuteUrls.buildPolygonUrl(inrixToken(), CommuteUrls.createTimeParams(work)))
				.replaceAll("(?s).*<posList>(.*)</posList>.*", "$1").split(" ");
		List<double[]> area = new ArrayList<double[]>();
		for (int i = 0; i < pos.length; i += 2) area.add(new double[] {Double.parseDouble(pos[i]), Double.parseDouble(pos[i + 1])});
		waitFor(() -> drawn(map, area));
		assertTrue(drawn(map, area));

		// a listing's page then shows the drive time to Work (INRIX route)
		IHomeAnnotation listing = null;
		for (Overlay overlay : mapView(map.getWindow().getDecorView()).getOverlays()) {
			if (overlay instanceof ItemizedOverlay && ((ItemizedOverlay<?>) overlay).size() > 0) {
				listing = (IHomeAnnotation) ((AnnotationItem) ((ItemizedOverlay<?>) overlay).getItem(0)).getData();
			}
		}
		String route = CommuteUrls.buildRouteUrl(inrixToken(),
				CommuteUrls.createRouteParams(work, listing.getCoordinate().getLatitude(), listing.getCoordinate().getLongitude()));
		String before = routeMinutes(route);
		Activity page = open(new Intent(map, WebPropertyActivity.class).putExtra("com.aldevex.URL", listing.getUrl())
				.putExtra("com.aldevex.ANNOTATION", (Parcelable) listing));
		WebView web = (WebView) page.findViewById(R.id.web_view);
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		waitFor(() -> shadowOf(web).getLastLoadedUrl().contains("traveltime"));
		String script = shadowOf(web).getLastLoadedUrl();
		Matcher shown = Pattern.compile("inrixtraveltime_values_1'\\)\\.innerHTML = '.*Work.*<span>(\\d+) min arriving at").matcher(script);
		assertTrue(script, shown.find());
		// INRIX's answer follows the traffic of the hour: the app asked between these two requests
		assertTrue(shown.group(1), Arrays.asList(before, routeMinutes(route)).contains(shown.group(1)));
	}

	/** Modes other than driving go to Walk Score: the map draws the area it answers for 30 minutes on foot. */
	@Test
	public void walkingCommuteAreaComesFromWalkScore() throws Exception {
		Activity map = startToMap("PropertyMapMayflowerActivity", "mraAppInterfaceVersion", "2");
		addCommute(map, "800 Nicollet Mall, Minneapolis, MN", "Office", R.id.btn_commute_type_walk);
		CommuteTime office = new CommuteTimeStore(map.getSharedPreferences("APP_PREFS", 0)).getCommuteTime(0);
		List<double[]> area = new ArrayList<double[]>();
		for (JsonElement p : JsonParser.parseString(answer(WalkScoreUrls.buildPolygonUrl(WalkScoreUrls.createTimeParams(office), "test")))
				.getAsJsonObject().getAsJsonObject("response").getAsJsonObject("geometry").getAsJsonArray("coordinates").get(0).getAsJsonArray().get(0).getAsJsonArray()) {
			area.add(new double[] {p.getAsJsonArray().get(1).getAsDouble(), p.getAsJsonArray().get(0).getAsDouble()});
		}
		waitFor(() -> drawn(map, area));
		assertTrue(drawn(map, area));
	}

	/** A destination the geocoder cannot place is not stored: the add screen says so and stays open. */
	@Test
	public void commuteDestinationNotFoundIsNotSaved() throws Exception {
		Activity list = open(new Intent(RuntimeEnvironment.getApplication(), CommuteTimeListActivity.class));
		Activity add = open(startFor(list, R.id.btn_commute_add).intent);
		((EditText) add.findViewById(R.id.commute_address)).setText("1 Nowhere Rd, Atlantis");
		((EditText) add.findViewById(R.id.commute_name)).setText("Gym");
		add.findViewById(R.id.btn_commute_save).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		List<String> texts = new ArrayList<String>();
		StartAppTest.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
		assertTrue(texts.toString(), texts.contains("Destination could not be resolved to a location, please check the entry."));
		assertFalse(add.isFinishing());
		assertEquals(0, new CommuteTimeStore(add.getSharedPreferences("APP_PREFS", 0)).getCount());
	}

	/** The update screen fills the local property database from the data set, its bar running to 100 %, and closes; a failed update shows its message. */
	@Test
	public void updateDatabaseScreen() throws Exception {
		BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
		assertEquals(0, app.getPropertyDatabase().countOccupied()[0]);
		Activity screen = open(new Intent(app, UpdateDatabaseDialogActivity.class));
		assertEquals(screen.getString(R.string.updating_listings), screen.getTitle().toString());
		ProgressBar bar = (ProgressBar) screen.findViewById(R.id.progress_bar);
		waitFor(() -> bar.getProgress() == 100);
		assertEquals(100, bar.getProgress());
		int listings = JsonParser.parseReader(new FileReader("stubs/backend.json")).getAsJsonObject().getAsJsonArray("listings").size();
		assertEquals(listings, app.getPropertyDatabase().countOccupied()[0]);
		assertTrue(screen.isFinishing());

		// a failed update says so, and OK closes the screen
		BrandConfig.getInstance().putString("mraCustomerShortCode", "nobody");
		Activity failing = open(new Intent(app, UpdateDatabaseDialogActivity.class));
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(failing.getString(R.string.db_update_error_message), shadowOf(error).getMessage().toString());
		error.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(failing.isFinishing());
	}
}
