/*
 * Shows a contact form whose fields are filled from the contact in the arguments, and whose save
 * and delete buttons each start a SaveContactTask. The task reads the form on the UI thread when
 * it is built and calls ApiRouter in the background. Back on the UI thread it either shows an
 * error dialog or tells the listener the outcome. The contact id from the arguments decides both
 * whether the contact is new and whether delete is offered; an empty or null id means a new
 * contact.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.aldevex.R;
import com.aldevex.apis.ApiRouter;
import com.aldevex.apis.IMraContact;

/**
 * Form to create a contact, or to edit or delete an existing one, through ApiRouter.
 */
public class AddContactFragment extends BaseDialogFragment {
    private static final String TAG = AddContactFragment.class.getSimpleName();

    /**
     * Set through setListener or, failing that, from the activity in onAttach. A listener set
     * before attaching is never replaced by the activity. When it is null, cancel does nothing and
     * successes go unreported.
     */
    private AddContactListener listener;
    /**
     * Read from the arguments each time the view is created; SaveContactTask uses it to choose
     * between create, update and delete.
     */
    private String contactId;
    private View rootView;

    public interface AddContactListener {
        void onContactEditSuccessful(String contactId, IMraContact contact, boolean isNew);
        void onContactEditCancelled();
        void onContactDeleteSuccessful();
    }

    public AddContactFragment() { }

    /**
     * A null contact id and contact open an empty form for a new contact.
     */
    public static AddContactFragment newInstance(String contactId, Parcelable contact) {
        AddContactFragment fragment = new AddContactFragment();
        Bundle args = new Bundle();
        args.putString("contact_id", contactId);
        args.putParcelable("contact", contact);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(AddContactListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (listener == null && activity instanceof AddContactListener) {
            listener = (AddContactListener) activity;
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.add_contact, container, false);
        contactId = getArguments().getString("contact_id");
        IMraContact contact = (IMraContact) getArguments().getParcelable("contact");

        // Fields are filled only on first creation, so a recreated view keeps what the user typed
        // instead of being reset to the stored contact.
        if (contact != null && savedInstanceState == null) {
            setText(R.id.contact_first_name, contact.getFirstName());
            setText(R.id.contact_last_name, contact.getLastName());
            setText(R.id.contact_email, contact.getEmailAddress());
            setText(R.id.contact_home_phone, contact.getPrimaryPhone());
            setText(R.id.contact_work_phone, contact.getOfficePhone());
            setText(R.id.contact_cell_phone, contact.getCellPhone());
        }

        rootView.findViewById(R.id.btn_save_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SaveContactTask(false).execute();
            }
        });
        rootView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onContactEditCancelled();
                }
            }
        });
        View deleteButton = rootView.findViewById(R.id.btn_delete_contact);
        // A new contact has nothing to delete, so the button is hidden when the id is empty or
        // null.
        deleteButton.setVisibility(TextUtils.isEmpty(contactId) ? View.GONE : View.VISIBLE);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SaveContactTask(true).execute();
            }
        });
        return rootView;
    }

    private void setText(int id, String text) {
        ((EditText) rootView.findViewById(id)).setText(text);
    }

    private String getFieldText(int id) {
        // Trimmed, so a field holding only spaces is sent as an empty string.
        return ((EditText) rootView.findViewById(id)).getText().toString().trim();
    }

    /**
     * Saves the form, or deletes the contact, off the UI thread and reports to the listener.
     */
    private class SaveContactTask extends AsyncTask<Void, Void, Exception> {
        private final boolean delete;
        /**
         * These initializers run when the task is built in the click handler, on the UI thread.
         * The views and contact id are read there, and only the captured strings reach
         * doInBackground.
         */
        private final boolean isNew = TextUtils.isEmpty(contactId);
        private final String firstName = getFieldText(R.id.contact_first_name);
        private final String lastName = getFieldText(R.id.contact_last_name);
        private final String email = getFieldText(R.id.contact_email);
        private final String homePhone = getFieldText(R.id.contact_home_phone);
        private final String workPhone = getFieldText(R.id.contact_work_phone);
        private final String cellPhone = getFieldText(R.id.contact_cell_phone);
        private IMraContact contact;

        SaveContactTask(boolean delete) {
            this.delete = delete;
        }

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                if (delete) {
                    ApiRouter.getInstance().deleteContact(contactId);
                } else {
                    contact = ApiRouter.getInstance().saveContact(contactId, firstName, lastName, email, homePhone, workPhone, cellPhone);
                }
            } catch (Exception e) {
                Log.e(TAG, "Contact request failed", e);
                // The exception is returned rather than thrown so onPostExecute can pick the
                // message on the UI thread; a null return means success.
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Exception exception) {
            // The fragment may have been removed while the request ran; without this check the
            // dialogs below would be shown on a detached fragment.
            if (!isAdded()) {
                return;
            }
            if (exception != null) {
                // A result of -1 means ApiRouter has no specific message, so the raw exception
                // message is shown. Any other id is shown as an authentication alert with that
                // message.
                int resId = ApiRouter.getErrorMessageResId(exception);
                if (resId == -1) {
                    showErrorDialog(exception.getMessage(), false);
                } else {
                    showLoginAlertDialog(R.string.auth_error_title, resId);
                }
            } else if (listener != null) {
                if (delete) {
                    listener.onContactDeleteSuccessful();
                } else {
                    listener.onContactEditSuccessful(contactId, contact, isNew);
                }
            }
        }
    }
}
