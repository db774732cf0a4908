/*
 * Lists key/value entries passed in through the launching intent and, when one is tapped, fetches
 * the matching property ids from MatrixService on a background task. A non-empty id list becomes a
 * list-mode FilterCriteria. That criteria is either returned to the caller as the activity result
 * or used to open the property map screen, depending on whether a navigation bar was found. Empty
 * results show a toast and network or service errors show an error dialog that closes the screen.
 * A not-authenticated error opens the agent login screen. The running task is held in loadTask so
 * onStop can cancel it.
 */
package com.aldevex.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.apis.MraKeyValue;
import com.aldevex.apis.matrix.MatrixApiException;
import com.aldevex.apis.matrix.MatrixService;
import com.aldevex.apis.matrix.model.MatrixError;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.search.HomeOptions;
import com.aldevex.widgets.NavigationBar;

import java.io.IOException;
import java.util.ArrayList;

public class AutoEmailsActivity extends BaseActivity {
	private static final String TAG = AutoEmailsActivity.class.getSimpleName();
	private AutoEmailsAdapter adapter;
    /**
     * The most recent load; handleError clears it after a finished load and onStop cancels it
     * while it is still set.
     */
    private AutoEmailsLoadTask loadTask;
    /**
     * Set only when the layout contains a NavigationBar. In showSearchResults it decides whether
     * the criteria are returned to the caller or used to start a new screen.
     */
    private boolean returnResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auto_email);
		adapter = new AutoEmailsAdapter();
		ListView listView = (ListView) findViewById(android.R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each tap starts a new load task with the tapped entry's id.
				loadPropertiesFor((MraKeyValue) adapter.getItem(position));
			}
		});
		NavigationBar navBar = (NavigationBar) findViewById(android.R.id.title);
		if (navBar != null) {
			navBar.setBackNavigation(getString(R.string.auto_emails_title));
			navBar.setNavigationBarListener(new NavigationBar.NavigationBarListener() {
				@Override
				public void onNavIconPressed() {
				}

				@Override
				public void onRefineIconPressed() {
				}

				@Override
				public void onNavigateBackPressed() {
					if (!isFinishing()) {
						finish();
					}
				}
				@Override
				public void onOptionButtonPressed(View v, NavigationBar.NavBarButtonType bt) {
				}
			});
			returnResult = true;
		}
		Intent intent = getIntent();
		// The launching intent must carry this extra; the list is handed to the adapter as is.
		ArrayList<MraKeyValue> autoEmails = intent.getParcelableArrayListExtra("com.aldevex.AUTO_EMAILS");
		adapter.addItems(autoEmails);
	}

	@Override
	public void onStop() {
		// Once the task is cancelled, onPostExecute does not run for this load, so no dialog or
		// navigation follows after the screen stops; onCancelled only hides the loading view.
		super.onStop();
		if (loadTask != null) {
			loadTask.cancel(true);
		}
	}

    protected void showSearchResults(String[] propertyUids) {
		// Restricts the search to the given property ids, in list mode with map search off.
		FilterCriteria criteria = FilterCriteria.createDynamicFilterCriteria();
		criteria.setPropertyUids(propertyUids);
		criteria.setLocationSearchType(HomeOptions.SearchType.LIST);
		criteria.setMapSearchMode(false);
		if (returnResult) {
			Intent result = new Intent();
			result.putExtra("com.aldevex.FILTER_CRITERIA", criteria);
			// The caller receives RESULT_OK with the criteria under the FILTER_CRITERIA key, then
			// this screen finishes.
			setResult(RESULT_OK, result);
			finish();
		}
		else {
			BaseApplication bApp = BaseApplication.getInstance();
			Intent i;
            // The map activity class is looked up by name through the application; if that throws
            // ClassNotFoundException, PropertyMapMayflowerActivity is used directly.
            try {
                i = new Intent(bApp, bApp.findClass("activities.PropertyMapMayflowerActivity"));
            }
			catch (ClassNotFoundException e) {
                e.printStackTrace();
                i = new Intent(bApp, PropertyMapMayflowerActivity.class);
            }
			i.setAction(Intent.ACTION_SEARCH);
			i.putExtra("com.aldevex.FILTER_CRITERIA", criteria);
			startActivity(i);
		}
	}

    protected void loadPropertiesFor(MraKeyValue mraKeyValue) {
        loadTask = new AutoEmailsLoadTask(this);
        loadTask.execute(mraKeyValue.getId());
    }

	/**
	 * Caches the row's label in the view tag; the inflated row layout itself is the TextView.
	 */
	private static class ListItemHolder {
		TextView label;
	}

	private class AutoEmailsAdapter extends BaseAdapter {
		private ArrayList<MraKeyValue> items;
        private LayoutInflater inflater;

		public AutoEmailsAdapter() {
			super();
            this.inflater = LayoutInflater.from(AutoEmailsActivity.this);
            this.items = new ArrayList<MraKeyValue>();
		}

		public void addItems(ArrayList<MraKeyValue> objects) {
			// Appends without removing earlier entries, then refreshes the list.
			items.addAll(objects);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are simply positions.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ListItemHolder holder;
			// New rows are inflated and tagged with a holder; recycled rows reuse the holder from
			// their tag. Each row shows only the entry's value.
			if (convertView == null) {
                view = inflater.inflate(R.layout.generic_list_item, parent, false);
                holder = new ListItemHolder();
                holder.label = (TextView) view;
                view.setTag(holder);
            }
			else {
                view = convertView;
                holder = (ListItemHolder) view.getTag();
            }
            String text = items.get(position).getValue();
            holder.label.setText(text);
			return view;
		}
	}

	/**
	 * Takes the selected id, stores the fetched property ids in results, and returns the caught
	 * exception (null on success) so onPostExecute can branch on it on the main thread.
	 */
	private class AutoEmailsLoadTask extends AsyncTask<String, Void, Exception> {
        private String[] results;
		private View loadingView;
        Context context;

        public AutoEmailsLoadTask(Context context) {
            this.context = context;
        }

        @Override
		protected void onPreExecute() {
			// The loading view is optional in the layout, so every use of it is null-checked.
			loadingView = findViewById(R.id.loading_list_items);
			if (loadingView != null) {
                ((TextView) loadingView.findViewById(R.id.loading_list_text))
                        .setText(getString(R.string.loading_auto_emails));
				loadingView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Exception doInBackground(String... params) {
			return fetchProperties(params);
		}

		@Override
		protected void onPostExecute(Exception exception) {
			handleError(exception);
		}

		@Override
		protected void onCancelled() {
			if (loadingView != null) {
				loadingView.setVisibility(View.GONE);
			}
		}

        protected Exception fetchProperties(String... key) {
            Exception ex = null;
            MatrixService matrixService = MatrixService.getInstance();
            try {
                // Only the first argument is used. results is written here on the background
                // thread and read in handleError only when no exception came back.
                results = matrixService.getAutoEmailIds(key[0]);
            } catch (IOException | MatrixApiException e) {
                ex = e;
            } catch (AldeVexException e) {
                ex = e;
            }
            return ex;
		}

		protected void handleError(Exception ex) {
			if (loadingView != null) {
				loadingView.setVisibility(View.GONE);
			}
			// On success, at least one id opens or returns the search and zero ids shows a toast.
			// IOException is tested first, so a network failure never reaches the service-error
			// branches.
			if (ex == null) {
				if (results.length != 0) {
					showSearchResults(results);
				}
                else {
                    Toast.makeText(context, "No properties match", Toast.LENGTH_LONG).show();
                }
			}
			else if (ex instanceof IOException) {
				showErrorDialog(getString(R.string.network_problem), true);
			}
			else if (ex instanceof MatrixApiException) {
				MatrixError error = ((MatrixApiException) ex).getError();
				Log.e(TAG, error.getMessage(), ex);
				int errorCode = error.getErrorNumber();
				// A not-authenticated service error opens the login screen for a result with
				// request code 1 instead of a dialog; other service errors show the server message
				// and finish the screen when dismissed.
				if (errorCode == MatrixError.Type.NOT_AUTHENTICATED.getErrorNumber()) {
					Intent intent = new Intent(AutoEmailsActivity.this, AgentLoginActivity.class);
					startActivityForResult(intent, 1);
				}
				else {
					showErrorDialog(error.getMessage(), true);
				}
			}
			else if (ex instanceof AldeVexException) {
				showErrorDialog(getString(R.string.an_error_has_occurred), true);
			}
            // Cleared after every finished load so onStop has nothing left to cancel.
            loadTask = null;
		}
	}
}
