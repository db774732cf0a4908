/*
 * Models one search suggestion: a SearchItem type, display text that may carry <b> markup, and a
 * location kept as integer millionths of a degree. Text helpers derive plain, bold or query
 * strings from that markup, and getIconResId picks a drawable by type. matches decides whether two
 * suggestions are the same search, so the adapter's history can reorder an entry instead of
 * duplicating it. Gson converts lists of suggestions to and from JSON for storage in preferences.
 */
package com.aldevex.apis;

import android.text.Html;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.aldevex.R;
import com.aldevex.search.HomeOptions.SearchItem;

import java.lang.reflect.Type;
import java.util.List;

public class SearchSuggestion {
	private SearchItem type;
	private String extra;
	private String text;
	private String secondaryText;
	private String query;
	private String displayText;
	private int longitude;
	private int latitude;
	private int position;
	private boolean current;
	private boolean neighborhood;
	
	/**
	 * Both constructors set empty strings and zero coordinates; text is left null and position is
	 * set to -1.
	 */
	public SearchSuggestion(String type) {
		this.type = SearchItem.fromString(type);
		this.secondaryText = "";
		this.extra = "";
		this.query = "";
		this.displayText = "";
		this.longitude = 0;
		this.latitude = 0;
		this.position = -1;
	}
	
	public SearchSuggestion(SearchItem type) {
		this.type = type;
		this.secondaryText = "";
		this.extra = "";
		this.query = "";
		this.displayText = "";
		this.longitude = 0;
		this.latitude = 0;
		this.position = -1;
	}
	
	public SearchItem getType() { return type; }
	public String getDisplayText() { return displayText; }
	public String getPlainText() { return String.valueOf(Html.fromHtml(displayText)); }
	public String getBoldText() { return getHighlightedText(true); }
	
	public String getHighlightedText(boolean bold) { 
		String val = null;
		
		// start points just past the first <b> tag. For "Near <b>Park</b>", start is 8 and end is
		// 12, so the bold result is "Park". Null comes back when the text is empty or the bounds
		// checks fail.
		if( !TextUtils.isEmpty(displayText) ) {
			int start = displayText.indexOf("<b>") + 3;
			
			if( bold ) {
				int end = displayText.indexOf("</b>");
				
				if( start < end && start < displayText.length() && end <= displayText.length() ) {
					val = displayText.substring(start, end);
				}
			}
			else {
				// In non-bold mode, everything from start onward is returned with any tags
				// removed.
				if( start < displayText.length() ) {
					val = displayText.substring(start, displayText.length()).
							replaceAll("</b>", "").replaceAll("<b>", "");
				}
			}
		}
		
		return val; 
	}
	
	public String getQueryText() {
		String val = "";
		
		//Format query text w/ quotes around the bold part if type is FILTER
		switch(type) {
		case LISTING:
			val = getPlainText();
			break;
		// For FILTER, "<b>3 beds</b> min" becomes "\"3 beds\" min".
		case FILTER:
			val = displayText.replace("<b>", "\"").replace("</b>", "\"");
			break;
		case BOUNDED_SEARCH:
			val = getHighlightedText(false);
			break;
		// Any type not listed above gives an empty string.
		default:
			break;
		}
		
		return val;
	}
	
	public void setDisplayText(String val) { displayText = val; }
	
	public String getExtra() { return extra; }
	public void setExtra(String val) { extra = val; }
	
	public String getText() { return text; }
	public void setText(String val) { text = val; }
	
	public void setSecondaryText(String val) { secondaryText = val; }
	public void setQuery(String val) { query = val; }
	public void setPosition(int val) { position = val; }
	
	/**
	 * Stored as int millionths of a degree, so 2.5 is kept as 2500000. The cast truncates digits
	 * past the sixth decimal place.
	 */
	public double getLatitude() { return (double)latitude/1.0e6; }
	public void setLatitude(double val) { latitude = (int)(val * 1.0e6); }
	
	public double getLongitude() { return (double)longitude/1.0e6; }
	public void setLongitude(double val) { longitude = (int)(val * 1.0e6); }
	
	public boolean isCurrent() { return current; }
	public void setCurrent(boolean val) { current = val; }
	
	public boolean isNeighborhood() { return neighborhood; }
	public void setNeighborhood(boolean val) { neighborhood = val; }
	
	/**
	 * A type with no case here gives 0, and the adapter then draws no icon for the row.
	 */
	public int getIconResId() {
		int iconResId = 0;
		
		if( type == SearchItem.LISTING ) {
			iconResId = R.drawable.ic_list_listing;
		}
		else if( type == SearchItem.FILTER ) {
			iconResId = R.drawable.ic_list_filter;
		}
		else if( type == SearchItem.CENTER_AT ) {
			iconResId = R.drawable.ic_list_center_at;
		}
		else if( type == SearchItem.BOUNDED_SEARCH ) {
			iconResId = isNeighborhood() ? R.drawable.ic_list_bounded_neighborhood : 
				R.drawable.ic_list_bounded_search;
		}
		else if( type == SearchItem.CURRENT_LOCATION ) {
			iconResId = R.drawable.ic_list_location;
		}
		
		return iconResId;
	}
	
	public static String toJson(List<SearchSuggestion> items) {
		Gson gson = new Gson();
		return gson.toJson(items);
	}
	
	public static List<SearchSuggestion> fromJson(String json) {
		// TypeToken keeps the element type that erasure would otherwise lose, so Gson builds
		// SearchSuggestion objects rather than generic maps.
		Type type = new TypeToken<List<SearchSuggestion>>() {}.getType();
		Gson gson = new Gson();
		return gson.fromJson(json, type);
	}
	
	public boolean matches(SearchSuggestion suggestion) {
		boolean matches = false;
		SearchItem type = getType();
		
		// Suggestions of different types never match.
		if( type == suggestion.getType() ) {
			//Listings match on their extra value, center points on their coordinates,
			//everything else on the plain display text
			switch(type) {
			case LISTING:
				matches = getExtra().equalsIgnoreCase(suggestion.getExtra());
				break;
			case CENTER_AT:
				// The comparison is exact because both sides come from stored integers: 2.5 and
				// 2.5000001 both store as 2500000 and so match.
				if( getLatitude() == suggestion.getLatitude() && 
					getLongitude() == suggestion.getLongitude() ) {
					matches = true;
				}
				break;
			default:
				// Compares markup-free text ignoring case, so "<b>Park</b>" matches "park".
				matches = getPlainText().equalsIgnoreCase(suggestion.getPlainText());
				break;
			}
		}
		
		return matches;
	}
}
