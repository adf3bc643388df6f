/*
 * Opens a date range picker for the pictures fragment when its view is clicked. The picker is
 * built on the first click and stored in the fragment, and the range chosen in it goes to a
 * CalendarRangeListener, which writes the fragment's search dates.
 */
package app.devices;

import android.graphics.Color;
import android.view.View;

import com.leavjenn.smoothdaterangepicker.date.SmoothDateRangePickerFragment;

import java.util.Calendar;

public class CalendarClickListener implements View.OnClickListener {
    public final PicturesFragment mFragment;
    public CalendarClickListener(PicturesFragment fragment) {
      super();
      this.mFragment = fragment;
    }

    @Override
    public void onClick(View v) {
      PicturesFragment fragment = this.mFragment;
      // Later clicks skip this setup and show the stored picker again, so setup runs once per
      // fragment instance.
      if (fragment.calendarPicker == null) {
        CalendarRangeListener rangeListener = new CalendarRangeListener(this);
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        int day = now.get(Calendar.DAY_OF_MONTH);
        // Today's date is passed as the day the picker shows first.
        fragment.calendarPicker = SmoothDateRangePickerFragment.newInstance(rangeListener, year, month, day);
        fragment.calendarPicker.setAccentColor(Color.parseColor("#349dd4"));

        // Earliest selectable date, refreshing the picker views if they exist
        Calendar minDate = Calendar.getInstance();
        minDate.set(2015, Calendar.JANUARY, 1);
        fragment.calendarPicker.setMinDate(minDate);

        // Latest selectable date is today
        Calendar maxDate = Calendar.getInstance();
        fragment.calendarPicker.setMaxDate(maxDate);
      }
      fragment.calendarPicker.show(fragment.getFragmentManager(), "smoothDateRangePicker");
    }
}
