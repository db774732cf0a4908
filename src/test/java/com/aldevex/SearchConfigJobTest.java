/*
 * Checks that an app start with the dynamic search context key on downloads the search
 * configuration of the MLS stored in prefs. That configuration must be merged into BrandConfig,
 * and the ETag and context name recorded in prefs. For an MLS the stub has no configuration for,
 * the brand's own search fields must stay unchanged. startWithMls builds a new process, seeds
 * prefs, applies the brand override and runs the splash until it starts the next screen. The two
 * tests then inspect the files directory, BrandConfig and prefs.
 */
package com.aldevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.aldevex.activities.SplashActivity;
import com.aldevex.config.BrandConfig;
import com.aldevex.search.SearchFieldType;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * With mraDynamicSearchContext on, the start (the splash's session check logs the expired session
 * out, SessionManager.logout calls checkSearchContextChanged) downloads the search configuration of
 * the MLS in prefs, merges it into BrandConfig and restarts the property database update.
 */
@RunWith(HttpsRunner.class)
public class SearchConfigJobTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.ensureStarted();
	}

	/** Starts the app with the key on, the MLS an agent login left in prefs, until the splash opens the next screen. */
	private static Intent startWithMls(String mlsId) throws Exception {
		// newProcess comes first, so the prefs and brand settings written next belong to the new
		// process rather than to a previous test.
		StartAppTest.newProcess();
		RuntimeEnvironment.getApplication().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE).edit()
				.putString("currentMlsId", mlsId)
				.putLong("dateLoggedIn", System.currentTimeMillis() - 7 * 3600 * 1000L).commit();
		StartAppTest.brand("mraDynamicSearchContext", "true");
		// Baseline: the brand has no Acres field before the start, so finding one afterwards shows
		// the download was merged.
		assertNull(BrandConfig.getInstance().getFieldBundle("Acres"));
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Returns null when the splash starts nothing within 60 s; each test turns that into its
		// failure message.
		return StartAppTest.runUntilNextActivity(splash, 60000);
	}

	@Test
	public void perMlsSearchConfigDownload() throws Exception {
		assertNotNull("the splash opened no screen", startWithMls("1"));

		Context app = RuntimeEnvironment.getApplication();
		// The configuration is saved as "search" + MLS id + ".xml" in the files directory, so MLS
		// 1 gives search1.xml. The same base name, "search1", is stored as searchContext.
		assertTrue(new File(app.getFilesDir(), "search1.xml").isFile());
		BrandConfig config = BrandConfig.getInstance();
		assertEquals(SearchFieldType.MIN_MAX_RANGE, config.getFieldType("Acres"));
		assertEquals(SearchFieldType.CHECKBOX, config.getFieldType("Foreclosed"));
		assertEquals(SearchFieldType.OPTION_LIST, config.getFieldType("PropertyStatus"));
		SharedPreferences prefs = app.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
		assertNotNull(prefs.getString("etagHeader", null));
		assertEquals("search1", prefs.getString("searchContext", null));
	}

	@Test
	public void mlsWithoutSearchConfigKeepsTheBrandSearchFields() throws Exception {
		assertNotNull("the splash opened no screen", startWithMls("7"));

		// For MLS 7 no search7.xml is written. Acres stays unknown and PropertyStatus keeps the
		// brand's option-list type.
		assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "search7.xml").exists());
		assertNull(BrandConfig.getInstance().getFieldBundle("Acres"));
		assertEquals(SearchFieldType.OPTION_LIST, BrandConfig.getInstance().getFieldType("PropertyStatus"));
	}
}
