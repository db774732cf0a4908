package com.aldevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevex.activities.AgentLoginActivity;
import com.aldevex.activities.EditListingActivity;
import com.aldevex.activities.ListingPhotosActivity;
import com.aldevex.activities.MainMenuActivity;
import com.aldevex.apis.ApiRouter;
import com.aldevex.apis.spark.SparkApi;
import com.aldevex.config.BrandConfig;
import com.aldevex.http.PropertySearchWebService;
import com.aldevex.search.IHomeAnnotation;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.AgentEndpoints;
import stubserver.AgentEndpoints.Billing;
import stubserver.StubServer;

/**
 * MLS-side agent tools on a Spark brand with edit support (mraSparkApiEnabled, mraHasEditSupport, set
 * per test): the member signs in from the main menu on the Spark sign-in page
 * (stubs/java/stubserver/MlsEndpoints.java), then edits a listing's price and its photos from the
 * links of its details page.
 */
@RunWith(HttpsRunner.class)
public class MlsJobsTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.ensureStarted();
	}

	/** ApiRouter reads the brand's API once, as a new process of that brand would. */
	@Before
	@After
	public void newApiRouter() {
		ReflectionHelpers.setStaticField(ApiRouter.class, "instance", null);
	}

	/**
	 * From the main menu's Member Login: the member's form post on Spark's sign-in page stands in for
	 * the login screen's WebView, whose redirect (with the code) goes to the screen's own handler.
	 */
	private static void sparkSignIn(String user, String password) throws Exception {
		StartAppTest.brand("mraSparkApiEnabled", "true", "mraHasEditSupport", "true");
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		menu.findViewById(R.id.btn_member_login).performClick();
		AgentLoginActivity login = AgentJobsTest.open(shadowOf(menu).getNextStartedActivityForResult().intent);
		((TextView) login.findViewById(R.id.username)).setText(user);
		((TextView) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		HttpURLConnection page = (HttpURLConnection) new URL(SparkApi.getInstance().getLoginUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		page.setDoOutput(true);
		try (OutputStream out = page.getOutputStream()) {
			out.write(("username=" + user + "&password=" + password).getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(302, page.getResponseCode());
		WebView web = (WebView) login.findViewById(R.id.web_login_view);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location"));
		AgentJobsTest.waitFor(login::isFinishing, 20000);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
	}

	private static IHomeAnnotation listing(String mlsNumber) throws Exception {
		FilterCriteria criteria = new FilterCriteria(BrandConfig.getInstance().getBrandName());
		criteria.setMlsNumber(mlsNumber);
		return new PropertySearchWebService().buildQuery(criteria).mHomeAnnotations.get(0);
	}

	/** Waits for the edit screen's price. */
	private static EditListingActivity editListing(Intent intent) throws Exception {
		EditListingActivity edit = AgentJobsTest.open(intent);
		TextView price = (TextView) edit.findViewById(R.id.edit_price);
		AgentJobsTest.waitFor(() -> price.getText().length() > 0, 20000);
		return edit;
	}

	private static void editPrice(EditListingActivity edit, String newPrice) throws InterruptedException {
		String before = text(edit, R.id.edit_price);
		edit.findViewById(R.id.edit_price).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) AgentJobsTest.shownDialog();
		((EditText) dialog.findViewById(R.id.edit_price_field)).setText(newPrice);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AgentJobsTest.waitFor(() -> !text(edit, R.id.edit_price).equals(before), 20000);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The listing's own agent changes its price, is told an expiration date isn't saved on Spark, then removes its first photo, from its details page. */
	@Test
	public void editListing() throws Exception {
		AgentEndpoints.setBilling("molsen", Billing.PAID);
		sparkSignIn("molsen", "northstar-101");
		IHomeAnnotation own = listing("6401254");
		List<Intent> links = AgentJobsTest.agentLinks(RuntimeEnvironment.getApplication(), own);
		assertEquals(Arrays.asList(EditListingActivity.class.getName(), ListingPhotosActivity.class.getName()),
				Arrays.asList(links.get(0).getComponent().getClassName(), links.get(1).getComponent().getClassName()));
		EditListingActivity edit = editListing(links.get(0));
		assertEquals("Price: $367,000", text(edit, R.id.edit_price));
		editPrice(edit, "355000");
		assertEquals("Price: $355,000", text(edit, R.id.edit_price));
		assertEquals("Price: $355,000", text(editListing(links.get(0)), R.id.edit_price));

		// a later expiration date can be picked; Spark takes none, so the screen says it is not saved
		String expiration = text(edit, R.id.edit_expiration_date);
		edit.findViewById(R.id.edit_expiration_date).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog picker = (AlertDialog) AgentJobsTest.shownDialog();
		DatePicker date = (DatePicker) picker.findViewById(R.id.dialog_date_picker);
		int nextYear = Calendar.getInstance().get(Calendar.YEAR) + 1;
		date.updateDate(nextYear, 0, 15);
		assertEquals(nextYear, date.getYear());
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AgentJobsTest.waitFor(() -> AgentJobsTest.shownDialog() != null && AgentJobsTest.shownDialog() != picker, 20000);
		assertEquals(edit.getString(R.string.unable_to_write_database), shadowOf((AlertDialog) AgentJobsTest.shownDialog()).getMessage().toString());
		assertEquals(expiration, text(edit, R.id.edit_expiration_date));

		ListingPhotosActivity photos = AgentJobsTest.open(links.get(1));
		List<String> before = AgentJobsTest.photoNames(photos);
		assertEquals(11, before.size());
		photos.findViewById(R.id.btn_edit_photo).performClick();
		ListView list = (ListView) photos.findViewById(android.R.id.list);
		list.getAdapter().getView(0, null, list).findViewById(R.id.photo_delete_icon).performClick();
		((AlertDialog) AgentJobsTest.shownDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AgentJobsTest.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()), 20000);
		assertNull(AgentJobsTest.shownDialog());
		assertEquals(before.subList(1, before.size()), AgentJobsTest.photoNames(AgentJobsTest.open(links.get(1))));
	}
}
