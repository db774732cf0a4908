/*
 * Configures the option buttons on a listing detail screen from Bundle descriptions.
 * setupOptionButtons takes a "buttonList" of bundles, either from the caller or from
 * buildDefaultButtons. It makes each button found in the parent visible, attaches the click
 * listener and returns a map from view id to that button's bundle. applyButtonVisibility later
 * walks that map, applies per-listing condition overrides to a copy of each bundle, and shows or
 * hides each button by the resulting "isHidden" flag.
 */
package com.aldevex.util;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.apis.ApiRouter;
import com.aldevex.config.BrandConfig;
import com.aldevex.search.IHomeAnnotation;
import com.aldevex.search.SearchFieldType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PropertyDetailsUtil {

	public enum ButtonType { 
		BookAShowing,
		Directions,
		Favorite,
		RequestInfo,
		RequestShowing,
		SaveTo,
		Share,
		TouchBase
	}

	/**
	 * Works on copies of the bundles, so the map passed in keeps its original settings. The share
	 * button is also hidden whenever the listing has no email-to-friend URL, whatever isHidden
	 * says.
	 */
	public static void applyButtonVisibility(View parent, IHomeAnnotation annotation, HashMap<Integer, Bundle> buttonMap) {
		for (Map.Entry<Integer, Bundle> buttonEntry : buttonMap.entrySet()) {
			int buttonId = buttonEntry.getKey();
			Bundle buttonBundle = buttonEntry.getValue();

			// check for conditional tags
			buttonBundle = applyConditionalOverrides(buttonBundle, annotation);

			View button = parent.findViewById(buttonId);
			if (button != null) {
				boolean isHidden = buttonBundle.getBoolean("isHidden");
				button.setVisibility(isHidden ? View.GONE : View.VISIBLE);

				// VERIFY if user can share this listing (hide otherwise)
				if (button == parent.findViewById(R.id.btn_share)) {
					if (TextUtils.isEmpty(annotation.getEmailToFriendUrl())) {
						button.setVisibility(View.GONE);
					} 
				}
			}
		}
	}	

	/**
	 * Configure the detail screen option buttons from the provided configuration,
	 * or from the default buttons when none is given.
	 * @param buttonConfig Configuration bundle, may be null
	 * @param parent The parent view which contains the option buttons
	 * @param clickListener The onClick listener for configured option buttons
	 * @return A map containing references to the buttons for additional configuration
	 */
	public static HashMap<Integer, Bundle> setupOptionButtons(Bundle buttonConfig, View parent, View.OnClickListener clickListener) {
		// use either specified config or default buttons
		HashMap<Integer, Bundle> buttonMap = new HashMap<Integer, Bundle>();
		// A null config falls back to the defaults. A config without "buttonList" yields an empty
		// map.
		Bundle bundle = buttonConfig != null ? buttonConfig : buildDefaultButtons();
		ArrayList<Bundle> buttonList = bundle.getParcelableArrayList("buttonList");
		if (buttonList != null) {
			for (Bundle buttonBundle : buttonList) {
				// A failure on one button is logged and skipped, so the remaining buttons are
				// still set up. Ids with no view in the parent are left out of the map.
				try {
					int buttonId = buttonBundle.getInt("buttonId");

					View button = parent.findViewById(buttonId);
					if (button != null) {
						button.setVisibility(View.VISIBLE); // force visibility
						button.setOnClickListener(clickListener);
						buttonMap.put(buttonId, buttonBundle);
					}
				} catch (Exception e) {
					Log.d("error", "Error setting up option buttons", e);
				}
			}
		}

		return buttonMap;
	}

	/**
	 * Share and Directions are always included. When mraAgentAccessOnly is set, SaveTo is added
	 * only if an API is enabled. Otherwise tablets also get RequestInfo and RequestShowing, and
	 * every device gets Favorite.
	 */
	public static Bundle buildDefaultButtons() {
		Bundle buttonConfig = new Bundle();
		ArrayList<Bundle> buttonList = new ArrayList<Bundle>();

		buttonList.add(createButtonBundle(R.id.btn_share, ButtonType.Share.name()));
		buttonList.add(createButtonBundle(R.id.btn_directions, ButtonType.Directions.name()));

		if (BrandConfig.getInstance().getBoolean("mraAgentAccessOnly")) {
			
			if (ApiRouter.getInstance().isAnyApiEnabled()) {
				buttonList.add(createButtonBundle(R.id.btn_save_to, ButtonType.SaveTo.name()));
			}
		} else {
			if (BaseApplication.getInstance().isTablet()) {
				// tablet only
				buttonList.add(createButtonBundle(R.id.btn_request_info, ButtonType.RequestInfo.name()));
				buttonList.add(createButtonBundle(R.id.btn_request_showing, ButtonType.RequestShowing.name()));
			}
			buttonList.add(createButtonBundle(R.id.btn_listing_favorite, ButtonType.Favorite.name()));
		}

		buttonConfig.putParcelableArrayList("buttonList", buttonList);
		return buttonConfig;
	}

	private static Bundle createButtonBundle(int id, String function) {
		Bundle button = new Bundle();
		button.putInt("buttonId", id);
		button.putString("buttonFunction", function);
		return button;
	}
	
	/**
	 * Conditions are checked in list order. The first match merges its "ifEqual" bundle into the
	 * copy, or its own keys when it has none, and stops. Each non-matching condition before it
	 * merges its "ifNotEqual" bundle. For example, A fails with ifNotEqual {isHidden: true} and B
	 * matches with ifEqual {isHidden: false}; the result is isHidden false.
	 */
	protected static Bundle applyConditionalOverrides(Bundle buttonBundle, IHomeAnnotation annotation) {
		// clone original bundle to prevent output from leaking into future processing
		final Bundle result = new Bundle(buttonBundle);

		ArrayList<Bundle> conditions = buttonBundle.getParcelableArrayList("conditionList");
		if (conditions != null) {
			for (Bundle criteria : conditions) {
				if (matchesCondition(criteria, annotation)) {
					if (criteria.containsKey("ifEqual")) {
						result.putAll(criteria.getBundle("ifEqual"));
					} else {
						result.putAll(criteria);
					}
					break;
				} else if (criteria.containsKey("ifNotEqual")) {
					result.putAll(criteria.getBundle("ifNotEqual"));
				}
			}
		}

		return result;
	}

	/**
	 * A condition without "conditionField" always matches. With a field, the condition fails
	 * unless the rule for that field's type passes. Field types other than CHECKBOX and
	 * OPTION_LIST never match.
	 */
	protected static boolean matchesCondition(Bundle conditionConfig, IHomeAnnotation annotation) {
		boolean result = true; // if no condition is present, it passes

		// test for field/value match
		String field = conditionConfig.getString("conditionField");
		if (field != null) {
			result = false;
			SearchFieldType fieldType = BrandConfig.getInstance().getFieldType(field);
			switch (fieldType) {
			case CHECKBOX:
				// Without "conditionValue" a CHECKBOX condition fails. Otherwise the listing's
				// extra boolean for the field must equal that value.
				if (conditionConfig.containsKey("conditionValue")) {
					boolean conditionValue = conditionConfig.getBoolean("conditionValue");
					boolean annotationValue = annotation.getExtraBooleanField(field);
					result = (conditionValue == annotationValue);
				}
				break;

			case OPTION_LIST:
				List<String> options = null;
				
				// A "conditionValueList" takes precedence over a single "conditionValue". The
				// condition matches if the list holds the listing's status, its property type
				// value, or "Any" or "any".
				options = conditionConfig.getStringArrayList("conditionValueList");
				String option = conditionConfig.getString("conditionValue");
				if (option != null && options == null) {
					// convert option to list
					options = new ArrayList<String>(1);
					options.add(option);
				}
				
				if (options != null && 
						(options.contains(annotation.getStatus()) || 
								(annotation.getPropertyType() != null && options.contains(annotation.getPropertyType().getValue())) || 
								options.contains("Any") || 
								options.contains("any"))) {
					result = true;
				}
				break;
			default:
				break;
			}
		}

		return result;
	}
}
