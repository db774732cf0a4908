/*
 * Shows a dialog that edits one listing field and hands the new text to a listener. newInstance
 * puts the edit type and the current value into the fragment's arguments, and onCreate reads them
 * back, defaulting to PRICE with an empty value. createContentView picks the remarks field or the
 * price field by edit type and fills it with the value. The Save button reads the field and calls
 * EditListener.onValueEdited, but only if a listener was set through setEditListener beforehand;
 * otherwise the text is dropped.
 */
package com.aldevex.fragments;

import com.aldevex.R;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;


/**
 * A dialog fragment for editing listing fields.
 */
public class EditListingDialogFragment
        extends BaseDialogFragment {

    //////////////////////////////////////////////////
    // Static
    //////////////////////////////////////////////////
    
    /**
     * Creates a new EditListingDialogFragment.
     * 
     * @return A new EditListingDialogFragment.
     */
    public static EditListingDialogFragment newInstance(EditType editType, String fieldValue) {
        // A freshly constructed fragment has no arguments yet, so a new Bundle is created.
        EditListingDialogFragment frag = new EditListingDialogFragment();
        Bundle b = frag.getArguments();
        if (b == null) {
            b = new Bundle();
        }
        b.putSerializable(EDIT_TYPE, editType);
        b.putString(FIELD_VALUE, fieldValue);
        frag.setArguments(b);
        return frag;
    }

    //////////////////////////////////////////////////
    // Public types
    //////////////////////////////////////////////////

    /**
     * The type of field being edited.
     *
     */
    public static enum EditType {
        /**
         * Each constant carries a field name returned by getName; for example, PRICE.getName() is
         * "ListingPrice".
         */
        AGENT_REMARKS("AgentRemarks"),
        AGENT_REMARKS_2("AgentRemarks2"),
        EXPIRATION_DATE("ExpirationDate"),
        PUBLIC_REMARKS("PublicRemarks"),
        PUBLIC_REMARKS_2("PublicRemarks2"),
        PRICE("ListingPrice"),
        STATUS("ListingStatus");

        private final String name;

        private EditType(String s) {
            name = s;
        }

        public String getName() {
            return name;
        }

    }

    //////////////////////////////////////////////////
    // EditListener
    //////////////////////////////////////////////////

    /**
     * The EditListener interface.  Receives the
     * edited value when the user saves it.
     *
     */
    public interface EditListener {
        /**
         * Receives the edit type together with the raw text from the field; the text is not
         * validated first.
         */
        void onValueEdited(EditType editType, String value);
    }

    //////////////////////////////////////////////////
    // Constants
    //////////////////////////////////////////////////

    private static final String EDIT_TYPE = "edit_type";
    private static final String FIELD_VALUE = "field_value";

    //////////////////////////////////////////////////
    // Members
    //////////////////////////////////////////////////

    private EditListener listener;
    private EditType editType;
    private String fieldValue;
    private EditText editText;

    /**
     * Sets the EditListener.
     * 
     * @param listener The fragment's result listener.
     */
    public void setEditListener(EditListener listener) {
        this.listener = listener;
    }

    //////////////////////////////////////////////////
    // Lifecycle methods
    //////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setIsAlertDialog(true);

        // Set the edit type
        Bundle b = getArguments();
        if (b != null) {
            editType = (EditType)b.getSerializable(EDIT_TYPE);
            fieldValue = b.getString(FIELD_VALUE);
        } else {
            // Without arguments the dialog edits a price starting from an empty value.
            editType = EditType.PRICE;
            fieldValue = "";
        }
    }

    //////////////////////////////////////////////////
    // BaseDialogFragment
    //////////////////////////////////////////////////

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflate
        View v = inflater.inflate(R.layout.dialog_edit_listing, container, false);

        if (v != null) {
            // The price field is the default and serves PRICE, EXPIRATION_DATE and STATUS. The
            // four remarks types switch to the remarks field.
            editText = (EditText)v.findViewById(R.id.edit_price_field);
            switch(editType) {
                case AGENT_REMARKS:
                case PUBLIC_REMARKS:
                case AGENT_REMARKS_2:
                case PUBLIC_REMARKS_2: {
                    editText = (EditText)v.findViewById(R.id.edit_remarks_field);
                    break;
                }
                case PRICE:
                case EXPIRATION_DATE:
                case STATUS: {
                    // Use defaults
                    break;
                }
            }
            // Only the chosen field is made visible here; the other keeps whatever visibility the
            // layout gives it.
            editText.setVisibility(View.VISIBLE);
            editText.setText(fieldValue);
        }

        return v;
    }

    @Override
    protected void setupAlertDialog(AlertDialog.Builder alertDialogBuilder) {
        alertDialogBuilder.setNegativeButton(
                R.string.cancel, null);
        // Cancel has no listener and only closes the dialog. Save passes the dialog to saveValue.
        alertDialogBuilder.setPositiveButton(
                R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveValue(dialog);
            }
        });
    }

    protected void saveValue(DialogInterface dialog) {
        if (listener != null) {
            // TODO: check for empty
            fieldValue = editText.getText().toString();
            listener.onValueEdited(editType, fieldValue);
        }
    }
}
