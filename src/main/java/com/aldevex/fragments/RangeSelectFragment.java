/*
 * Lets the user pick a lower bound, an upper bound or both from option lists. It uses one spinner
 * per bound, or a single spinner when only one list is set. The host sets the lists, an optional
 * starting RangeValue and a RangeListener before the view is created. Every spinner has a "no
 * value" label at position 0, so spinner position p maps to option index p - 1. With two spinners,
 * the spinners are linked to keep the bounds ordered, and Done builds a new RangeValue from the
 * selections and passes it to the listener.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.aldevex.R;
import com.aldevex.search.OptionList;
import com.aldevex.search.OptionItem;
import com.aldevex.search.RangeValue;

/**
 * Dialog fragment for selecting a minimum and/or maximum value
 */
public class RangeSelectFragment extends BaseDialogFragment {
    protected OptionList maxOptions;
    protected OptionList minOptions;
    protected View contentView;
    protected Spinner minSpinner;
    protected Spinner maxSpinner;
    private RangeListener rangeListener;
    /**
     * Seeds the spinners when the view is built and is replaced by each onDone.
     */
    private RangeValue selectedRange;
    protected String rangeKey;

    public RangeSelectFragment() {
    }

    public void setMinOptions(OptionList optionList){
        this.minOptions = optionList;
    }

    public void setMaxOptions(OptionList optionList){
        this.maxOptions = optionList;
    }

    public void setSelectedRange(RangeValue selectedRange){
        this.selectedRange = selectedRange;
    }

    public void setRangeKey(String rangeKey) {
        this.rangeKey = rangeKey;
    }

    public void setRangeListener(RangeListener listener){
        this.rangeListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setIsAlertDialog(true);
        // Only the two option lists and the selected range are written in onSaveInstanceState, so
        // after recreation the host must set the listener again.
        if (savedInstanceState != null) {
            minOptions = savedInstanceState.getParcelable("min_values");
            maxOptions = savedInstanceState.getParcelable("max_values");
            selectedRange = savedInstanceState.getParcelable("selected_items");
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.dialog_range_select, container, false);
        minSpinner = (Spinner) contentView.findViewById(R.id.first_range_value_spinner);
        maxSpinner = (Spinner) contentView.findViewById(R.id.second_range_value_spinner);
        // Both lists give two linked spinners; otherwise the single spinner shows whichever list
        // is non-null.
        if (minOptions != null && maxOptions != null) {
            populateBothSpinners(selectedRange);
        } else {
            populateSingleRange(selectedRange);
        }
        return contentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outSate) {
        super.onSaveInstanceState(outSate);
        outSate.putParcelable("min_values", minOptions);
        outSate.putParcelable("max_values", maxOptions);
        outSate.putParcelable("selected_items", selectedRange);
    }

    @Override
    protected void setupAlertDialog(AlertDialog.Builder builder) {
        // Cancel has no click listener, so it closes the dialog without calling onDone and the
        // RangeListener hears nothing.
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int id) {
                onDone(dialog);
            }
        });
    }

    protected void populateSingleRange(RangeValue rangeValue) {
        Resources res = getResources();
        String noValueLabel = res.getString(R.string.no_minimum);
        OptionList optionList = null;
        int selectedIndex = -1;
        // With a max list, the single spinner shows the max options under a "no maximum" label and
        // preselects the range's max value; otherwise it shows the min options and the range's min
        // value.
        if (maxOptions != null) {
            noValueLabel = res.getString(R.string.no_maximum);
            optionList = maxOptions;
            if (rangeValue != null) {
                selectedIndex = maxOptions.getPositionOfValue(rangeValue.getMaxValue());
            }
        } else {
            optionList = minOptions;
            if (rangeValue != null) {
                selectedIndex = minOptions.getPositionOfValue(rangeValue.getMinValue());
            }
        }

        String[] list = optionList.getLabelArray(noValueLabel);
        // The single list always goes into minSpinner, even for maximum options; onDone reads that
        // choice as a max because minOptions is null.
        setupSpinner(minSpinner, list, selectedIndex);
        if (maxSpinner != null) {
            // only a single value is selected, so remove the max spinner
            maxSpinner.setVisibility(View.GONE);
            // Setting maxSpinner to null makes onDone read only minSpinner.
            maxSpinner = null;
        }
    }

    protected void populateBothSpinners(RangeValue rangeValue) {
        Resources res = getResources();
        String noMinValueLabel = res.getString(R.string.no_minimum);
        String[] list = minOptions.getLabelArray(noMinValueLabel);
        int selectedIndex = -1;
        if (rangeValue != null) {
            selectedIndex = minOptions.getPositionOfValue(rangeValue.getMinValue());
        }
        setupSpinner(minSpinner, list, selectedIndex);

        String noMaxValueLabel = res.getString(R.string.no_maximum);
        list = maxOptions.getLabelArray(noMaxValueLabel);
        selectedIndex = -1;
        if (rangeValue != null) {
            selectedIndex = maxOptions.getPositionOfValue(rangeValue.getMaxValue());
        }
        setupSpinner(maxSpinner, list, selectedIndex);
        // Linking happens only in two-spinner mode, the only mode in which both spinners exist.
        linkSpinners();
    }

    protected void setupSpinner(Spinner spinner, String[] list, int selectedIndex) {
        if (spinner != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                    android.R.layout.simple_spinner_item, list);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            if (selectedIndex >= 0) {
                // Position 0 holds the "no value" label, so option index 2 is shown at position 3.
                // A negative index, as when no range was given, selects the label.
                spinner.setSelection(selectedIndex + 1);   // add 1 to selectedIndex
            } else {
                spinner.setSelection(0);  // set to the "no value" label
            }
        }
    }

    private void linkSpinners() {
        if (minSpinner != null && maxSpinner != null) {
            minSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    onMinSelected(adapterView, view, i);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    //no implementation
                }
            });
            maxSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    onMaxSelected(adapterView, view, i);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    //no implementation
                }
            });
        }
    }

    protected void onMinSelected(AdapterView<?> adapterView, View view, int i) {
        int maxIndex = maxSpinner.getSelectedItemPosition();
        // Position 0 on either spinner means that bound is unset, so there is no order to keep.
        if (maxIndex > 0 && i > 0) {
            // When the last min entry is picked, no max can lie above it, so the max resets to "no
            // maximum". For example, with count 6 and i = 5, the max goes to 0.
            if (i >= adapterView.getCount() - 1) {
                maxSpinner.setSelection(0);
            } else if (i > maxIndex) {
                // Positions are compared directly across the two lists. When the min passes the
                // max, the max moves one past the min: min 4 with max 2 sets the max to 5.
                maxSpinner.setSelection(i + 1);
            }
        }
    }

    protected void onMaxSelected(AdapterView<?> adapterView, View view, int i) {
        int minIndex = minSpinner.getSelectedItemPosition();
        // When the max drops below the min, the min moves one below it: max 2 with min 4 sets the
        // min to 1.
        if (i > 0 && minIndex > 0 && minIndex > i) {
            minSpinner.setSelection(i - 1);
        }
    }

    public void onDone(DialogInterface dialog) {
        if (rangeListener != null) {
            RangeValue rv = new RangeValue();
            // In single mode minSpinner holds the max list when minOptions is null, so its choice
            // is stored as the max.
            if (minSpinner != null) {
                int index = minSpinner.getSelectedItemPosition();
                // Position 0 leaves that bound unset in the new RangeValue.
                if (index > 0) {
                    OptionItem option;
                    if (minOptions != null) {
                        option = minOptions.getOptionItemByIndex(index - 1);
                        rv.setMinValue(option);
                    } else {
                        option = maxOptions.getOptionItemByIndex(index - 1);
                        rv.setMaxValue(option);
                    }
                }
            }
            if (maxSpinner != null) {
                int index = maxSpinner.getSelectedItemPosition();
                if (index > 0) {
                    OptionItem option = maxOptions.getOptionItemByIndex(index - 1);
                    rv.setMaxValue(option);
                }
            }
            // Stored so onSaveInstanceState keeps the latest choice.
            selectedRange = rv;
            rangeListener.onRangeSelected(this, rv);
        }
    }

    public interface RangeListener {
        public void onRangeSelected(RangeSelectFragment fragment, RangeValue range);
    }

}
