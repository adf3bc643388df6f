/*
 * Checks the settings screen opened from the side menu: it shows the stored notification, sound
 * and interval values, and each change stores its preference and reschedules the alarm.
 * Robolectric's alarm manager shadow shows which interval was scheduled.
 */
package app.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.bradenia.android.AppTestBase;
import com.bradenia.android.R;
import com.bradenia.android.SideMenuActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class SettingsTest extends AppTestBase {

    /**
     * Interval of the next scheduled alarm, in whole minutes; it needs an alarm to exist, or the
     * null alarm makes the call throw.
     */
    private long nextAlarmMinutes() {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        return alarm.getIntervalMs() / 60000;
    }

    @Test
    public void settingsShowStoreAndRescheduleEachChange() {
        signIn("alice");
        // Stored before launch, so the screen has to show these values rather than its defaults.
        prefs.edit().putBoolean("show_notifications", false).putBoolean("sound", true).putInt("time_lapse", 2).commit();
        SideMenuActivity menu = launch(SideMenuActivity.class, new Intent(app, SideMenuActivity.class));
        ((NavigationView) menu.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // The version text appearing marks the settings layout as inflated.
        waitFor(() -> menu.findViewById(R.id.text_version) != null);
        Switch notifications = menu.findViewById(R.id.switch_notification);
        Switch sound = menu.findViewById(R.id.switch_sound);
        TextView notificationStatus = menu.findViewById(R.id.switch_notification_status_text);
        TextView soundStatus = menu.findViewById(R.id.switch_sound_status_text);
        Spinner interval = menu.findViewById(R.id.spinner_time_table);
        assertEquals("Settings", menu.titleView.getText().toString());
        assertEquals("BETA-1.5 (18), 1", ((TextView) menu.findViewById(R.id.text_version)).getText().toString());
        assertFalse(notifications.isChecked());
        assertEquals(app.getString(R.string.notifications_disabled), notificationStatus.getText().toString());
        assertTrue(sound.isChecked());
        assertEquals(app.getString(R.string.sound_enabled), soundStatus.getText().toString());
        // The spinner position is the stored time_lapse value itself.
        assertEquals(2, interval.getSelectedItemPosition());
        // Showing the stored values (and the spinner's first report) stores and schedules nothing.
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());

        // Each change, even sound, stores its value and reschedules at once; time_lapse 2 gives a
        // 10-minute interval.
        notifications.performClick();
        assertTrue(prefs.getBoolean("show_notifications", false));
        assertEquals(app.getString(R.string.notifications_enabled), notificationStatus.getText().toString());
        assertEquals(10, nextAlarmMinutes());
        sound.performClick();
        assertFalse(prefs.getBoolean("sound", true));
        assertEquals(app.getString(R.string.sound_disabled), soundStatus.getText().toString());
        assertEquals(10, nextAlarmMinutes());
        // The spinner reports a selection asynchronously, hence the wait; position 4 stores 4 and
        // schedules every 30 minutes.
        interval.setSelection(4);
        waitFor(() -> prefs.getInt("time_lapse", 0) == 4);
        assertEquals(30, nextAlarmMinutes());
    }
}
