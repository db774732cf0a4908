package com.aldevex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.EditText;
import android.widget.TextView;

import com.aldevex.activities.EditListingActivity;
import com.aldevex.apis.spark.SparkApi;
import com.aldevex.config.BrandConfig;
import com.aldevex.http.PropertySearchWebService;
import com.aldevex.search.IHomeAnnotation;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * MLS-side agent tools on a Spark brand (mraSparkApiEnabled, set per test): the member signs in on
 * the Spark sign-in page (stubs/java/stubserver/MlsEndpoints.java) and edits a listing's price.
 */
@RunWith(HttpsRunner.class)
public class MlsJobsTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.ensureStarted();
	}

	/** The member's form post on Spark's sign-in page; the app trades the redirect's code for its token. */
	private static void sparkSignIn(String user, String password) throws Exception {
		StartAppTest.brand("mraSparkApiEnabled", "true");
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

	@Test
	public void j37EditListing() throws Exception {
		sparkSignIn("molsen", "northstar-101");
		EditListingActivity edit = editListing("6401254");
		assertEquals("Price: $367,000", text(edit, R.id.edit_price));
		editPrice(edit, "355000");
		assertEquals("Price: $355,000", text(edit, R.id.edit_price));
		assertEquals("Price: $355,000", text(editListing("6401254"), R.id.edit_price));
	}
}
