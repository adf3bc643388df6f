package app.devices;

import android.graphics.Color;
import android.view.View;

import java.util.Calendar;

/**
 * Opens the date range picker. The picker is built on the first click and reused through
 * fragment.calendarPicker on later clicks.
 */
public class CalendarClickListener implements View.OnClickListener {
    public final PicturesFragment mFragment;
    public CalendarClickListener(PicturesFragment fragment) {
      super();
      this.mFragment = fragment;
    }

    @Override
    public void onClick(View v) {
      PicturesFragment fragment = this.mFragment;
      // Built only once, so later clicks show the same picker with its earlier settings.
      if (fragment.calendarPicker == null) {
        CalendarRangeListener rangeListener = new CalendarRangeListener(this);
        c.f.a.h.j picker = new c.f.a.h.j();
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        int day = now.get(Calendar.DAY_OF_MONTH);
        picker.d = rangeListener;
        picker.b.set(Calendar.YEAR, year);
        picker.b.set(Calendar.MONTH, month);
        picker.b.set(Calendar.DAY_OF_MONTH, day);
        picker.c_4.set(Calendar.YEAR, year);
        picker.c_4.set(Calendar.MONTH, month);
        picker.c_4.set(Calendar.DAY_OF_MONTH, day);
        picker.O = false;
        picker.P = -1;
        picker.Q = true;
        com.bradenia.android.R = false;
        fragment.calendarPicker = picker;
        this.mFragment.calendarPicker.P = Color.parseColor("#349dd4");

        // Earliest selectable date, refreshing the picker views if they exist
        Calendar minDate = Calendar.getInstance();
        minDate.set(2015, 0, 1);
        c.f.a.h.j minPicker = this.mFragment.calendarPicker;
        minPicker.I = minDate;
        c.f.a.h.a_2 minDayView = minPicker.n;
        if (minDayView != null && minPicker.u != null) {
          minDayView.b();
          minPicker.u.b();
        }

        // Latest selectable date is today
        Calendar maxDate = Calendar.getInstance();
        c.f.a.h.j maxPicker = this.mFragment.calendarPicker;
        maxPicker.K = maxDate;
        c.f.a.h.a_2 maxDayView = maxPicker.n;
        if (maxDayView != null && maxPicker.u != null) {
          maxDayView.b();
          maxPicker.u.b();
        }
      }
      PicturesFragment owner = this.mFragment;
      // Shown under the "smoothDateRangePicker" tag.
      owner.calendarPicker.show(owner.getFragmentManager(), "smoothDateRangePicker");
    }
}
