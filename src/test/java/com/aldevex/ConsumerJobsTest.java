package com.aldevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.aldevex.activities.MainMenuActivity;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * The consumer jobs (favourites, saved searches, agent branding and contact, offices, roster,
 * account, sharing, feedback, information pages), driven from the main menu against the stub server.
 */
@RunWith(HttpsRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ConsumerJobsTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.ensureStarted();
	}

	@org.junit.Before
	public void log() {
		org.robolectric.shadows.ShadowLog.stream = System.out;
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
	}

	/** Runs the main looper until the condition holds (background requests finish) or 20 s pass. */
	static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !done.getAsBoolean(); Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the progress dialog that a background request shows to go away. */
	static void waitForProgress() throws InterruptedException {
		waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Clicks the main menu button and opens the screen it starts. */
	@SuppressWarnings("unchecked")
	static Activity openFromMenu(Activity menu, int buttonId) throws Exception {
		menu.findViewById(buttonId).performClick();
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertNotNull("the button started nothing", next);
		Activity screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	static Activity menu() {
		Activity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return menu;
	}

	static void signIn(Activity signIn, String email, String password) throws Exception {
		((TextView) signIn.findViewById(R.id.email_address)).setText(email);
		((TextView) signIn.findViewById(R.id.password)).setText(password);
		signIn.findViewById(R.id.btn_login).performClick();
		waitForProgress();
	}

	@Test
	public void J25_signIn() throws Exception {
		Activity signIn = openFromMenu(menu(), R.id.btn_my_account);
		signIn(signIn, "pat@example.com", "lakeside1");
		assertTrue(prefs().getBoolean("loggedIn", false));
		assertEquals("Pat Lee", prefs().getString("fullname", ""));
		Intent account = shadowOf(signIn).getNextStartedActivity();
		assertEquals("com.aldevex.activities.FavoritesActivity", account.getComponent().getClassName());
	}
}
