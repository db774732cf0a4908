/*
 * Edits one stored commute time, chosen by the "INPUT_POSITION" extra: it loads the entry from
 * CommuteTimeStore, shows its name, address, duration and travel mode, and writes the edited
 * values back on save. Two brand flags, Inrix and Walk Score, decide which mode buttons appear and
 * whether the arrival-time slider or the rush-hour toggle is shown for the selected mode. The plus
 * and minus buttons change the duration in 5-minute steps. saveCommuteTime() reads the entry again
 * and overwrites only the duration, mode, arrival time and rush-hour fields.
 */
package com.aldevex.activities;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.aldevex.R;
import com.aldevex.commutehelpers.CommuteUrls;
import com.aldevex.commutehelpers.WalkScoreUrls;
import com.aldevex.config.BrandConfig;
import com.aldevex.constants.CommuteType;
import com.aldevex.favorites.CommuteTimeStore;
import com.aldevex.models.CommuteTime;
import com.aldevex.widgets.TimeSliderView;

public class CommuteTimeDetailsActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
  private static final String TAG = CommuteTimeDetailsActivity.class.getSimpleName();

  private CommuteTimeStore commuteTimeStore;
  private boolean inrixEnabled;
  private boolean walkScoreEnabled;

  private int position;
  private TextView durationView;
  private TimeSliderView arrivalSlider;
  private ToggleButton rushHourToggle;

  private int durationMinutes;
  private RadioGroup commuteTypeGroup;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d(TAG, "CommuteTimeDetailsActivity - onCreate");

    setContentView(R.layout.commute_time_details);

    final BrandConfig brand = BrandConfig.getInstance();
    // The flags are read before the radio group is set up, because the check() call below fires
    // onCheckedChanged, which depends on them.
    inrixEnabled = brand.getBoolean("mraEnableCommuteTimeInrix");
    walkScoreEnabled = brand.getBoolean("mraEnableCommuteTimeWalkScore");

    commuteTimeStore = new CommuteTimeStore(getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE));

    // Defaults to -1 when the extra is absent.
    position = getIntent().getIntExtra("INPUT_POSITION", -1);
    // The result code is 2 to the power of position, for example position 2 gives 4; for -1,
    // Math.pow returns 0.5 and the cast makes it 0.
    setResult((int) Math.pow(2, position));

    durationView = (TextView) findViewById(R.id.commute_time_duration);
    commuteTypeGroup = (RadioGroup) findViewById(R.id.rdo_commute_type);
    arrivalSlider = (TimeSliderView) findViewById(R.id.sld_arrival_time);
    rushHourToggle = (ToggleButton) findViewById(R.id.tgl_rush_hour);

    // The listener is attached before check() below, so the initial selection also sets the
    // arrival and rush-hour visibility.
    commuteTypeGroup.setOnCheckedChangeListener(this);
    findViewById(R.id.btn_commute_save).setOnClickListener(this);
    findViewById(R.id.btn_minus).setOnClickListener(this);
    findViewById(R.id.btn_plus).setOnClickListener(this);

    final CommuteTime destination = commuteTimeStore.getCommuteTime(position);
    final CommuteType commuteType = destination.getCommuteType();

    ((TextView) findViewById(R.id.lbl_commute_name)).setText(destination.getName());
    ((TextView) findViewById(R.id.lbl_commute_address)).setText(destination.getAddress());

    durationMinutes = destination.getDuration();
    durationView.setText(formatDuration(durationMinutes));
    // Assumes the stored mode is one of the four handled by commuteTypeToButtonId; any other value
    // throws.
    commuteTypeGroup.check(commuteTypeToButtonId(commuteType));

    if (inrixEnabled) {
      showInrixControls(destination);
    }

    if (walkScoreEnabled) {
      showWalkScoreControls(destination);
    }
  }

  /**
   * Only the drive button is made visible here, and the slider starts at the stored arrival time.
   */
  private void showInrixControls(final CommuteTime destination) {
    findViewById(R.id.btn_commute_type_drive).setVisibility(View.VISIBLE);
    arrivalSlider.setProgress(destination.getArrivalTime());
  }

  /**
   * Walk Score shows all four mode buttons, including drive, so drive is visible if either flag is
   * set.
   */
  private void showWalkScoreControls(final CommuteTime destination) {
    findViewById(R.id.btn_commute_type_drive).setVisibility(View.VISIBLE);
    findViewById(R.id.btn_commute_type_transit).setVisibility(View.VISIBLE);
    findViewById(R.id.btn_commute_type_bike).setVisibility(View.VISIBLE);
    findViewById(R.id.btn_commute_type_walk).setVisibility(View.VISIBLE);
    rushHourToggle.setChecked(destination.isRushHour());
  }

  /* (non-Javadoc)
   * @see android.view.View.OnClickListener#onClick(android.view.View)
   */
  @Override
  public void onClick(View v) {
    final int id = v.getId();
    if (R.id.btn_commute_save == id) {
      saveCommuteTime();
    } else if (R.id.btn_plus == id) {
      increaseDuration();
    } else if (R.id.btn_minus == id) {
      decreaseDuration();
    }
  }

  /* (non-Javadoc)
   * @see android.widget.RadioGroup.OnCheckedChangeListener#onCheckedChanged(android.widget.RadioGroup, int)
   */
  @Override
  public void onCheckedChanged(RadioGroup group, int checkedId) {
    // Inrix with a drive-only mode shows the arrival slider; otherwise Walk Score with any of its
    // modes shows rush hour. When neither branch matches, visibility is left as it was.
    final CommuteType type = buttonIdToCommuteType(checkedId);
    if (inrixEnabled && CommuteUrls.DRIVE_ONLY.contains(type)) {
      showArrivalControls();
    } else if (walkScoreEnabled && WalkScoreUrls.ALL_MODES.contains(type)) {
      hideArrivalControls();
    }
  }

  private void showArrivalControls() {
    findViewById(R.id.txt_map_service_control_title).setVisibility(View.VISIBLE);
    findViewById(R.id.sld_arrival_time).setVisibility(View.VISIBLE);
    // INVISIBLE, not GONE, keeps the rush-hour row's space so the layout does not shift when the
    // two controls swap.
    findViewById(R.id.lyt_rush_hour).setVisibility(View.INVISIBLE);
  }

  private void hideArrivalControls() {
    findViewById(R.id.txt_map_service_control_title).setVisibility(View.GONE);
    findViewById(R.id.sld_arrival_time).setVisibility(View.INVISIBLE);
    findViewById(R.id.lyt_rush_hour).setVisibility(View.VISIBLE);
  }

  private void saveCommuteTime() {
    // The entry is read fresh from the store, and the slider and toggle values are saved even
    // while hidden.
    final CommuteTime destination = commuteTimeStore.getCommuteTime(position);
    destination.setDuration(durationMinutes);
    // If no mode button is checked, the id is -1 and buttonIdToCommuteType throws.
    destination.setCommuteType(buttonIdToCommuteType(commuteTypeGroup.getCheckedRadioButtonId()));
    destination.setArrivalTime(arrivalSlider.getProgress());
    destination.setRushHour(rushHourToggle.isChecked());
    commuteTimeStore.setCommuteTime(position, destination);
    finish();
  }

  private void increaseDuration() {
    // Steps up only while below 90, so starting from a multiple of 5 the value stops at 90; for
    // example 85 becomes 90, then nothing changes.
    if (durationMinutes < 90) {
      durationMinutes += 5;
      durationView.setText(formatDuration(durationMinutes));
    }
  }

  private void decreaseDuration() {
    // Steps down only while above 5, so 10 becomes 5 and then stops; a value such as 7 would
    // become 2.
    if (durationMinutes > 5) {
      durationMinutes -= 5;
      durationView.setText(formatDuration(durationMinutes));
    }
  }

  private Spanned formatDuration(int minutes) {
    // Formats 45 as "45 m" and greys only the final character, the "m".
    final SpannableString spanString = new SpannableString(String.format("%d m", minutes));
    final int end = spanString.length();
    spanString.setSpan(new ForegroundColorSpan(Color.GRAY), end - 1, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    return spanString;
  }

  private int commuteTypeToButtonId(final CommuteType commuteType) {
    final int id;
    switch(commuteType) {
      case DRIVE:
        id = R.id.btn_commute_type_drive;
        break;
      case TRANSIT:
        id = R.id.btn_commute_type_transit;
        break;
      case BIKE:
        id = R.id.btn_commute_type_bike;
        break;
      case WALK:
        id = R.id.btn_commute_type_walk;
        break;
      default:
        throw new RuntimeException("UNKNOWN COMMUTE TYPE");
    }
    return id;
  }

  /**
   * Reverse of commuteTypeToButtonId; any id other than the four mode buttons throws.
   */
  private CommuteType buttonIdToCommuteType(final int commuteTypeId) {
    final CommuteType type;
    if (R.id.btn_commute_type_drive == commuteTypeId) {
      type = CommuteType.DRIVE;
    } else if (R.id.btn_commute_type_transit == commuteTypeId) {
      type = CommuteType.TRANSIT;
    } else if (R.id.btn_commute_type_bike == commuteTypeId) {
      type = CommuteType.BIKE;
    } else if (R.id.btn_commute_type_walk == commuteTypeId) {
      type = CommuteType.WALK;
    } else {
      throw new RuntimeException("UNKNOWN COMMUTE TYPE");
    }
    return type;
  }
}
