/*
 * Checks marker images from MarkerBitmaps by reading their pixels back: body colours against the
 * brand's configured status colours, a transparent bottom corner, the legend drawable's width, and
 * that labels and badges are drawn onto new bitmaps rather than onto the marker they start from.
 */
package com.aldevex.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.aldevex.config.BrandConfig;
import com.aldevex.search.ThemeList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics make Robolectric actually rasterise canvas drawing, and every getPixel assertion
 * here depends on that.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MarkerBitmapsTest {

	@Test
	public void theMarkerIsDrawnInTheColorOfTheListingsStatus() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		ThemeList themes = BrandConfig.getInstance().getThemeList("mraPropertyThemeList");
		int active = themes.getColor("Active");
		int sold = themes.getColor("Sold");

		Bitmap activeMarker = MarkerBitmaps.createMarkerBitmap(res, "A", active, false, false);
		Bitmap soldMarker = MarkerBitmaps.createMarkerBitmap(res, "A", sold, false, false);

		// Exact equality needs the body at that pixel to be filled opaque in exactly the given
		// colour, with no shading or edge blending there.
		assertEquals(active, bodyPixel(activeMarker));
		assertEquals(sold, bodyPixel(soldMarker));
		// the pointer's tip is the bottom centre, where the listing is
		assertEquals(Color.TRANSPARENT, activeMarker.getPixel(0, activeMarker.getHeight() - 1));

		// the legend shows the same pin, ready to sit beside its text
		Drawable legend = MarkerBitmaps.createDefaultMarker(res, sold);
		// A Drawable's bounds start empty, so this passes only if createDefaultMarker sets them to
		// the pin's width.
		assertEquals(soldMarker.getWidth(), legend.getBounds().width());
	}

	@Test
	public void labelsAndBadgesGoOnNewBitmapsSoCachedMarkersStayBare() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		float density = res.getDisplayMetrics().density;
		int active = BrandConfig.getInstance().getThemeList("mraPropertyThemeList").getColor("Active");
		Bitmap marker = MarkerBitmaps.createMarkerBitmap(res, "", active, true, false);

		Bitmap priced = MarkerBitmaps.drawMarkerTextDefault(marker, "$350K", active, false, null, density);
		Bitmap saved = MarkerBitmaps.addSavedBadge(res, marker);

		// If either call drew onto marker and returned marker itself, differs would compare a
		// bitmap with itself and return false.
		assertTrue(differs(marker, priced));
		assertTrue(differs(marker, saved));
		assertEquals(active, bodyPixel(marker));
		// the selected marker is near-white, so its text is dark; text on a status color is white
		assertTrue(MarkerBitmaps.isLight(0xFFFBFBFB));
		// So the test also requires the brand's Active colour to count as dark.
		assertNotEquals(MarkerBitmaps.isLight(0xFFFBFBFB), MarkerBitmaps.isLight(active));
	}

	/**
	 * Picks half the width and a fifth of the height, e.g. (20, 12) on a 40x60 bitmap, which must
	 * land inside the filled body whatever the size.
	 */
	private static int bodyPixel(Bitmap marker) {
		// a point on the body away from the centre, where the label goes
		return marker.getPixel(marker.getWidth() / 2, marker.getHeight() / 5);
	}

	/**
	 * Stops at the first differing pixel; b must be at least as large as a, since getPixel outside
	 * a bitmap throws.
	 */
	private static boolean differs(Bitmap a, Bitmap b) {
		for (int x = 0; x < a.getWidth(); x++) {
			for (int y = 0; y < a.getHeight(); y++) {
				if (a.getPixel(x, y) != b.getPixel(x, y)) {
					return true;
				}
			}
		}
		return false;
	}
}
