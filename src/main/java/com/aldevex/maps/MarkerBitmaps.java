/*
 * Builds marker images by Canvas drawing alone, with no image resources. createMarkerBitmap paints
 * a white shape and then the same shape inset by the border width in the marker color; the draw
 * and add methods copy such a bitmap and paint text, a count pill or a star over it. Sizes are dp
 * constants times the display density, and the text and count methods find the body centre by
 * subtracting the pointer height from the bitmap height, so they expect a pin or tag bitmap.
 * createDefaultMarker wraps a plain pin as a drawable with bounds.
 */
package com.aldevex.maps;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Draws the map marker images in a listing's marker color. A marker is a body with a pointer
 * below it whose tip is the bottom centre of the bitmap: a round pin holding a short label, or,
 * with the indicator, a wider tag for a price or a count. The small form is a plain dot. Every
 * method that adds to a marker returns a new bitmap and leaves the one passed in unchanged, so
 * cached markers can be shared.
 */
public final class MarkerBitmaps {

	/**
	 * Sizes in dp, multiplied by density at draw time; e.g. at density 2 a pin is a 52px circle
	 * above a 12px pointer, 64px tall in all.
	 */
	private static final float PIN_SIZE_DP = 26f;
	private static final float TAG_WIDTH_DP = 58f;
	private static final float TAG_HEIGHT_DP = 22f;
	private static final float POINTER_DP = 6f;
	private static final float DOT_SIZE_DP = 12f;
	private static final float BORDER_DP = 1.5f;
	private static final float TEXT_SIZE_DP = 12f;
	private static final float BADGE_SIZE_DP = 11f;

	/**
	 * White is used for the outline ring, for the count pill's fill and for the saved star's
	 * stroke.
	 */
	private static final int BORDER_COLOR = 0xFFFFFFFF;
	private static final int LIGHT_TEXT_COLOR = 0xFFFFFFFF;
	private static final int DARK_TEXT_COLOR = 0xFF333333;
	private static final int SAVED_BADGE_COLOR = 0xFFFFC107;

	private MarkerBitmaps() {
	}

	/**
	 * @param label      the label the marker is made for; its text is drawn separately
	 * @param indicator  a tag for a price or count instead of a round pin
	 * @param small      a dot with no room for text, for listings shown zoomed out
	 */
	public static Bitmap createMarkerBitmap(Resources res, String label, int color, boolean indicator, boolean small) {
		float density = res.getDisplayMetrics().density;
		// Border width in px; the colored shape is inset by it, so the white shows as a ring of
		// that width.
		float border = BORDER_DP * density;
		Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
		fill.setColor(color);
		Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
		outline.setColor(BORDER_COLOR);

		if (small) {
			// The dot has no pointer: the white circle at full size, then the colored one smaller
			// by the border; e.g. at density 2 a 24px dot with a 3px ring.
			int size = Math.round(DOT_SIZE_DP * density);
			Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawCircle(size / 2f, size / 2f, size / 2f, outline);
			canvas.drawCircle(size / 2f, size / 2f, size / 2f - border, fill);
			return bitmap;
		}

		// A tag is wide and short, a pin square; e.g. at density 1.5 a tag body is 87x33 and a pin
		// 39x39, each above a 9px pointer.
		int width = Math.round((indicator ? TAG_WIDTH_DP : PIN_SIZE_DP) * density);
		int bodyHeight = Math.round((indicator ? TAG_HEIGHT_DP : PIN_SIZE_DP) * density);
		int pointer = Math.round(POINTER_DP * density);
		Bitmap bitmap = Bitmap.createBitmap(width, bodyHeight + pointer, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		// The full-size white shape painted under the inset colored one leaves a white border
		// around both body and pointer.
		Path outer = bodyPath(width, bodyHeight, pointer, 0f, indicator);
		canvas.drawPath(outer, outline);
		Path inner = bodyPath(width, bodyHeight, pointer, border, indicator);
		canvas.drawPath(inner, fill);
		return bitmap;
	}

	private static Path bodyPath(int width, int bodyHeight, int pointer, float inset, boolean indicator) {
		Path path = new Path();
		RectF body = new RectF(inset, inset, width - inset, bodyHeight - inset);
		if (indicator) {
			// Tag corners are rounded by a quarter of the body height.
			float radius = bodyHeight / 4f;
			path.addRoundRect(body, radius, radius, Path.Direction.CW);
		} else {
			path.addOval(body, Path.Direction.CW);
		}
		Path tip = new Path();
		// The half-width shrinks by the inset so the inner triangle stays within the outer one.
		float half = pointer - inset;
		// The base sits half a pointer height up inside the body, hiding the join; the tip reaches
		// the bitmap's bottom for the outer shape and 2*inset above it for the inner. E.g. at
		// density 2 a pin's outer triangle runs from y 46 to 64, its inner one from 43 to 58 with
		// half-width 9 instead of 12.
		tip.moveTo(width / 2f - half, bodyHeight - inset - pointer / 2f);
		tip.lineTo(width / 2f, bodyHeight + pointer - inset * 2f);
		tip.lineTo(width / 2f + half, bodyHeight - inset - pointer / 2f);
		tip.close();
		// Body and triangle form one path, so a single drawPath paints both.
		path.addPath(tip);
		path.setFillType(Path.FillType.WINDING);
		return path;
	}

	/**
	 * Writes the text centred on the marker body, white on dark colors and dark on light ones,
	 * shrunk to fit the body's width.
	 */
	public static Bitmap drawMarkerText(Bitmap marker, String text, int color, boolean bold, Typeface typeface, boolean shadow, float density) {
		// Works on a mutable copy, leaving the passed-in marker, which may be cached or immutable,
		// untouched.
		Bitmap bitmap = marker.copy(Bitmap.Config.ARGB_8888, true);
		// Null or empty text still returns a copy, so the caller always owns the result.
		if (text == null || text.length() == 0) {
			return bitmap;
		}
		Paint paint = textPaint(typeface, bold, density);
		// Text color follows the marker's fill color through isLight; e.g. a white marker gets
		// dark text.
		paint.setColor(isLight(color) ? DARK_TEXT_COLOR : LIGHT_TEXT_COLOR);
		if (shadow) {
			// The shadow has a one-dp blur and a one-dp downward offset.
			paint.setShadowLayer(density, 0f, density, 0x80000000);
		}
		// E.g. a 64px pin at density 2 gives a body height of 52 and a text centre at y 26.
		float bodyHeight = bitmap.getHeight() - POINTER_DP * density;
		// Leaves 3dp at each side; e.g. a 116px tag at density 2 allows 104px, so a 208px-wide
		// label is drawn at half size.
		fitText(paint, text, bitmap.getWidth() - 6 * density);
		drawCentered(new Canvas(bitmap), paint, text, bitmap.getWidth() / 2f, bodyHeight / 2f);
		return bitmap;
	}

	public static Bitmap drawMarkerTextDefault(Bitmap marker, String text, int color, boolean bold, Typeface typeface, float density) {
		return drawMarkerText(marker, text, color, bold, typeface, false, density);
	}

	/**
	 * Writes the number of listings the marker stands for in a white badge on the marker body.
	 */
	public static Bitmap drawCountBadge(Bitmap marker, String count, Typeface typeface, float density) {
		Bitmap bitmap = marker.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(bitmap);
		float centerX = bitmap.getWidth() / 2f;
		// Same body centre as drawMarkerText: the bitmap height minus the pointer, halved.
		float centerY = (bitmap.getHeight() - POINTER_DP * density) / 2f;

		Paint badge = new Paint(Paint.ANTI_ALIAS_FLAG);
		badge.setColor(BORDER_COLOR);
		// Half the badge size plus 2dp; e.g. at density 2 that is 11+4=15px, a 30px-high pill.
		float radius = BADGE_SIZE_DP * density / 2f + 2 * density;
		Paint text = textPaint(typeface, true, density);
		text.setColor(DARK_TEXT_COLOR);
		float textWidth = text.measureText(count);
		// The pill is a circle for short counts and widens to fit the text plus 3dp on each side;
		// e.g. at density 2 a 40px-wide count gives a half-width of max(15, 26)=26.
		RectF pill = new RectF(centerX - Math.max(radius, textWidth / 2f + 3 * density), centerY - radius,
				centerX + Math.max(radius, textWidth / 2f + 3 * density), centerY + radius);
		canvas.drawRoundRect(pill, radius, radius, badge);
		drawCentered(canvas, text, count, centerX, centerY);
		return bitmap;
	}

	/**
	 * Puts a star on the top-left of the marker, marking a saved listing.
	 */
	public static Bitmap addSavedBadge(Resources res, Bitmap marker) {
		float density = res.getDisplayMetrics().density;
		Bitmap bitmap = marker.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(bitmap);
		// The star is 11dp across but capped at the bitmap's shorter side.
		float size = Math.min(BADGE_SIZE_DP * density, Math.min(bitmap.getWidth(), bitmap.getHeight()));
		// Centred at half its size from the top and left, so it touches the top-left corner of the
		// bitmap.
		Path star = starPath(size / 2f, size / 2f, size / 2f);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(SAVED_BADGE_COLOR);
		canvas.drawPath(star, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(density);
		paint.setColor(BORDER_COLOR);
		canvas.drawPath(star, paint);
		return bitmap;
	}

	/**
	 * The round pin of the given color, sized for use beside text (bounds set).
	 */
	public static Drawable createDefaultMarker(Resources res, int color) {
		Bitmap bitmap = createMarkerBitmap(res, "", color, false, false);
		BitmapDrawable drawable = new BitmapDrawable(res, bitmap);
		// Drawables start with empty bounds, so without this the pin would draw nothing when used
		// directly.
		drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		return drawable;
	}

	private static Path starPath(float cx, float cy, float radius) {
		Path path = new Path();
		for (int i = 0; i < 10; i++) {
			// Ten points 36 degrees apart, starting straight up at -90 degrees, alternate between
			// the full radius and 45% of it, giving a five-pointed star.
			double angle = Math.PI / 5 * i - Math.PI / 2;
			float r = (i % 2 == 0) ? radius : radius * 0.45f;
			float x = cx + (float) (r * Math.cos(angle));
			float y = cy + (float) (r * Math.sin(angle));
			if (i == 0) {
				path.moveTo(x, y);
			} else {
				path.lineTo(x, y);
			}
		}
		path.close();
		return path;
	}

	private static Paint textPaint(Typeface typeface, boolean bold, float density) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Centre alignment makes drawText's x the middle of the text, which drawCentered relies
		// on.
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(TEXT_SIZE_DP * density);
		// Typeface.create applies bold or normal to the given family, or to the default one when
		// null.
		paint.setTypeface(Typeface.create(typeface != null ? typeface : Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL));
		return paint;
	}

	private static void fitText(Paint paint, String text, float maxWidth) {
		float width = paint.measureText(text);
		// Only ever shrinks; text size scales by the width ratio, and width > 0 guards the
		// division.
		if (width > maxWidth && width > 0) {
			paint.setTextSize(paint.getTextSize() * maxWidth / width);
		}
	}

	private static void drawCentered(Canvas canvas, Paint paint, String text, float centerX, float centerY) {
		Paint.FontMetrics metrics = paint.getFontMetrics();
		// Ascent is negative and descent positive, so subtracting their mean puts the glyphs'
		// vertical middle on centerY; e.g. ascent -11 and descent 3 move the baseline 4px below
		// the centre.
		canvas.drawText(text, centerX, centerY - (metrics.ascent + metrics.descent) / 2f, paint);
	}

	/** Perceived brightness above the middle, e.g. the near-white of a selected marker. */
	static boolean isLight(int color) {
		// Weighted brightness from 0 to 1; e.g. pure green (0,255,0) scores 0.587 and counts as
		// dark, while yellow (255,255,0) scores 0.886 and counts as light.
		double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255d;
		return luminance > 0.6d;
	}
}
