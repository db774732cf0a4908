/*
 * Checks that creating BaseApplication loads the brand configuration into the BrandConfig
 * singleton. It also checks that each typed getter returns what callers expect: booleans, ints,
 * doubles with defaults, colors, resource ids, bundles, option and theme lists, field types,
 * regions, headers, gradients and relative dates. Missing keys come back as null, false, UNKNOWN
 * or the caller's default.
 */
package com.aldevex.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.Bundle;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.search.GeoBounds;
import com.aldevex.search.SearchFieldType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class BrandConfigTest
{
	@Test
	public void theApplicationLoadsBrandXmlWithTypedValues()
	{
		// Getting the application creates BaseApplication, and that is when the brand
		// configuration is loaded.
		assertTrue(RuntimeEnvironment.getApplication() instanceof BaseApplication);
		BrandConfig config = BrandConfig.getInstance();

		assertEquals("homes", config.getBrandName());
		assertEquals("com.aldevex", config.getBrandClass());
		assertEquals(1, config.getInt("mraAppInterfaceVersion"));
		// getBoolean and getFlag agree. A key that is absent reads as false from both.
		assertTrue(config.getBoolean("mraApiEnabled") && config.getFlag("mraApiEnabled"));
		assertFalse(config.getBoolean("mraNoSuchFlag") || config.getFlag("mraNoSuchFlag"));
		// A present key ignores the default: 6 is returned although 1 was passed. An absent key
		// returns the default unchanged.
		assertEquals(6d, config.getDoubleOrDefault("mraAutoLogoutTime", 1d), 0);
		assertEquals(0.01, config.getDoubleOrDefault("mraNoSuchSpan", 0.01), 0);
		// Colors come back already converted to int values.
		assertEquals(Color.WHITE, config.getInt("mraSplashBackgroundColor"));
		// Drawable references are resolved to the generated resource id.
		assertEquals(R.drawable.logo, config.getIntValue("mraSplashLogo"));
		assertEquals(Color.BLACK, config.getThemeIntOrDefault("mraNoSuchColor", Color.BLACK));
		assertNull(config.getString("mraNoSuchKey"));

		// Every server the brand names is one the stub server answers for.
		for (String key : new String[] { "mraVerifyLoginUrl", "mraCheckForMessagesUrl", "searchSuggestionsUrl",
				"mraPropertyImageBaseUrl", "mraRequestInfoUrl", "mraUserRegistrationUrl", "EULA" })
		{
			// Every URL must sit under the host the stub server serves, so no test reaches a real
			// backend.
			assertTrue(key, config.getString(key).startsWith("https://rest.listingdata.example/"));
		}
	}

	@Test
	public void bundlesListsAndRegionsComeBackAsTheCallersReadThem()
	{
		// Called only for its side effect of creating the application, so the singleton is loaded
		// before it is read.
		RuntimeEnvironment.getApplication();
		BrandConfig config = BrandConfig.getInstance();

		Bundle menu = config.getBundle("mraMainMenu");
		assertEquals(R.layout.mainmenu, menu.getInt("menuLayout"));
		ArrayList<Bundle> buttons = menu.getParcelableArrayList("buttonList");
		assertEquals(R.id.btn_property_search, buttons.get(0).getInt("buttonId"));
		assertEquals("PropertySearch", buttons.get(0).getString("buttonFunction"));

		// Options are looked up by their value string, and each carries its own number; "Sold" is
		// 3.
		assertEquals(3, config.getOptionList("mraFilterPropertyStatusList").getOptionItemByValue("Sold").getNumber());
		assertEquals(0xFF2E7D32, config.getThemeList("mraPropertyThemeList").getColor("Active"));
		assertEquals(SearchFieldType.MIN_MAX_RANGE, config.getFieldType("Price"));
		// An unknown field yields UNKNOWN rather than null.
		assertEquals(SearchFieldType.UNKNOWN, config.getFieldType("NoSuchField"));
		assertTrue(config.getStringList("mraMarketValidStateList").contains("MN"));

		GeoBounds market = config.getMinMaxRegion("mraMarketDefaultRegion");
		// containsPoint takes latitude first, then longitude.
		assertTrue(market.containsPoint(44.98, -93.27));
		// A center-span region keeps its configured center exactly, within 1e-9.
		assertEquals(44.9778, config.getCenterSpanRegion("mraMarketZoomRegion").getCenterLatitude(), 1e-9);
		assertNull(config.getMinMaxRegion("mraNoSuchRegion"));

		// Builds the request headers for a URL on the stub host and checks the customer code
		// header.
		assertEquals("homes", config.buildHeaders("https://rest.listingdata.example/x").get("X-Customer-Code"));
		assertNotNull(config.createThemeGradient("backgroundGradient"));
		// A missing gradient key gives null rather than a default drawable.
		assertNull(config.createThemeGradient("mraNoSuchGradient"));
	}

	@Test
	public void configuredDatesAreDaysFromTodayOrIsoDates()
	{
		Calendar weekAgo = Calendar.getInstance();
		weekAgo.add(Calendar.DAY_OF_MONTH, -7);
		Calendar parsed = Calendar.getInstance();
		// A bare signed number means that many days from today, and the result is cut to midnight,
		// hence hour 0.
		parsed.setTime(BrandConfig.parseDate("-7"));
		// Comparing day of year still holds in early January, because both calendars fall back
		// into the previous year together.
		assertEquals(weekAgo.get(Calendar.DAY_OF_YEAR), parsed.get(Calendar.DAY_OF_YEAR));
		assertEquals(0, parsed.get(Calendar.HOUR_OF_DAY));

		parsed.setTime(BrandConfig.parseDate("2024-03-01"));
		assertEquals(Calendar.MARCH, parsed.get(Calendar.MONTH));
		// Text that is neither a day count nor an ISO date gives null.
		assertNull(BrandConfig.parseDate("soon"));
	}
}
