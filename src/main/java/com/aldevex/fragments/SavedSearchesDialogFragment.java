/*
 * Shows a list of saved searches in a dialog fragment and turns the one the user taps into filter
 * criteria for a listener. Searches can come from the fragment arguments, from setSearches, or
 * from a SearchLoadTask started in onStart. That task either asks ApiRouter for them or fetches a
 * URL built from brand config and stored credentials and parses the reply, and every path feeds
 * the same adapter. A tap logs an analytics event and builds criteria, then either passes them on
 * at once or first runs LoadPropertiesTask, whose callback adds the property uids before notifying
 * the listener.
 */
package com.aldevex.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.apis.ApiRouter;
import com.aldevex.apis.matrix.MatrixApiException;
import com.aldevex.apis.matrix.model.MatrixError;
import com.aldevex.apis.spark.SparkApi;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpApi;
import com.aldevex.http.RestClient;
import com.aldevex.http.SimpleHttpApi;
import com.aldevex.models.SavedSearch;
import com.aldevex.parsers.SavedSearchParser;
import com.aldevex.search.SearchCriteriaBuilder;
import com.aldevex.tasks.LoadPropertiesTask;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The fragment is its own LoadPropertiesTask callback, so the filterCriteria set in
 * onSavedSearchClicked must still be in place when onPropertiesLoaded runs.
 */
public class SavedSearchesDialogFragment extends BaseDialogFragment
implements LoadPropertiesTask.LoadCallback {

	private static final String LOG_TAG = SavedSearchesDialogFragment.class.getSimpleName();
        
	/**
	 * Created lazily by whichever of setSearches or createContentView runs first, so searches
	 * supplied before the view exists are kept.
	 */
	protected SavedSearchesAdapter adapter;
	protected View rootView;
	protected View loadingView;
	protected ListView listView;
	/**
	 * Replaced on every tap; onPropertiesLoaded fills in the property uids of the most recently
	 * built criteria.
	 */
	protected FilterCriteria filterCriteria;
	/**
	 * May be null; a tap then only dismisses the dialog.
	 */
	protected SearchCriteriaListener listener;
	
	public static SavedSearchesDialogFragment newInstance(
				SavedSearch[] savedSearches) {
		SavedSearchesDialogFragment f = new SavedSearchesDialogFragment();
		Bundle args = new Bundle();
		// The key "saved_searches" is read back in createContentView.
		args.putParcelableArray("saved_searches", savedSearches);
		f.setArguments(args);
		return f;
	}
	
	public interface SearchCriteriaListener {
		void onSearchCriteriaUpdated(FilterCriteria criteria);
	}


	/**
	 * Appends to any searches already shown rather than replacing them, and marks the adapter
	 * loaded so onStart skips the background fetch.
	 */
	public void setSearches(SavedSearch[] searches) {
		if (adapter == null) {
			adapter = new SavedSearchesAdapter();
		}
		adapter.addSearches(searches);
	}

	public void setListener(SearchCriteriaListener listener) {
		this.listener = listener;
	}

	protected class SavedSearchesAdapter extends BaseAdapter {
		private ArrayList<SavedSearch> searches;
		private boolean loaded = false;
		
		public SavedSearchesAdapter() {
			searches = new ArrayList<SavedSearch>();
		}
		
		/**
		 * A null array makes Collections.addAll throw. Any non-null array, even an empty one, sets
		 * loaded.
		 */
		public void addSearches(SavedSearch[] in) {
			Collections.addAll(searches, in);
			loaded = true;
			notifyDataSetChanged();
		}
		
		public boolean isLoaded() {
			return loaded;
		}

		@Override
		public int getCount() {
			return searches.size();
		}
		
		@Override
		public Object getItem(int position) {
			return searches.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions double as ids because the list has no stable keys.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Rows are recycled through convertView and inflated only when no view can be reused.
            if (view == null) {
            	LayoutInflater inflater = LayoutInflater.from(
            			BaseApplication.getInstance().getApplicationContext());
                view = inflater.inflate(
                		R.layout.generic_list_item, parent, false);
            }
            
            // Only a TextView root receives the search name; any other layout root is returned
            // without text.
            if (view instanceof TextView) {
            	TextView text = (TextView)view;
                text.setText(searches.get(position).getName());
            }
                
            return view;
		}
	}

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.saved_searches, container, false);
		
		if (adapter == null) {
			adapter = new SavedSearchesAdapter();
		}
		
		// Searches passed as arguments set the adapter's loaded flag, so loadSearches in onStart
		// does no fetch.
		if (getArguments() != null) {
			SavedSearch[] incomingSearches = (SavedSearch[])getArguments().getParcelableArray("saved_searches");
			if (incomingSearches != null) {
				adapter.addSearches(incomingSearches);
			}
		}
		
		if (rootView != null) {
			View title = rootView.findViewById(R.id.my_contacts_title);
			if (title != null) {
				// In alert-dialog mode the layout's own title is hidden.
				if (isAlertDialog()) {
					title.setVisibility(View.GONE);
				}
			}
			
			loadingView = rootView.findViewById(R.id.loading_list_items);
			listView = (ListView)rootView.findViewById(android.R.id.list);
		
			listView.setAdapter(adapter);
			
	    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
					SavedSearch search = (SavedSearch)adapter.getItem(position);
					onSavedSearchClicked(search);
				}
			});
			
			// The paging scroll listener is attached only when Spark routing is on.
			if (ApiRouter.getInstance().isSparkEnabled()) {
				listView.setOnScrollListener(new AbsListView.OnScrollListener() {
					
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
						
						if (scrollState == SCROLL_STATE_IDLE) {
							if (!SparkApi.getInstance().isEnabled()) {
								int lastItem = view.getLastVisiblePosition();
								// Starts another load when the idle list shows one of its last
								// four rows: with 20 rows the threshold is 20 - 1 - 3 = 16, so a
								// last visible position of 16 to 19 triggers it. This task is
								// started with no URL.
								if (lastItem >= view.getCount() - 1 - 3){
									// check for more results
									SearchLoadTask task = new SearchLoadTask();
									task.execute();
								}
							}
						}
						
					}
					
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
					}
				});
			}
		}
		
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		
		loadSearches();
	}
	
	protected String buildSearchesUrl() {
    	String url = null;

        BrandConfig config = BrandConfig.getInstance();
        String s = config.getString("mraSavedSearchListBaseUrl");
        if (s != null) {
        	StringBuilder builder = new StringBuilder(s);
        	
        	SharedPreferences prefs = getActivity().getSharedPreferences(
    				"APP_PREFS", Context.MODE_PRIVATE);
    	
        	builder.append("?email_address=")
        		.append(Uri.encode(prefs.getString("username", "")))
        		.append("&password=")
        		.append(Uri.encode(prefs.getString("password", "")));
        	
        	url = builder.toString();
        }

		
		return url;
	}
	
	public void loadSearches() {
		// Does nothing once any searches have been added. This depends on adapter having already
		// been created by setSearches or createContentView.
		if (!adapter.isLoaded()) {
			SearchLoadTask task = new SearchLoadTask();
	    	task.execute(buildSearchesUrl());
		}
	}

	protected void onSavedSearchClicked(SavedSearch search) {
		// Dismisses only when shown as a dialog; an embedded fragment stays visible.
		if (this.getShowsDialog()) {
			dismiss();
		}
		
		if (listener != null) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put( "Name", search.getName() );
			params.put("ID", search.getId());
			FlurryAgent.logEvent( "ViewSavedSearch", params );
			
			filterCriteria = SearchCriteriaBuilder.createSavedSearchCriteria(search.getName());
			
			// With an API enabled, the criteria reach the listener only after LoadPropertiesTask
			// calls onPropertiesLoaded. Otherwise the saved-search id is set and delivered
			// synchronously.
			if (ApiRouter.getInstance().isAnyApiEnabled()) {
				LoadPropertiesTask task = new LoadPropertiesTask(getActivity(), LoadPropertiesTask.Search.SavedSearch, search.getId(), this);
				task.execute();
			} else {
				filterCriteria.setSavedSearchId(search.getId());
				listener.onSearchCriteriaUpdated(filterCriteria);
			}
		}
	}

	@Override
	public void onPropertiesLoaded(ArrayList<String> propertyUids, String error, boolean authError) {
		// A null error means success; the uid list is copied into an array sized to match.
		if (error == null) {
			Log.d(LOG_TAG, "Loaded " + propertyUids.size() + " properties");
			Log.d(LOG_TAG, "PropertyUids: " + propertyUids.toString());
			filterCriteria.setPropertyUids(propertyUids.toArray(new String[propertyUids.size()]));
			listener.onSearchCriteriaUpdated(filterCriteria);
		} else {
			// Authentication failures prompt a login; any other error shows a plain error dialog.
			if (authError) {
				showLoginAlertDialog(R.string.auth_error_title, error);
			} else {
				showErrorDialog(error, false);
			}
		}
	}
	
    /**
     * results and errorMessageId are written on the background thread and read in onPostExecute on
     * the main thread. Failures are returned as the task result rather than thrown.
     */
    private class SearchLoadTask extends AsyncTask<String, Void, Exception> {
        private SavedSearch[] results;
        private int errorMessageId;
        
        @Override
        public Exception doInBackground(String... url) {
        	Exception error = null;
        	
        	try {
	            // An enabled API takes precedence over the URL. With neither an API nor a URL, the
	            // result is an empty array, which shows the empty-list message.
	            if (ApiRouter.getInstance().isAnyApiEnabled()) {
	            		results = ApiRouter.getInstance().getSavedSearches();
                
	            } else if (url[0] != null) {
                    String responseStr;
                    
	                // create an HTTP client
	                DefaultHttpClient httpClient = BaseHttpApi.createClient();
	            	RestClient httpApi = new SimpleHttpApi(httpClient);
	            	NameValuePair[] params = new NameValuePair[] {};
	
	            	// create the GET request
	
	                responseStr = executeRequest(httpApi.createGet(url[0], params), httpApi);
	                
	                // get results as a stream
	                InputStream in = toStream(responseStr);
	                SavedSearchParser parser = new SavedSearchParser();
	                results = parser.parse(in);
	               
	            } else {
	            	results = new SavedSearch[0];
	            }
	        } catch (IOException eIO) {
                error = eIO;
                errorMessageId = R.string.network_problem;
            } catch (Exception e) {
                error = e;
                errorMessageId = R.string.an_error_has_occurred;
            }

            return error;
        }

        @Override
        public void onPreExecute() {
            if (loadingView != null) {
            	loadingView.setVisibility(View.VISIBLE);
            }
        }

		@Override
        public void onPostExecute(Exception error) {
			// A dialog closed while loading shows no result.
			if (!isAdded()) {
				return;
			}
			showResult(error);
        }

		public void showResult(Exception error) {
			if (loadingView != null) {
            	loadingView.setVisibility(View.GONE);
            }
			
            if (error == null) {
            	// An empty result shows the empty-list message but never calls addSearches, so the
            	// adapter stays unloaded and the next onStart fetches again.
            	if ((results != null) && (results.length == 0)) {
            		// show the empty list message
            		View emptyMessageView = rootView.findViewById(R.id.empty_list_view);
            		if (emptyMessageView != null) {
            			emptyMessageView.setVisibility(View.VISIBLE);
            		}
            	} else {
            		// add results to the list
            		adapter.addSearches(results);
            	}
            } else if (error instanceof MatrixApiException) {
                MatrixError err = ((MatrixApiException)error).getError();
                Log.e(LOG_TAG, err.getMessage(), error);
                
                // Only the not-authenticated Matrix error asks the user to log in again; other
                // Matrix errors show their own message.
                if (err.getErrorNumber() == MatrixError.Type.NOT_AUTHENTICATED.getErrorNumber()) {
                    showLoginAlertDialog(R.string.inactivity_login_title, R.string.inactivity_login_message);
                } else {
                    showErrorDialog(err.getMessage(), false);
                }
            } else if (SparkApi.isSparkAuthError(error)) {
                showLoginAlertDialog(R.string.error, R.string.inactivity_login_message);
            } else {
                // errorMessageId is set only in the catch blocks, so it is read only when an error
                // was returned.
                showErrorDialog(getString(errorMessageId), true);
            }
		}

        private String executeRequest(HttpRequestBase reqBase, RestClient httpApi)
        		throws AldeVexException, IOException {
        	
            String result = null;
            
            try {
            	// execute the query and read the response as a string
            	result = httpApi.executeForString(reqBase);
            } catch (AldeVexException ex) {
                // log exception
            	String msg = ex.getMessage();
            	Log.e(LOG_TAG, msg);
            	throw new AldeVexException(ex.getMessage());
            }

            return result;
        }

        /**
         * Encodes the response as UTF-8 for the parser. It returns null only if that encoding is
         * unsupported.
         */
        private InputStream toStream(String str) {
    		
    		ByteArrayInputStream bais = null;
    		
    		try {
    			bais = new ByteArrayInputStream(str.getBytes("UTF-8"));
    		} catch (UnsupportedEncodingException e) {
    			e.printStackTrace();
    		}
    		
    		return bais;
    	}
    }

}
