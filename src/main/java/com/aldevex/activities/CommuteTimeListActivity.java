/*
 * Lists the stored commute times through CommuteTimeListAdapter and routes the user to the add and
 * details screens. The add buttons start the add screen with request code 0, and a result carrying
 * a new position leads straight to the details screen with request code 1. Tapping a row also
 * opens details, unless the adapter is in remove mode, which the Edit button toggles. A
 * DataSetObserver reruns updateControlVisibility on every adapter change, and onResume forces that
 * change so returning from a child screen refreshes the list and its buttons.
 */
package com.aldevex.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.aldevex.R;
import com.aldevex.adapters.CommuteTimeListAdapter;
import com.aldevex.config.BrandConfig;

public class CommuteTimeListActivity extends BaseActivity {
  private static final String TAG = CommuteTimeListActivity.class.getSimpleName();

  private View extraControls;
  private Button addMoreButton;
  private Button addButton;
  private Button applyButton;
  private Button editButton;
  private ListView listView;
  private CommuteTimeListAdapter adapter;

  /**
   * While remove buttons are shown, taps on rows are ignored so edit mode does not open the
   * details screen.
   */
  private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      if (!adapter.isShowRemoveButtons()) {
        final Intent detailsActivity = new Intent(view.getContext(), CommuteTimeDetailsActivity.class);
        detailsActivity.putExtra("INPUT_POSITION", position);
        startActivityForResult(detailsActivity, 1);
      }
    }
  };

  private View.OnClickListener addClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      final Intent addActivity = new Intent(v.getContext(), CommuteTimeAddActivity.class);
      startActivityForResult(addActivity, 0);
    }
  };

  private View.OnClickListener backClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      onBackPressed();
    }
  };

  /**
   * These labels are literal strings, while onActivityResult restores the label from a string
   * resource.
   */
  private View.OnClickListener editToggleListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (adapter.isShowRemoveButtons()) {
        // When the editing is done, switch back to normal view
        editButton.setText("Edit");
        adapter.setShowRemoveButtons(false);
      } else {
        // The user is trying to edit items, changing the UI to make it clearer.
        editButton.setText("Done");
        adapter.setShowRemoveButtons(true);
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final BrandConfig brand = BrandConfig.getInstance();

    setContentView(R.layout.commute_time_list);

    listView = (ListView) findViewById(R.id.list);
    listView.setEmptyView(findViewById(R.id.empty));

    adapter = new CommuteTimeListAdapter(this);
    // dataObserver is a field initialised at construction, so it is already non-null here even
    // though it is declared further down.
    adapter.registerDataSetObserver(dataObserver);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(itemClickListener);

    if (brand.getBoolean("mraEnableCommuteTimeInrix")) {
      findViewById(R.id.img_inrix_logo).setVisibility(View.VISIBLE);
    }
    
    if (brand.getBoolean("mraEnableCommuteTimeWalkScore")) {
      findViewById(R.id.img_walkscore_logo).setVisibility(View.VISIBLE);
    }

    extraControls = findViewById(R.id.lyt_commute_controls_extra);
    addMoreButton = (Button) findViewById(R.id.btn_commute_add_more);
    addButton = (Button) findViewById(R.id.btn_commute_add);
    applyButton = (Button) findViewById(R.id.btn_commute_apply);

    addMoreButton.setOnClickListener(addClickListener);
    addButton.setOnClickListener(addClickListener);
    applyButton.setOnClickListener(backClickListener);
    editButton = (Button) findViewById(R.id.btn_commute_list_edit);
    editButton.setOnClickListener(editToggleListener);
    // Called once directly, because the observer fires only on later changes.
    updateControlVisibility();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Notifying on every resume picks up entries added or edited by the child screens and, through
    // the observer, updates the buttons.
    adapter.notifyDataSetChanged();
  }

  @Override
  public void onBackPressed() {
    setResult(Activity.RESULT_OK);
    finish();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Any returning child screen takes the list out of edit mode and restores both button labels.
    if (adapter.isShowRemoveButtons()) {
      adapter.setShowRemoveButtons(false);
      editButton.setText(getString(R.string.commute_time_list_edit));
      applyButton.setText(getString(R.string.commute_time_list_apply));
    }

    switch (requestCode) {
    case 0:
      // Only RESULT_OK (-1) counts as a back-out; every other code is treated as the new index, so
      // position 0 arrives as 0, the value of RESULT_CANCELED, and still opens details for index
      // 0.
      if (Activity.RESULT_OK == resultCode) {
        /*
         * User backed out of adding a new commute time. Do nothing
         */
        Log.d(TAG, "NO COMMUTE TIME ENTRY CREATED");
      } else {
        // The resultCode will contain the new index created by
        // CommuteTimeAddActivity
        final Intent detailsActivity = new Intent(this, CommuteTimeDetailsActivity.class);
        detailsActivity.putExtra("INPUT_POSITION", resultCode);
        startActivityForResult(detailsActivity, 1);
      }
      break;
    // The details screen's result is ignored; the list refreshes through onResume instead.
    case 1:

      break;
    default:
      Log.w(TAG, "UNEXPECTED REQUEST CODE");
    }
  }

  private DataSetObserver dataObserver = new DataSetObserver() {
    @Override
    public void onChanged() {
      updateControlVisibility();
    }

    @Override
    public void onInvalidated() {
      // Not handling this
    }
  };

  private void updateControlVisibility() {
    // With no entries only Add is shown; at exactly 3 the add-more button is hidden so no further
    // adds are offered; every other count shows add-more with edit and apply.
    switch (listView.getCount()) {
    case 0:
      editButton.setVisibility(View.GONE);
      extraControls.setVisibility(View.GONE);
      addMoreButton.setVisibility(View.INVISIBLE);
      addButton.setVisibility(View.VISIBLE);
      applyButton.setVisibility(View.INVISIBLE);
      break;
    case 3:
      editButton.setVisibility(View.VISIBLE);
      extraControls.setVisibility(View.VISIBLE);
      addMoreButton.setVisibility(View.INVISIBLE);
      addButton.setVisibility(View.INVISIBLE);
      applyButton.setVisibility(View.VISIBLE);
      break;
    default:
      editButton.setVisibility(View.VISIBLE);
      extraControls.setVisibility(View.VISIBLE);
      addMoreButton.setVisibility(View.VISIBLE);
      addButton.setVisibility(View.INVISIBLE);
      applyButton.setVisibility(View.VISIBLE);
      break;
    }
  }

}
