/*
 * Backs a suggestion list with SearchSuggestion rows and keeps a stored history of up to five past
 * searches. The history lives in previousItems. It is loaded from the JSON string under
 * previousSearchItems in APP_PREFS at construction, and saveToHistory writes it back. Visible rows
 * sit in suggestions, while a suggestion flagged current is held apart in currentLocation and is
 * not shown as a row. resetToDefaults rebuilds the rows from a fresh current-location entry plus
 * the stored history.
 */
package com.aldevex.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.apis.SearchSuggestion;
import com.aldevex.search.HomeOptions.SearchItem;
import com.aldevex.util.ViewFinder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SearchSuggestionAdapter extends BaseAdapter {
	protected final static String logTag = SearchSuggestionAdapter.class.getSimpleName();
	
	private ArrayList<SearchSuggestion> suggestions;
	private LayoutInflater inflater;
	private LinkedList<SearchSuggestion> previousItems;
	private int iconPadding;
	private SearchSuggestion currentLocation;
	private SharedPreferences prefs;
	
	public SearchSuggestionAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		suggestions = new ArrayList<SearchSuggestion>();
		previousItems = new LinkedList<SearchSuggestion>();
		// Padding in pixels between a row's icon and its text, read once here and used for every
		// row.
		iconPadding = context.getResources().getDimensionPixelSize(R.dimen.list_icon_padding);
		prefs = context.getSharedPreferences("APP_PREFS", 0);
		
		String prevItemsJson = prefs.getString("previousSearchItems", "");
		
		// A missing or empty preference leaves the history empty, and so does a parse that returns
		// null.
		if( !TextUtils.isEmpty(prevItemsJson) ) {
			//If an item is in the queue, it's been searched before. Use the queue as the source
			//for previously checked items
			List<SearchSuggestion> items = SearchSuggestion.fromJson(prevItemsJson);
			
			if( items != null ) {
				for(SearchSuggestion search : items) {
					previousItems.add(search);
				}
			}
		}
	}
	
	public void addSuggestion(SearchSuggestion suggestion) {
		// A suggestion flagged current replaces currentLocation and gets no row. Nothing is
		// notified here; resetToDefaults notifies once after all its adds.
		if( suggestion.isCurrent() ) {
			currentLocation = suggestion;
		}
		else {
			suggestions.add(suggestion);
		}
	}
	
	public void addSuggestions(List<SearchSuggestion> stuff) {
		// The current entry is removed from the caller's own list before appending, so the list
		// passed in is changed.
		extractCurrentLocation(stuff);
		suggestions.addAll(stuff);
		notifyDataSetChanged();
	}
	
	public void replaceSuggestions(List<SearchSuggestion> stuff) {
		// The rows are emptied first so that addSuggestions appends to an empty list.
		suggestions.clear();
		addSuggestions(stuff);
	}
	
	public void clearSuggestions() {
		suggestions.clear();
		currentLocation = null;
		notifyDataSetChanged();
	}
	
	/**
	 * Only the first suggestion flagged current is taken out; any later ones stay in the list. If
	 * none is found, currentLocation becomes null, so a batch without a current entry drops the
	 * previous one.
	 */
	private void extractCurrentLocation(List<SearchSuggestion> stuff) {
		Iterator<SearchSuggestion> i = stuff.iterator();
		
		while( i.hasNext() ) {
			SearchSuggestion suggestion = i.next();
			if( suggestion.isCurrent() ) {
				currentLocation = suggestion;
				i.remove();
				return;
			}
		}
		
		currentLocation = null;
	}
	
	public SearchSuggestion getCurrentLocation() {
		return currentLocation;
	}
	
	//Resets suggestions to the defaults: current location plus the search history
	public void resetToDefaults() {
		clearSuggestions();
		// A new suggestion has current false, so addSuggestion puts this entry in as the first
		// visible row rather than into currentLocation.
		SearchSuggestion currentLocation = new SearchSuggestion(SearchItem.CURRENT_LOCATION);
		currentLocation.setDisplayText(SearchItem.CURRENT_LOCATION.getFullName());
		addSuggestion(currentLocation);
		
		// The history is read again from preferences rather than taken from previousItems, and
		// entries that are null or have empty display text are skipped.
		String prevItemsJson = prefs.getString("previousSearchItems", "");
		
		if( !TextUtils.isEmpty(prevItemsJson) ) {
			//If an item is in the queue, it's been searched before. Use the queue as the source
			//for previously checked items
			List<SearchSuggestion> items = SearchSuggestion.fromJson(prevItemsJson);
			
			if( items != null ) {
				for(SearchSuggestion search : items) {
					if( search != null && !TextUtils.isEmpty(search.getDisplayText()) ) {
						addSuggestion(search);
					}
				}
			}
		}
		
		notifyDataSetChanged();
	}
	
	public void recordSearch(SearchSuggestion search) {
		saveToHistory(search, false);
	}
	
	public void saveToHistory(SearchSuggestion search, boolean useMru) {
		// When useMru is true the history is left unchanged and is only written back.
		if( !useMru ) {
			boolean found = false;
			
			//Iterate through the list until we find a search match; remove the item
			//and add it to the top of the list
			for(SearchSuggestion item : previousItems ) {
				// A match is moved to the front instead of being added twice. The break stops the
				// loop right after the list is changed.
				if( search.matches(item) ) {
					//Remove and re-add to the top so it becomes the most recently used item
					previousItems.remove(item);
					previousItems.add(0, item);
					found = true;
					break;
				}
			}
			
			if( !found ) {
				final int maxCount = 5;
					
				// Worked case: with five entries, a new search drops the oldest from the end and
				// then goes in front, leaving five.
				if( previousItems.size() >= maxCount ) {
					Log.d(logTag, "Previous item too large; removing last item");
					previousItems.removeLast();
				}
				
				// Cleared so that a stored entry later comes back as a row and is not taken as the
				// current location.
				search.setCurrent(false);
				previousItems.add(0, search);
				Log.d(logTag, "Previous item size: " + previousItems.size());
			}
		}
		
		// The whole history is stored as one JSON string, and apply writes it asynchronously.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("previousSearchItems", SearchSuggestion.toJson(previousItems));
		editor.apply();
	}

	@Override
	public int getCount() {
		return suggestions.size();
	}

	@Override
	public Object getItem(int position) {
		return suggestions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		// A recycled row is reused when the list offers one; a new row is inflated only when it
		// does not.
		if( view == null ) {
			view = inflater.inflate(R.layout.list_suggestion_row, parent, false);
		}
		
		SearchSuggestion item = suggestions.get(position);
		TextView textView = (TextView) ViewFinder.findCachedView(view, android.R.id.text1);
		
		if( textView != null && item != null ) {
			textView.setCompoundDrawablesWithIntrinsicBounds(item.getIconResId(), 0, 0, 0);
			textView.setCompoundDrawablePadding(iconPadding);
			// Display text may hold markup such as <b> tags, which is rendered here as styled
			// text.
			textView.setText(Html.fromHtml(item.getDisplayText()));
		}
		
		return view;
	}
}
