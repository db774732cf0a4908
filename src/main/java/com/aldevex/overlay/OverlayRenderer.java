/*
 * Turns map property annotations into balloon views. The constructor reads brand settings,
 * inflates one regular, one grouped and one summary layout, and builds a format list for each view
 * id; createView then picks a layout and binds text, icons, thumbnail and showing button into it.
 * Field formats come first from the configured bundle list and then from defaults that only fill
 * view ids not already set. Status and property type rules can replace a view's base format at
 * bind time. Ribbon bitmaps are tinted and labeled on demand and kept in a cache for each
 * renderer.
 */
package com.aldevex.overlay;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.activities.WebPropertyActivity;
import com.aldevex.config.BrandConfig;
import com.aldevex.search.IHomeAnnotation;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;
import com.aldevex.search.PropertyField;
import com.aldevex.search.ThemeItem;
import com.aldevex.search.ThemeList;
import com.aldevex.util.MlsManager;
import com.aldevex.widgets.WebImage;
import com.aldevex.widgets.WebImagePager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OverlayRenderer
{
	protected static final String DEFAULT_TAG = null;

	protected Context context;

	protected Resources resources;

	/**
	 * Ribbon bitmaps keyed by drawable id, uppercased label and color; it lives as long as this
	 * renderer and is never cleared in this class.
	 */
	protected Map<String, Bitmap> bitmapCache;

	/**
	 * Each layout is inflated once in the constructor and reused, so every createView call rebinds
	 * the same view object and overwrites what an earlier call returned.
	 */
	protected View balloonView;

	protected View groupedBalloonView;

	protected View summaryBalloonView;

	/**
	 * Mapping of OverlayView enum to ImageView resource names
	 */
	protected Map<OverlayView, String[]> reciprocityImageIds;
	/**
	 * Drawable ids read from config; 0 means unset, and bindImages then falls back to the next
	 * icon choice.
	 */
	protected int reciprocityIconRes = 0;
	protected int featuredIconRes = 0;

	/**
	 * When present, status text colors and ribbon tints come from it; otherwise ribbons fall back
	 * to balloonRibbonImages.
	 */
	protected ThemeList themeList;
	protected Bundle balloonRibbonImages;
	/**
	 * Only the value 2 enables the status marker on the summary balloon in bindImages.
	 */
	protected int interfaceVersion = 0;

	/**
	 * True when the stored role preference is exactly "agent"; agents get the broker reciprocity
	 * icon hidden unless the MLS-switching web icon applies.
	 */
	protected boolean isAgent = false;

	/**
	 * Field formats keyed by view id
	 */
	protected SparseArray<FieldFormatList> fieldFormats;

	/**
	 * Status / property type specific format rules keyed by view id
	 */
	protected Map<Integer, List<FormatRule>> ruleMap;

	/**
	 * When false, WebImagePager thumbnails show only the single default image URL with the count
	 * overlay off.
	 */
	protected boolean hasImageBaseUrl = false;
	protected boolean showRequestShowing = false;
	
	/**
	 * Pairs a format list with optional status and property type filters; a null filter list
	 * matches anything, so a rule with only statuses ignores the property type. Statuses are
	 * compared case-insensitively, e.g. a rule built with "Active" matches "ACTIVE".
	 */
	protected static class FormatRule
	{
		private List<String> statuses = null;
		private List<Integer> propertyTypes = null;
		private FieldFormatList formatList;

		public FormatRule(FieldFormatList formatList)
		{
			this.formatList = formatList;
		}

		public void addStatus(String status)
		{
			if (this.statuses == null)
			{
				this.statuses = new ArrayList<String>(1);
			}
			this.statuses.add(status.toLowerCase());
		}

		public boolean matchesStatus(String status)
		{
			// A null incoming status also counts as a match, so status-filtered rules still apply
			// to annotations without a status.
			if (this.statuses == null || status == null)
				return true;
			return this.statuses.contains(status.toLowerCase());
		}

		public void addPropertyType(int propertyType)
		{
			if (this.propertyTypes == null)
			{
				this.propertyTypes = new ArrayList<Integer>(1);
			}
			this.propertyTypes.add(propertyType);
		}

		public boolean matchesPropertyType(int propertyType)
		{
			if (this.propertyTypes == null)
				return true;
			return this.propertyTypes.contains(propertyType);
		}

		public FieldFormatList getFormatList()
		{
			return formatList;
		}
	}

	public OverlayRenderer(Context context, String fieldList)
	{
		// Order matters: formats from the config bundles are loaded before addDefaultFields, and
		// since addFieldFormat never replaces an existing id, configured formats win over the
		// defaults for the same view.
		this.context = context;
		resources = this.context.getResources();
		bitmapCache = new HashMap<String, Bitmap>();

		fieldFormats = new SparseArray<FieldFormatList>();

		SharedPreferences pref = context.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
        if (pref != null) {
            isAgent = "agent".equals(pref.getString("role", ""));
        }
        
		BrandConfig brandConfig = BrandConfig.getInstance();
		
		themeList = brandConfig.getThemeList("mraPropertyThemeList");
		balloonRibbonImages = brandConfig.getBundle("mraMapBalloonRibbonImages");

		interfaceVersion = brandConfig.getInt("mraAppInterfaceVersion");

		inflateBalloonLayout(R.layout.balloon_map_property);
		inflateGroupedLayout(R.layout.balloon_map_property_grouped);
		inflateSummaryLayout(R.layout.balloon_map_property_summary);

		if (brandConfig.hasValue("mraPropertyImageBaseUrl"))
			hasImageBaseUrl = true;

		// An unknown or absent list name falls back to the standard map overlay list.
		if (fieldList == null || !brandConfig.hasValue(fieldList))
		{
			fieldList = "mraMapOverlayFieldList";
		}

		showRequestShowing = brandConfig.getBoolean("mraShowRequestShowing");
		
		ArrayList<Bundle> bundles = brandConfig.getBundleList(fieldList);
		if (bundles != null)
		{
			loadFormatRules(brandConfig, bundles);
		}


		addDefaultFields(brandConfig);

		loadReciprocityIcons(brandConfig);
	}

	// -------------------------------------------------------------------
	// <inflateLayouts>
	// -------------------------------------------------------------------

	public void inflateBalloonLayout(int balloonLayoutId)
	{
		balloonView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(balloonLayoutId, null);
	}

	public void inflateGroupedLayout(int groupedBalloonLayoutId)
	{
		groupedBalloonView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(groupedBalloonLayoutId, null);
	}

	public void inflateSummaryLayout(int summaryBalloonLayoutId)
	{
		summaryBalloonView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(summaryBalloonLayoutId, null);
	}

	// -------------------------------------------------------------------
	// </inflateLayouts>
	// -------------------------------------------------------------------

	protected void loadFormatRules(BrandConfig brandConfig, List<Bundle> bundles)
	{
		// Each bundle targets one view id. A bundle with no status or type list becomes that id's
		// base format; one with either list becomes a rule appended to the id's list in config
		// order, so the first matching rule wins at bind time. Type names become numbers through
		// the property type option list, and names it does not know are dropped.
		OptionList articleMap = brandConfig.getOptionList("mraPropertyTypeList");
		
		for (Bundle bundle : bundles)
		{
			int layoutId = bundle.getInt("layoutName", 0);
			FieldFormatList fieldFormat = bundle.getParcelable("fieldFormatList");

			if (layoutId != 0 && fieldFormat != null)
			{
				List<String> statusList = bundle.getStringArrayList("propertyStatusList");
				List<String> typeList = bundle.getStringArrayList("propertyTypeList");

				if (statusList != null || typeList != null)
				{
					FormatRule rule = new FormatRule(fieldFormat);

					if (statusList != null)
					{
						for (String status : statusList)
							rule.addStatus(status);
					}

					if (typeList != null)
					{
						for (String type : typeList)
						{
							OptionItem item = articleMap.getOptionItemByValue(type);
							if (item != null)
								rule.addPropertyType(item.getNumber());
						}

					}

					// A rule whose filters all came out empty, e.g. only unknown type names, is
					// discarded rather than stored as a match-all rule.
					if (rule.statuses != null || rule.propertyTypes != null)
					{
						if (ruleMap == null)
							ruleMap = new HashMap<Integer, List<FormatRule>>();

						List<FormatRule> rules = ruleMap.get(layoutId);
						if (rules == null)
						{
							rules = new ArrayList<FormatRule>(1);
							ruleMap.put(layoutId, rules);
						}
						rules.add(rule);
					}
				} else
				{
					fieldFormats.put(layoutId, fieldFormat);

				}
			}
		}
	}

	/**
	 * Registers base formats for the standard balloon views; each call does nothing for a view id
	 * that is already configured. The '#' patterns and zero formats are handed to FieldFormatList.
	 * The broker line is added only when mraShowBroker is set, as a name-only, agency-only or
	 * labeled variant; e.g. a label "Listed by" gives "Listed by %s", and a missing or empty label
	 * gives "Courtesy of %s".
	 */
	protected void addDefaultFields(BrandConfig brandConfig)
	{
		addField(OverlayView.STATUS.getResourceName(), PropertyField.PROPERTY_STATUS.getName());
		addField(OverlayView.PRICE.getResourceName(), PropertyField.PRICE.getName());
		addField(OverlayView.MLS_NUMBER.getResourceName(), PropertyField.MLS.getName());
		addField(OverlayView.ADDRESS.getResourceName(), PropertyField.ADDRESS.getName());
		addField(OverlayView.CITY.getResourceName(), PropertyField.CITY.getName());
		addField(OverlayView.STATE.getResourceName(), PropertyField.STATE.getName());
				
		addFieldFormat(OverlayView.FINISHED_SQUARE_FEET.getResourceName(),
				PropertyField.SQR_FOOTAGE.getName(), "SF: #", "SF: 0");
		addFieldFormat(OverlayView.YEAR_BUILT.getResourceName(),
				PropertyField.YEAR_BUILT.getName(), "YB: #", "YB: 0");
		addFieldFormat(OverlayView.BEDROOMS.getResourceName(),
				PropertyField.BEDROOMS.getName(), "BR: #", "BR: 0");
		addFieldFormat(OverlayView.BATHROOMS.getResourceName(),
				PropertyField.BATHROOMS.getName(), "BA: #.#", "BA: 0");
		
		
		
		if(brandConfig.getBoolean("mraShowBroker")){
            if(brandConfig.getBoolean("mraBrokerNameOnly")){
            	addFieldFormat(OverlayView.REALTOR.getResourceName(),PropertyField.BROKER.getName(), "%s", null);
            }else if(brandConfig.getBoolean("mraBrokerAgencyOnly")){
            	addFieldFormat(OverlayView.REALTOR.getResourceName(),"AgencyName", "Shown by %s", null);            	
            }else{
            	String brLabel = brandConfig.getString("mraBrokerReciprocityLabel");
            	brLabel = (brLabel!=null && brLabel.length()>0) ? brLabel + " %s" : "Courtesy of %s";

            	addFieldFormat(OverlayView.REALTOR.getResourceName(),PropertyField.BROKER.getName(), brLabel, null);
            }
        } 
	}

	/**
	 * Only the broker reciprocity image is mapped, and only when broker display is on; with it off
	 * the map stays empty and bindImages binds no icons.
	 */
	protected void loadReciprocityIcons(BrandConfig brandConfig)
	{
		reciprocityImageIds = new HashMap<OverlayView, String[]>();
		
		if (brandConfig.getBoolean("mraShowBroker"))
		{
			reciprocityImageIds.put(OverlayView.BROKER_RECIPROCITY, new String[]
			{
					"broker_reciprocity", null
			});

			reciprocityIconRes = brandConfig.getIntValue("mraBrokerReciprocityIcon");
			featuredIconRes = brandConfig.getIntValue("mraBrokerFeaturedIcon");
		}
	}

	protected void addField(String resourceName, String fieldName)
	{
		addFieldFormat(resourceName, fieldName, null, null);
	}

	/**
	 * Resolves the view id from its resource name in the app package, then stores a one-entry
	 * format list unless that id already has one, so the first registration for a view wins.
	 */
	protected void addFieldFormat(String resourceName, String fieldName, String format,
			String zeroFormat)
	{
		int resourceId = resources.getIdentifier(resourceName, "id", context.getPackageName());

		// don't override a format if it's been added already.
		if (fieldFormats.get(resourceId, null) == null)
		{
			FieldFormatList fieldFormat = new FieldFormatList();

			fieldFormat.addFieldFormat(fieldName, format, zeroFormat, null);

			fieldFormats.put(resourceId, fieldFormat);
		}
	}

	// -------------------------------------------------------------------
	// <bindView>
	// -------------------------------------------------------------------
	/**
	 * Creates a full formatted balloon view for the specified property.
	 * 
	 * @param property
	 *            The property data
	 * @param isSummary
	 *            Whether the summary balloon is used which excludes the
	 *            thumbnail image.
	 * @return The balloon view for the specified property.
	 */
	public View createView(IHomeAnnotation property, boolean isSummary)
	{
		View balloonView;

		// Grouped annotations use the grouped layout with plain text binding and no icons or
		// showing button; otherwise the summary or full layout gets formatted fields and icons,
		// and only the full one gets the showing button. Every non-summary view, grouped included,
		// also gets the thumbnail.
		if (property.isGrouped())
		{
			balloonView = this.groupedBalloonView;
			bindGroupedFields(balloonView, property);
		} else
		{

			if (isSummary)
				balloonView = this.summaryBalloonView;
			else
				balloonView = this.balloonView;

			bindFields(balloonView, property);
			bindImages(balloonView, property);
			if (!isSummary) {
				bindRequestShowing(balloonView, property);
			}
		}

		if (!isSummary)
		{
			bindThumbnail(balloonView, property);
		}

		return balloonView;
	}

	
	/**
	 * Applies data to appropriate subviews within the balloonView layout.
	 * 
	 * @param balloonView
	 * @param property
	 */
	public void bindFields(View balloonView, IHomeAnnotation property)
	{
		bindFieldsWithColor(balloonView, property, 0);
	}

	/**
	 * Applies data to appropriate subviews within the balloonView layout.
	 * 
	 * @param balloonView
	 * @param property
	 * @param color
	 *            Text color to apply, or 0 to keep the layout's color.
	 */
	public void bindFieldsWithColor(View balloonView, IHomeAnnotation property, int color)
	{
		// Starts as the caller's color; for the status view it is replaced by the theme text color
		// of the display status, or of the "Default" theme entry, with -1 meaning no theme color.
		int color2 = color; //color of status field
		// gather field format data
		String status = property.getStatus();
		OptionItem article = property.getPropertyType();
		int articleNum = (article != null) ? article.getNumber() : 0;

		// loop through fieldFormats with associated ids
		for (int i = 0; i < fieldFormats.size(); i++)
		{
			// Only view ids that have a base format are visited, so a rule for an id with no base
			// format never takes effect.
			int id = fieldFormats.keyAt(i);
			View v = balloonView.findViewById(id);
			if (v != null && v instanceof TextView)
			{
				FieldFormatList fieldFormatList = fieldFormats.get(id);

				if (ruleMap != null)
				{
					List<FormatRule> rules = ruleMap.get(id);
					if (rules != null)
					{
						for (FormatRule rule : rules)
						{
							// Rules are tried in config order and the first whose status and type
							// both match replaces the base format, e.g. rules [Sold, Active] on an
							// Active listing pick the second.
							if (rule.matchesStatus(status) && rule.matchesPropertyType(articleNum))
							{
								fieldFormatList = rule.getFormatList();
								break;
							}
						}
					}
				}

				if (id == R.id.status && themeList != null)
				{ // set status color using theme data
					String displayStatus = property.getDisplayStatus(); //status
					int totalStatusColor = themeList.getColor(displayStatus, ThemeItem.ColorType.TEXT);
					if (totalStatusColor == -1)
					{
						totalStatusColor = themeList.getColor("Default", ThemeItem.ColorType.TEXT);
					}
					if (totalStatusColor != -1)
					{
						color2 = totalStatusColor;
					}
				} else
				{
					color2 = color;
				}

				// A color of 0 leaves the layout's own text color.
				if (color2 != 0)
				{
					bindFieldWithColor(fieldFormatList, (TextView) v, property,
							color2);
				} else
				{
					bindField(fieldFormatList, (TextView) v, property);
				}

			}
		}
	}

	protected void bindField(FieldFormatList fields, TextView textView, IHomeAnnotation property)
	{
		String txt = fields.format(property);
		// The formatted string is parsed as HTML, so formats may carry markup.
		textView.setText(Html.fromHtml(txt));
		textView.setVisibility(View.VISIBLE);
	}

	protected void bindFieldWithColor(FieldFormatList fields, TextView textView, IHomeAnnotation property, int color)
	{
		String txt = fields.format(property);
		textView.setText(Html.fromHtml(txt));
		textView.setVisibility(View.VISIBLE);
		// The price view keeps its layout color even when a color is passed.
		if(textView.getId() != R.id.price)
		{
			textView.setTextColor(color); 
		}
	}
	
	protected void bindGroupedFields(View balloonView, IHomeAnnotation property)
	{
		// Unlike the optional views below, the grouped layout must contain a price view, because
		// it is used without a null check.
		TextView priceView = (TextView) balloonView.findViewById(R.id.price);
		String price = property.getListingPriceAsString();
		priceView.setText(price);
		priceView.setVisibility(TextUtils.isEmpty(price) ? View.GONE : View.VISIBLE);

		TextView addressLineView = (TextView) balloonView.findViewById(R.id.address_line);
		if (addressLineView != null){
			String addressLine = property.getAddress();
			addressLineView.setText(addressLine);
			addressLineView.setVisibility(TextUtils.isEmpty(addressLine) ? View.GONE : View.VISIBLE);
		}
		
		TextView statusView = (TextView) balloonView.findViewById(R.id.status);
		if (statusView != null)
		{
			String status = property.getDisplayStatus();
			statusView.setText(status);
			statusView.setVisibility(TextUtils.isEmpty(status) ? View.GONE : View.VISIBLE);
		}

		TextView cityView = (TextView) balloonView.findViewById(R.id.city);
		if (cityView != null)
		{
			String city = property.getCity();
			cityView.setText(city);
			cityView.setVisibility(TextUtils.isEmpty(city) ? View.GONE : View.VISIBLE);
		}

		TextView neighborhoodView = (TextView) balloonView.findViewById(R.id.neighborhood);
		if (neighborhoodView != null)
		{
			String neighborhood = property.getNeighborhood();
			neighborhoodView.setText(neighborhood);
			neighborhoodView.setVisibility(TextUtils.isEmpty(neighborhood) ? View.GONE : View.VISIBLE);
		}

		TextView detailsView = (TextView) balloonView.findViewById(R.id.details);
		if (detailsView != null)
		{
			String details = property.getDetails();
			detailsView.setText(details);
			detailsView.setVisibility(TextUtils.isEmpty(details) ? View.GONE : View.VISIBLE);
		}

	}

	public void bindImages(View balloonView, IHomeAnnotation property)
	{
		// Each mapped image is resolved by resource name; bindOverlayView runs for every key even
		// when the layout lacks the image, so overrides must accept a null view.
		Set<OverlayView> keys = reciprocityImageIds.keySet();

		for (OverlayView key : keys)
		{
			ImageView imageView = (ImageView) balloonView.findViewById(resources.getIdentifier(
					reciprocityImageIds.get(key)[0], "id", context.getPackageName()));

			if (imageView != null) 
			{
				// Icon choice in order: the current MLS broker icon URL when MLS switching is on
				// and the view is a WebImage; hidden for agents; the featured icon for featured
				// listings when configured; the configured reciprocity icon; finally the built-in
				// br drawable.
				if (key == OverlayView.BROKER_RECIPROCITY) {
					if (BrandConfig.getInstance().getBoolean("mraMlsSwitchingEnabled") && imageView instanceof WebImage) {
						((WebImage)imageView).loadImage(MlsManager.getInstance().getCurrentBrIconUrl());
					} else if (isAgent)
	                {
	                    imageView.setVisibility(View.INVISIBLE);
	                } else if (featuredIconRes !=0  && property.isFeatured())
	                {
	                    imageView.setImageResource(featuredIconRes);
	                }else{// reciprocityIconRes as default icon
	                    if(reciprocityIconRes != 0){
	                        imageView.setImageResource(reciprocityIconRes);
	                    }else {
	                        imageView.setImageResource(R.drawable.br);
	                    }
	                }
					// Visibility is set again after the branch above, so a view hidden on an
					// earlier bind becomes visible again; only agents outside the MLS-switching
					// WebImage case stay invisible.
					imageView.setVisibility(isAgent && !(BrandConfig.getInstance().getBoolean("mraMlsSwitchingEnabled") && imageView instanceof WebImage) ? View.INVISIBLE : View.VISIBLE);
				}
			}
			bindOverlayView(key, imageView, property);
		}
		// The home marker is drawn only on the summary layout under interface version 2, from a
		// tinted ribbon when a theme list exists or else from an image resource chosen by status;
		// a color or resource of 0 leaves the marker as it was.
		if (balloonView != null && interfaceVersion==2 && balloonView == summaryBalloonView) {
			ImageView markerView = (ImageView)balloonView.findViewById(R.id.home_icon);
			if (markerView != null) {
				if (themeList != null) {
					int color = property.getMarkerBackgroundColor(ThemeItem.ColorType.RIBBON);
					if (color != 0) {
						Bitmap bmp = createRibbonBitmap(R.drawable.ribbon_small_empty, property.getLabelText(), color);
						markerView.setImageBitmap(bmp);
					}
				} else if (balloonRibbonImages != null) {
					int iconRes = balloonRibbonImages.getInt(property.getStatus());
					if (iconRes != 0) {
						markerView.setImageResource(iconRes);
					}
				}
			}
		}
	}
	
	public void bindRibbon(View balloonView, IHomeAnnotation property)
	{
		// Makes the same choice as the summary marker, but on the full-size ribbon drawable:
		// themed tinting when a theme list is present, otherwise a static image looked up by raw
		// status.
		ImageView ribbonView = (ImageView)balloonView.findViewById(R.id.ribbon);
		if (ribbonView != null)
		{
			String status = property.getStatus();

			if (themeList != null) {
				int color = property.getMarkerBackgroundColor(ThemeItem.ColorType.RIBBON);
				if (color != 0) {
					Bitmap bmp = createRibbonBitmap(R.drawable.ribbon_empty, property.getLabelText(), color);
					ribbonView.setImageBitmap(bmp);
				}
			} else if (balloonRibbonImages != null) {
				int iconRes = balloonRibbonImages.getInt(status);
				if (iconRes != 0) {
					ribbonView.setImageResource(iconRes);
				}
			}
		}
	}
	
	protected void bindThumbnail(View balloonView, IHomeAnnotation property)
	{
		// The thumbnail view may be a single WebImage or a pager; any other type is left
		// untouched.
		View thumbView = balloonView.findViewById(R.id.property_thumb);

		if (thumbView instanceof WebImage)
		{
			String url = property.getImageUrl();

			if (url != null && url.length() > 0)
			{
				((WebImage) thumbView).loadImage(url);
			} else
			{
				((WebImage) thumbView).setImageResource(R.drawable.no_photo);
			}
		} else if (thumbView instanceof WebImagePager)
		{
			((WebImagePager) thumbView).clearImages();

			// The pager is cleared first so images from the previously bound annotation do not
			// remain. With an image base URL each index gets a URL sized to the pager's current
			// width and height, and null URLs are skipped, e.g. 5 images with one null give 4
			// pages.
			int numImages = property.getImageCount();

			if (numImages == 0)
			{
				((WebImagePager) thumbView).setImageResource(R.drawable.no_photo);
			} else if (hasImageBaseUrl == false)
			{
				((WebImagePager) thumbView).addImage(property.getImageUrl());
				((WebImagePager) thumbView).setImageCountOverlayEnabled(false);
			} else
			{
				for (int i = 0; i < numImages; i++)
				{
					String url = property.getImageUrl(thumbView.getWidth(), thumbView.getHeight(), i, false);
					if (url != null)
						((WebImagePager) thumbView).addImage(url);
				}
				((WebImagePager) thumbView).setImageCountOverlayEnabled(true);
			}
		}
	}
	
	/**
	 * Shows the request showing button when enabled and a URL is available.
	 * @param balloonView
	 * @param property
	 */
	public void bindRequestShowing(View balloonView, IHomeAnnotation property) 
	{
		// Values are captured in finals for the click listener. The button shows only when the
		// brand enables it and the annotation has a non-empty URL; a click opens
		// WebPropertyActivity with the URL and the annotation, which must be Parcelable or the
		// cast throws on click.
		final String requestUrl = property.getRequestAShowingUrl();
		final IHomeAnnotation annotation = property;
		final ImageView requestView = (ImageView)balloonView.findViewById(R.id.request_showing);
		
		// Layouts without the button are skipped.
		if (requestView == null) return;		
		
		if (showRequestShowing && requestUrl != null && requestUrl.length() > 0) {
			requestView.setVisibility(View.VISIBLE);

			requestView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Intent i = new Intent(context, WebPropertyActivity.class);
					i.putExtra("com.aldevex.URL", requestUrl);
					i.putExtra("com.aldevex.ANNOTATION", (Parcelable)annotation);
					context.startActivity(i);
				}
			});
		}
		else {
			requestView.setVisibility(View.GONE);
		}
	}

	/**
	 * Use this method to bind additional views defined in the OverlayView enumeration
	 * @param key
	 * @param view
	 * @param property
	 */
	protected void bindOverlayView(OverlayView key, View view, IHomeAnnotation property)
	{

	}

	// -------------------------------------------------------------------
	// </bindView>
	// -------------------------------------------------------------------

	// -------------------------------------------------------------------
	// <helpers>
	// -------------------------------------------------------------------

	private Bitmap createRibbonBitmap(int layoutFile, String label, int color) {
		
		// Tints a ribbon drawable and writes the label vertically on it. Results are cached by
		// drawable, uppercased label and color, so "sold" and "SOLD" share one bitmap. Cached bitmaps are
		// returned as the same instance each time.
		Bitmap altImage = null; 

		// A null label is drawn as empty text and cached under an empty label.
		if (label == null)
			label = "";
		label = label.toUpperCase();

		if (bitmapCache.get(layoutFile+"|"+label+"|"+color) != null) {
			altImage = bitmapCache.get(layoutFile+"|"+label+"|"+color);
		} else {
			Resources resources = context.getResources();
			float scale = resources.getDisplayMetrics().density;
 
			// The decoded drawable is copied to a mutable bitmap and then drawn onto itself
			// through a MULTIPLY filter, which tints it with the given color.
			Bitmap bitmap = BitmapFactory.decodeResource(resources, layoutFile);
    		
			android.graphics.Bitmap.Config bitmapConfig = bitmap.getConfig();
    		// set default bitmap config if none
    		if(bitmapConfig == null) {
    			bitmapConfig = android.graphics.Bitmap.Config.ARGB_8888;
    		}
    	    // resource bitmaps are immutable, 
    	    // so we need to convert it to mutable one
    	    bitmap = bitmap.copy(bitmapConfig, true);
    		
    		Canvas canvas = new Canvas(bitmap); 
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
			canvas.drawBitmap(bitmap, 0, 0, paint);
			canvas.save();
			//Draw text here
			paint.setColorFilter(null);
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setColor(Color.rgb(0xff, 0xff, 0xff));
			// Text is fitted to the bitmap height less 18dp because after the 270-degree turn it
			// runs along the height. The center is computed in unrotated coordinates, and rotating
			// about the canvas center keeps it centered; e.g. a 60x200 bitmap with 120x20 text
			// bounds gives x=(60-120)/2=-30 and y=(200+20)/2=110, so the text spans x -30 to 90
			// around the center 30.
			Rect bounds = measureText(paint, bitmap.getHeight()-18*scale, label);
			int x = (bitmap.getWidth() - bounds.width())/2;
			int y = (bitmap.getHeight() + bounds.height())/2;
			canvas.save();
			// Text on the large ribbon is lifted 4dp; the small marker ribbon is not shifted.
			canvas.translate(0, layoutFile == R.drawable.ribbon_small_empty ? 0 : -4*scale);
			canvas.rotate(270, canvas.getWidth()/2, canvas.getHeight()/2);
			canvas.drawText(label, x, y, paint);
			canvas.restore();
			// The two restores match the two saves above, returning the canvas to its original
			// state.
			canvas.restore();
			altImage = bitmap;
			bitmapCache.put(layoutFile+"|"+label+"|"+color, altImage);
		}
		return altImage;		
	}

	/**
	 * Starts at size 24 and only shrinks the text size so its width fits w; e.g. text 300px wide
	 * at size 24 with w=150 gives 24*150/300=12. The bounds are measured again at the final size
	 * for centering.
	 */
	private static Rect measureText(Paint paint, float w, String text) {
		paint.setTextSize(24);
		Rect bounds = new Rect();
		if (!TextUtils.isEmpty(text)) {
			paint.getTextBounds(text, 0, text.length(), bounds);
			float f = 24*w/bounds.width();
			if (f < 24)paint.setTextSize(f);
		} else {
			paint.setTextSize(24);
		}
		paint.getTextBounds(text, 0, text.length(), bounds);
		return bounds;
	}

	// -------------------------------------------------------------------
	// </helpers>
	// -------------------------------------------------------------------

}
