/*
 * Exercises the consumer search jobs on a 360×640 dp xhdpi phone against the stub server, driving
 * real screens through Robolectric. The helpers form a toolkit. mainMenu runs the splash to the
 * menu, and open, click and tapRow build the screen a started intent names. waitFor and settle run
 * the main looper while drawing frames, so map work and background searches complete. texts, find,
 * markers and listings read what the view tree shows. Map tests follow map(), then locate, then
 * settle, then shownCount; details() goes on from the map to its list and the first row. Tests
 * that change the default Locale or a system property restore it in a finally block.
 */
package com.aldevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.aldevex.activities.MainMenuActivity;
import com.aldevex.activities.SplashActivity;
import com.aldevex.activities.homespotter.RadarView;
import com.aldevex.apis.SearchSuggestion;
import com.aldevex.maps.overlay.AnnotationItem;
import com.aldevex.search.IHomeAnnotation;
import com.aldevex.shadows.LenientZoomButtonsControllerShadow;
import com.aldevex.widgets.WebImage;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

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
	}

	/** Runs the main looper until the condition holds (background work finishes) or 30 s pass. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Each pass advances the looper's clock by 100 ms and sleeps 20 ms of real time, so
		// background threads can post their results. The 30 s deadline is wall-clock time. The
		// loop never fails on a timeout; callers assert afterwards. The final idle runs whatever
		// the last pass posted.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && !done.getAsBoolean(); Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The start: the splash updates the property database and opens the main menu. */
	static Activity mainMenu() throws Exception {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = StartAppTest.runUntilNextActivity(splash, 60000);
		// The start must end on the main menu; any other first screen fails here before it is
		// opened.
		assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
		return open(next);
	}

	@SuppressWarnings("unchecked")
	static Activity open(Intent intent) throws Exception {
		// Loads the activity class from the intent's component name and passes the intent along,
		// so the screen's getIntent returns it. setup takes the screen through create, start and
		// resume.
		Activity screen = Robolectric.buildActivity(
				(Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	/** Clicks the view and opens the screen it starts. */
	static Activity click(Activity from, int viewId) throws Exception {
		from.findViewById(viewId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedActivity removes the intent it returns, so each click's intent can be read
		// only once.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("the click started nothing", next);
		return open(next);
	}

	/** The phone's GPS reports a position, the app's 5 s update interval after the last one. */
	static void locate(double lat, double lng) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		// The fix is stamped with the current elapsed time and wall time and given 10 m accuracy,
		// so it looks fresh and precise to the app.
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		// simulateLocation delivers the fix to the registered listeners; the idle then runs the
		// work those listeners post.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Draws the window as the display would; the map notices its moves while drawing. */
	static void frame(Activity screen) {
		View root = screen.getWindow().getDecorView();
		// Math.max(1, …) is needed because a view that has not been laid out yet has zero size,
		// and a bitmap must be at least 1×1.
		root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
	}

	/** Shows the screen for two seconds: running work and map animations finish. */
	static void settle(Activity screen) throws InterruptedException {
		long end = System.currentTimeMillis() + 2000;
		// A one-element array lets the lambda count frames across passes.
		int[] frames = {0};
		waitFor(() -> {
			frame(screen);
			return ++frames[0] > 20 && System.currentTimeMillis() > end;	// two seconds of the app's clock too, however slow the machine
		});
	}

	static List<String> texts(Activity screen) {
		return texts(screen.getWindow().getDecorView());
	}

	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// Only visible TextViews with non-empty text count. EditTexts and Buttons are TextViews
		// too, so typed text and button labels are included. A ViewGroup that is not visible is
		// skipped along with all its children.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
		}
	}

	/** The "N properties found" count the map or list shows, once the search is done. */
	static int shownCount(Activity screen) throws InterruptedException {
		// If the shown text is "42" plus a space and the properties_found string, cutting off the
		// suffix leaves "42". parseInt throws if what is left is not a plain number.
		String suffix = " " + screen.getString(R.string.properties_found);
		String[] found = new String[1];
		waitFor(() -> {
			frame(screen);
			for (String text : texts(screen)) {
				// Each frame rescans the texts, and the last match in tree order wins.
				if (text.endsWith(suffix)) found[0] = text;
			}
			return found[0] != null;
		});
		assertNotNull("no count shown: " + texts(screen), found[0]);
		return Integer.parseInt(found[0].substring(0, found[0].length() - suffix.length()));
	}

	/** The listings of the markers on the map. */
	static List<IHomeAnnotation> markers(Activity screen) {
		List<IHomeAnnotation> shown = new ArrayList<IHomeAnnotation>();
		// The first MapView in tree order is used; a screen without one throws a
		// NullPointerException.
		for (Overlay overlay : find(screen.getWindow().getDecorView(), MapView.class, v -> true).getOverlays()) {
			if (overlay instanceof ItemizedOverlay) {
				for (int i = 0; i < ((ItemizedOverlay<?>) overlay).size(); i++) {
					// Every item of every itemized overlay carries its listing as data. A cluster
					// marker yields one annotation that holds its members as sub-annotations.
					shown.add((IHomeAnnotation) ((AnnotationItem) ((ItemizedOverlay<?>) overlay).getItem(i)).getData());
				}
			}
		}
		return shown;
	}

	/** The listings of the markers, those grouped in a cluster marker one by one. */
	static List<IHomeAnnotation> listings(List<IHomeAnnotation> markers) {
		List<IHomeAnnotation> listings = new ArrayList<IHomeAnnotation>();
		for (IHomeAnnotation marker : markers) {
			// For example, one cluster of 3 plus 2 single markers yields 5 listings.
			if (marker.getSubAnnotationSize() > 0) listings.addAll(marker.getSubAnnotations());
			else listings.add(marker);
		}
		return listings;
	}

	static <T extends View> T find(View view, Class<T> type, Predicate<T> test) {
		// Depth-first in tree order, checking the view itself before its children; returns null
		// when nothing matches.
		if (type.isInstance(view) && test.test(type.cast(view))) return type.cast(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type, test);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The property list's rows, once the search has filled it. */
	static AbsListView propertyList(Activity screen) throws InterruptedException {
		AbsListView[] list = new AbsListView[1];
		// Requiring a shown list whose first item is a listing skips other lists on the screen and
		// lists still waiting for the search.
		waitFor(() -> (list[0] = find(screen.getWindow().getDecorView(), AbsListView.class, l -> l.isShown() && l.getCount() > 0
				&& l.getItemAtPosition(0) instanceof IHomeAnnotation)) != null);
		assertNotNull("no listings listed: " + texts(screen), list[0]);
		return list[0];
	}

	/** Taps the row of the list and opens the screen it starts. */
	static Activity tapRow(Activity screen, AbsListView list, int position) throws Exception {
		// Clicks a freshly built view for the row, with the id the list reports for that position.
		// The click's started intent is then opened as the next screen.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertNotNull("the row started nothing", next);
		return open(next);
	}

	static List<String> statuses(List<IHomeAnnotation> listings) {
		List<String> statuses = new ArrayList<String>();
		for (IHomeAnnotation listing : listings) statuses.add(listing.getStatus());
		return statuses;
	}

	static List<IHomeAnnotation> rows(AbsListView list) {
		List<IHomeAnnotation> rows = new ArrayList<IHomeAnnotation>();
		for (int i = 0; i < list.getCount(); i++) rows.add((IHomeAnnotation) list.getItemAtPosition(i));
		return rows;
	}

	/** The map of the main menu's "Map Search", searched around the phone's position. */
	static Activity map() throws Exception {
		return map(44.9778, -93.2650);
	}

	static Activity map(double lat, double lng) throws Exception {
		// The first settle lets the map open and draw. The GPS fix then starts a search around
		// that point, the second settle lets it run, and shownCount blocks until its result is
		// displayed.
		Activity map = click(mainMenu(), R.id.btn_property_map);
		settle(map);
		locate(lat, lng);
		settle(map);
		shownCount(map);
		return map;
	}

	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// The down time and the event time are the same, and no modifier keys are set. The event
		// is recycled once dispatched.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Taps the listing's marker on the map; returns the balloon that shows it. */
	static View tapMarker(Activity map, IHomeAnnotation listing) throws Exception {
		tapMap(map, listing.getCoordinate().getLatitude(), listing.getCoordinate().getLongitude());
		// The tap must show the balloon, and the balloon must display the listing's address.
		View balloon = map.findViewById(R.id.map_balloon);
		assertTrue("no balloon shown", balloon.isShown());
		assertTrue(texts(balloon).toString(), texts(balloon).contains(listing.getAddress()));
		return balloon;
	}

	/** Taps the map just above a place (where a marker stands). */
	static void tapMap(Activity map, double lat, double lng) {
		MapView view = find(map.getWindow().getDecorView(), MapView.class, v -> true);
		Point at = new Point(), origin = new Point();
		view.getProjection().toMapPixels(new GeoPoint(lat, lng), at);
		view.getProjection().toMapPixels(view.getProjection().fromPixels(0, 0), origin);
		// toMapPixels gives world pixel coordinates. Subtracting the world pixel of the view's
		// top-left corner turns them into view coordinates, and the tap lands 10 px up.
		touch(view, MotionEvent.ACTION_DOWN, at.x - origin.x, at.y - origin.y - 10);
		touch(view, MotionEvent.ACTION_UP, at.x - origin.x, at.y - origin.y - 10);
		// 500 ms of looper time lets the tap be recognised and the balloon appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** A listing with a marker of its own well inside the map's view. */
	static IHomeAnnotation markerOnScreen(Activity map) {
		BoundingBoxE6 box = find(map.getWindow().getDecorView(), MapView.class, v -> true).getBoundingBox();
		for (IHomeAnnotation marker : markers(map)) {
			// Coordinates are converted to millionths of a degree, truncated, to compare with the
			// E6 bounding box.
			int lat = (int) (marker.getCoordinate().getLatitude() * 1e6), lng = (int) (marker.getCoordinate().getLongitude() * 1e6);
			// Only single markers count, and each must sit more than a fifth of the span inside
			// every edge. For a 100000-E6 latitude span, that means more than 20000 below the
			// north edge and above the south edge.
			if (marker.getSubAnnotationSize() == 0 && lat < box.getLatNorthE6() - box.getLatitudeSpanE6() / 5 && lat > box.getLatSouthE6() + box.getLatitudeSpanE6() / 5
					&& lng > box.getLonWestE6() + box.getLongitudeSpanE6() / 5 && lng < box.getLonEastE6() - box.getLongitudeSpanE6() / 5) return marker;
		}
		throw new AssertionError("no marker on the screen");
	}

	/** A listing's details page, opened from the map's list. */
	static Activity details() throws Exception {
		Activity map = map();
		map.findViewById(R.id.btn_list).performClick();
		// details() always opens the first row of the list, the one with the highest price, as
		// propertyList shows.
		return tapRow(map, propertyList(map), 0);
	}

	@Test
	public void mapSearch() throws Exception {
		Activity map = map(44.93, -93.27);
		// Interface 1 hides the map_header bar.
		assertFalse("interface 2's navigation bar", map.findViewById(R.id.map_header).isShown());
		assertTrue("markers " + markers(map).size(), markers(map).size() > 0);
		assertTrue(statuses(listings(markers(map))).toString(), statuses(listings(markers(map))).stream().allMatch("Active"::equals));
		// At least one listing lies within 0.02 degrees of the first GPS fix.
		assertTrue(listings(markers(map)).stream().anyMatch(l -> Math.abs(l.getCoordinate().getLatitude() - 44.93) < 0.02
				&& Math.abs(l.getCoordinate().getLongitude() + 93.27) < 0.02));
		// a search elsewhere shows only its own markers
		locate(44.903, -93.335);
		waitFor(() -> {
			frame(map);
			return listings(markers(map)).stream().anyMatch(l -> "6401219".equals(l.getMlsNumber()));
		});
		// After the second search, the count equals the flattened markers, so no markers remain
		// from the first area.
		assertEquals(shownCount(map), listings(markers(map)).size());
	}

	/** Presses Search on the criteria screen and opens the map it starts. */
	static Activity searchFromCriteria(Activity criteria) throws Exception {
		criteria.findViewById(R.id.btn_search).performClick();
		Intent[] next = new Intent[1];
		// The map screen is started only after the search work has run, so its intent is polled
		// rather than read once.
		waitFor(() -> (next[0] = shadowOf(criteria).getNextStartedActivity()) != null);
		assertNotNull("no search started: " + texts(criteria), next[0]);
		return open(next[0]);
	}

	@Test
	public void drawAShapeSearch() throws Exception {
		Activity map = map(44.93, -93.27);
		int before = shownCount(map);
		map.findViewById(R.id.btn_map_draw_tool).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View pad = map.findViewById(R.id.polygon_draw_view);
		assertTrue(pad.isShown());
		float w = pad.getWidth(), h = pad.getHeight();
		// The drawn rectangle spans 5 % to 45 % of the pad's width and 25 % to 75 % of its height.
		// That is the left part of a map centred on longitude -93.27, so every listing inside must
		// lie west of it.
		touch(pad, MotionEvent.ACTION_DOWN, 0.05f * w, 0.25f * h);
		touch(pad, MotionEvent.ACTION_MOVE, 0.45f * w, 0.25f * h);
		touch(pad, MotionEvent.ACTION_MOVE, 0.45f * w, 0.75f * h);
		touch(pad, MotionEvent.ACTION_UP, 0.05f * w, 0.75f * h);
		shadowOf(Looper.getMainLooper()).idle();
		map.findViewById(R.id.btn_draw_tool_apply).performClick();
		settle(map);
		int inside = shownCount(map);
		// The shape must hold some listings but fewer than the whole map showed.
		assertTrue(before + " before, " + inside + " inside", inside > 0 && inside < before);
		map.findViewById(R.id.btn_draw_tool_list).performClick();
		AbsListView list = propertyList(map);
		assertEquals(inside, list.getCount());
		for (IHomeAnnotation listing : rows(list)) {
			assertTrue(listing.getAddress(), listing.getCoordinate().getLongitude() < -93.27);
		}
	}

	@Test
	public void refineSearchCriteria() throws Exception {
		Activity criteria = click(mainMenu(), R.id.btn_property_search);
		// interface 1 offers its own Current Location / Current Map buttons, not interface 0's rows
		assertTrue(texts(criteria).toString(), Collections.disjoint(texts(criteria), List.of(criteria.getString(R.string.center_map_on), "All Cities", "Last Map View")));
		// The criteria table is the list in which one of the rows, built through the adapter,
		// shows "Bedrooms".
		AbsListView table = find(criteria.getWindow().getDecorView(), AbsListView.class, l -> {
			for (int i = 0; i < l.getCount(); i++) {
				if (texts(l.getAdapter().getView(i, null, l)).contains("Bedrooms")) return true;
			}
			return false;
		});
		assertNotNull("no Bedrooms row: " + texts(criteria), table);
		for (int i = 0; i < table.getCount(); i++) {
			View row = table.getAdapter().getView(i, null, table);
			// Clicks every row that shows "Bedrooms", which opens the range picker.
			if (texts(row).contains("Bedrooms")) table.performItemClick(row, i, table.getItemIdAtPosition(i));
		}
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		Spinner min = picker.findViewById(R.id.first_range_value_spinner);
		for (int i = 0; i < min.getCount(); i++) {
			// The last minimum entry starting with "4" is the one selected.
			if (String.valueOf(min.getItemAtPosition(i)).startsWith("4")) min.setSelection(i);
		}
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The row's summary then reads "At least 4+".
		assertTrue(texts(criteria).toString(), texts(criteria).contains("At least 4+"));

		// The search runs on the current location, and the fix given after the map opens supplies
		// that location.
		criteria.findViewById(R.id.current_location_button).performClick();
		Activity map = searchFromCriteria(criteria);
		settle(map);
		locate(44.9100, -93.3320);
		waitFor(() -> {
			frame(map);
			// Waits until markers appear and every one has at least four bedrooms, because markers
			// from before the filter can still be showing.
			return !markers(map).isEmpty() && markers(map).stream().allMatch(l -> l.getBedrooms() >= 4);
		});
		assertTrue(markers(map).size() + " listings", !markers(map).isEmpty());
		for (IHomeAnnotation listing : markers(map)) assertTrue(listing.getAddress(), listing.getBedrooms() >= 4);
	}

	@Test
	public void suggestionsAndBoundarySearch() throws Exception {
		Activity criteria = click(mainMenu(), R.id.btn_property_search);
		((EditText) criteria.findViewById(R.id.location_search_edit_field)).setText("northeast");
		ListView suggestions = criteria.findViewById(R.id.search_suggestion_container);
		// Suggestions come from a background request, so the wait polls until the first item is
		// one naming the Northeast Minneapolis area.
		waitFor(() -> suggestions.getCount() > 0 && suggestions.getItemAtPosition(0) instanceof SearchSuggestion
				&& ((SearchSuggestion) suggestions.getItemAtPosition(0)).getPlainText().contains("Northeast Minneapolis"));
		assertTrue(texts(suggestions.getAdapter().getView(0, null, suggestions)).toString(),
				texts(suggestions.getAdapter().getView(0, null, suggestions)).contains("Search in Northeast Minneapolis, Minneapolis"));
		suggestions.performItemClick(suggestions.getAdapter().getView(0, null, suggestions), 0, 0);
		// Settling after the tap lets the chosen area finish loading before Search is pressed.
		settle(criteria);
		Activity map = searchFromCriteria(criteria);
		// the area holds six Active listings (6401114, 6401198, 6401240, 6401324; 2200417, 2200424 of the second MLS)
		List<String> area = List.of("6401114", "6401198", "6401240", "6401324", "2200417", "2200424");
		waitFor(() -> {
			frame(map);
			// The wait ends only when exactly the six expected listings are shown, not some of
			// them and not others besides.
			return listings(markers(map)).size() == 6 && listings(markers(map)).stream().map(IHomeAnnotation::getMlsNumber).toList().containsAll(area);
		});
		assertEquals(6, shownCount(map));
		List<IHomeAnnotation> shown = markers(map);
		assertEquals(6, listings(shown).size());
		for (IHomeAnnotation listing : shown) {
			// Every marker of the area lies north of latitude 45.003 and east of longitude
			// -93.262.
			assertTrue(listing.getAddress(), listing.getCoordinate().getLatitude() > 45.003 && listing.getCoordinate().getLongitude() > -93.262);
		}
	}

	@Test
	public void goToAnAddress() throws Exception {
		Activity criteria = click(mainMenu(), R.id.btn_property_search);
		((EditText) criteria.findViewById(R.id.location_search_edit_field)).setText("3001 Minnehaha Pkwy, Saint Paul");
		Activity map = searchFromCriteria(criteria);
		waitFor(() -> {
			frame(map);
			return listings(markers(map)).stream().anyMatch(l -> "6401254".equals(l.getMlsNumber()));
		});
		// The typed address is geocoded, and the map must show the listing at that address.
		assertTrue(listings(markers(map)).stream().anyMatch(l -> "3001 Minnehaha Pkwy".equals(l.getAddress())));
		for (IHomeAnnotation listing : listings(markers(map))) {
			// Every listing shown lies within 0.05 degrees of the geocoded point.
			assertTrue(listing.getAddress(), Math.abs(listing.getCoordinate().getLatitude() - 44.937583) < 0.05
					&& Math.abs(listing.getCoordinate().getLongitude() + 93.167695) < 0.05);
		}
	}

	@Test
	public void unknownAddressIsReported() throws Exception {
		Activity criteria = click(mainMenu(), R.id.btn_property_search);
		((EditText) criteria.findViewById(R.id.location_search_edit_field)).setText("1 Nowhere Road, Duluth");
		criteria.findViewById(R.id.btn_search).performClick();
		// A failed lookup shows an alert with location_not_found instead of starting the map, so
		// no intent may follow.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertTrue(texts(criteria).toString(), ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(criteria.getString(R.string.location_not_found)));
		assertNull(shadowOf(criteria).getNextStartedActivity());
	}

	@Test
	public void propertyList() throws Exception {
		Activity map = map();
		int count = shownCount(map);
		map.findViewById(R.id.btn_list).performClick();
		AbsListView list = propertyList(map);
		assertEquals(count, list.getCount());
		assertTrue(statuses(rows(list)).toString(), statuses(rows(list)).stream().allMatch("Active"::equals));
		for (int i = 1; i < list.getCount(); i++) {
			// Rows are sorted by listing price, highest first; equal prices may sit next to each
			// other.
			assertTrue(rows(list).get(i - 1).getListingPrice() >= rows(list).get(i).getListingPrice());
		}
	}

	@Test
	public void quickSearchHomesNearMe() throws Exception {
		Activity map = click(mainMenu(), R.id.btn_gps_map);
		// Waiting for the first count makes sure the initial search is done before the new fix
		// starts another.
		shownCount(map);
		locate(44.9185, -93.3300);
		List<IHomeAnnotation> near = new ArrayList<IHomeAnnotation>();
		waitFor(() -> {
			frame(map);
			near.clear();
			for (IHomeAnnotation l : listings(markers(map))) {
				if (Math.abs(l.getCoordinate().getLatitude() - 44.9185) < 0.03 && Math.abs(l.getCoordinate().getLongitude() + 93.33) < 0.03) near.add(l);
			}
			return near.size() >= 3;
		});
		assertTrue(near.size() + " listings near", near.size() >= 3);
		assertTrue(statuses(near).toString(), statuses(near).stream().allMatch("Active"::equals));
		// Every listing shown must be within 0.03 degrees of the fix, since the shown count equals
		// the nearby ones.
		assertEquals(near.size(), shownCount(map));
	}

	@Test
	public void soldListingsAskForVowSignUpFirst() throws Exception {
		Activity menu = mainMenu();
		menu.findViewById(R.id.btn_property_list).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(menu).getNextStartedActivity());
		// The sold-listings button starts no screen; it shows the fragment tagged "vow" instead.
		assertNotNull(((FragmentActivity) menu).getSupportFragmentManager().findFragmentByTag("vow"));
	}

	@Test
	public void propertyDetails() throws Exception {
		Activity map = map(44.93, -93.27);
		tapMarker(map, markerOnScreen(map));
		Activity details = click(map, R.id.map_balloon);
		WebView page = find(details.getWindow().getDecorView(), WebView.class, v -> true);
		String url = shadowOf(page).getLastLoadedUrl();
		// The details page loads the listing view URL with the iphone_listing_view=1 flag, and the
		// URL carries the listing's MLS number.
		assertTrue(url, url.startsWith("https://listinghost.example/listing/view/") && url.contains("iphone_listing_view=1"));
		IHomeAnnotation listing = details.getIntent().getParcelableExtra("com.aldevex.ANNOTATION");
		assertTrue(url, url.contains(listing.getMlsNumber()));
	}

	@Test
	public void listingPhotos() throws Exception {
		Activity details = details();
		IHomeAnnotation listing = details.getIntent().getParcelableExtra("com.aldevex.ANNOTATION");
		WebView page = find(details.getWindow().getDecorView(), WebView.class, v -> true);
		// The page's WebViewClient intercepts the photos: scheme carrying the MLS number and
		// starts the gallery.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "photos://?mls=" + listing.getMlsNumber());
		Intent next = shadowOf(details).getNextStartedActivity();
		assertNotNull(next);
		Activity gallery = open(next);
		assertTrue(texts(gallery).toString(), texts(gallery).contains("1 of " + listing.getImageCount()));
		// Photos load in the background, so the wait lasts until a WebImage holds a bitmap.
		waitFor(() -> find(gallery.getWindow().getDecorView(), WebImage.class, i -> i.getDrawable() instanceof BitmapDrawable) != null);
		WebImage photo = find(gallery.getWindow().getDecorView(), WebImage.class, i -> i.getDrawable() instanceof BitmapDrawable);
		assertNotNull("no photo shown", photo);
		assertTrue(((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() > 0);
	}

	@Test
	public void shareAndDirections() throws Exception {
		Activity details = details();
		IHomeAnnotation listing = details.getIntent().getParcelableExtra("com.aldevex.ANNOTATION");
		// the directions start at the user's position, written with decimal points in any locale
		locate(44.9106, -93.3320);
		Locale locale = Locale.getDefault();
		// Under Locale.GERMANY the decimal separator is a comma. The click must still write
		// "44.910600", and the default is restored in finally so later tests keep their locale.
		Locale.setDefault(Locale.GERMANY);
		try {
			details.findViewById(R.id.btn_directions).performClick();
		} finally {
			Locale.setDefault(locale);
		}
		Intent directions = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		// Each start coordinate carries six decimals, and the destination is the listing's
		// address, URL-encoded as UTF-8.
		assertTrue(directions.getDataString(), directions.getDataString().startsWith("http://maps.google.com/maps?saddr=44.910600,-93.332000&")
				&& directions.getDataString().contains("daddr=" + URLEncoder.encode(listing.getAddress(), "UTF-8")));
		details.findViewById(R.id.btn_share).performClick();
		Intent chooser = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The share button wraps a SENDTO mail intent in a chooser; the mail is read from the
		// chooser's EXTRA_INTENT.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT), email.getStringExtra(Intent.EXTRA_SUBJECT).contains("MLS#: " + listing.getMlsNumber()));
		assertTrue(String.valueOf(email.getCharSequenceExtra(Intent.EXTRA_TEXT)).contains("BR: " + listing.getBedrooms()));
	}

	@Test
	public void mortgagePaymentOnTheListingPage() throws Exception {
		Activity details = details();
		IHomeAnnotation listing = details.getIntent().getParcelableExtra("com.aldevex.ANNOTATION");
		WebView page = find(details.getWindow().getDecorView(), WebView.class, v -> true);
		// The shadow WebView never finishes a page by itself, so the finish callback is called by
		// hand. The app's response is the next URL it loads, which must call hsMortgageCalculator
		// with a dollar amount.
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		Matcher payment = Pattern.compile("hsMortgageCalculator\\(\"\\$([0-9,]+)(\\.\\d\\d)?\"\\)").matcher(shadowOf(page).getLastLoadedUrl());
		assertTrue(shadowOf(page).getLastLoadedUrl(), payment.find());
		int monthly = Integer.parseInt(payment.group(1).replace(",", ""));
		// Only whole dollars are compared, with cents dropped. For a 300,000 price the payment
		// must fall strictly between 960 (300,000 × 0.8 × 0.004) and 3,600 (300,000 × 0.012).
		assertTrue(monthly + " a month for " + listing.getListingPrice(),
				monthly > listing.getListingPrice() * 0.8 * 0.004 && monthly < listing.getListingPrice() * 0.012);
	}

	@Test
	public void mortgageCalculatorOfInterface2() throws Exception {
		// applyBrandOverrides reads this brand property. It is cleared in finally so later tests
		// run with interface 1.
		System.setProperty("brand.mraAppInterfaceVersion", "2");
		try {
			StartAppTest.applyBrandOverrides();
			// Under interface 2 the splash starts the map itself, so its next screen is opened
			// directly.
			Activity map = open(StartAppTest.runUntilNextActivity(Robolectric.buildActivity(SplashActivity.class).setup().get(), 60000));
			shownCount(map);
			settle(map);
			IHomeAnnotation listing = markerOnScreen(map);
			tapMarker(map, listing).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// The listing page lives in the fragment tagged "webProperty", found through the map's
			// fragment manager.
			WebView page = find(((FragmentActivity) map).getSupportFragmentManager().findFragmentByTag("webProperty").getView(), WebView.class, v -> true);
			waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
			assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().contains(listing.getMlsNumber()));
			// The hsmortgagecalculator: link opens the calculator panel on the map screen.
			shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "hsmortgagecalculator:");
			shadowOf(Looper.getMainLooper()).idle();
			// "$%,d" groups thousands, so a price of 367000 must show as "$367,000".
			assertEquals(String.format("$%,d", listing.getListingPrice()), ((TextView) map.findViewById(R.id.property_price)).getText().toString());
			String monthly = ((TextView) map.findViewById(R.id.monthly_payment)).getText().toString();
			assertTrue(monthly, map.findViewById(R.id.monthly_payment).isShown() && monthly.matches("\\$[0-9,]+(\\.\\d\\d)?"));
			ConsumerJobsTest.assertReadable(map.getWindow().getDecorView());
			double payment = Double.parseDouble(monthly.substring(1).replace(",", ""));
			assertTrue(monthly + " for " + listing.getListingPrice(), payment > listing.getListingPrice() * 0.8 * 0.004 && payment < listing.getListingPrice() * 0.012);
			((SeekBar) map.findViewById(R.id.slider_interest_rate)).setProgress(48);
			assertEquals("6.0%", ((TextView) map.findViewById(R.id.interest_rate)).getText().toString());
			// insurance 1 % of the price a year, shown in dollars
			((SeekBar) map.findViewById(R.id.slider_home_owners_insurance)).setProgress(20);
			// Integer division drops cents, so a price of 367,000 shows "$3,670".
			assertEquals(String.format("$%,d", listing.getListingPrice() / 100), ((TextView) map.findViewById(R.id.home_owners_insurance)).getText().toString());
		} finally {
			System.clearProperty("brand.mraAppInterfaceVersion");
		}
	}

	@Test
	public void homeSpotter() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD), gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(compass);
		shadowOf(sensors).addSensor(gravity);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Registers a compass, an accelerometer and a back-facing camera so the spotter screen can
		// find them.
		ShadowCamera.addCameraInfo(0, back);
		Activity menu = mainMenu();
		// standing 500 m south of 228 Chicago Ave (44.915113, -93.331663), the phone upright, facing north
		locate(44.9106, -93.331663);
		Activity spotter = click(menu, R.id.btn_home_spotter);
		View radar = find(spotter.getWindow().getDecorView(), RadarView.class, v -> true);
		View[] card = new View[1];
		waitFor(() -> {
			// The sensor events are re-sent on every pass, so listeners registered after the first
			// pass still receive them. Gravity of 9.81 along y means the phone is held upright.
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravity).setValues(new float[] {0, 9.81f, 0}).build());
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(compass).setValues(new float[] {0, -45, -18}).build());
			frame(spotter);
			// Presses the radar on a 20 px grid until a visible ViewPager, the listing card,
			// appears.
			for (int y = 0; y < radar.getHeight() && card[0] == null; y += 20) {
				for (int x = 0; x < radar.getWidth() && card[0] == null; x += 20) {
					touch(radar, MotionEvent.ACTION_DOWN, x, y);
					card[0] = find(spotter.getWindow().getDecorView(), ViewPager.class, p -> p.getVisibility() == View.VISIBLE);
				}
			}
			return card[0] != null;
		});
		assertNotNull("no listing found in front of the phone", card[0]);
		frame(spotter);
		List<String> shown = texts(card[0]);
		// The card may show either of the two listings standing in that direction.
		assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.contains("228 Chicago Ave") || t.contains("2205 Central Ave NE")));
	}

	@Test
	public void mapLegend() throws Exception {
		Activity legend = click(map(), R.id.btn_info);
		List<String> shown = texts(legend);
		assertTrue(shown.toString(), shown.contains("Active") && shown.contains("Sold"));
		ConsumerJobsTest.assertReadable(legend.getWindow().getDecorView());
		WebView page = find(legend.getWindow().getDecorView(), WebView.class, v -> true);
		// The legend's info page is loaded for the "homes" brand.
		assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().startsWith("https://rest.listingdata.example/pages/basicinfo?brand=homes"));
		// seven taps on the legend open the dev tool, which lists the backend's environments
		View legendMarkers = legend.findViewById(R.id.marker_container);
		// Each of the seven taps is a down followed by an up at the same point.
		for (int i = 0; i < 7; i++) {
			touch(legendMarkers, MotionEvent.ACTION_DOWN, 1, 1);
			touch(legendMarkers, MotionEvent.ACTION_UP, 1, 1);
		}
		shadowOf(Looper.getMainLooper()).idle();
		ListView environments = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
		// The environment list fills in the background; it must hold two entries, the second being
		// "Listing data".
		waitFor(() -> environments.getCount() == 2);
		assertEquals(2, environments.getCount());
		assertEquals("Listing data", environments.getItemAtPosition(1));
	}
}
