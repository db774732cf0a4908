/*
 * Lets the user save up to three commute destinations: an address is typed, geocoded in the
 * background, checked against a configured region, then given a name and stored. Entering the
 * address runs GeocodeTask, whose callback onAddressFound keeps the coordinates in latitude and
 * longitude and reveals the name input. Saving builds a CommuteTime from both inputs and those
 * coordinates, adds it to CommuteTimeStore and resets the form. A DataSetObserver on the list
 * adapter keeps the address hint and the address input's visibility in step with how many entries
 * are stored.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.location.Address;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.adapters.CommuteTimeDetailedListAdapter;
import com.aldevex.adapters.CommuteTimeListAdapter;
import com.aldevex.config.BrandConfig;
import com.aldevex.favorites.CommuteTimeStore;
import com.aldevex.models.CommuteTime;
import com.aldevex.search.GeoBounds;
import com.aldevex.tasks.GeocodeTask;
import com.aldevex.tasks.GeocodeTask.GeocodeListener;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

public class CommuteTimeFragment extends ListFragment implements View.OnClickListener, GeocodeListener {
    private static final String TAG = CommuteTimeFragment.class.getSimpleName();
    private CommuteTimeStore commuteTimeStore;
    private View nameLayout;
    private View addressLayout;
    private EditText addressInput;
    private EditText nameInput;
    /**
     * Both stay -1 until a geocoded point inside the region is accepted, and saving does not reset
     * them. saveCommuteTime therefore uses the last accepted point, or -1 if none has been
     * accepted.
     */
    private double latitude = -1;
    private double longitude = -1;

    /**
     * Detects when the underlying data structure changes. If there are no longer available free commute time slots
     * then hide the address input.
     */
    private DataSetObserver dataObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
            updateAddressHint();
            // Three is the slot limit used throughout the fragment. This reads the store's count,
            // not the count of the adapter the observer is registered on.
            if (commuteTimeStore.getCount() == 3) {
                addressLayout.setVisibility(View.GONE);
            } else {
                addressLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onInvalidated() {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.commute_time_fragment, container, false);

        // The store must exist before onStart registers dataObserver, because the observer reads
        // its count.
        commuteTimeStore = new CommuteTimeStore(getActivity().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE));

        BrandConfig config = BrandConfig.getInstance();
        boolean useInrix = config.getBoolean("mraEnableCommuteTimeInrix");
        boolean useWalkScore = config.getBoolean("mraEnableCommuteTimeWalkScore");

        // The brand flags only ever make a logo visible; when a flag is false the layout's own
        // visibility is left as it is.
        if (useInrix) {
            layout.findViewById(R.id.img_inrix_logo).setVisibility(View.VISIBLE);
        }

        if (useWalkScore) {
            layout.findViewById(R.id.img_walkscore_logo).setVisibility(View.VISIBLE);
        }

        addressLayout = layout.findViewById(R.id.lyt_commute_time_address_input);

        // init Address input
        addressInput = (EditText) layout.findViewById(R.id.txt_commute_address);
        addressInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        addressInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Responds to a hardware Enter key or the soft keyboard's Next or Done action.
                // Returning false leaves the event unconsumed, so the default editor handling
                // still runs.
                if ((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || i == EditorInfo.IME_ACTION_NEXT || i == EditorInfo.IME_ACTION_DONE) {
                    onAddAddress();
                }
                return false;
            }
        });

        nameLayout = layout.findViewById(R.id.lyt_commute_time_name_input);

        // init Name input
        nameInput = (EditText) layout.findViewById(R.id.txt_commute_time_name);
        nameInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Same trigger rule as the address field, but it saves instead of geocoding.
                if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || i == EditorInfo.IME_ACTION_NEXT || i == EditorInfo.IME_ACTION_DONE) {
                    saveCommuteTime();
                }
                return false;
            }
        });

        // Sets the same start state that dataObserver keeps later: with three entries the address
        // input is hidden, and with one or two the alternate hint is used. With zero entries the
        // layout's own hint stays.
        if (commuteTimeStore.getCount() == 3) {
            addressLayout.setVisibility(View.GONE);
        } else if (commuteTimeStore.getCount() > 0){
            addressInput.setHint(getString(R.string.hint_address_tablet));
        }

        layout.findViewById(R.id.btn_commute_time_add).setOnClickListener(this);
        layout.findViewById(R.id.btn_save).setOnClickListener(this);

        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A fresh adapter is built and observed on every start, so the observer reacts to this
        // adapter's changes.
        CommuteTimeListAdapter adapter = new CommuteTimeDetailedListAdapter(getActivity());
        adapter.registerDataSetObserver(dataObserver);
        setListAdapter(adapter);
    }

    @Override
    public void onClick(View v) {

        final int id =  v.getId();

        if (R.id.btn_commute_time_add == id) {
            onAddAddress();
        } else if (R.id.btn_save == id) {
            saveCommuteTime();
        }
    }

    /**
     * If the address was a valid address then reveal the name input field. Otherwise, display a warning to the user.
     * @param address The Address object representing the coordinates of the geocoded address
     */
    @Override
    public void onAddressFound(Address address) {

        // The geocode callback can arrive after the fragment has left its activity. Both the
        // progress bar and the dialogs need the activity, so the method stops here.
        if (getActivity() == null) {
            return;
        }

        hideGeocodeProgress();

        if (address == null) {

            showMessage(String.format("%s is not a valid address, please check the entry.", addressInput.getText()));

        } else {
            GeoBounds bounds = BrandConfig.getInstance().getMinMaxRegion("mraCommuteTimeDefaultRegion");

            if (bounds != null){
                // If the geocoded Address is within the allowed region then reveal the name input layout and disable the address input
                // otherwise notify the user that the address was outside the market area
                if (bounds.containsPoint(address.getLatitude(), address.getLongitude())) {

                    latitude = address.getLatitude();
                    longitude = address.getLongitude();

                    nameLayout.setVisibility(View.VISIBLE);
                    nameInput.requestFocus();
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(nameInput, InputMethodManager.SHOW_IMPLICIT);

                    // Locking the address field keeps the saved text paired with the coordinates
                    // that were just accepted, until saveCommuteTime re-enables it.
                    addressInput.setEnabled(false);
                    addressInput.setFocusableInTouchMode(false);

                } else {
                    showMessage(String.format("%s is outside the market area, please check the entry.", addressInput.getText()));
                }
            }
        }
    }

    private void showGeocodeProgress() {
        Activity a = getActivity();
        // The progress bar is looked up in the activity's view tree, not in the fragment's layout.
        a.findViewById(R.id.geocode_progress_bar).setVisibility(View.VISIBLE);
    }

    private void hideGeocodeProgress() {
        Activity a = getActivity();
        a.findViewById(R.id.geocode_progress_bar).setVisibility(View.GONE);
    }

    private void onAddAddress() {
        if (canAddAddress()) {
            // The slot check runs before any geocoding work is started.
            geocodeAddress(addressInput.getText().toString());
        }
    }

    private void saveCommuteTime() {
        String commuteTimeName = nameInput.getText().toString();
        if (isNameValid(commuteTimeName)) {

            CommuteTime commuteTime = new CommuteTime();
            commuteTime.setName(commuteTimeName);
            // The text saved is what the user typed, not the address that the geocoder returned.
            commuteTime.setAddress(addressInput.getText().toString());
            commuteTime.setLatitude(latitude);
            commuteTime.setLongitude(longitude);

            // The form is cleared before the store call, so it is reset even when the add reports
            // failure.
            nameInput.setText("");

            addressInput.setText("");
            addressInput.setEnabled(true);
            addressInput.setFocusableInTouchMode(true);

            long status = commuteTimeStore.addCommuteTime(commuteTime);

            // A status of -1 is treated as failure, which is only logged and never shown to the
            // user.
            if (status == -1) {
                Log.w(TAG, "FAILED TO ADD COMMUTE TIME ENTRY");
            }

            updateAddressHint();

            nameLayout.setVisibility(View.GONE);

            nameInput.clearFocus();

            // Hides the input at once when the last slot is filled, without waiting for an
            // observer callback.
            if (commuteTimeStore.getCount() == 3) {
                addressLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Determines if there are any free commute time slots available
     * @return True if there is a free slot, false if all available slots are taken
     */
    private boolean canAddAddress() {

        boolean retval = true;

        // Counts the rows in the list adapter rather than the store. For example, with three rows
        // shown, a fourth address is refused before it is geocoded.
        if (getListAdapter().getCount() == 3) {
            retval = false;
            showMessage(String.format("Up to '%d' addresses may be stored at a time, you must remove an address before adding another", 3));
        }

        return retval;
    }

    /**
     * Determines if the provided commuteTimeName is valid. It must not be null or of zero length
     * @param commuteTimeName The name to validate
     * @return True if the commuteTime string length is greater than 0
     */
    private boolean isNameValid(String commuteTimeName) {

        boolean retval = true;

        // Only emptiness is checked, so a name made only of spaces is accepted.
        if (commuteTimeName == null || commuteTimeName.length() == 0){
            retval = false;
            showMessage("Enter a valid name");
        }

        return retval;
    }

    private void geocodeAddress(String address) {

        // The caller passes the result of toString, which is never null, so in practice an empty
        // field is the case that shows the message.
        if (address == null || address.length() == 0){
            showMessage("Enter a valid address");
        } else {
            // The progress bar is shown here and hidden in onAddressFound once the task reports
            // back.
            showGeocodeProgress();
            GeocodeTask task = new GeocodeTask(getActivity(), false);
            // The fragment is the listener, which routes the result back to onAddressFound.
            task.setListener(CommuteTimeFragment.this);
            task.execute(address);
        }
    }

    private void updateAddressHint() {
        // For example, zero entries show commute_address, and one or more show
        // hint_address_tablet.
        if (commuteTimeStore.getCount() == 0) {
            addressInput.setHint(getString(R.string.commute_address));
        } else {
            addressInput.setHint(getString(R.string.hint_address_tablet));
        }
    }

    private void showMessage(String message) {

        // A custom TextView serves as the dialog body so the message can be bold, centered and
        // padded.
        TextView title = new TextView(getActivity());
        title.setText(message);
        title.setTypeface(null, Typeface.BOLD);
        title.setPadding(20, 20, 20, 20);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setTextSize(18);

        // The Calligraphy font is applied only while the fragment is attached, because it needs
        // the activity as its context.
        if (getActivity() != null) {
            CalligraphyUtils.applyFontToTextView(getActivity(), title, CalligraphyConfig.get(), null);
        }

        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setView(title);
        b.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The only button cancels the dialog, so the message is purely informational.
                dialogInterface.cancel();
            }
        });

        AlertDialog dialog = b.create();
        dialog.show();
    }
}
