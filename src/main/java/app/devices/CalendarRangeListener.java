package app.devices;

/**
 * Keeps the click listener that created it, and through it the fragment.
 */
public class CalendarRangeListener implements c.f.a.h.j.d_2 {
    public final CalendarClickListener mClickListener;
    public CalendarRangeListener(CalendarClickListener clickListener) {
      super();
      this.mClickListener = clickListener;
    }
}
