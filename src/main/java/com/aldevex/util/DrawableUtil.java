/*
 * Recolours and decorates the icons on buttons and text views. tintButtonImage reads a colour and
 * a side from a Bundle, looks up the matching drawable, tints it and puts it back. addIconBadge
 * paints a tinted badge over a grey circle onto a copy of a view's left drawable. Both depend on
 * tintBitmap, which renders a drawable into a new ARGB bitmap and redraws it through a
 * LightingColorFilter. Both also use getCompoundDrawable to find the drawable.
 */
package com.aldevex.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevex.R;

public class DrawableUtil
{
	/**
	 * A buttonImageColor of 0, which includes a missing key, leaves the button unchanged. For a
	 * ViewGroup the source drawable is taken from the first ImageView child, but the tinted copy
	 * is set on every ImageView child and the position is ignored.
	 */
	public static View tintButtonImage(Context context, View button, Bundle bundle)
	{
		int buttonColor = bundle.getInt("buttonImageColor");
		String imagePosition = bundle.getString("buttonImageLocation");
		
		if (buttonColor != 0)
		{
			int drawablePosition = parseDrawablePosition(imagePosition);
			Drawable d = getCompoundDrawable(button, drawablePosition);
			if (d != null)
			{
				Drawable tinted = tintDrawable(context, d, buttonColor);
				if (button instanceof TextView)
					setCompoundDrawable(button, tinted, drawablePosition);
				else if (button instanceof ViewGroup)
				{
					int childCount = ((ViewGroup)button).getChildCount();
					for (int i = 0; i < childCount; i++)
					{
						View child = ((ViewGroup)button).getChildAt(i);
						if (child instanceof ImageView)
						{
							((ImageView)child).setImageDrawable(tinted);
						}
					}
				}
			}
		}
		
		return button;
	}
	
	/**
	 * Badge kinds keyed by lower-case strings. Text has no badge drawable, so addIconBadge leaves
	 * the view unchanged for it.
	 */
	public enum IconType {
		Construction("construction"),
		Luxury("luxury"),
		New("new"),
		Reduced("reduced"),
		Sold("sold"),
		Text("text");
		
		private String name;
		private IconType(String name) {
			this.name = name;
		}
		
		@Override
		public String toString() {
			return name;
		}
		
		/**
		 * The match ignores case, so "SOLD" gives Sold; null or unknown input gives null.
		 */
		public static IconType fromString(String value) {
			IconType result = null;
			if (value != null) {
				for (IconType it : values()) {
					if (value.equalsIgnoreCase(it.name)) {
						result = it;
						break;
					}
				}
			}
			
			return result;
		}
	}
	
	// positions follow the order of getCompoundDrawables(): left, top, right, bottom
	private static void setCompoundDrawable(View view, Drawable drawable, int position) {
		switch (position) {
			case 0:
				((TextView)view).setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
				break;
			case 1:
				((TextView)view).setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
				break;
			case 2:
				((TextView)view).setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
				break;
			case 3:
				((TextView)view).setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable);
				break;
			default:
				((TextView)view).setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
				break;
		}
	}
	
	/**
	 * Maps left, top, right and bottom to 0 to 3, the order used by getCompoundDrawables(). Empty,
	 * null or unrecognised text falls back to 0 (left).
	 */
	private static int parseDrawablePosition(String imagePosition) {
		int drawablePosition = 0;
		if (!TextUtils.isEmpty(imagePosition)) {
			if (imagePosition.equalsIgnoreCase("top")) {
				drawablePosition = 1;
			} else if (imagePosition.equalsIgnoreCase("bottom")) {
				drawablePosition = 3;
			} else if (imagePosition.equalsIgnoreCase("right")) {
				drawablePosition = 2;
			} else if (imagePosition.equalsIgnoreCase("left")) {
				drawablePosition = 0;
			}
		}
		
		return drawablePosition;
	}
	
	public static View addIconBadge(final Context context, View view, int color, String type) {
		IconType iconType = IconType.fromString(type);
		// An unknown type string returns the view unmodified.
		return iconType == null ? view : addIconBadge(context, view, color, iconType);
	}
	
	/**
	 * Only the left compound drawable of a TextView, or the first ImageView drawable of a
	 * ViewGroup, is decorated. Only a TextView receives the result.
	 */
	public static View addIconBadge(final Context context, View view, int color, IconType type) {
		Resources r = context.getResources();
		Drawable drawable = getViewDrawable(view);
		float scale = r.getDisplayMetrics().density;
		// 10 dp converted to pixels, for example 20 px at density 2.0. The badge is inset this far
		// from the left edge.
		int basePadding = Math.round(10 * scale);
		
		// build bitmap core
		Drawable d = null;
		switch (type) {
			case Construction:
				d = r.getDrawable(R.drawable.badge_construction);
				break;
			case Luxury:
				d = r.getDrawable(R.drawable.badge_luxury);
				break;
			case New:
				d = r.getDrawable(R.drawable.badge_plus);
				break;
			case Reduced:
				d = r.getDrawable(R.drawable.badge_reduced);
				break;
			case Sold:
				d = r.getDrawable(R.drawable.badge_money);
				break;
		}
		
		if (d != null) {
			Bitmap badge = tintBitmap(d, color);
			
			// add to bitmap and display
			if (drawable != null) {
				float strokeWidth = 0.5f * scale;
				
				// Canvas needs a mutable bitmap. Copying also keeps the source drawable's own
				// bitmap from being painted over.
				Bitmap result = drawableToBitmap(drawable).copy(Bitmap.Config.ARGB_8888, true);
				Canvas c = new Canvas(result);
				Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
				
				// paint background
				p.setColor(0xFFEDEDED);
				p.setStyle(Paint.Style.FILL_AND_STROKE);
				p.setStrokeWidth(strokeWidth);
				// Centres the circle behind the badge, which is drawn at (basePadding,
				// strokeWidth). For example, a 40 px badge at density 2 gives a radius of 20, cx =
				// 20 + 20 = 40 and cy = 20 + 1 = 21.
				int rad = badge.getWidth()/2;
				int cx = basePadding + rad;
				float cy = badge.getHeight()/2 + strokeWidth;
				c.drawCircle(cx, cy, rad, p);
				
				// paint badge
				c.drawBitmap(badge, (float)basePadding, strokeWidth, null);
				
				if (view instanceof TextView) {
					((TextView)view).setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(r, result), null, null, null);
				}
			}
		}
		
		return view;
	}
	
	/**
	 * A BitmapDrawable's own bitmap is returned without copying. Any other drawable is rendered at
	 * its intrinsic size, which createBitmap requires to be positive.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
	    Bitmap bitmap;

	    if (drawable instanceof BitmapDrawable) {
	        bitmap = ((BitmapDrawable)drawable).getBitmap();
	    } else {
	        bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(bitmap);
	        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
	        drawable.draw(canvas);
	    }

	    return bitmap;
	}
	
	public static Drawable getViewDrawable(View view) {
		return getCompoundDrawable(view, 0);
	}
	
	/**
	 * position indexes getCompoundDrawables() for a TextView, from 0 (left) to 3 (bottom), and is
	 * ignored for a ViewGroup. Any other kind of view gives null.
	 */
	public static Drawable getCompoundDrawable(View view, int position) {
		Drawable d = null;
		if (view instanceof TextView) {
			d = ((TextView)view).getCompoundDrawables()[position];
		} else if (view instanceof ViewGroup) {
			int childCount = ((ViewGroup)view).getChildCount();
			for (int i = 0; i < childCount; i++) {
				View child = ((ViewGroup)view).getChildAt(i);
				if (child instanceof ImageView) {
					d = ((ImageView)child).getDrawable();
					break;
				}
			}
		}
		return d;
	}
	
	public static Drawable loadTintedDrawable(Context context, int drawableId, int color) {
		Drawable d = context.getResources().getDrawable(drawableId);
		return tintDrawable(context, d, color);
	}
	
	public static Drawable tintDrawable(Context context, Drawable drawable, int color) {
		Bitmap result = tintBitmap(drawable, color);
		return new BitmapDrawable(context.getResources(), result);
	}
	
	/**
	 * The multiply colour 1 all but zeroes the RGB channels, and the add colour replaces them.
	 * Visible pixels therefore become roughly the given colour, while alpha, and so the icon's
	 * shape, is kept.
	 */
	public static Bitmap tintBitmap(Drawable drawable, int color) {
		// build bitmap
		Bitmap result = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(result);
        drawable.setBounds(0, 0, c.getWidth(), c.getHeight());
		drawable.draw(c);
	
		// set color filter
		Paint p = new Paint();
		ColorFilter filter = new LightingColorFilter(1, color);
		p.setColorFilter(filter);
		c.drawBitmap(result, 0, 0, p);

		return result;
	}
	
}
