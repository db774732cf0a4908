/*
 * Shows a date picker as an alert dialog and reports the chosen day to a DateSelectListener when
 * Done is pressed. Callers set the selected date, a minimum and a maximum before the view is
 * built, and createContentView applies them to the DatePicker. onSaveInstanceState and onCreate
 * carry the minimum and selected dates across recreation, storing -1 for an unset value. Cancel
 * just closes the dialog.
 */
package com.aldevex.fragments;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.DatePicker;

import com.aldevex.R;

import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends BaseDialogFragment {
    private DateSelectListener dateListener;
    private Calendar selectedDate;
    private Calendar minDate;
    /**
     * A value of -1 means no maximum; createContentView applies any other value.
     */
    private long maxDateMillis = -1;
    private String fieldName;
    protected DatePicker datePicker;
    protected View dialogView;
    protected String dialogTitle;

    public DatePickerFragment() {
        // empty constructor required for DialogFragment
    }

    public void setDialogTitle(String title) {
        this.dialogTitle = title;
    }

    /**
     * The millisecond setters wrap the value in a Calendar in the default time zone.
     */
    public void setSelectedDateMillis(long millis) {
        Calendar selectedDate = Calendar.getInstance();
        selectedDate.setTimeInMillis(millis);
        setSelectedDate(selectedDate);
    }

    public void setSelectedDate(Calendar selectedDate) {
        this.selectedDate = selectedDate;
    }

    /**
     * A Date is converted through its milliseconds, so it ends up in the same kind of Calendar.
     */
    public void setSelectedDate(Date selectedDate) {
        setSelectedDateMillis(selectedDate.getTime());
    }

    public void setMinDateMillis(long millis) {
        Calendar minDate = Calendar.getInstance();
        minDate.setTimeInMillis(millis);
        setMinDate(minDate);
    }

    public void setMinDate(Calendar minDate) {
        this.minDate = minDate;
    }

    public void setMaxDate(long millis) {
        this.maxDateMillis = millis;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setDateListener(DateSelectListener dateListener) {
        this.dateListener = dateListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set as alert dialog
        this.setIsAlertDialog(true);

        // restore state if possible
        if (savedInstanceState != null) {
            // -1 marks a date that was unset when saved. An unset min date stays null; the selected
            // date field is still created, holding the current time, so it is not null after a restore.
            long savedDate = savedInstanceState.getLong("min_date");
            minDate = savedDate != -1 ? Calendar.getInstance() : null;
            if (savedDate != -1) minDate.setTimeInMillis(savedDate);

            savedDate = savedInstanceState.getLong("selected_date");
            selectedDate = Calendar.getInstance();
            if (savedDate != -1) selectedDate.setTimeInMillis(savedDate);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //init view
        dialogView = inflater.inflate(R.layout.dialog_datepicker, container, false);
        datePicker = (DatePicker) dialogView.findViewById(R.id.dialog_date_picker);

        // set selected date
        if (selectedDate == null) {
            // A date left unset defaults to now, so the picker opens on today.
            selectedDate = Calendar.getInstance();
        }

        // refresh date picker if necessary
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && minDate != null) {
            // set min date
            datePicker.setMinDate(minDate.getTimeInMillis());

            // refresh date picker (if necessary)
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                CalendarView calendarView = datePicker.getCalendarView();
                if (calendarView != null) {
                    // force refresh for showing proper date shown
                    minDate.add(Calendar.MONTH, 24);
                    calendarView.setDate(minDate.getTimeInMillis(), false, true);
                    minDate.add(Calendar.MONTH, -24);
                    calendarView.setDate(minDate.getTimeInMillis(), false, true);
                }
            }
        }

        // Applied after the minimum, so both bounds are in place before updateDate moves the
        // picker.
        if (maxDateMillis != -1) {
            datePicker.setMaxDate(maxDateMillis);
        }

        // set default date
        datePicker.updateDate(
                selectedDate.get(Calendar.YEAR),
                selectedDate.get(Calendar.MONTH),
                selectedDate.get(Calendar.DAY_OF_MONTH)
        );

        return dialogView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save off the date
        outState.putLong("min_date", minDate != null ? minDate.getTimeInMillis() : -1);
        outState.putLong("selected_date", selectedDate != null ? selectedDate.getTimeInMillis() : -1);
    }

    @Override
    protected void setupAlertDialog(AlertDialog.Builder builder) {
        // set cancel/ok button listeners
        builder.setNegativeButton(R.string.cancel, null);
        // Only Done reports a date; the negative button has no listener and just closes the
        // dialog.
        builder.setPositiveButton(R.string.done,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        notifyDateSelected(dialog);
                    }
                }
        );
    }

    protected void notifyDateSelected(DialogInterface dialog) {
        if (dateListener != null) {
            // A fresh Calendar starts from the current time, so only year, month and day come from
            // the picker, and the time of day is when Done was pressed; the selectedDate field is
            // not updated.
            Calendar selectedDate = Calendar.getInstance();
            selectedDate.set(Calendar.YEAR, datePicker.getYear());
            selectedDate.set(Calendar.MONTH, datePicker.getMonth());
            selectedDate.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());

            dateListener.onDateSelected(this, selectedDate);
        }
    }

    public interface DateSelectListener {
        public void onDateSelected(DatePickerFragment picker, Calendar date);
    }
}
