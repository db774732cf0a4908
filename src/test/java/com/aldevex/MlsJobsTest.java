package com.aldevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.aldevex.activities.EditListingActivity;
import com.aldevex.activities.SplashActivity;
import com.aldevex.apis.spark.SparkApi;
import com.aldevex.config.BrandConfig;
import com.aldevex.http.PropertySearchWebService;
import com.aldevex.search.IHomeAnnotation;
import com.aldevex.shadows.LenientZoomButtonsControllerShadow;
import com.aldevex.widgets.AbsPropertyDetailsView;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * MLS-side agent tools on a Spark brand (mraSparkApiEnabled, set per test): the member signs in on
 * the Spark sign-in page (stubs/java/stubserver/MlsEndpoints.java) and edits a listing's price;
 * and Touch Base from the listing details of the interface-2 tablet map.
 */
@RunWith(HttpsRunner.class)
public class MlsJobsTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.ensureStarted();
	}

	private static void waitFor(BooleanSupplier done, long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Dialog shownDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
	}

	/** The member's form post on Spark's sign-in page; the app trades the redirect's code for its token. */
	private static void sparkSignIn(String user, String password) throws Exception {
		System.setProperty("brand.mraSparkApiEnabled", "true");
		try {
			StartAppTest.applyBrandOverrides();
		} finally {
			System.clearProperty("brand.mraSparkApiEnabled");
		}
		HttpURLConnection page = (HttpURLConnection) new URL(SparkApi.getInstance().getLoginUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		page.setDoOutput(true);
		try (OutputStream out = page.getOutputStream()) {
			out.write(("username=" + user + "&password=" + password).getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(302, page.getResponseCode());
		SparkApi.getInstance().getAuthTokens(SparkApi.extractAuthCode(page.getHeaderField("Location")));
	}

	private static IHomeAnnotation listing(String mlsNumber) throws Exception {
		FilterCriteria criteria = new FilterCriteria(BrandConfig.getInstance().getBrandName());
		criteria.setMlsNumber(mlsNumber);
		return new PropertySearchWebService().buildQuery(criteria).mHomeAnnotations.get(0);
	}

	/** EditListingActivity the way WebFragment's edit: link starts it; waits for the listing's price. */
	private static EditListingActivity editListing(String mlsNumber) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditListingActivity.class)
				.putExtra("com.aldevex.ANNOTATION", (Parcelable) listing(mlsNumber));
		EditListingActivity edit = Robolectric.buildActivity(EditListingActivity.class, intent).setup().get();
		TextView price = (TextView) edit.findViewById(R.id.edit_price);
		waitFor(() -> price.getText().length() > 0, 20000);
		return edit;
	}

	private static void editPrice(EditListingActivity edit, String newPrice) throws InterruptedException {
		edit.findViewById(R.id.edit_price).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) shownDialog();
		((EditText) dialog.findViewById(R.id.edit_price_field)).setText(newPrice);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()), 20000);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void j37EditListing() throws Exception {
		sparkSignIn("molsen", "northstar-101");
		EditListingActivity edit = editListing("6401254");
		assertEquals("Price: $367,000", text(edit, R.id.edit_price));
		editPrice(edit, "355000");
		assertEquals("Price: $355,000", text(edit, R.id.edit_price));
		assertEquals("Price: $355,000", text(editListing("6401254"), R.id.edit_price));
	}

	@Test
	public void j37OnlyTheListingAgentEditsThePrice() throws Exception {
		sparkSignIn("molsen", "northstar-101");
		EditListingActivity edit = editListing("6401114");
		assertEquals("Price: $489,000", text(edit, R.id.edit_price));
		editPrice(edit, "1");
		waitFor(() -> shownDialog() != null, 20000);
		assertTrue(shadowOf((AlertDialog) shownDialog()).getMessage().toString().contains("your own listings"));
		shownDialog().dismiss();
		assertEquals("Price: $489,000", text(editListing("6401114"), R.id.edit_price));
	}

	/** A brand with interface 2 whose listing details offer Touch Base (a bundle, so written as the override file). */
	private static void touchBaseBrand() throws Exception {
		BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
		try (FileWriter out = new FileWriter(new File(app.getFilesDir(), "brand-overrides.xml"))) {
			out.write("<brand><int name=\"mraAppInterfaceVersion\">2</int><bundle name=\"mraListingDetailLayout\"><list name=\"buttonList\">"
					+ "<bundle><int name=\"buttonId\">@id/btn_touch_base</int><string name=\"buttonFunction\">TouchBase</string></bundle>"
					+ "</list></bundle></brand>");
		}
		BrandConfig.getInstance().loadSearchConfig(app, app.getResources(), "brand-overrides");
	}

	@Test
	@Ignore("the interface-2 tablet map (PropertyMapMayflowerActivity in tablet mode) needs navigation_menu in layout-sw600dp/property_map.xml")
	@Config(qualifiers = "w800dp-h1280dp-mdpi", shadows = LenientZoomButtonsControllerShadow.class)
	public void j39TouchBase() throws Exception {
		AgentJobsTest.agentMenu();
		touchBaseBrand();
		FragmentActivity map = (FragmentActivity) Robolectric.buildActivity(Class.forName(StartAppTest.runUntilNextActivity(
				Robolectric.buildActivity(SplashActivity.class).setup().get(), 60000).getComponent().getClassName()).asSubclass(FragmentActivity.class)).setup().get();
		AdapterView<?> list = (AdapterView<?>) map.findViewById(R.id.property_list_horizontal);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 30000);
		AbsPropertyDetailsView details = (AbsPropertyDetailsView) map.findViewById(R.id.property_overlay);
		IHomeAnnotation first = (IHomeAnnotation) list.getAdapter().getItem(0);
		for (int i = 0; i < 2 && details.getAnnotation() == null; i++) {
			list.performItemClick(list.getAdapter().getView(0, null, (android.view.ViewGroup) list), 0, 0);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View touchBase = details.findViewById(R.id.btn_touch_base);
		assertEquals(View.VISIBLE, touchBase.getVisibility());
		touchBase.performClick();
		shadowOf(Looper.getMainLooper()).idle();

		WebView web = (WebView) ((android.support.v4.app.DialogFragment) map.getSupportFragmentManager().findFragmentByTag("touchBase"))
				.getDialog().findViewById(R.id.web_view);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals(BrandConfig.getInstance().getString("mraTouchbaseUrl") + "?mls=" + first.getMlsNumber() + "&agentusername=molsen", url);
		HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
		String html = new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(html, html.contains(first.getAddress()) && html.contains("Dana Berg"));
	}
}
