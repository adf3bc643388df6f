// Stand-in for the SmoothDateRangePicker library (com.leavjenn.smoothdaterangepicker): only the
// members this app calls, built on an AlertDialog holding two platform DatePickers.
package com.leavjenn.smoothdaterangepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.Calendar;

public class SmoothDateRangePickerFragment extends DialogFragment {

    public interface OnDateRangeSetListener {
        void onDateRangeSet(SmoothDateRangePickerFragment view, int yearStart, int monthStart, int dayStart,
                            int yearEnd, int monthEnd, int dayEnd);
    }

    private OnDateRangeSetListener listener;
    private final Calendar start = Calendar.getInstance();
    private final Calendar end = Calendar.getInstance();
    private Calendar minDate;
    private Calendar maxDate;
    private Integer accentColor;
    private DatePicker startPicker;
    private DatePicker endPicker;

    /** Both ends of the range start on the given day; monthOfYear is 0-based. */
    public static SmoothDateRangePickerFragment newInstance(OnDateRangeSetListener listener, int year, int monthOfYear,
                                                            int dayOfMonth) {
        SmoothDateRangePickerFragment fragment = new SmoothDateRangePickerFragment();
        fragment.listener = listener;
        fragment.start.set(year, monthOfYear, dayOfMonth);
        fragment.end.set(year, monthOfYear, dayOfMonth);
        return fragment;
    }

    public void setAccentColor(int color) {
        this.accentColor = color;
    }

    public void setMinDate(Calendar calendar) {
        this.minDate = calendar;
        limit(startPicker);
        limit(endPicker);
    }

    public void setMaxDate(Calendar calendar) {
        this.maxDate = calendar;
        limit(startPicker);
        limit(endPicker);
    }

    private void limit(DatePicker picker) {
        if (picker == null) return;
        if (minDate != null) picker.setMinDate(minDate.getTimeInMillis());
        if (maxDate != null) picker.setMaxDate(maxDate.getTimeInMillis());
    }

    private DatePicker addPicker(Context context, LinearLayout layout, Calendar day) {
        DatePicker picker = new DatePicker(context);
        limit(picker);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        layout.addView(picker);
        return picker;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The chosen days are not saved in the instance state here, so a recreated fragment
        // reopens on today; the library keeps its selection across recreation.
        startPicker = addPicker(context, layout, start);
        endPicker = addPicker(context, layout, end);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(layout);

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(scroll)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    start.set(startPicker.getYear(), startPicker.getMonth(), startPicker.getDayOfMonth());
                    end.set(endPicker.getYear(), endPicker.getMonth(), endPicker.getDayOfMonth());
                    // A range picked backwards is turned around, so start never follows end.
                    Calendar from = start.after(end) ? end : start;
                    Calendar to = start.after(end) ? start : end;
                    if (listener != null) {
                        listener.onDateRangeSet(this, from.get(Calendar.YEAR), from.get(Calendar.MONTH),
                                from.get(Calendar.DAY_OF_MONTH), to.get(Calendar.YEAR), to.get(Calendar.MONTH),
                                to.get(Calendar.DAY_OF_MONTH));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        if (accentColor != null) {
            // Only the OK and Cancel texts take the accent color here; the library also tints its
            // header and selected days with it.
            dialog.setOnShowListener(d -> {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(accentColor);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(accentColor);
            });
        }
        return dialog;
    }
}
