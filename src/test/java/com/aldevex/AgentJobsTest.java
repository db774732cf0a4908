/*
 * Drives the agent screens under Robolectric against a stub server that is started once for the
 * class. Each test builds real activities, clicks their views, waits for background work while
 * running the main looper, and checks the screens started, the dialogs, list rows and shared
 * preferences. agentMenu is the common start: it marks one member as paid, signs in through the
 * login screen and hands the login result back to the main menu to reach the agent menu. Several
 * expected values are computed from the stub's own data file rather than fixed, and some tests
 * change brand values through StartAppTest.brand or BrandConfig.putString before opening a screen.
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
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.aldevex.activities.AgentLoginActivity;
import com.aldevex.activities.AutoEmailsActivity;
import com.aldevex.activities.CartsActivity;
import com.aldevex.activities.ContactDetailsActivity;
import com.aldevex.activities.EditContactActivity;
import com.aldevex.activities.ExpiredSubscriptionActivity;
import com.aldevex.activities.ExpiredTrialActivity;
import com.aldevex.activities.ListingPhotosActivity;
import com.aldevex.activities.MainMenuActivity;
import com.aldevex.activities.MainMenuAgentActivity;
import com.aldevex.activities.MyContactsActivity;
import com.aldevex.activities.PropertyMapActivity;
import com.aldevex.activities.PropertyMapEnhancedActivity;
import com.aldevex.activities.SplashActivity;
import com.aldevex.activities.StartTrialActivity;
import com.aldevex.activities.WebPropertyActivity;
import com.aldevex.config.BrandConfig;
import com.aldevex.http.PropertySearchWebService;
import com.aldevex.search.HomeOptions;
import com.aldevex.search.IHomeAnnotation;
import com.aldevex.shadows.LenientZoomButtonsControllerShadow;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mobeta.android.dslv.DragSortListView;

import java.io.FileReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import stubserver.AgentEndpoints;
import stubserver.AgentEndpoints.Billing;
import stubserver.StubServer;

/**
 * Agent (MLS member) tools against the stub server's members (stubs/backend.json "members"):
 * sign-in through the trial and subscription gate, the trial and renewal screens, contacts, the
 * general cart, auto e-mails, listing photos and the periodic check of the saved credentials.
 * The stub answers unpaid for every member until a test sets the member's billing
 * (AgentEndpoints.setBilling); no test sets jwhitaker's, who stays as stubs/backend.json holds him.
 */
@RunWith(HttpsRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = LenientZoomButtonsControllerShadow.class)
public class AgentJobsTest {

	/**
	 * Runs once, before the first test of the class.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.ensureStarted();
	}

	static void waitFor(BooleanSupplier done, long millis) throws InterruptedException {
		// Each round idles the main looper for 100 ms of virtual time and sleeps 20 ms of real
		// time, so background threads can progress. It gives up silently after millis of real
		// time, so callers assert afterwards.
		for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		// A final idle runs tasks posted after the last check, such as a dialog shown by the
		// completed work.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Dialog shownDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Progress dialogs are ignored so that a spinner is not taken for the answer dialog; null
		// when nothing is showing.
		return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
	}

	private static SharedPreferences prefs() {
		// The preferences file the app keeps its sign-in state in; BrandConfig reads loggedIn from
		// the same file.
		return RuntimeEnvironment.getApplication().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Intent intent) throws Exception {
		// The activity class comes from the intent's component, and setup runs it through create,
		// start and resume. The cast is unchecked, so a wrong target type fails only where the
		// result is used.
		return (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
	}

	private static Intent click(Activity activity, int id) {
		// A hidden button fails the test here instead of being clicked.
		assertTrue(activity.findViewById(id).isShown());
		activity.findViewById(id).performClick();
		// Consumes and returns the next intent the activity started, or null.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** From the main menu's Member Login button: types the credentials and waits for the outcome. */
	private static AgentLoginActivity signIn(MainMenuActivity menu, String user, String password) throws Exception {
		Intent intent = click(menu, R.id.btn_member_login);
		assertEquals(AgentLoginActivity.class.getName(), intent.getComponent().getClassName());
		AgentLoginActivity login = open(intent);
		((TextView) login.findViewById(R.id.username)).setText(user);
		((TextView) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		// Waits for any of the three outcomes: the login closes with a result, it starts another
		// screen, or it shows an error dialog. peek leaves the started intent for the caller to
		// take.
		waitFor(() -> login.isFinishing() || shadowOf(login).peekNextStartedActivity() != null || shownDialog() != null, 20000);
		return login;
	}

	/** Makes molsen a paying member, signs in as molsen and follows the menu to the agent menu. */
	static MainMenuActivity agentMenu() throws Exception {
		// Billing is set on the stub before signing in, since the login chooses its next screen
		// from the member's billing.
		AgentEndpoints.setBilling("molsen", Billing.PAID);
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		AgentLoginActivity login = signIn(menu, "molsen", "northstar-101");
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// Robolectric does not deliver activity results by itself, so the login's OK is handed to
		// the menu, which then starts the agent menu.
		shadowOf(menu).receiveResult(shadowOf(menu).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertEquals(MainMenuAgentActivity.class.getName(), next.getComponent().getClassName());
		return open(next);
	}

	private static List<String> rows(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		}
		return names;
	}

	@Test
	public void agentLogin() throws Exception {
		MainMenuActivity agentMenu = agentMenu();
		assertEquals("agent", prefs().getString("role", ""));
		assertEquals("101", prefs().getString("mraAgentId", ""));
		assertEquals("1", prefs().getString("currentMlsId", ""));
		// The default here is true, so the check proves the key was written as false.
		assertFalse(prefs().getBoolean("trialIsActive", true));
		assertTrue(agentMenu.findViewById(R.id.btn_my_contacts).isShown());
		assertTrue(agentMenu.findViewById(R.id.btn_property_carts).isShown());
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		AgentLoginActivity login = signIn(menu, "molsen", "guess");
		// A refused password keeps the login screen open, shows the server's message and stores no
		// role.
		assertFalse(login.isFinishing());
		assertNotNull(shownDialog());
		assertEquals("Invalid UserID and/or Password", shadowOf((AlertDialog) shownDialog()).getMessage().toString());
		assertEquals("", prefs().getString("role", ""));
	}

	@Test
	public void expiredSubscriptionGoesToTheExpiredScreen() throws Exception {
		AgentEndpoints.setBilling("akarim", Billing.SUBSCRIPTION_EXPIRED);
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		AgentLoginActivity login = signIn(menu, "akarim", "northstar-103");
		// Read with getNextStartedActivity, whereas the trial screens below are read with
		// getNextStartedActivityForResult.
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(ExpiredSubscriptionActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(login.isFinishing());
		// The expired member is not stored as an agent.
		assertFalse("agent".equals(prefs().getString("role", "")));

		ExpiredSubscriptionActivity expired = open(next);
		// The form is prefilled with the member's e-mail address from the stub.
		assertEquals("aisha@capitolre.example", ((TextView) expired.findViewById(R.id.email_field)).getText().toString());
		expired.findViewById(R.id.trial_submit_button).performClick();
		waitFor(() -> shownDialog() != null, 20000);
		assertEquals(expired.getString(R.string.trial_dialog_success_message),
				shadowOf((AlertDialog) shownDialog()).getMessage().toString());
	}

	@Test
	public void expiredTrialGoesToTheExpiredTrialScreen() throws Exception {
		AgentEndpoints.setBilling("akarim", Billing.TRIAL_EXPIRED);
		AgentLoginActivity login = signIn(Robolectric.buildActivity(MainMenuActivity.class).setup().get(), "akarim", "northstar-103");
		Intent next = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals(ExpiredTrialActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(login.isFinishing());
		assertFalse("agent".equals(prefs().getString("role", "")));
	}

	/** A member no test set: the start-trial screen; the trial is refused, and backing out leaves him logged out, also at the next start. */
	@Test
	public void unpaidMemberIsRefusedATrial() throws Exception {
		AgentLoginActivity login = signIn(Robolectric.buildActivity(MainMenuActivity.class).setup().get(), "jwhitaker", "northstar-102");
		// A member whose billing no test changed is sent to the start-trial screen.
		Intent next = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals(StartTrialActivity.class.getName(), next.getComponent().getClassName());

		StartTrialActivity trial = open(next);
		trial.findViewById(R.id.trial_submit_button).performClick();
		waitFor(() -> shownDialog() != null, 20000);
		assertEquals(trial.getString(R.string.trial_dialog_error_message), shadowOf((AlertDialog) shownDialog()).getMessage().toString());
		assertFalse(trial.isFinishing());

		shownDialog().dismiss();
		trial.onBackPressed();
		// Going back hands the trial screen's result code, whatever it set, to the login by hand;
		// the login stays open and stores no role.
		shadowOf(login).receiveResult(next, shadowOf(trial).getResultCode(), null);
		assertFalse(login.isFinishing());
		assertEquals("", prefs().getString("role", ""));
		// Simulates a restart. Stale started intents are cleared so that the splash screen's next
		// activity is the one the test reads.
		StartAppTest.newProcess();
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		MainMenuActivity menu = open(StartAppTest.runUntilNextActivity(Robolectric.buildActivity(SplashActivity.class).setup().get(), 60000));
		// The menu starts no further screen and still offers Member Login, so no sign-in survived
		// the restart.
		assertNull(shadowOf(menu).getNextStartedActivity());
		assertTrue(menu.findViewById(R.id.btn_member_login).isShown());
	}

	@Test
	public void startTrial() throws Exception {
		AgentEndpoints.setBilling("akarim", Billing.TRIAL_AVAILABLE);
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		AgentLoginActivity login = signIn(menu, "akarim", "northstar-103");
		Intent next = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals(StartTrialActivity.class.getName(), next.getComponent().getClassName());

		StartTrialActivity trial = open(next);
		assertEquals("aisha@capitolre.example", ((TextView) trial.findViewById(R.id.email_field)).getText().toString());
		trial.findViewById(R.id.trial_submit_button).performClick();
		// A granted trial closes the trial screen with OK and records trialIsActive.
		waitFor(trial::isFinishing, 20000);
		assertEquals(Activity.RESULT_OK, shadowOf(trial).getResultCode());
		assertTrue(prefs().getBoolean("trialIsActive", false));
		// Only after the trial screen's OK reaches the login does the login finish and store the
		// agent role.
		shadowOf(login).receiveResult(next, Activity.RESULT_OK, null);
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("agent", prefs().getString("role", ""));
	}

	@Test
	public void contacts() throws Exception {
		MyContactsActivity contacts = open(click(agentMenu(), R.id.btn_my_contacts));
		ListView list = (ListView) contacts.findViewById(android.R.id.list);
		// The contact list loads in the background, so the test waits for the first row.
		waitFor(() -> list.getAdapter().getCount() > 0, 20000);
		assertTrue(rows(list).toString(), rows(list).contains("Dana Berg"));
		assertFalse(rows(list).contains("Priya Shah"));

		Intent add = click(contacts, R.id.btn_add_contact);
		EditContactActivity edit = open(add);
		// A last name that differs between runs (System.nanoTime modulo 100000), so the title
		// checks match only the contact saved in this run.
		String last = "Quist" + System.nanoTime() % 100000;
		((TextView) edit.findViewById(R.id.contact_first_name)).setText("Ruth");
		((TextView) edit.findViewById(R.id.contact_last_name)).setText(last);
		((TextView) edit.findViewById(R.id.contact_email)).setText("ruth@example.com");
		((TextView) edit.findViewById(R.id.contact_cell_phone)).setText("612-555-0199");
		edit.findViewById(R.id.btn_save_contact).performClick();
		waitFor(edit::isFinishing, 20000);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

		// The edit screen's result intent, delivered to the contact list, makes the list open the
		// new contact's details.
		shadowOf(contacts).receiveResult(add, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		// The controller is kept so the same screen can be recreated below.
		ActivityController<ContactDetailsActivity> controller = Robolectric.buildActivity(ContactDetailsActivity.class, shadowOf(contacts).getNextStartedActivity()).setup();
		ContactDetailsActivity details = controller.get();
		TextView title = (TextView) details.findViewById(R.id.contacts_details_title);
		waitFor(() -> title.getText().toString().contains(last), 20000);
		assertEquals("Ruth " + last, title.getText().toString());
		assertEquals("Email ruth@example.com", ((TextView) details.findViewById(R.id.button_contact_send_email)).getText().toString());
		// turned, the screen shows the contact again from its saved state
		ContactDetailsActivity turned = controller.recreate().get();
		// Runs the work the recreated screen posted before its title is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Ruth " + last, ((TextView) turned.findViewById(R.id.contacts_details_title)).getText().toString());
	}

	private static List<String> cartRows(MainMenuActivity agentMenu) throws Exception {
		CartsActivity carts = open(click(agentMenu, R.id.btn_property_carts));
		ListView list = (ListView) carts.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter().getCount() > 0, 20000);
		return rows(list);
	}

	private static IHomeAnnotation listing(String mlsNumber) throws Exception {
		FilterCriteria criteria = new FilterCriteria(BrandConfig.getInstance().getBrandName());
		criteria.setMlsNumber(mlsNumber);
		// Runs the search synchronously on the test thread, bypassing the AsyncTask, and takes the
		// first result; an MLS number the stub lacks fails with an index error.
		return new PropertySearchWebService().buildQuery(criteria).mHomeAnnotations.get(0);
	}

	static List<String> photoNames(ListingPhotosActivity photos) throws Exception {
		ListView list = (ListView) photos.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter().getCount() > 0, 20000);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Reads each row's photo_name view, built fresh with a null convertView.
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.photo_name)).getText().toString());
		}
		return names;
	}

	@Test
	public void listingPhotos() throws Exception {
		MainMenuActivity agentMenu = agentMenu();
		Intent intent = new Intent(agentMenu, ListingPhotosActivity.class).putExtra("com.aldevex.ANNOTATION", (android.os.Parcelable) listing("6401107"));
		ListingPhotosActivity photos = open(intent);
		List<String> before = photoNames(photos);
		// At least two photos are needed so that the second one can be deleted.
		assertTrue(before.toString(), before.size() > 1);

		// Switches the screen to edit mode, which shows the drag list and the delete icons.
		photos.findViewById(R.id.btn_edit_photo).performClick();
		DragSortListView list = (DragSortListView) photos.findViewById(android.R.id.list);
		// the first photo is dragged below the second, the second deleted, the move cancelled
		list.moveItem(0, 1);
		// After the move, position 0 holds the original second photo.
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.photo_delete_icon).performClick();
		((AlertDialog) shownDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits until no progress dialog is showing, that is, until the delete request has
		// finished.
		waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()), 20000);
		assertNull(shownDialog());
		// Cancel reverts the move but not the delete, so the expected list is the original order
		// without its second entry.
		photos.findViewById(R.id.btn_cancel).performClick();
		List<String> expected = new ArrayList<String>(before);
		expected.remove(1);
		assertEquals(expected, photoNames(photos));

		// A new screen loads the photos from the server again, showing that the delete was saved
		// there and the move was not.
		List<String> after = photoNames(open(intent));
		assertEquals(expected, after);

		// left before its photos come, the screen shows no result
		Robolectric.buildActivity(ListingPhotosActivity.class, intent).create().start().destroy();
		ConsumerJobsTest.settle();
	}

	/** The listing's details page: hands its edit and photo links to the page's link handler; the screens they open, for the listing. */
	static List<Intent> agentLinks(Context from, IHomeAnnotation own) throws Exception {
		WebPropertyActivity details = open(new Intent(from, WebPropertyActivity.class).putExtra("com.aldevex.ANNOTATION", (android.os.Parcelable) own));
		WebView web = (WebView) details.findViewById(R.id.web_view);
		// Fetches the HTML of the page the WebView was last asked to load and searches that text
		// for links.
		String page = new String(new URL(shadowOf(web).getLastLoadedUrl()).openStream().readAllBytes(), StandardCharsets.UTF_8);
		List<Intent> opened = new ArrayList<Intent>();
		for (Matcher link = Pattern.compile("<a href=\"((edit|photoupload):[^\"]+)\">").matcher(page); link.find(); ) {
			// Each edit: or photoupload: link is handed to the WebViewClient as if tapped, and the
			// screen it starts must carry the same listing.
			shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1));
			Intent started = shadowOf(details).getNextStartedActivity();
			assertEquals(own.getMlsNumber(), ((IHomeAnnotation) started.getParcelableExtra("com.aldevex.ANNOTATION")).getMlsNumber());
			opened.add(started);
		}
		return opened;
	}

	/** brand.xml as shipped edits through neither Fusion nor Spark, so the details page offers its own agent no edit link (MlsJobsTest edits on Spark). */
	@Test
	public void noEditLinksOnTheShippedBrand() throws Exception {
		assertEquals(Arrays.asList(), agentLinks(agentMenu(), listing("6401107")));
	}

	/** The photo screen's error path: the server refuses another agent's listing, and the screen shows its message. */
	@Test
	public void onlyTheListingAgentChangesPhotos() throws Exception {
		MainMenuActivity agentMenu = agentMenu();
		Activity photos = open(new Intent(agentMenu, ListingPhotosActivity.class).putExtra("com.aldevex.ANNOTATION", (android.os.Parcelable) listing("6401100")));
		// The error dialog appears once the photo request is refused.
		waitFor(() -> shownDialog() != null, 20000);
		String message = shadowOf((AlertDialog) shownDialog()).getMessage().toString();
		// The dialog text is the app's server_unavailable prefix followed by the server's own
		// message.
		assertTrue(message, message.startsWith(photos.getString(R.string.server_unavailable)) && message.contains("You can only change photos of your own listings"));
	}

	@Test
	public void mlsCarts() throws Exception {
		CartsActivity carts = open(click(agentMenu(), R.id.btn_property_carts));
		ListView list = (ListView) carts.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter().getCount() > 0, 20000);
		// Picks the row by its label, one listing in that cart, which opens the map with the
		// cart's criteria.
		list.performItemClick(null, rows(list).indexOf("Condo (1)"), 0);
		waitFor(() -> shadowOf(carts).peekNextStartedActivity() != null, 20000);
		Intent mapIntent = shadowOf(carts).getNextStartedActivity();
		FilterCriteria cart = (FilterCriteria) mapIntent.getParcelableExtra("com.aldevex.FILTER_CRITERIA");
		// The criteria carry exactly the cart's one property uid.
		assertEquals(Arrays.asList("P31000"), Arrays.asList(cart.getPropertyUids()));

		Activity map = open(mapIntent);
		View root = map.getWindow().getDecorView();
		List<String> texts = new ArrayList<String>();
		waitFor(() -> {
			// Drawing the window each round lets the map screen lay out and update its texts
			// before they are collected.
			frame(root);
			texts.clear();
			StartAppTest.visibleTexts(root, texts);
			return texts.contains("1 " + map.getString(R.string.properties_found));
		}, 20000);
		assertTrue(texts.toString(), texts.contains("1 " + map.getString(R.string.properties_found)));
	}

	@Test
	public void saveListingToCart() throws Exception {
		MainMenuActivity agentMenu = agentMenu();
		Intent intent = new Intent(agentMenu, WebPropertyActivity.class).putExtra("com.aldevex.ANNOTATION", (android.os.Parcelable) listing("6401135"));
		WebPropertyActivity details = open(intent);
		// Lets the details screen finish its loading before the button is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		click(details, R.id.btn_save_to);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		assertEquals(details.getString(R.string.save_to_my_carts), popup.getMenu().getItem(0).getTitle().toString());
		// The menu item is triggered through the popup's listener, which is how Robolectric
		// exposes it.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
		waitFor(() -> "Listing successfully saved to cart!".equals(ShadowToast.getTextOfLatestToast()), 20000);
		assertEquals("Listing successfully saved to cart!", ShadowToast.getTextOfLatestToast());
		// The cart list now includes that property type's cart with one entry.
		assertTrue(cartRows(agentMenu).contains("Multi-Family (1)"));
	}

	private static Intent mapIntent() {
		FilterCriteria criteria = FilterCriteria.createDynamicFilterCriteria();
		criteria.setDefaultValues();
		// LAST_MAP criteria with default values, used to open the map screens below.
		criteria.setLocationSearchType(HomeOptions.SearchType.LAST_MAP);
		return new Intent().putExtra("com.aldevex.FILTER_CRITERIA", criteria);
	}

	private static void frame(View root) {
		// Draws the whole window into an off-screen bitmap of its own size.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** The tablet map of an agent-only brand: "My listings" searches the server for the signed-in agent's active listings. */
	@Test
	@Config(qualifiers = "w800dp-h1280dp-mdpi")
	public void myListings() throws Exception {
		agentMenu();
		// The brand flag is set after sign-in, before the map screen is built.
		StartAppTest.brand("mraAgentAccessOnly", "true");
		Activity map = Robolectric.buildActivity(PropertyMapActivity.class, mapIntent()).setup().get();
		View root = map.getWindow().getDecorView();
		click(map, R.id.btn_my_listings);

		int mine = 0;
		for (JsonElement e : JsonParser.parseReader(new FileReader("stubs/backend.json")).getAsJsonObject().getAsJsonArray("listings")) {
			JsonObject l = e.getAsJsonObject();
			// Counts the stub listings with agent id 101, the id agentLogin checks, and status
			// Active.
			if (l.get("agentId").getAsString().equals("101") && l.get("status").getAsString().equals("Active")) mine++;
		}
		String expected = mine + " " + map.getString(R.string.properties_found);
		List<String> texts = new ArrayList<String>();
		waitFor(() -> {
			frame(root);
			texts.clear();
			StartAppTest.visibleTexts(root, texts);
			return texts.contains(expected);
		}, 20000);
		assertTrue(texts.toString(), texts.contains(expected));
	}

	@Test
	public void agentVerificationTimer() throws Exception {
		agentMenu();
		assertTrue(prefs().getBoolean("agentLoggedIn", false));
		StartAppTest.brand("mraAppInterfaceVersion", "2", "mraEnableZoomLevelEnhancements", "true", "mraEnableAgentVerificationTimer", "true");
		// The stored password is changed, so the next check of the saved credentials against the
		// server fails.
		prefs().edit().putString("password", "changed-on-another-device").commit();

		Activity map = Robolectric.buildActivity(PropertyMapEnhancedActivity.class, mapIntent()).setup().get();
		waitFor(() -> shownDialog() != null, 20000);
		// With the timer enabled, the map screen signs the agent out and shows the auth error
		// message.
		assertFalse(prefs().getBoolean("agentLoggedIn", true));
		assertEquals(map.getString(R.string.auth_error_message), shadowOf((AlertDialog) shownDialog()).getMessage().toString());
	}

	/** Auto e-mails live in Matrix, which this brand has not configured: the test points mraMatrixApiRoot at the stub after sign-in. */
	@Test
	public void autoEmails() throws Exception {
		MyContactsActivity contacts = open(click(agentMenu(), R.id.btn_my_contacts));
		ListView list = (ListView) contacts.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter().getCount() > 0, 20000);
		list.performItemClick(null, rows(list).indexOf("Dana Berg"), 0);
		ContactDetailsActivity details = open(shadowOf(contacts).getNextStartedActivity());
		TextView title = (TextView) details.findViewById(R.id.contacts_details_title);
		waitFor(() -> title.getText().toString().equals("Dana Berg"), 20000);

		// Set after the contact details have loaded and before the auto e-mails screen opens.
		BrandConfig.getInstance().putString("mraMatrixApiRoot", "https://rest.listingdata.example/matrix");
		AutoEmailsActivity autoEmails = open(click(details, R.id.button_contact_auto_emails));
		ListView subjects = (ListView) autoEmails.findViewById(android.R.id.list);
		List<String> texts = new ArrayList<String>();
		StartAppTest.visibleTexts(subjects, texts);
		assertTrue(texts.toString(), texts.contains("Single-family homes under $450,000"));
		// Choosing the first subject finishes the screen with criteria in its result intent.
		subjects.performItemClick(null, 0, 0);
		waitFor(autoEmails::isFinishing, 20000);

		List<String> expected = new ArrayList<String>();
		for (JsonElement e : JsonParser.parseReader(new FileReader("stubs/backend.json")).getAsJsonObject().getAsJsonArray("listings")) {
			JsonObject l = e.getAsJsonObject();
			// Single-family listings at or below 450000, in file order; the result's uids must
			// match them in that same order.
			if (l.get("type").getAsString().equals("SingleFamily") && l.get("price").getAsInt() <= 450000) expected.add(l.get("uid").getAsString());
		}
		// Guards against both lists being empty and the equality check passing trivially.
		assertFalse(expected.isEmpty());
		FilterCriteria result = (FilterCriteria) shadowOf(autoEmails).getResultIntent().getParcelableExtra("com.aldevex.FILTER_CRITERIA");
		assertEquals(expected, Arrays.asList(result.getPropertyUids()));
	}

	/**
	 * Office branding on the MLS switcher map: the start loads the MLS list and the offices (with no
	 * location, the server's default office); a GPS fix at another office moves the map there and
	 * reloads the offices, whose branding the map then shows.
	 */
	@Test
	public void mlsSwitcherOfficeBranding() throws Exception {
		// Switches on MLS switching and office branding before the splash screen reads the brand.
		StartAppTest.brand("mraAppInterfaceVersion", "2", "mraMlsSwitchingEnabled", "true", "mraOfficeBrandingEnabled", "true");
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Activity map = open(StartAppTest.runUntilNextActivity(splash, 60000));
		TextView office = (TextView) map.findViewById(R.id.map_office_name);
		View root = map.getWindow().getDecorView();
		waitFor(() -> {
			frame(root);
			return office.getText().length() > 0;
		}, 30000);
		// Before any location is known, the office shown is the server's default office.
		assertEquals("Lakeside Realty", office.getText().toString());
		assertTrue(office.isShown());

		// A GPS fix at those coordinates moves the map and reloads the offices.
		SearchJobsTest.locate(44.948, -93.088);
		waitFor(() -> {
			frame(root);
			return office.getText().toString().equals("Capitol Real Estate");
		}, 30000);
		assertEquals("Capitol Real Estate", office.getText().toString());
	}
}
