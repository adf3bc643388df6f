/*
 * Receives the range chosen in the date picker, turns it into the pictures fragment's date filter,
 * then has the fragment reload.
 */
package app.devices;

import com.leavjenn.smoothdaterangepicker.date.SmoothDateRangePickerFragment;

import java.util.Locale;

public class CalendarRangeListener implements SmoothDateRangePickerFragment.OnDateRangeSetListener {
    public final CalendarClickListener mClickListener;
    public CalendarRangeListener(CalendarClickListener clickListener) {
      super();
      this.mClickListener = clickListener;
    }

    /**
     * Months arrive 0-based from the picker, so 2020, 0, 5 becomes "2020-01-05".
     */
    @Override
    public void onDateRangeSet(SmoothDateRangePickerFragment view, int yearStart, int monthStart, int dayStart,
                               int yearEnd, int monthEnd, int dayEnd) {
      PicturesFragment fragment = this.mClickListener.mFragment;
      fragment.searchFrom = String.format(Locale.US, "%04d-%02d-%02d", yearStart, monthStart + 1, dayStart);
      fragment.searchTo = String.format(Locale.US, "%04d-%02d-%02d", yearEnd, monthEnd + 1, dayEnd);
      // Joined as "from,to", e.g. "2020-01-05,2020-02-10"; loadPictures sends this as date_search
      // and uses searchFrom and searchTo for its local query.
      fragment.searchDate = fragment.searchFrom + "," + fragment.searchTo;
      fragment.onSearchChanged();
    }
}
