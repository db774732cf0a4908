/*
 * Drives the app's consumer screens under Robolectric against the stub HTTP server, which is
 * started once before any test runs. Each test builds the main menu or a screen and clicks its
 * views. clickFor returns the intent that a click starts, and open builds that activity, so
 * screens are reached one click at a time. Background requests finish only while the main looper
 * is pumped, which waitFor does and which settle and waitForProgress build on. Results are checked
 * through the app's private preferences, started intents, the texts of showing dialogs, the latest
 * toast, and the server's own state, read back by a fresh login through LoginHttpApi.
 */
package com.aldevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.aldevex.activities.AgentRosterResultsActivity;
import com.aldevex.activities.ContactActivity;
import com.aldevex.activities.MainMenuActivity;
import com.aldevex.activities.PropertyMapMayflowerActivity;
import com.aldevex.activities.RequestInfoActivity;
import com.aldevex.activities.SavedSearchesActivity;
import com.aldevex.activities.SplashActivity;
import com.aldevex.apis.ApiRouter;
import com.aldevex.fragments.PropertyListFragment;
import com.aldevex.http.AgentApi;
import com.aldevex.http.LoginHttpApi;
import com.aldevex.models.Agent;
import com.aldevex.models.SavedSearch;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.IHomeAnnotation;
import com.aldevex.search.SortField;
import com.aldevex.util.AnnotationSorter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * The consumer jobs (favourites, saved searches, agent branding and contact, offices, roster,
 * account, sharing, feedback, information pages), driven from the main menu against the stub server.
 */
@RunWith(HttpsRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ConsumerJobsTest {

	/**
	 * Runs once per class before any test, so every request the screens send has the stub server
	 * to reach.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.ensureStarted();
	}

	/**
	 * The preferences file where the app keeps login state, the chosen agent's id and the saved
	 * password. Tests read keys such as "loggedIn" and "agentId" from it, and some write to it to
	 * force a state.
	 */
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
	}

	/** Runs the main looper until the condition holds (background requests finish) or 20 s pass. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Each pass advances Robolectric's main-looper clock by 100 ms and sleeps 20 ms of real
		// time so request threads can progress. The 20 s deadline is real time. Running out of
		// time does not fail here; the caller's next assertion does.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !done.getAsBoolean(); Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		// One last idle runs whatever the finished request posted, even when the condition already
		// held at the first check and the loop body never ran.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets background requests of the last click run for a second and a half. */
	static void settle() throws InterruptedException {
		// Used where no visible condition marks the end of a request, for example when its only
		// effect is on the server. The time condition keeps waitFor pumping the looper for the
		// whole 1.5 s.
		long end = System.currentTimeMillis() + 1500;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** Waits for the progress dialog that a background request shows to go away. */
	static void waitForProgress() throws InterruptedException {
		// This is true at once when no dialog was ever shown: the latest dialog is then null, and
		// null is not a ProgressDialog. In that case the only work done is waitFor's final idle.
		waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Clicks the button and opens the screen it starts. */
	static Activity openFromMenu(Activity menu, int buttonId) throws Exception {
		// open fails the test if the click started nothing.
		return open(clickFor(menu, buttonId));
	}

	static Activity menu() {
		// setup runs create, start and resume. The idle afterwards runs the work those steps
		// posted, so the menu's buttons are in place.
		Activity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return menu;
	}

	@SuppressWarnings("unchecked")
	static Activity open(Intent intent) throws Exception {
		// The intent must name a component, because the activity class is loaded from that
		// component's class name.
		assertNotNull("nothing was started", intent);
		Activity screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	/** The visible texts of the screen, or of the dialogs showing when window is null. */
	static List<String> texts(Activity window) {
		List<String> texts = new ArrayList<String>();
		// With a screen given, only that screen's view tree is read. With null, only the dialogs
		// are read, because the ternary below yields an empty list whenever a window is passed.
		if (window != null) {
			StartAppTest.visibleTexts(window.getWindow().getDecorView(), texts);
		}
		for (Dialog dialog : window == null ? ShadowDialog.getShownDialogs() : new ArrayList<Dialog>()) {
			// ShadowDialog keeps every dialog shown during the test, so dialogs already dismissed
			// are skipped here.
			if (dialog.isShowing()) StartAppTest.visibleTexts(dialog.getWindow().getDecorView(), texts);
		}
		return texts;
	}

	/**
	 * Returns the sign-in screen rather than what comes after it, so the caller can take the
	 * intent it started once the login succeeded.
	 */
	static Activity signedIn(String email, String password) throws Exception {
		Activity signIn = openFromMenu(menu(), R.id.btn_my_account);
		signIn(signIn.getWindow(), email, password);
		return signIn;
	}

	/**
	 * The login request shows a progress dialog, and waitForProgress returns once that dialog is
	 * gone. By then the preferences hold the login result.
	 */
	static void signIn(Window signIn, String email, String password) throws Exception {
		((TextView) signIn.findViewById(R.id.email_address)).setText(email);
		((TextView) signIn.findViewById(R.id.password)).setText(password);
		signIn.findViewById(R.id.btn_login).performClick();
		waitForProgress();
	}

	@Test
	public void consumerSignIn() throws Exception {
		// The second menu is built after the login has been stored in preferences. Its Favorites
		// button therefore goes straight to the favorites screen.
		Activity signIn = openFromMenu(menu(), R.id.btn_my_account);
		assertReadable(signIn.getWindow().getDecorView());
		signIn(signIn.getWindow(), "pat@example.com", "lakeside1");
		assertTrue(prefs().getBoolean("loggedIn", false));
		assertEquals("Pat Lee", prefs().getString("fullname", ""));
		Intent account = shadowOf(signIn).getNextStartedActivity();
		assertEquals("com.aldevex.activities.FavoritesActivity", account.getComponent().getClassName());
		Activity again = openFromMenu(menu(), R.id.btn_favorites);
		assertEquals("com.aldevex.activities.FavoritesActivity", shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void favourites() throws Exception {
		// The intent started by a successful sign-in leads to the account screen, and its My
		// Favorites button opens the list.
		Activity account = open(shadowOf(signedIn("pat@example.com", "lakeside1")).getNextStartedActivity());
		Activity list = open(clickFor(account, R.id.btn_my_favorites));
		assertEquals(2, shownCount(list));
		assertReadable(list.getWindow().getDecorView());

		AbsListView rows = find(list.getWindow().getDecorView(), AbsListView.class);
		// The listing's MLS number is read before the click, so the server checks below look for
		// the same listing the star acts on.
		String mls = ((IHomeAnnotation) rows.getAdapter().getItem(0)).getMlsNumber();
		shadowOf(rows).performItemClick(0);
		Activity page = open(shadowOf(list).getNextStartedActivity());
		// subList(3, 5) holds "Request info" and "Request showing". The page opened from
		// favourites must show neither.
		assertTrue(texts(page).toString(), Collections.disjoint(texts(page), LISTING_BUTTONS.subList(3, 5)));
		View star = page.findViewById(R.id.btn_listing_favorite);
		// The first click removes the favourite and the second adds it back. This leaves the
		// server's list as it was, which the final count of 2 relies on.
		star.performClick();
		settle();
		assertFalse(star.isSelected());
		assertFalse(new LoginHttpApi(page).login("pat@example.com", "lakeside1").getFavorites().contains(mls));
		star.performClick();
		settle();
		assertTrue(star.isSelected());
		assertTrue(new LoginHttpApi(page).login("pat@example.com", "lakeside1").getFavorites().contains(mls));
		// back on the account screen, My Favorites opened again lists them again
		assertEquals(2, shownCount(open(clickFor(account, R.id.btn_my_favorites))));
	}

	@Test
	public void agentSavedSearches() throws Exception {
		// An agent's menu, built by AgentJobsTest. The saved searches load in the background, so
		// the adapter's count is polled.
		Activity searches = openFromMenu(AgentJobsTest.agentMenu(), R.id.btn_saved_searches);
		ListView list = (ListView) searches.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("Edina for sale", ((SavedSearch) list.getAdapter().getItem(0)).getName());
		assertReadable(searches.getWindow().getDecorView());
		shadowOf(list).performItemClick(0);
		// The results screen starts only after a request, so the test waits for its intent to be
		// queued rather than reading it right away.
		waitFor(() -> shadowOf(searches).peekNextStartedActivity() != null);
		assertEquals(2, shownCount(open(shadowOf(searches).getNextStartedActivity())));
	}

	@Test
	public void savedSearchesWithoutMlsApi() throws Exception {
		// The brand flag is read when the ApiRouter singleton is built. Clearing the singleton
		// makes the next lookup build it again under the new flag.
		StartAppTest.brand("mraApiEnabled", "false");
		ReflectionHelpers.setStaticField(ApiRouter.class, "instance", null);
		try {
			savedSearches();
			// left while a load fails (the saved password no longer signs in), the screen shows no result
			prefs().edit().putString("password", "changed1").commit();
			// Destroying right after setup lets the failing load finish after the screen is gone.
			// settle gives it the time, and the test only requires that nothing throws.
			Robolectric.buildActivity(SavedSearchesActivity.class, clickFor(menu(), R.id.btn_saved_searches)).setup().destroy();
			settle();
		} finally {
			// Cleared again so later tests build their router afresh rather than reuse the one
			// built under this brand.
			ReflectionHelpers.setStaticField(ApiRouter.class, "instance", null);
		}
	}

	/** A consumer's saved searches (no MLS API in the brand): the list, then the chosen one's results. */
	static void savedSearches() throws Exception {
		// Static so it can be reused by other tests.
		signedIn("pat@example.com", "lakeside1");
		Activity searches = openFromMenu(menu(), R.id.btn_saved_searches);
		ListView list = (ListView) searches.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("Condos in Minneapolis", ((SavedSearch) list.getAdapter().getItem(0)).getName());
		shadowOf(list).performItemClick(0);
		settle();
		Activity results = open(shadowOf(searches).getNextStartedActivity());
		assertEquals(3, shownCount(results));
		// each sort the list offers (each choice a change) comes back from the server in the app's own order for it
		results.findViewById(R.id.btn_list).performClick();
		// Walks every entry of the sort menu, from the last index down to 0.
		for (int i = results.getResources().getStringArray(R.array.property_sort_list_items).length - 1; i >= 0; i--) {
			results.findViewById(R.id.btn_property_sort).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
			// The row view comes from the dialog's own adapter, because performItemClick needs a
			// view for the position it reports.
			options.performItemClick(options.getAdapter().getView(i, null, options), i, i);
			// A new sort sends a new search. Rows are compared only once the search service is
			// idle.
			waitFor(() -> !BaseApplication.getInstance().getSearchService().isSearching());
			results.findViewById(R.id.btn_list).performClick();
			List<IHomeAnnotation> rows = SearchJobsTest.rows(SearchJobsTest.propertyList(results));
			SortField sort = ReflectionHelpers.<PropertyListFragment>getField(results, "listFragment").getSortField();
			// Equality means the order the server returned already matches what AnnotationSorter
			// produces for the fragment's current sort field.
			assertEquals(String.valueOf(sort), rows, AnnotationSorter.create().sort(rows, sort));
		}
	}

	@Test
	public void chooseMyAgent() throws Exception {
		// The agent grid gets its adapter only when the load completes, so both the null check and
		// the count are polled.
		Activity agents = openFromMenu(menu(), R.id.btn_find_agent);
		GridView grid = (GridView) agents.findViewById(R.id.agent_list_view);
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		assertReadable(agents.getWindow().getDecorView());
		// A view built by the adapter is clicked, which runs the grid cell's own click handler.
		grid.getAdapter().getView(0, null, grid).performClick();
		Activity site = open(shadowOf(agents).getNextStartedActivity());
		WebView web = (WebView) site.findViewById(R.id.web_view);
		waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("Maria Olsen"));
		// The leading greedy .* makes this capture the last setagent: link in the page. If there
		// is no such link, replaceFirst returns the whole HTML unchanged.
		String link = html.replaceFirst("(?s).*href=\"(setagent:[^\"]*)\".*", "$1");
		// Calling the client directly stands for the user tapping the link in the page.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
		waitForProgress();
		assertEquals("101", prefs().getString("agentId", "0"));
		Activity branded = open(shadowOf(site).getNextStartedActivity());
		assertEquals("Maria Olsen", ((TextView) branded.findViewById(R.id.agent_name)).getText().toString());
	}

	@Test
	public void removeMyAgent() throws Exception {
		// A signed-in user whose server account already carries agent 101.
		Activity branded = signedInBranded();
		branded.findViewById(R.id.btn_clear_agent).performClick();
		settle();
		// The clear button asks for confirmation first, and the positive button confirms.
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		// "0" is also what getString returns when the key is missing, so a removed key satisfies
		// the wait as well.
		waitFor(() -> "0".equals(prefs().getString("agentId", "0")));
		Activity menu = open(shadowOf(branded).getNextStartedActivity());
		assertNotNull(menu.findViewById(R.id.btn_find_agent));
		assertEquals("0", prefs().getString("agentId", "0"));
	}

	@Test
	public void callAndEmail() throws Exception {
		Activity menu = menu();
		menu.findViewById(R.id.btn_call_agency).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The call button starts an intent whose data is the agency's tel: URI.
		Intent call = shadowOf(menu).getNextStartedActivity();
		assertEquals("tel:612-555-0100", call.getDataString());
		menu.findViewById(R.id.btn_email_agency).performClick();
		Intent email = shadowOf(menu).getNextStartedActivity();
		// The email button starts a chooser, which carries the real mail intent in EXTRA_INTENT,
		// so the address is read from the wrapped intent.
		assertEquals("mailto:info@lakeside-realty.example", ((Intent) email.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
	}

	@Test
	public void officeLocator() throws Exception {
		Activity offices = openFromMenu(menu(), R.id.btn_office_map);
		// The list pane fills only after the offices load, so its texts are polled.
		offices.findViewById(R.id.btn_list).performClick();
		waitFor(() -> texts(offices).contains("375 Jackson St"));
		assertTrue(texts(offices).toString(), texts(offices).contains("375 Jackson St"));
		// the phone at Lakeside Realty: its marker's balloon opens the office page, whose "Our agents" lists its own
		offices.findViewById(R.id.btn_map).performClick();
		// The device location is set and the map allowed to settle before the tap, so the tap
		// lands on the office marker.
		SearchJobsTest.locate(44.976, -93.272);
		SearchJobsTest.settle(offices);
		SearchJobsTest.tapMap(offices, 44.976, -93.272);
		assertTrue(texts(offices).toString(), texts(offices).contains("Lakeside Realty"));
		Activity page = open(clickFor(offices, R.id.map_balloon));
		WebView web = (WebView) page.findViewById(R.id.web_view);
		waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		// Same greedy capture as in chooseMyAgent, taking the last agents: link on the office
		// page.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, html.replaceFirst("(?s).*href=\"(agents:[^\"]*)\".*", "$1"));
		Activity agents = open(shadowOf(page).getNextStartedActivity());
		GridView grid = (GridView) agents.findViewById(R.id.agent_list_view);
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		// Exactly one agent means the roster was filtered to this office.
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("Maria Olsen", ((Agent) grid.getAdapter().getItem(0)).getNameForDirectory());
	}

	@Test
	public void rosterSearch() throws Exception {
		// A partial email address is enough to find the single matching agent.
		Activity search = openFromMenu(menu(), R.id.btn_roster_search);
		((TextView) search.findViewById(R.id.email)).setText("aisha@");
		Intent found = clickFor(search, R.id.btn_search);
		Activity results = open(found);
		ListView list = (ListView) results.findViewById(android.R.id.list);
		waitFor(() -> texts(results).contains("Karim, Aisha"));
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(texts(results).toString(), texts(results).contains("Karim, Aisha"));
		assertTrue(texts(results).toString().contains("Capitol Real Estate"));
		assertReadable(results.getWindow().getDecorView());
		shadowOf(list).performItemClick(0);
		Activity details = open(shadowOf(results).getNextStartedActivity());
		// The phone button's intent carries a tel: URI, while the email button's carries the
		// address in EXTRA_EMAIL.
		assertEquals("tel:651-555-0131", clickFor(details, R.id.button_phone).getDataString());
		assertEquals("aisha@capitolre.example", clickFor(details, R.id.button_email).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// left before its results come, the results screen searches again on return
		ActivityController<AgentRosterResultsActivity> left = Robolectric.buildActivity(AgentRosterResultsActivity.class, found).setup().pause().stop();
		// A restarted activity runs onRestart, onStart and onResume. The results must then load
		// again without a new intent.
		left.restart().start().resume();
		waitFor(() -> texts(left.get()).contains("Karim, Aisha"));
		assertTrue(texts(left.get()).toString(), texts(left.get()).contains("Karim, Aisha"));
	}

	@Test
	public void wrongPasswordKeepsTheUserSignedOut() throws Exception {
		Activity signIn = openFromMenu(menu(), R.id.btn_my_account);
		// On failure the login does not set "loggedIn", shows its message in a dialog and starts
		// no screen.
		signIn(signIn.getWindow(), "pat@example.com", "wrong");
		assertFalse(prefs().getBoolean("loggedIn", false));
		assertTrue(texts(null).toString(), texts(null).contains(signIn.getString(R.string.wrong_username_or_password)));
		assertNull(shadowOf(signIn).getNextStartedActivity());
	}

	@Test
	public void forgotPassword() throws Exception {
		Activity signIn = openFromMenu(menu(), R.id.btn_my_account);
		((TextView) signIn.findViewById(R.id.email_address)).setText("sam@example.com");
		// The reset request is sent for the address in the email field. The first address is known
		// to the server and the second is not.
		signIn.findViewById(R.id.btn_forgot_password).performClick();
		waitForProgress();
		assertTrue(texts(null).toString(), texts(null).contains(signIn.getString(R.string.forgot_password_succeeded)));
		((TextView) signIn.findViewById(R.id.email_address)).setText("nobody@example.com");
		signIn.findViewById(R.id.btn_forgot_password).performClick();
		waitForProgress();
		// texts(null) reads every dialog still showing, so the earlier success dialog may also be
		// in the list. Only the failure message is checked here.
		assertTrue(texts(null).toString(), texts(null).contains(signIn.getString(R.string.forgot_password_failed)));
	}

	@Test
	public void register() throws Exception {
		Activity signIn = openFromMenu(menu(), R.id.btn_my_account);
		Activity register = open(clickFor(signIn, R.id.btn_register));
		ViewGroup fields = (ViewGroup) register.findViewById(R.id.registration_fields);
		// Each row must sit lower than the one before it, so the fields are stacked vertically.
		for (int i = 1; i < fields.getChildCount(); i++) assertTrue("rows one below the other", fields.getChildAt(i).getTop() > fields.getChildAt(i - 1).getTop());
		String[] values = {"Lee", "Berg", "lee@example.com", "secret7", "secret7"};
		EditText[] entries = new EditText[fields.getChildCount()];
		// The field is taken to be each row's last child. values is indexed by row, so the form
		// may have at most five rows.
		for (int i = 0; i < fields.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) fields.getChildAt(i);
			(entries[i] = (EditText) row.getChildAt(row.getChildCount() - 1)).setText(values[i]);
		}
		assertReadable(register.getWindow().getDecorView());
		((CheckBox) register.findViewById(R.id.vow_terms_checkbox)).setChecked(true);
		// entries[1] is the row whose label the app reports below as " Last name".
		entries[1].setText("");	// a required field left empty: the app says so and sends nothing
		register.findViewById(R.id.btn_register).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(texts(null).toString(), texts(null).contains(register.getString(R.string.missing_register_field) + " Last name"));
		// The neutral button closes the error dialog. The login check that follows proves no
		// account was created.
		clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
		assertNotEquals("success", new LoginHttpApi(register).login("lee@example.com", "secret7").getStatus());
		entries[1].setText("Berg");
		register.findViewById(R.id.btn_register).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// With every field filled, the app asks for confirmation before sending, and the positive
		// button sends.
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitForProgress();
		assertEquals("lee@example.com", prefs().getString("username", ""));
		assertEquals("success", new LoginHttpApi(register).login("lee@example.com", "secret7").getStatus());
		// A newly registered user has no agent, so the menu has no agent name view.
		assertNull("branded with no agent", menu().findViewById(R.id.agent_name));
	}

	@Test
	public void shareApp() throws Exception {
		Activity contact = open(new Intent(RuntimeEnvironment.getApplication(), ContactActivity.class));
		contact.findViewById(R.id.btn_contact_share_app).performClick();
		waitFor(() -> shadowOf(contact).peekNextStartedActivity() != null);
		// The contact screen shares through a chooser, so the text is read from the wrapped
		// intent.
		Intent shared = shadowOf(contact).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Search homes for sale in the Minneapolis - Saint Paul, MN area with the app from Lakeside Realty: "
				+ "https://rest.listingdata.example/pages/app", shared.getStringExtra(Intent.EXTRA_TEXT));

		// The menu of a user without an agent has no Share App button. The branded user's More
		// screen has one.
		assertNull("Share App without an agent's data", menu().findViewById(R.id.btn_share_app));
		Activity more = open(clickFor(signedInBranded(), R.id.btn_more));
		more.findViewById(R.id.btn_share_app).performClick();
		Intent share = shadowOf(more).getNextStartedActivity();
		// The More screen starts a plain ACTION_SEND, not a chooser.
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Download Maria Olsen's Lakeside Realty home search app. Click on the link to be directed to your app store: "
				+ "https://rest.listingdata.example/pages/app?agent_id=101", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void appFeedback() throws Exception {
		Activity contact = open(new Intent(RuntimeEnvironment.getApplication(), ContactActivity.class));
		contact.findViewById(R.id.btn_contact_app_feedback).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog feedback = ShadowDialog.getLatestDialog();
		((TextView) feedback.findViewById(R.id.app_feedback_field)).setText("The map is great.");
		feedback.findViewById(R.id.submit_button).performClick();
		// The dialog closes once the request succeeds, and the thank-you toast is shown then.
		waitFor(() -> !feedback.isShowing());
		assertEquals("Thank you for submitting your feedback!", ShadowToast.getTextOfLatestToast());

		// closed while it sends, the dialog shows no result
		contact.findViewById(R.id.btn_contact_app_feedback).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog closed = ShadowDialog.getLatestDialog();
		((TextView) closed.findViewById(R.id.app_feedback_field)).setText("Please show open houses.");
		closed.findViewById(R.id.submit_button).performClick();
		// Cancelling right after submit leaves the request to finish with no dialog. A toast count
		// still at 1 means that result showed nothing.
		closed.cancel();
		settle();
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void aboutAndLicences() throws Exception {
		Activity info = openFromMenu(menu(), R.id.btn_app_info);
		assertTrue(texts(info).toString(), texts(info).contains("Developed for homes"));
		// The licences link opens as a view intent whose data is the page address.
		assertEquals("http://www.aldevex.com/android-licenses/", clickFor(info, R.id.view_licenses).getDataString());
	}

	@Test
	public void webPageAndMessageButtons() throws Exception {
		Activity menu = menu();
		// About Us opens a web address. Office Hours only shows a toast and starts nothing.
		assertEquals("https://rest.listingdata.example/pages/about", clickFor(menu, R.id.btn_about_us).getDataString());
		menu.findViewById(R.id.btn_office_hours).performClick();
		assertEquals("Our offices are open Monday to Saturday, 9 am to 6 pm.", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The interface-2 map's contact pane: Contact Us opens the contact form on screen, Book a Showing its page;
	 * the interface-1 map, which acts on neither (nor on Saved Searches), doesn't offer them.
	 */
	@Test
	public void contactUsAndBookAShowing() throws Exception {
		View drawer = openFromMenu(menu(), R.id.btn_property_map).findViewById(R.id.contact_info_view);
		// Every button must be anything but VISIBLE on the default map. GONE and INVISIBLE both
		// pass.
		for (int id : new int[] {R.id.btn_contact_us, R.id.btn_book_a_showing, R.id.btn_saved_searches}) assertNotEquals(View.VISIBLE, drawer.findViewById(id).getVisibility());
		// The interface-2 map reads this brand setting, so it is built directly with the
		// filter-criteria extra it expects.
		StartAppTest.brand("mraAppInterfaceVersion", "2");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PropertyMapMayflowerActivity.class);
		Activity map = open(intent.putExtra("com.aldevex.FILTER_CRITERIA", FilterCriteria.createDynamicFilterCriteria()));
		Activity contact = open(clickFor(map, R.id.btn_contact_us));
		assertReadable(contact.getWindow().getDecorView());
		View form = MapScreensJobsTest.onScreen(contact.findViewById(R.id.contact_form));
		((TextView) form.findViewById(R.id.name_entry)).setText("Sam Novak");
		((TextView) form.findViewById(R.id.message_text)).setText("Do you cover Stillwater?");
		// The email is still empty, so the form refuses to send and shows the all-fields message
		// in a dialog.
		form.findViewById(R.id.submit_button).performClick();
		assertTrue(texts(null).toString(), texts(null).contains(contact.getString(R.string.all_fields_required)));
		((TextView) form.findViewById(R.id.email_address)).setText("sam@example.com");
		form.findViewById(R.id.submit_button).performClick();
		waitForProgress();
		assertTrue(texts(null).toString(), texts(null).contains(contact.getString(R.string.thank_you)));

		map.findViewById(R.id.btn_book_a_showing).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Book a Showing is shown as a fragment tagged "bookAShowing" on the map itself, not as a
		// new screen.
		WebView web = (WebView) ((FragmentActivity) map).getSupportFragmentManager().findFragmentByTag("bookAShowing").getView().findViewById(R.id.web_view);
		// The loaded page's agentusername parameter is empty in this test.
		assertEquals("https://rest.listingdata.example/pages/bookashowing?agentusername=", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void startupAnnouncement() throws Exception {
		StartAppTest.brand("mraCheckForMessagesUrl", "https://rest.listingdata.example/info/messages?on=2026-11-25");
		// With a messages URL in the brand, the splash screen fetches and shows the announcement,
		// and waits for it to be closed before going on.
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && texts(null).contains("Thanksgiving hours"));
		assertTrue(texts(null).toString(), texts(null).contains("Our offices are closed on November 26 and 27."));
		// No next screen has started while the announcement is showing.
		assertNull(shadowOf(splash).getNextStartedActivity());
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		// Closing the dialog lets the splash go on to the main menu. runUntilNextActivity waits
		// for that for up to 60 s.
		assertEquals(MainMenuActivity.class.getName(), StartAppTest.runUntilNextActivity(splash, 60000).getComponent().getClassName());
	}

	@Test
	public void termsOfUseAtFirstStart() throws Exception {
		StartAppTest.brand("mraTermsOnFirstUse", "true");
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The terms dialog is an AlertDialog that holds a web view. The first shown WebView in its
		// tree is the one checked.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		View terms = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("https://rest.listingdata.example/pages/eula", shadowOf(find(terms, WebView.class)).getLastLoadedUrl());
		// None of the listing-page buttons may show while the terms are up.
		assertTrue(texts(null).toString(), Collections.disjoint(texts(null), LISTING_BUTTONS));
		assertReadable(terms);
		// The neutral button accepts the terms, after which the splash goes on to the menu.
		clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(MainMenuActivity.class.getName(), StartAppTest.runUntilNextActivity(splash, 60000).getComponent().getClassName());
	}

	@Test
	public void requestShowing() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RequestInfoActivity.class);
		// The extra is sent as a Parcelable, so HomeAnnotation must implement it or this cast
		// throws.
		intent.putExtra("ANNOTATION", (Parcelable) listing("6401100"));
		intent.putExtra("REQUEST_A_SHOWING", true);
		Activity request = open(intent);
		// The request form is a dialog shown as soon as the screen is created.
		Dialog form = ShadowDialog.getLatestDialog();
		assertReadable(form.getWindow().getDecorView());
		String[] values = {"Sam", "Novak", "sam@example.com", "612-555-0199", "Is Saturday morning possible?"};
		int[] ids = {R.id.first_name, R.id.last_name, R.id.email, R.id.phone, R.id.message_text};
		// ids and values are index-aligned: the first name field gets "Sam", and so on through the
		// message.
		for (int i = 0; i < ids.length; i++) ((TextView) form.findViewById(ids[i])).setText(values[i]);
		form.findViewById(R.id.agent_no).performClick();
		form.findViewById(R.id.btn_submit).performClick();
		waitForProgress();
		assertTrue(texts(null).toString(), texts(null).contains(request.getString(R.string.success_message)));
	}

	@Test
	public void vowSignUp() throws Exception {
		signedIn("sam@example.com", "northloop");
		// The next line drains the intents this menu started, so the later null check sees only
		// what the Property List click starts.
		Activity menu = menu();
		while (shadowOf(menu).getNextStartedActivity() != null);
		// cancelled while it checks the registration, the dialog shows nothing more
		menu.findViewById(R.id.btn_property_list).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((DialogFragment) ((FragmentActivity) menu).getSupportFragmentManager().findFragmentByTag("vow")).getDialog().cancel();
		// settle gives the cancelled check time to finish. The empty text list then shows that no
		// dialog opened after the cancel.
		settle();
		assertEquals(Arrays.asList(), texts(null));
		menu.findViewById(R.id.btn_property_list).performClick();
		// Without VOW access, the check's result is a dialog instead of the list screen.
		waitForProgress();
		assertNull("sold listings shown without VOW access", shadowOf(menu).getNextStartedActivity());
		settle();
		// Confirming the sign-up sends the request. The server then reports the user as
		// VOW-registered.
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		settle();
		assertTrue(texts(null).toString(), texts(null).contains(menu.getString(R.string.vow_email_sent_title)));
		assertTrue(new LoginHttpApi(menu).login("sam@example.com", "northloop").isVowRegistered());
		// signed out and in again, the user sees the sold listings of the data
		prefs().edit().putBoolean("loggedIn", false).commit();
		// Signing in again reads the registration from the server into the "vowRegistration"
		// preference.
		signedIn("sam@example.com", "northloop");
		assertTrue(prefs().getBoolean("vowRegistration", false));
		Activity list = openFromMenu(menu(), R.id.btn_property_list);
		List<IHomeAnnotation> sold = SearchJobsTest.rows(SearchJobsTest.propertyList(list));
		assertEquals(5, sold.size());
		assertTrue(SearchJobsTest.statuses(sold).stream().allMatch("Sold"::equals));
		// Each row's price is at least the next one's, so the list is in descending price order.
		for (int i = 1; i < sold.size(); i++) assertTrue(sold.get(i - 1).getListingPrice() >= sold.get(i).getListingPrice());	// as the list's "Price" sort says
	}

	@Test
	public void termsOfUsePage() throws Exception {
		Activity contact = open(new Intent(RuntimeEnvironment.getApplication(), ContactActivity.class));
		Activity page = open(clickFor(contact, R.id.btn_contact_eula));
		WebView web = (WebView) page.findViewById(R.id.web_view);
		// The terms page is loaded as HTML data rather than a URL, so its content can be checked.
		waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h1>Terms of use</h1>"));
	}

	@Test
	public void installReferrer() throws Exception {
		StartAppTest.brand("mraRegisterUserDevice", "true");
		Intent referral = new Intent("com.android.vending.INSTALL_REFERRER");
		referral.putExtra("referrer", "user_id=7&agent[agent_id]=102&agent[first_name]=James&agent[last_name]=Whitaker"
				+ "&agent[cell_phone]=612-555-0192&agent[email_address]=james%40northloop.example&agent[enabled]=1");
		// The receiver is called directly with the install-referrer broadcast. Its referrer string
		// carries a URL-encoded agent record.
		new AgentBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), referral);
		settle();
		assertEquals("102", prefs().getString("agentId", "0"));
		// Nothing logged under the DeviceRegistrationApi tag is part of the expected result.
		assertTrue(ShadowLog.getLogsForTag("DeviceRegistrationApi").isEmpty());
		Activity menu = menu();
		// The menu is branded with the agent from the referrer.
		assertEquals("James Whitaker", ((TextView) menu.findViewById(R.id.agent_name)).getText().toString());
	}

	static Activity signedInBranded() throws Exception {
		// Brands the server account directly. The app picks the agent up at sign-in, which the
		// wait below observes.
		new AgentApi().setBranding("pat@example.com", "lakeside1", "101");
		signedIn("pat@example.com", "lakeside1");
		waitFor(() -> "101".equals(prefs().getString("agentId", "0")));
		// A new menu is built after the agent id is stored, so it shows the branding.
		return menu();
	}

	/**
	 * The latest dialog must be an AlertDialog with that button, or this throws a
	 * ClassCastException or a NullPointerException.
	 */
	static void clickDialogButton(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent clickFor(Activity from, int viewId) {
		from.findViewById(viewId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Returns null when the click started nothing. getNextStartedActivity also removes the
		// intent from the queue, so a second call returns the next one.
		return shadowOf(from).getNextStartedActivity();
	}

	/**
	 * A minimal listing: an MLS number, MLS id 1 and an image address, which is enough for the
	 * request form.
	 */
	static HomeAnnotation listing(String mlsNumber) {
		HomeAnnotation a = new HomeAnnotation();
		a.setMlsNumber(mlsNumber);
		a.setMlsId(1);
		a.setImageUrl("https://rest.listingdata.example/images/1/m/P31/P31000-1.jpg");
		return a;
	}

	/** Fails when a shown text is only its view's id in words, a stand-in rather than words a user can read. */
	static void assertReadable(View view) {
		// An id whose top byte is 0x7f belongs to the app's own resources. Framework ids and views
		// with no id (-1 gives 0xff) are skipped. For example, id agent_name becomes "agent name",
		// and a shown text "Agent Name" fails.
		if (view instanceof TextView && view.isShown() && view.getId() >>> 24 == 0x7f) {
			String id = view.getResources().getResourceEntryName(view.getId()).replace('_', ' ');
			assertFalse(id, ((TextView) view).getText().toString().equalsIgnoreCase(id));
		}
		// Recurses into every child, whether or not it is shown. The check itself applies only to
		// shown views.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) assertReadable(((ViewGroup) view).getChildAt(i));
	}

	/**
	 * Texts of the listing page's action buttons. Tests check that all of them, or the last two,
	 * are absent.
	 */
	static final List<String> LISTING_BUTTONS = Arrays.asList("Share", "Directions", "Save to", "Request info", "Request showing");

	/**
	 * Depth-first and pre-order, returning the first shown view of the type. A hidden match is
	 * skipped, but its children are still searched.
	 */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view) && view.isShown()) return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	/** The "N properties found" count the map or list shows once its search is done. */
	static int shownCount(Activity screen) throws InterruptedException {
		// For example, "3 properties found" minus the suffix " " plus properties_found leaves "3".
		String suffix = " " + screen.getString(R.string.properties_found);
		// A one-element array, because the lambda cannot assign a local variable.
		String[] found = new String[1];
		waitFor(() -> {
			for (String text : texts(screen)) {
				// When several texts match, the last one in traversal order is kept.
				if (text.endsWith(suffix)) found[0] = text;
			}
			return found[0] != null;
		});
		assertNotNull("no count shown: " + texts(screen), found[0]);
		// A prefix that is not a number throws NumberFormatException.
		return Integer.parseInt(found[0].substring(0, found[0].length() - suffix.length()));
	}
}
