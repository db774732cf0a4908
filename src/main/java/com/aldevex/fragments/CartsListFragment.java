/*
 * Shows a list of carts loaded in the background and runs a property search for the cart the user
 * picks. createContentView builds the list and, when ApiRouter reports Spark paging, a scroll
 * listener that fetches further pages; onStart starts a load unless the adapter reports no more
 * pages. LoadCartsTask fetches carts off the main thread, appends them to CartAdapter and updates
 * the empty view, or shows an error or login dialog. Picking a cart either hands its id to the web
 * listener or CartsListener, or starts LoadPropertiesTask, whose callback onPropertiesLoaded turns
 * the returned list into a FilterCriteria for the listener or for the map activity.
 */
package com.aldevex.fragments;

import com.aldevex.R;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.apis.ApiRouter;
import com.aldevex.apis.MraCartInfo;
import com.aldevex.apis.spark.SparkApi;
import com.aldevex.search.SearchCriteriaBuilder;
import com.aldevex.tasks.LoadPropertiesTask;

import java.util.ArrayList;

public class CartsListFragment extends BaseDialogFragment implements LoadPropertiesTask.LoadCallback {
    private static final String TAG = CartsListFragment.class.getSimpleName();

    /**
     * Read from the "hide_header" argument set by newInstance; it hides the title and also sends
     * search results to the listener rather than opening the map activity.
     */
    private boolean hideHeader;
    /**
     * The current cart load, nulled again in showResult; the scroll listener starts a page only
     * when it is null or finished, so scrolling does not start a second load while one is running.
     */
    private LoadCartsTask loadTask;
    private CartsListener listener;
    /**
     * Takes precedence over listener when a cart id is handed back.
     */
    private WebFragment.SelectionCallback webListener;
    /**
     * Carries the picked cart's name from handleCartSelection to onPropertiesLoaded, and is
     * cleared once the criteria are built.
     */
    private String cartName;
    /**
     * Only whether it is non-null matters here: a set filter hides the header in onStart.
     */
    private String cartFilter;
    private View rootView;
    private CartAdapter adapter;
    /**
     * Id of the cart last searched, passed to the map activity as "SEARCH_ID".
     */
    private String searchId;
    private View headerView;
    private FilterCriteria filterCriteria;

    /**
     * Values stored in the arguments Bundle are restored when the system recreates the fragment,
     * unlike values passed to setters.
     */
    public static CartsListFragment newInstance(boolean hideHeader) {
        CartsListFragment fragment = new CartsListFragment();
        Bundle args = new Bundle();
        args.putBoolean("hide_header", hideHeader);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View createContentView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.carts_list, container, false);
        if (rootView != null) {
            if (getArguments() != null) {
                // Without arguments hideHeader keeps its default of false.
                hideHeader = getArguments().getBoolean("hide_header");
            }

            headerView = rootView.findViewById(R.id.carts_list_title);
            adapter = new CartAdapter();

            ListView list = (ListView) rootView.findViewById(android.R.id.list);
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Rows are MraCartInfo objects, as returned by CartAdapter.getItem.
                    handleCartSelection((MraCartInfo) parent.getAdapter().getItem(position));
                }
            });

            // Without Spark paging, addCarts marks the adapter exhausted after the first load, so
            // no scroll listener is registered.
            if (ApiRouter.getInstance().isSparkEnabled()) {
                list.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    }

                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        if (scrollState == SCROLL_STATE_IDLE) {
                            // load the next page once the list is within three items of its end
                            if ((loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED)
                                    && !adapter.isExhausted() && view.getLastVisiblePosition() >= view.getCount() - 1 - 3) {
                                // For example, with 20 rows the next page loads once the last
                                // visible position is 16 or more (20 - 1 - 3).
                                loadTask = new LoadCartsTask();
                                loadTask.execute();
                            }
                        }
                    }
                });
            }
        }

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A failed cast leaves listener null; later calls guard against that.
            listener = (CartsListener) activity;
        } catch (ClassCastException e) {
            Log.e(TAG, "Unable to attach fragment to activity. Are you sure you implemented MlsCartsListener in your activity?");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The title is hidden when the argument asks for it, when a cart filter is set, or in
        // alert-dialog mode.
        if (headerView != null && (hideHeader || cartFilter != null || isAlertDialog())) {
            headerView.setVisibility(View.GONE);
        }

        // Once every page is in, onStart no longer fetches; otherwise each start runs a load whose
        // carts are appended to those already shown.
        if (!adapter.isExhausted()) {
            loadTask = new LoadCartsTask();
            loadTask.execute();
        }
    }

    public void setCartFilter(String cartFilter) {
        this.cartFilter = cartFilter;
    }

    public void setListener(CartsListener listener) {
        this.listener = listener;
    }

    public void setWebListener(WebFragment.SelectionCallback webListener) {
        this.webListener = webListener;
    }

    /**
     * For example, a cart named "Open Houses (12)" is stored as "Open Houses"; the regex needs the
     * space before the parenthesis.
     */
    private void handleCartSelection(MraCartInfo cart) {
        // The contacts row is the synthetic entry added by LoadCartsTask; its id is compared
        // ignoring case.
        boolean isContacts = "contactCartIdButton".equalsIgnoreCase(cart.getId());
        FlurryAgent.logEvent(isContacts ? "SelectViewContactCart" : "RunPropertyTypeCart");
        // In dialog mode, and for the contacts row, only the id goes back to a listener and no
        // property search runs.
        if (isAlertDialog() || isContacts) {
            if (webListener != null) {
                webListener.onCartChosen(CartsListFragment.this, cart.getId());
            } else if (listener != null) {
                listener.onCartSelected(cart.getId());
            }
        } else {
            // strip the "(count)" suffix from the cart name
            cartName = cart.getValue().replaceAll(" \\(\\d*\\)", "");
            searchId = cart.getId();
            // This fragment is the callback, so the result arrives in onPropertiesLoaded.
            new LoadPropertiesTask(getActivity(), LoadPropertiesTask.Search.Cart, searchId, this).execute();
        }
    }

    @Override
    public void onPropertiesLoaded(ArrayList<String> properties, String message, boolean authError) {
        // A null message means success; a non-null message is an error, and authError picks the
        // login dialog over the listener.
        if (message == null) {
            if (properties.size() == 0) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "There were not properties found for this cart!", Toast.LENGTH_LONG).show();
                }
            } else {
                Log.d(TAG, "Loaded " + properties.size() + " properties");
                filterCriteria = SearchCriteriaBuilder.createCartCriteria(cartName, properties);
                // Cleared so a later selection cannot reuse this name.
                cartName = null;

                // With a listener, embedded or tablet layouts update in place; all other cases
                // open the map activity with the criteria.
                if ((hideHeader || BaseApplication.getInstance().isTablet()) && listener != null) {
                    listener.onSearchCriteriaUpdated(filterCriteria);
                } else {
                    try {
                        BaseApplication app = BaseApplication.getInstance();
                        // The map activity is looked up by name through BaseApplication.findClass;
                        // if it is missing, the error is logged and nothing opens.
                        Intent mapIntent = new Intent(app, app.findClass("activities.PropertyMapActivity"));
                        mapIntent.putExtra("com.aldevex.FILTER_CRITERIA", filterCriteria);
                        mapIntent.putExtra("SEARCH_ID", searchId);
                        mapIntent.putExtra("SAVED_SEARCHES", true);
                        startActivity(mapIntent);
                    } catch (ClassNotFoundException e) {
                        Log.e(TAG, "Could not find property map activity", e);
                    }
                }

            }
        } else {
            if (authError) {
                showLoginAlertDialog(R.string.auth_error_title, message);
            } else if (listener != null) {
                // listener is null-checked here, as on the success path.
                listener.onError(message, false);
            }
        }
    }

    /**
     * Holds the carts gathered from every page loaded so far; exhausted tells onStart and the
     * scroll listener whether another page should be fetched.
     */
    private class CartAdapter extends BaseAdapter {
        private ArrayList<MraCartInfo> carts;
        private boolean exhausted;

        public CartAdapter() {
            carts = new ArrayList<>();
        }

        public void addCarts(ArrayList<MraCartInfo> items) {
            carts.addAll(items);
            // Without Spark paging one load is treated as complete; with it, SparkApi reports
            // whether the last page has arrived.
            exhausted = !ApiRouter.getInstance().isSparkEnabled() || SparkApi.getInstance().isLastPageLoaded();
        }

        public boolean isExhausted() {
            return exhausted;
        }

        public int getCount() {
            return carts == null ? 0 : carts.size();
        }

        public Object getItem(int index) {
            return carts.get(index);
        }

        /**
         * The row position serves as its id.
         */
        public long getItemId(int id) {
            return id;
        }

        public View getView(int index, View itemView, ViewGroup group) {
            final View view;
            if (itemView == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.generic_list_item, group, false);
            } else {
                view = itemView;
            }

            // A row is filled only when the inflated item is a TextView; any other view is
            // returned as it is.
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                MraCartInfo cart = carts.get(index);

                // A count of -1 hides the "(n)" suffix; the contacts row is created with -1.
                if (cart.getCartCount() != -1)
                    textView.setText(cart.getValue() + " (" + cart.getCartCount() + ")");
                else
                    textView.setText(cart.getValue());

                // The contacts row is centred in the primary colour, while ordinary carts are
                // black and only centred vertically.
                if ("contactCartIdButton".equalsIgnoreCase(cart.getId())) {
                    textView.setTextColor(getContext().getResources().getColor(R.color.primary_color));
                    textView.setGravity(Gravity.CENTER);
                } else {
                    textView.setTextColor(getContext().getResources().getColor(R.color.black));
                    textView.setGravity(Gravity.CENTER_VERTICAL);
                }
            }
            return view;
        }
    }

    /**
     * onPreExecute and showResult run on the main thread and touch views; only doInBackground
     * calls the API.
     */
    private class LoadCartsTask extends AsyncTask<String, Void, Exception> {
        private ArrayList<MraCartInfo> carts;
        private View loadingView;

        @Override
        protected void onPreExecute() {
            loadingView = rootView.findViewById(R.id.loading_list_items);
            if (loadingView != null) {
                TextView view = (TextView) loadingView.findViewById(R.id.loading_list_text);
                view.setText(getString(R.string.loading_carts));
                loadingView.setVisibility(View.VISIBLE);
            }
        }

        protected Exception doInBackground(String... arguments) {
            Exception exception = null;
            try {
                carts = ApiRouter.getInstance().getCarts();
                // Outside dialog mode, every fetched batch gets the contacts row appended at its
                // end.
                if (!isAlertDialog()) {
                    carts.add(new MraCartInfo("contactCartIdButton", "View Contacts Carts", -1));
                }
            } catch (Exception e) {
                // The failure is returned instead of thrown, so showResult can report it on the
                // main thread.
                exception = e;
            }
            return exception;
        }

        public void onPostExecute(Exception exception) {
            showResult(exception);
        }

        public void showResult(Exception exception) {
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }

            // Cleared before the result is handled, so the scroll listener may start the next
            // page.
            loadTask = null;

            if (exception != null) {
                // -1 means there is no specific message, so the raw exception text is shown; any
                // other id is shown in the login dialog.
                int resId = ApiRouter.getErrorMessageResId(exception);
                if (resId == -1) {
                    showErrorDialog(exception.getMessage(), false);
                } else {
                    showLoginAlertDialog(R.string.auth_error_title, resId);
                }
            } else {
                adapter.addCarts(carts);
                adapter.notifyDataSetChanged();
                // The empty view is shown only while no carts at all have been added.
                rootView.findViewById(R.id.empty_list_view).setVisibility(adapter.getCount() != 0 ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Implemented by the hosting activity, which onAttach casts to this type, or supplied through
     * setListener.
     */
    public interface CartsListener {
        void onCartSelected(String cartId);

        void onError(String message, boolean authError);

        void onSearchCriteriaUpdated(FilterCriteria filter);
    }
}
