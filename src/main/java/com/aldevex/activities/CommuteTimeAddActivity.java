/*
 * Collects a destination name and address, geocodes the address and stores it as a new commute
 * time when it falls inside the brand's default region. submit() checks both fields and starts a
 * GeocodeTask whose callback, onAddressFound, hides the progress bar and then shows an error,
 * saves the entry or only logs. The two text inputs and the progress bar are shared by the submit
 * path and the callback. The result code starts as RESULT_OK and is replaced by the stored entry's
 * position when a save succeeds.
 */
package com.aldevex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.location.Address;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

import com.aldevex.R;
import com.aldevex.config.BrandConfig;
import com.aldevex.favorites.CommuteTimeStore;
import com.aldevex.models.CommuteTime;
import com.aldevex.search.GeoBounds;
import com.aldevex.tasks.GeocodeTask;

public class CommuteTimeAddActivity extends BaseActivity implements View.OnClickListener, GeocodeTask.GeocodeListener {
  private static final String TAG = CommuteTimeAddActivity.class.getSimpleName();

  private EditText addressInput;
  private EditText nameInput;
  private View progressBar;

  private CommuteTimeStore commuteTimeStore;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.commute_time_add);

    // Uses the "APP_PREFS" private preferences, the same file CommuteTimeDetailsActivity opens, so
    // both screens read and write one store.
    commuteTimeStore = new CommuteTimeStore(getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE));

    addressInput = (EditText) findViewById(R.id.commute_address);
    nameInput = (EditText) findViewById(R.id.commute_name);
    nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Submits on a hardware Enter key-down or the keyboard's Done action; returning true
        // consumes every editor action, including ones that do not submit.
        if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) || actionId == EditorInfo.IME_ACTION_DONE) {
          submit();
        }
        return true;
      }
    });
    progressBar = findViewById(R.id.geocode_progress_bar);

    // Focusing is posted with a 50 ms delay so the focus and soft-keyboard request run after
    // onCreate has returned, not during it.
    addressInput.postDelayed(new Runnable() {
      @Override
      public void run() {
        focusAddressInput();
      }
    }, 50);

    findViewById(R.id.btn_commute_save).setOnClickListener(this);
    findViewById(R.id.btn_header_save).setOnClickListener(this);
    // RESULT_OK is the "nothing added" result: CommuteTimeListActivity treats it as a back-out, so
    // leaving without saving reports no new entry.
    setResult(Activity.RESULT_OK);
  }

  /* (non-Javadoc)
   * @see android.view.View.OnClickListener#onClick(android.view.View)
   */
  @Override
  public void onClick(View v) {
    submit();
  }

  /* (non-Javadoc)
   * @see com.aldevex.tasks.GeocodeTask.GeocodeListener#onAddressFound(android.location.Address)
   */
  @Override
  public void onAddressFound(Address address) {
    // The progress bar is hidden before any branch, so it disappears whether geocoding failed, was
    // out of range or succeeded.
    progressBar.setVisibility(View.GONE);
    if (address == null) {
      Log.w(TAG, "GEOCODING WAS UNSUCCESSFUL");
      showUnresolvedError();
    } else {
      // If the region key is missing, the result is only logged; the user sees no message and
      // stays on the screen.
      final GeoBounds region = BrandConfig.getInstance().getMinMaxRegion("mraCommuteTimeDefaultRegion");
      if (null != region) {
        final double lat = address.getLatitude();
        final double lon = address.getLongitude();
        // Both text fields are read when the callback runs, not at submit time, so edits made
        // while geocoding was in progress are what gets saved or reported.
        final String addressStr = addressInput.getText().toString();
        if (region.containsPoint(lat, lon)) {
          saveCommuteTime(nameInput.getText().toString(), addressStr, lat, lon);
        } else {
          showMessage(addressStr + " is outside the market area, please check the entry.");
        }
      } else {
        Log.e(TAG, "COULD NOT DETERMINE MARKET DEFAULT REGION");
      }
    }
  }

  private void showUnresolvedError() {
    showMessage("Destination could not be resolved to a location, please check the entry.");
    focusAddressInput();
  }

  private void startGeocode(String address) {
    progressBar.setVisibility(View.VISIBLE);
    GeocodeTask task = new GeocodeTask(this, false);
    task.setListener(this);
    task.execute(address);
  }

  /**
   * Address is checked before name, so with both empty only the address prompt appears; geocoding
   * starts only when both are non-empty.
   */
  private void submit() {
    final String address = addressInput.getText().toString();
    if (TextUtils.isEmpty(address)) {
      showMessage("Please provide an address.");
      focusAddressInput();
    } else if (TextUtils.isEmpty(nameInput.getText().toString())) {
      showMessage("Please provide a name for this address.");
      focusNameInput();
    } else {
      startGeocode(address);
    }
  }

  /**
   * The store's returned position becomes the result code, for example 2, which the list screen
   * uses to open the details screen for the new entry.
   */
  private void saveCommuteTime(String name, String address, double latitude, double longitude) {
    final CommuteTime destination = new CommuteTime();
    destination.setName(name);
    destination.setAddress(address);
    destination.setLatitude(latitude);
    destination.setLongitude(longitude);
    final int position = commuteTimeStore.addCommuteTime(destination);
    setResult(position);
    finish();
  }

  private void focusAddressInput() {
    addressInput.requestFocus();
    final InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(addressInput, InputMethodManager.SHOW_IMPLICIT);
  }

  private void focusNameInput() {
    nameInput.requestFocus();
    final InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(nameInput, InputMethodManager.SHOW_IMPLICIT);
  }

  /**
   * Shows the message in a dialog built around a bold, centred, padded TextView that is given the
   * Calligraphy font, so it matches the app's text; OK only cancels the dialog.
   */
  private void showMessage(String message) {
    final TextView v = new TextView(this);
    v.setText(message);
    v.setTypeface(null, Typeface.BOLD);
    v.setPadding(20, 20, 20, 20);
    v.setGravity(Gravity.CENTER_HORIZONTAL);
    v.setTextSize(18);
    CalligraphyUtils.applyFontToTextView(this, v, CalligraphyConfig.get(), null);

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setView(v);

    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
      }
    });
    builder.create().show();
  }
}
