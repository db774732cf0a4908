/*
 * Builds the rows of a search criteria list, picking a layout for each SearchCriterion row type
 * and filling in its key, value, toggle state or slider options. Slider rows report the chosen
 * option index through SliderChangeListener when a drag ends. isEnabled keeps slider rows out of
 * list item clicks. Each getView call inflates a new view and never reuses convertView.
 */
package com.aldevex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.aldevex.R;
import com.aldevex.models.SearchCriterion;
import com.aldevex.search.SearchCriteriaRowType;

import java.util.List;

public class SearchCriteriaAdapter extends BaseAdapter {

  public interface SliderChangeListener {
    public void sliderChanged(SearchCriterion row, int value);
  }

  private List<SearchCriterion> rows;
  private Context context;
  private SliderChangeListener listener;

  public SearchCriteriaAdapter(Context context, List<SearchCriterion> rows, SliderChangeListener listener) {
    this.context = context;
    this.rows = rows;
    this.listener = listener;
  }

  @Override
  public int getCount() {
    // A null row list counts as empty; getItem, getView and isEnabled still expect a non-null
    // list.
    return this.rows != null ? this.rows.size() : 0;
  }

  @Override
  public Object getItem(int arg0) {
    return this.rows.get(arg0);
  }

  @Override
  public long getItemId(int arg0) {
    return arg0;
  }

  @Override
  public View getView(int arg0, View arg1, ViewGroup arg2) {
    SearchCriterion row = this.rows.get(arg0);
    View v = null;

    switch (row.getRowType()) {
    case AutofillTextRow:
      v = LayoutInflater.from(this.context).inflate(R.layout.searchcriteria_autofilltextrow, arg2, false);
      ((AutoCompleteTextView) v.findViewById(R.id.search_criteria_autofill_text)).setHint(row.getKey());
      break;

    case CheckedRow:
      v = LayoutInflater.from(this.context).inflate(R.layout.searchcriteria_checkedrow, arg2, false);
      CheckedTextView cv = (CheckedTextView) v.findViewById(R.id.search_criteria_checked_text);
      cv.setText(row.getKey());
      cv.setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
      break;

    case DateRow:
      // Intentional fall-through
    case DefaultRow:
      // Intentional fall-through
    case SpinnerRow:
      // Intentional fall-through
    case MultiSelectRow:
      v = LayoutInflater.from(this.context).inflate(R.layout.searchcriteria_defaultrow, arg2, false);
      ((TextView) v.findViewById(R.id.search_criteria_default_text)).setText(row.getKey());
      // DefaultRow shares this layout but shows only the key; the other three row types also show
      // the current value.
      if (row.getRowType() == SearchCriteriaRowType.DateRow || row.getRowType() == SearchCriteriaRowType.SpinnerRow || row.getRowType() == SearchCriteriaRowType.MultiSelectRow)  {
        ((TextView) v.findViewById(R.id.search_criteria_selected_option_text)).setText(row.getValue());
      }
      break;

    case ToggleRow:
      v = LayoutInflater.from(this.context).inflate(R.layout.searchcriteria_togglerow, arg2, false);
      ((TextView) v.findViewById(R.id.search_criteria_toggle_text)).setText(row.getKey());
      ((ToggleButton) v.findViewById(R.id.search_criteria_toggle_button)).setChecked(row.isEnabled());
      break;

    case SliderRow:
      v = LayoutInflater.from(this.context).inflate(R.layout.searchcriteria_sliderrow, arg2, false);
      ((TextView) v.findViewById(R.id.search_criteria_slider_text)).setText(row.getKey());

      SeekBar slider = (SeekBar) v.findViewById(R.id.search_criteria_slider);
      // Without options, the slider keeps this progress and its default maximum and gets no
      // listeners.
      slider.setProgress(row.getIndex());

      final String[] options = row.getOptions();
      if (options != null) {
        // Progress maps straight to option indexes. Example: with 4 options the maximum is 3, and
        // progress 2 shows options[2].
        slider.setMax(options.length - 1);
        slider.setProgress(row.getIndex());
        ((TextView) v.findViewById(R.id.search_criteria_slider_value_text)).setText(options[row.getIndex()]);

        final SearchCriterion currentRow = row;
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags update the label; setProgress calls from code do not.
            if (fromUser) {
              // Finds the label through the seek bar's parent, so the label must share that parent
              // in the layout.
              ViewGroup container = (ViewGroup) seekBar.getParent();
              TextView sliderText = (TextView) container.findViewById(R.id.search_criteria_slider_value_text);

              if (sliderText != null) {
                sliderText.setText(options[progress]);
              }
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
            // Fires once per drag, when the finger lifts, and passes the final progress as the
            // option index.
            if (SearchCriteriaAdapter.this.listener != null) {
              SearchCriteriaAdapter.this.listener.sliderChanged(currentRow, seekBar.getProgress());
            }
          }
        });
        slider.setOnTouchListener(new View.OnTouchListener() {

          @Override
          public boolean onTouch(View v, MotionEvent event) {
            // On press, the parents are told not to intercept, so a scrolling list cannot take
            // over a horizontal drag; release lets them intercept again. The event is then passed
            // to the SeekBar itself and always consumed.
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
              v.getParent().requestDisallowInterceptTouchEvent(true);
              break;
            case MotionEvent.ACTION_UP:
              v.getParent().requestDisallowInterceptTouchEvent(false);
              break;
            }
            v.onTouchEvent(event);
            return true;
          }
        });

      }
      break;

    default:
      v = LayoutInflater.from(this.context).inflate(R.layout.searchcriteria_defaultrow, arg2, false);
      ((TextView) v.findViewById(R.id.search_criteria_default_text)).setText(row.getKey());
      break;
    }

    return v;
  }

  @Override
  public boolean isEnabled(int position) {
    SearchCriterion row = this.rows.get(position);
    // Slider rows are disabled as list items, so tapping them triggers no item click.
    if (row.getRowType() != SearchCriteriaRowType.SliderRow) {
      return true;
    }

    return false;
  }
}
