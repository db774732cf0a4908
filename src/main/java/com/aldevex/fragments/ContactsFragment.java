/*
 * Lists the user's contacts, loaded in the background through ApiRouter, and reports the one
 * picked. createContentView sets up the list, hides the header in dialog or hide-header mode, adds
 * SparkApi paging on scroll, and wires an add-contact button to the listener; onStart calls
 * loadContacts, which starts LoadContactsTask unless contactsLoaded says nothing is left to fetch.
 * A picked contact goes to the web or contacts listener in dialog, hide-header or tablet mode, and
 * otherwise opens ContactDetailsActivity; when that returns OK the list is cleared and, on
 * tablets, reloaded. The scroll listener, the task and the reset and refresh methods all share
 * contactsLoaded, loadTask and the adapter.
 */
package com.aldevex.fragments;

import com.aldevex.R;
import android.app.Activity;
import android.content.Intent;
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
import com.aldevex.BaseApplication;
import com.aldevex.activities.ContactDetailsActivity;
import com.aldevex.activities.MainMenuActivity;
import com.aldevex.apis.ApiRouter;
import com.aldevex.apis.IMraContact;
import com.aldevex.apis.spark.SparkApi;

import java.util.ArrayList;

public class ContactsFragment extends BaseDialogFragment {
    private static final String TAG = ContactsFragment.class.getSimpleName();

    private boolean hideHeader;
    /**
     * True once no further fetch is needed: after a successful load without Spark, or once
     * SparkApi reports the last page; resetContacts sets it back to false.
     */
    private boolean contactsLoaded;
    /**
     * Set when a load starts and nulled in showResult; cancelLoading and the scroll listener read
     * it.
     */
    private LoadContactsTask loadTask;
    private ContactsAdapter adapter;
    private ContactsListener listener;
    private WebFragment.SelectionCallback webListener;
    private View rootView;

    public static ContactsFragment newInstance(boolean hideHeader) {
        ContactsFragment fragment = new ContactsFragment();
        Bundle args = new Bundle();
        args.putBoolean("hide_header", hideHeader);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.my_contacts, container, false);
        if (getArguments() != null) {
            hideHeader = getArguments().getBoolean("hide_header");
        }

        if (rootView != null) {
            if (isAlertDialog() || hideHeader) {
                View header = rootView.findViewById(R.id.contacts_header);
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
            }

            // The adapter is created only once, so contacts already loaded reappear when the view
            // is rebuilt.
            if (adapter == null) {
                adapter = new ContactsAdapter();
            }

            ListView list = (ListView) rootView.findViewById(android.R.id.list);
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    IMraContact contact = (IMraContact) parent.getAdapter().getItem(position);
                    onContactClicked(contact.getId());
                }
            });

            if (ApiRouter.getInstance().isSparkEnabled()) {
                list.setOnScrollListener(new AbsListView.OnScrollListener() {
                    public void onScrollStateChanged(final AbsListView view, int scrollState) {
                        if (!SparkApi.getInstance().isLastPageLoaded() && scrollState == SCROLL_STATE_IDLE) {
                            // load the next page once the list is within three items of its end
                            if ((loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED)
                                    && !SparkApi.getInstance().isLastPageLoaded() && view.getLastVisiblePosition() >= view.getCount() - 1 - 3) {
                                // For example, with 30 rows the next page loads once the last
                                // visible position is 26 or more (30 - 1 - 3).
                                loadTask = new LoadContactsTask();
                                loadTask.execute();
                            }
                        }
                    }

                    public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                    }
                });
            }

            View addContactButton = rootView.findViewById(R.id.btn_add_contact);
            if (addContactButton != null) {
                addContactButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Without a listener the button does nothing.
                        if (listener != null) {
                            listener.onAddContactClicked();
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
            // If the host does not implement ContactsListener, listener stays null until
            // setListener is called.
            listener = (ContactsListener) activity;
        } catch (ClassCastException e) {
            Log.e(TAG, "Unable to attach fragment to activity. Are you sure you implemented MyContactsListener in your activity?");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start; loadContacts skips the fetch once contactsLoaded is true.
        loadContacts();
    }

    public void setListener(ContactsListener listener) {
        this.listener = listener;
    }

    public void setWebListener(WebFragment.SelectionCallback webListener) {
        this.webListener = webListener;
    }

    public void onContactClicked(String contactId) {
        FlurryAgent.logEvent("MyContactsSelectContact");
        // In these modes the id goes back to a listener, with the web listener checked first; on
        // phones a details screen opens instead.
        if (isAlertDialog() || hideHeader || BaseApplication.getInstance().isTablet()) {
            if (webListener != null) {
                webListener.onContactChosen(ContactsFragment.this, contactId);
            } else if (listener != null) {
                listener.onContactSelected(contactId);
            }
        } else {
            Intent detailsIntent = new Intent(getActivity(), ContactDetailsActivity.class);
            detailsIntent.putExtra("com.aldevex.CONTACT_ID", contactId);
            // Request code 11 is matched in onActivityResult, which refreshes the list when the
            // details screen returns OK.
            startActivityForResult(detailsIntent, 11);
        }
    }

    public void loadContacts() {
        if (!contactsLoaded) {
            loadTask = new LoadContactsTask();
            loadTask.execute();
        }
    }

    /**
     * Empties the list and lets the next loadContacts call fetch again.
     */
    public void resetContacts() {
        if (adapter != null) {
            adapter.clearItems();
        }
        contactsLoaded = false;
    }

    public void refreshContacts() {
        resetContacts();
        // On phones only the reset happens here; the fetch comes from the next onStart.
        if (BaseApplication.getInstance().isTablet()) {
            loadContacts();
        }
    }

    public void cancelLoading() {
        // Only a pending or running task is cancelled; a cancelled AsyncTask skips onPostExecute,
        // so showResult does not run for it.
        if (loadTask != null && (loadTask.getStatus() == AsyncTask.Status.RUNNING || loadTask.getStatus() == AsyncTask.Status.PENDING)) {
            loadTask.cancel(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 11:
                if (resultCode == Activity.RESULT_OK) {
                    refreshContacts();
                }
                break;
            case 1:
                // On a cancelled result the agent login screen opens, or the main menu if that
                // class cannot be found.
                if (resultCode == Activity.RESULT_CANCELED) {
                    Intent intent;
                    try {
                        Class<?> c = BaseApplication.getInstance().findClass("activities.AgentLoginActivity");
                        intent = new Intent(getActivity(), c);
                    } catch (ClassNotFoundException e) {
                        Log.e(TAG, "AgentLoginActivity class not found");
                        intent = new Intent(getActivity(), MainMenuActivity.class);
                    }
                    // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing instance of the
                    // target from the back stack.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * Appends pages in order; addContacts and clearItems notify the list themselves, so callers
     * need no notifyDataSetChanged.
     */
    private class ContactsAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<IMraContact> contacts;

        public ContactsAdapter() {
            inflater = LayoutInflater.from(getActivity());
            contacts = new ArrayList<>();
        }

        public void addContacts(ArrayList<IMraContact> items) {
            contacts.addAll(items);
            this.notifyDataSetChanged();
        }

        public void clearItems() {
            contacts.clear();
            this.notifyDataSetChanged();
        }

        public int getCount() {
            return contacts == null ? 0 : contacts.size();
        }

        public Object getItem(int index) {
            return contacts.get(index);
        }

        public long getItemId(int id) {
            return id;
        }

        public View getView(int index, View itemView, ViewGroup group) {
            // New rows store their TextView in a holder on the view's tag, and recycled rows read
            // it back from there.
            ContactViewHolder holder;
            if (itemView == null) {
                itemView = inflater.inflate(R.layout.generic_list_item, group, false);

                holder = new ContactViewHolder();
                holder.nameView = (TextView) itemView;
                itemView.setTag(holder);
            } else {
                holder = (ContactViewHolder) itemView.getTag();
            }

            IMraContact contact = contacts.get(index);
            holder.nameView.setText(contact.getDisplayName());

            return itemView;
        }
    }

    private static class ContactViewHolder {
        TextView nameView;
    }

    private class LoadContactsTask extends AsyncTask<Void, Void, Exception> {
        private ArrayList<IMraContact> contacts;
        private View loadingView;

        public LoadContactsTask() {
            contacts = new ArrayList<>();
        }

        @Override
        protected void onPreExecute() {
            loadingView = rootView.findViewById(R.id.loading_list_items);
            if (loadingView != null) {
                TextView view = (TextView) loadingView.findViewById(R.id.loading_list_text);
                view.setText(getString(R.string.loading_contacts));
                loadingView.setVisibility(View.VISIBLE);
            }
        }

        protected Exception doInBackground(Void... voids) {
            Exception exception = null;
            try {
                // Replaces the starting empty list; a null result is handled in showResult the
                // same way as an empty one.
                contacts = ApiRouter.getInstance().getContacts();
            } catch (Exception e) {
                exception = e;
            }
            return exception;
        }

        protected void onPostExecute(Exception exception) {
            showResult(exception);
        }

        protected void showResult(Exception exception) {
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }

            loadTask = null;

            if (exception == null) {
                // A null or empty batch shows the empty view but leaves any rows already shown in
                // place.
                if (contacts != null && contacts.size() != 0) {
                    // Without paging a non-empty result replaces the list; with Spark each page
                    // is appended to the pages already shown.
                    if (!ApiRouter.getInstance().isSparkEnabled()) {
                        resetContacts();
                    }
                    adapter.addContacts(contacts);
                } else {
                    rootView.findViewById(R.id.empty_list_view).setVisibility(View.VISIBLE);
                }
                // For example, with Spark on and more pages left this stays false, so the next
                // onStart or scroll fetches again.
                contactsLoaded = !ApiRouter.getInstance().isSparkEnabled() || SparkApi.getInstance().isLastPageLoaded();
            } else if (listener != null) {
                int resId = ApiRouter.getErrorMessageResId(exception);
                if (resId == -1) {
                    showErrorDialog(exception.getMessage(), false);
                } else {
                    // Whatever id getErrorMessageResId returns, the dialog shows the fixed
                    // inactivity login message.
                    showLoginAlertDialog(R.string.auth_error_title, R.string.inactivity_login_message);
                }
            }
        }
    }

    /**
     * Implemented by the hosting activity, which onAttach casts to this type, or supplied through
     * setListener.
     */
    public interface ContactsListener {
        void onAddContactClicked();

        void onContactSelected(String contactId);
    }
}
