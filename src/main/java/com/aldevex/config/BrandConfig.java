/*
 * Holds one process-wide Bundle of brand settings. loadConfig replaces that Bundle with the values
 * read from an XML resource, and loadSearchConfig then merges a second document over it with
 * putAll, so a top-level key in the search document overwrites the same key from the brand file.
 * Both go through readDocument, which walks the element tree recursively: readBundle and readList
 * call readValue for each child, readValue turns the tag into a typed Java value, and put stores
 * that value with the Bundle method matching its type. The getters read from that Bundle, and
 * several are aliases of one another. Calls made before loadConfig see an empty Bundle and a null
 * context.
 */
package com.aldevex.config;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.overlay.FieldFormatList;
import com.aldevex.search.CoordinateRegionCenterSpan;
import com.aldevex.search.CoordinateRegionMinMax;
import com.aldevex.search.GeoBounds;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;
import com.aldevex.search.SearchFieldType;
import com.aldevex.search.ThemeItem;
import com.aldevex.search.ThemeList;

import org.apache.http.client.methods.HttpRequestBase;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The brand configuration: typed values read from res/xml/brand.xml, with the per-MLS search
 * configuration merged over them.
 *
 * The file is one element tree. Each element's tag names the type of its value and its "name"
 * attribute the key (elements inside a list have no name):
 * string, bool, int (a number, a #AARRGGBB colour or an @type/name resource reference), double,
 * bundle (nested values), list (strings, ints or bundles), options (an OptionList of item elements
 * with label, value, number, type, subtitle, section, hidden), themes (a ThemeList of item elements
 * with value, label, color, textColor, ribbonColor) and fields (a FieldFormatList of field elements
 * with name, format, default, separator).
 */
public class BrandConfig
{
	private static final String TAG = BrandConfig.class.getSimpleName();

	/**
	 * Created lazily by getInstance, then shared by every caller that reads or writes
	 * configuration through it.
	 */
	private static BrandConfig instance;

	private Context context;
	/**
	 * Keyed by each element's name attribute; it starts empty, so getters return their defaults
	 * before any document is read.
	 */
	private Bundle values = new Bundle();

	/**
	 * Synchronized so that two threads calling it at once get the same instance; the other methods
	 * of the class are not synchronized.
	 */
	public static synchronized BrandConfig getInstance()
	{
		if (instance == null)
		{
			instance = new BrandConfig();
		}
		return instance;
	}

	public void loadConfig(Context context, int xmlResId)
	{
		// Stored before the id check, so the context-based helpers still work when there is no
		// brand file.
		this.context = context;
		if (xmlResId == 0)
		{
			Log.e(TAG, "No brand configuration resource");
			return;
		}
		XmlResourceParser parser = context.getResources().getXml(xmlResId);
		try
		{
			// The assignment only happens after readDocument has read the whole tree, so on a
			// parse failure values keeps what it held before and a brand file is never half
			// applied.
			values = readDocument(parser);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Could not read the brand configuration", e);
		}
		finally
		{
			// Releases the resource parser, also after a failure.
			parser.close();
		}
	}

	/**
	 * Merges the search configuration named configName over the loaded values: the copy downloaded
	 * to files/configName.xml, or else the app's res/xml resource of that name.
	 */
	public void loadSearchConfig(Context context, Resources resources, String configName)
	{
		// A null name merges nothing and leaves values as they are.
		if (configName == null)
		{
			return;
		}
		try
		{
			// The downloaded file takes precedence; the bundled resource is only looked up when
			// that file does not exist.
			File file = new File(context.getFilesDir(), configName + ".xml");
			if (file.exists())
			{
				InputStream in = new FileInputStream(file);
				try
				{
					XmlPullParser parser = Xml.newPullParser();
					parser.setInput(in, "UTF-8");
					// putAll replaces whole top-level keys, so a bundle in the search file
					// replaces the brand's bundle of the same name instead of merging into it.
					values.putAll(readDocument(parser));
				}
				finally
				{
					in.close();
				}
			}
			else
			{
				// getIdentifier returns 0 when the package has no xml resource of that name.
				int id = resources.getIdentifier(configName, "xml", context.getPackageName());
				if (id != 0)
				{
					XmlResourceParser parser = resources.getXml(id);
					try
					{
						values.putAll(readDocument(parser));
					}
					finally
					{
						parser.close();
					}
				}
				else
				{
					Log.e(TAG, "No search configuration " + configName);
				}
			}
		}
		catch (Exception e)
		{
			// Failures are only logged; because putAll runs only after readDocument returns,
			// nothing from a failing document is merged.
			Log.e(TAG, "Could not read the search configuration " + configName, e);
		}
	}

	// -------------------------------------------------------------------
	// plain values
	// -------------------------------------------------------------------

	public boolean hasValue(String key)
	{
		return values.containsKey(key);
	}

	public String getString(String key)
	{
		return values.getString(key);
	}

	public void putString(String key, String value)
	{
		values.putString(key, value);
	}

	public boolean getBoolean(String key)
	{
		// A missing key, or a key stored with another type, reads as false.
		return values.getBoolean(key, false);
	}

	public boolean getFlag(String key)
	{
		return getBoolean(key);
	}

	public int getInt(String key)
	{
		// A missing key reads as 0, which cannot be told apart from a stored 0; use hasValue when
		// that matters.
		return values.getInt(key, 0);
	}

	/** A resource id (drawable) from the configuration, 0 when absent. */
	public int getIntValue(String key)
	{
		return getInt(key);
	}

	public double getDoubleOrDefault(String key, double defaultValue)
	{
		Object value = values.get(key);
		// Any stored Number is accepted, so an int element works as well as a double element: an
		// int 5 gives 5.0. A string value gives the default.
		return value instanceof Number ? ((Number) value).doubleValue() : defaultValue;
	}

	public Bundle getBundle(String key)
	{
		return values.getBundle(key);
	}

	public ArrayList<Bundle> getBundleList(String key)
	{
		// Filled from a list element whose first child was a bundle; see put for how the list type
		// is chosen.
		return values.getParcelableArrayList(key);
	}

	public List<String> getStringList(String key)
	{
		return values.getStringArrayList(key);
	}

	public OptionList getOptionList(String key)
	{
		// Holds the OptionList built from an options element; an absent key gives null.
		return values.getParcelable(key);
	}

	public ThemeList getThemeList(String key)
	{
		return values.getParcelable(key);
	}

	/** A bundle with minLatitude, minLongitude, maxLatitude and maxLongitude; null when absent. */
	public GeoBounds getMinMaxRegion(String key)
	{
		Bundle region = values.getBundle(key);
		if (region == null)
		{
			return null;
		}
		// Missing corner keys read as 0.0 through Bundle.getDouble rather than failing.
		return new CoordinateRegionMinMax(region.getDouble("minLatitude"), region.getDouble("minLongitude"),
				region.getDouble("maxLatitude"), region.getDouble("maxLongitude"));
	}

	/** A bundle with centerLatitude, centerLongitude, latitudeDelta and longitudeDelta; null when absent. */
	public CoordinateRegionCenterSpan getCenterSpanRegion(String key)
	{
		Bundle region = values.getBundle(key);
		if (region == null)
		{
			return null;
		}
		// As with the min/max region, a missing key reads as 0.0.
		return new CoordinateRegionCenterSpan(region.getDouble("centerLatitude"), region.getDouble("centerLongitude"),
				region.getDouble("latitudeDelta"), region.getDouble("longitudeDelta"));
	}

	public CoordinateRegionCenterSpan getCoordinateRegionCenterSpan(String key)
	{
		return getCenterSpanRegion(key);
	}

	// -------------------------------------------------------------------
	// search fields (mraSearchFieldList entries, keyed by fieldName)
	// -------------------------------------------------------------------

	public Bundle getFieldBundle(String fieldName)
	{
		// Linear scan of mraSearchFieldList. The first bundle whose fieldName matches wins, so a
		// duplicated field name hides the later entries.
		ArrayList<Bundle> fields = getBundleList("mraSearchFieldList");
		if (fields != null && fieldName != null)
		{
			for (Bundle field : fields)
			{
				if (fieldName.equals(field.getString("fieldName")))
				{
					return field;
				}
			}
		}
		return null;
	}

	/** UNKNOWN for a field that is not configured. */
	public SearchFieldType getFieldType(String fieldName)
	{
		Bundle field = getFieldBundle(fieldName);
		return SearchFieldType.fromString(field != null ? field.getString("fieldType") : null);
	}

	public Bundle getSearchFieldBundle(String fieldName)
	{
		return getFieldBundle(fieldName);
	}

	public SearchFieldType getSearchFieldType(String fieldName)
	{
		return getFieldType(fieldName);
	}

	/**
	 * A date from the configuration: yyyy-MM-dd, or a whole number of days from today ("0" is today,
	 * "-7" a week ago). Null when the text is neither.
	 */
	public static Date parseDate(String text)
	{
		if (text == null)
		{
			return null;
		}
		text = text.trim();
		try
		{
			// Integer text is an offset in days: the calendar is set to today's midnight in the
			// default time zone and then moved, so "-7" gives midnight seven days before today and
			// "3" midnight three days ahead.
			int days = Integer.parseInt(text);
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			cal.add(Calendar.DAY_OF_MONTH, days);
			return cal.getTime();
		}
		catch (NumberFormatException e)
		{
			try
			{
				// Only text that is not an integer reaches this parse. parse(String) need not
				// consume the whole text, so trailing characters after a valid date are ignored.
				return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(text);
			}
			catch (ParseException pe)
			{
				return null;
			}
		}
	}

	// -------------------------------------------------------------------
	// brand identity
	// -------------------------------------------------------------------

	public String getBrandName()
	{
		return getString("mraBrandName");
	}

	/** The Java package of the brand's own classes and resources; the app package when not configured. */
	public String getBrandClass()
	{
		String brandClass = getString("mraBrandClass");
		// The result is null when neither the key nor a context is available, that is, before
		// loadConfig.
		if (brandClass == null && context != null)
		{
			brandClass = context.getPackageName();
		}
		return brandClass;
	}

	/** With mraVowHideBranding, agent branding is hidden from a signed-in VOW user. */
	public boolean isBrandingHidden()
	{
		// Both the brand flag and the two preferences must be true; without a context the answer
		// is false.
		if (!getBoolean("mraVowHideBranding") || context == null)
		{
			return false;
		}
		SharedPreferences prefs = context.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
		return prefs.getBoolean("loggedIn", false) && prefs.getBoolean("vowRegistration", false);
	}

	public boolean isShareDirectlyToEmail()
	{
		return getBoolean("mraShareDirectlyToEmail");
	}

	public boolean isShareEmailIncludeSubject()
	{
		return getBoolean("mraShareEmailIncludeSubject");
	}

	// -------------------------------------------------------------------
	// request headers (mraRequestHeaders: header name -> value)
	// -------------------------------------------------------------------

	public Map<String, String> buildHeaders(String url)
	{
		// A new map on every call, so callers may change it freely. A header whose bundle value is
		// not a string maps to null.
		Map<String, String> headers = new HashMap<String, String>();
		Bundle configured = getBundle("mraRequestHeaders");
		if (configured != null)
		{
			for (String name : configured.keySet())
			{
				headers.put(name, configured.getString(name));
			}
		}
		return headers;
	}

	public Map<String, String> getRequestHeaders(String url)
	{
		return buildHeaders(url);
	}

	public void addRequestHeaders(HttpRequestBase request)
	{
		for (Map.Entry<String, String> header : buildHeaders(String.valueOf(request.getURI())).entrySet())
		{
			// setHeader replaces any header of the same name already on the request.
			request.setHeader(header.getKey(), header.getValue());
		}
	}

	public void addConnectionHeaders(HttpURLConnection connection)
	{
		for (Map.Entry<String, String> header : buildHeaders(String.valueOf(connection.getURL())).entrySet())
		{
			// setRequestProperty overwrites an earlier value of the same name and must run before
			// the connection connects.
			connection.setRequestProperty(header.getKey(), header.getValue());
		}
	}

	// -------------------------------------------------------------------
	// theme
	// -------------------------------------------------------------------

	public int getThemeInt(String key)
	{
		return getInt(key);
	}

	public int getThemeIntValue(String key)
	{
		return getIntValue(key);
	}

	public int getThemeIntOrDefault(String key, int defaultValue)
	{
		// Unlike getInt, the caller chooses the value returned for a missing key.
		return values.getInt(key, defaultValue);
	}

	/** A top-to-bottom gradient over the list of colours under key; null unless there are two or more. */
	public GradientDrawable createThemeGradient(String key)
	{
		// An int list is stored by put as an Integer list, so colours written as #AARRGGBB arrive
		// here as packed ints.
		ArrayList<Integer> colorList = values.getIntegerArrayList(key);
		if (colorList == null || colorList.size() < 2)
		{
			return null;
		}
		int[] colors = new int[colorList.size()];
		for (int i = 0; i < colors.length; i++)
		{
			colors[i] = colorList.get(i);
		}
		return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
	}

	/** Clear, filled with the brand's primary colour while pressed or selected. */
	public Drawable createButtonBackground()
	{
		// The colour comes from the app's resources, not from the configuration, and this needs
		// the context that loadConfig sets.
		int color = context.getResources().getColor(R.color.primary_color);
		StateListDrawable background = new StateListDrawable();
		// StateListDrawable uses the first state set that matches. The empty set matches every
		// state, so it must be added last.
		background.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(color));
		background.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(color));
		background.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));
		return background;
	}

	/** The selected image while pressed or selected, otherwise the normal image tinted with color. */
	public Drawable createStateDrawable(Context context, int normalDrawableId, int selectedDrawableId, int color)
	{
		Resources res = context.getResources();
		// mutate gives this drawable its own state, so the colour filter does not tint other users
		// of the same resource.
		Drawable normal = res.getDrawable(normalDrawableId).mutate();
		// SRC_IN keeps the image's alpha shape and replaces its colours with color.
		normal.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		Drawable selected = res.getDrawable(selectedDrawableId);
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] { android.R.attr.state_pressed }, selected);
		drawable.addState(new int[] { android.R.attr.state_selected }, selected);
		drawable.addState(new int[] {}, normal);
		return drawable;
	}

	/** Colours the title text and the divider under it of a shown dialog. */
	public void tintDialogTitle(Resources res, Dialog dialog, int color)
	{
		// The ids are looked up by name in the framework package; when no view is found, the
		// instanceof and null checks skip that step.
		View title = dialog.findViewById(res.getIdentifier("alertTitle", "id", "android"));
		if (title instanceof TextView)
		{
			((TextView) title).setTextColor(color);
		}
		View divider = dialog.findViewById(res.getIdentifier("titleDivider", "id", "android"));
		if (divider != null)
		{
			divider.setBackgroundColor(color);
		}
	}

	// -------------------------------------------------------------------
	// reading the file
	// -------------------------------------------------------------------

	private Bundle readDocument(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		// Skips everything before the root element. The root's own tag and attributes are ignored,
		// and its children become the top-level keys. A document with no element gives an empty
		// Bundle.
		int event = parser.getEventType();
		while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT)
		{
			event = parser.next();
		}
		return event == XmlPullParser.START_TAG ? readBundle(parser) : new Bundle();
	}

	private Bundle readBundle(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		Bundle bundle = new Bundle();
		// The depth of this element's opening tag. The loop ends at the END_TAG of the same depth,
		// its own closing tag, because nested closing tags are deeper.
		int depth = parser.getDepth();
		int event;
		while ((event = parser.next()) != XmlPullParser.END_DOCUMENT
				&& !(event == XmlPullParser.END_TAG && parser.getDepth() == depth))
		{
			// Only direct children reach this point: readValue consumes each child completely,
			// including its end tag, so deeper tags never surface in this loop.
			if (event == XmlPullParser.START_TAG)
			{
				// A child without a name gets a null key, which put drops; a repeated name
				// overwrites the earlier value.
				String name = parser.getAttributeValue(null, "name");
				put(bundle, name, readValue(parser));
			}
		}
		return bundle;
	}

	private ArrayList<Object> readList(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		ArrayList<Object> list = new ArrayList<Object>();
		int depth = parser.getDepth();
		int event;
		while ((event = parser.next()) != XmlPullParser.END_DOCUMENT
				&& !(event == XmlPullParser.END_TAG && parser.getDepth() == depth))
		{
			if (event == XmlPullParser.START_TAG)
			{
				Object value = readValue(parser);
				// Null only for an unknown element, which is left out, so the list can be shorter
				// than the number of child elements.
				if (value != null)
				{
					list.add(value);
				}
			}
		}
		return list;
	}

	private Object readValue(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		String tag = parser.getName();
		if ("string".equals(tag))
		{
			// nextText requires text-only content; a nested element makes it throw, which aborts
			// the whole document.
			return parser.nextText();
		}
		else if ("bool".equals(tag))
		{
			// parseBoolean is true only for "true" in any letter case; "yes" or "1" read as false.
			return Boolean.parseBoolean(parser.nextText().trim());
		}
		else if ("int".equals(tag))
		{
			// A malformed number throws NumberFormatException and aborts the read; loadConfig and
			// loadSearchConfig catch it and log it.
			return parseInt(parser.nextText());
		}
		else if ("double".equals(tag))
		{
			return Double.parseDouble(parser.nextText().trim());
		}
		else if ("bundle".equals(tag))
		{
			return readBundle(parser);
		}
		else if ("list".equals(tag))
		{
			return readList(parser);
		}
		else if ("options".equals(tag))
		{
			OptionList options = new OptionList();
			for (Map<String, String> item : readItems(parser))
			{
				// number defaults to -1 when the attribute is absent, and hidden stays false
				// unless its text is "true".
				OptionItem option = new OptionItem(item.get("label"), item.get("value"), parseInt(item.get("number"), -1),
						item.get("type"), item.get("subtitle"));
				option.setHidden(Boolean.parseBoolean(item.get("hidden")));
				options.addItem(option, item.get("section"));
			}
			return options;
		}
		else if ("themes".equals(tag))
		{
			ThemeList themes = new ThemeList();
			for (Map<String, String> item : readItems(parser))
			{
				// Missing colour attributes default to 0.
				themes.addItem(new ThemeItem(item.get("value"), item.get("label"), parseInt(item.get("color"), 0),
						parseInt(item.get("textColor"), 0), parseInt(item.get("ribbonColor"), 0)));
			}
			return themes;
		}
		else if ("fields".equals(tag))
		{
			FieldFormatList fields = new FieldFormatList();
			for (Map<String, String> item : readItems(parser))
			{
				fields.addFieldFormat(item.get("name"), item.get("format"), item.get("default"), item.get("separator"));
			}
			return fields;
		}
		Log.w(TAG, "Unknown element " + tag + " skipped");
		// The unknown element and its whole subtree are consumed, so reading continues at its next
		// sibling.
		skip(parser);
		return null;
	}

	/** The attributes of each child element, which have no content. */
	private List<Map<String, String>> readItems(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		List<Map<String, String>> items = new ArrayList<Map<String, String>>();
		int depth = parser.getDepth();
		int event;
		while ((event = parser.next()) != XmlPullParser.END_DOCUMENT
				&& !(event == XmlPullParser.END_TAG && parser.getDepth() == depth))
		{
			if (event == XmlPullParser.START_TAG)
			{
				// Each child's attributes are copied into a map. skip then consumes the child's
				// content and end tag, so any text or elements inside an item are ignored.
				Map<String, String> item = new HashMap<String, String>();
				for (int i = 0; i < parser.getAttributeCount(); i++)
				{
					item.put(parser.getAttributeName(i), parser.getAttributeValue(i));
				}
				items.add(item);
				skip(parser);
			}
		}
		return items;
	}

	private void skip(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		// Called with the parser on a START_TAG; it returns with the parser on the matching
		// END_TAG, having consumed everything in between.
		int depth = parser.getDepth();
		int event;
		while ((event = parser.next()) != XmlPullParser.END_DOCUMENT
				&& !(event == XmlPullParser.END_TAG && parser.getDepth() == depth))
		{
		}
	}

	private int parseInt(String text, int defaultValue)
	{
		return text != null ? parseInt(text) : defaultValue;
	}

	/** A decimal number, a #RRGGBB / #AARRGGBB colour, or an @type/name resource of the app (0 if it does not exist). */
	private int parseInt(String text)
	{
		// For example, "12" gives 12, "#FF0000" gives opaque red 0xFFFF0000 through
		// Color.parseColor, and "@drawable/logo" gives the id of the app's drawable named logo, or
		// 0 when there is none.
		text = text.trim();
		if (text.startsWith("#"))
		{
			return Color.parseColor(text);
		}
		if (text.startsWith("@"))
		{
			int slash = text.indexOf('/');
			if (slash < 0)
			{
				// With no slash, the text after "@" is read as a literal decimal id.
				return Integer.parseInt(text.substring(1));
			}
			// Relies on the context set by loadConfig; loadSearchConfig does not set it.
			return context.getResources().getIdentifier(text.substring(slash + 1), text.substring(1, slash),
					context.getPackageName());
		}
		return Integer.parseInt(text);
	}

	@SuppressWarnings("unchecked")
	private void put(Bundle bundle, String key, Object value)
	{
		// Drops unnamed elements and the null returned for unknown elements.
		if (key == null || value == null)
		{
			return;
		}
		if (value instanceof String)
		{
			bundle.putString(key, (String) value);
		}
		else if (value instanceof Boolean)
		{
			bundle.putBoolean(key, (Boolean) value);
		}
		else if (value instanceof Integer)
		{
			bundle.putInt(key, (Integer) value);
		}
		else if (value instanceof Double)
		{
			bundle.putDouble(key, (Double) value);
		}
		else if (value instanceof Bundle)
		{
			bundle.putBundle(key, (Bundle) value);
		}
		else if (value instanceof Parcelable)
		{
			bundle.putParcelable(key, (Parcelable) value);
		}
		else if (value instanceof ArrayList)
		{
			ArrayList<?> list = (ArrayList<?>) value;
			// The list type is chosen from the first element alone: [12, 34] becomes an Integer
			// list, [bundle, bundle] a Parcelable list. An empty list uses "" and is stored as a
			// string list; a list that mixes types is stored as the type of its first element.
			Object first = list.isEmpty() ? "" : list.get(0);
			if (first instanceof String)
			{
				bundle.putStringArrayList(key, (ArrayList<String>) list);
			}
			else if (first instanceof Integer)
			{
				bundle.putIntegerArrayList(key, (ArrayList<Integer>) list);
			}
			else
			{
				// Lists of bundles end up here, and getBundleList reads them back.
				bundle.putParcelableArrayList(key, (ArrayList<Parcelable>) list);
			}
		}
	}
}
