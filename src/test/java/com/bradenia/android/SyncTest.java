/*
 * Exercises the app's background sync against the test server and checks what it leaves behind:
 * local Sugar rows, posted notifications, started activities and scheduled alarms. Each test signs
 * in first, then calls PollService.syncData directly or reaches it through the boot broadcast,
 * AlarmReceiver and PollService. The reply is handled asynchronously, so tests wait for a visible
 * side effect (a pref, a started activity, a row count) before asserting. Notifications are read
 * from Robolectric's shadow NotificationManager by the tag "trailCam" and the device id, and
 * alarms from its shadow AlarmManager.
 */
package com.bradenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;


import com.bradenia.android.models.Device;
import com.bradenia.android.models.Model;
import com.bradenia.android.models.Schedule;
import com.orm.SugarRecord;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

public class SyncTest extends AppTestBase {

    /** The background path's sync; the reply is handled once profile_pic is written again. */
    private void sync() {
        // Clearing the key first gives the wait below its meaning: with profile_pic left over from
        // an earlier sync, waitFor would pass at once, before this sync's reply had been applied.
        prefs.edit().remove("profile_pic").commit();
        // Other tests fill the fourth argument with a login intent and the seventh with an
        // activity to start afterwards; here every optional argument is null.
        PollService.syncData(prefs, app, new ContentValues(), null, null, null, null);
        waitFor(() -> prefs.contains("profile_pic"));
    }

    /**
     * Looks a row up by its wpid column; get(0) throws when the sync left no such row, so the test
     * fails there instead of getting null.
     */
    private static Device device(int wpId) {
        return Device.find(Device.class, "wpid = ?", String.valueOf(wpId)).get(0);
    }

    /**
     * Highest id among the server's pictures for alice on that device, which is the value a sync
     * should store as latest; getAsInt throws NoSuchElementException when the device has no
     * pictures, and the fixed user only suits tests signed in as alice.
     */
    private int latestOf(int deviceId) {
        return server.pictureIds("alice").stream().filter(id -> server.picture(id).device == deviceId)
                .mapToInt(Integer::intValue).max().getAsInt();
    }

    /**
     * Robolectric keys notifications by tag and id, so each device has its own slot; null means
     * none is showing for that device.
     */
    private Notification notificationOf(int deviceId) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification("trailCam", deviceId);
    }

    @Test
    public void syncUpsertsRowsAndDeletesWhatTheReplyOmits() {
        signIn("alice");
        Schedule every = new Schedule(1, "old");
        every.save();
        // Schedule wpid 9 and device 99 exist only locally, so the sync must delete them.
        new Schedule(9, "stale").save();
        new Model(1, "old", "old").save();
        // Device 3 starts with 101 in the slot the request echoes as devices[3], and its other
        // fields are wrong on purpose, so the asserts below show that the reply overwrote the row
        // in place.
        new Device(3, "old", "e", 101, false, 0, true, null, "", 2, true).save();
        new Device(99, "gone", "e", 5, true, 0, false, null, "", 1, true).save();
        sync();

        Map<String, String> form = server.lastForm("app/sync_data/");
        assertEquals("101", form.get("devices[3]"));
        assertEquals("5", form.get("devices[99]"));
        // Three rows are the devices the server lists for alice: 99 was removed and 3 was updated
        // rather than duplicated.
        assertEquals(3, SugarRecord.count(Device.class));
        assertTrue(Device.find(Device.class, "wpid = ?", "99").isEmpty());
        Device backYard = device(3);
        assertEquals("Back Yard", backYard.title);
        assertEquals(latestOf(3), (int) backYard.latest);
        // The device's schedule column holds the local Schedule row id, not the wpid, and it is
        // the row saved above, so the sync updated that schedule instead of inserting another.
        assertEquals(every.getId(), backYard.schedule);
        assertEquals(1, (int) backYard.modelwpid);
        assertTrue(backYard.notification);
        assertFalse(backYard.emailnotification);
        assertNull(device(8).schedule);
        assertEquals(3, SugarRecord.count(Schedule.class));
        assertEquals("Every hour", SugarRecord.findById(Schedule.class, every.getId()).name);
        assertTrue(Schedule.find(Schedule.class, "wpid = ?", "9").isEmpty());
        assertEquals(3, SugarRecord.count(Model.class));
        assertEquals("Scout 8MP", Model.find(Model.class, "wpid = ?", "1").get(0).name);
        assertTrue(prefs.getString("profile_pic", "").startsWith(server.baseUrl() + "app/get_image/?picture="));
    }

    @Test
    public void newPicturesNotifyOneOrSeveralWhileShowing() {
        signIn("alice");
        sync();
        // The first sync only stores the devices; nothing is posted until a later picture arrives.
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());

        int one = server.addPicture(3, 0);
        sync();
        Notification n = notificationOf(3);
        assertEquals("rtj_channel_1", n.getChannelId());
        assertEquals(2131231076, n.getSmallIcon().getResId());
        assertEquals("New picture", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New picture from 'Back Yard'", n.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(PictureActivity.class.getName(), open.getComponent().getClassName());
        // A single new picture opens that exact picture by its id.
        assertEquals(one, open.getIntExtra("picture_wp_id", 0));

        // Still showing: the count carries over to the plural text and the filtered list.
        server.addPicture(3, 1);
        sync();
        n = notificationOf(3);
        assertEquals("2 new pictures", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New pictures from 'Back Yard'", n.extras.getString(Notification.EXTRA_TEXT));
        open = shadowOf(n.contentIntent).getSavedIntent();
        // Once the count is plural, the tap opens the side-menu activities list filtered to device
        // 3 instead of a single picture.
        assertEquals(SideMenuActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(R.id.nav_activities, open.getIntExtra("fragment_nav_item", 0));
        assertEquals(3, open.getIntExtra("device_wp_id", 0));

        // Another device's list notification leaves this one's tap working.
        server.addPicture(7, 0);
        server.addPicture(7, 0);
        sync();
        assertEquals("2 new pictures", notificationOf(7).extras.getString(Notification.EXTRA_TITLE));
        // PendingIntents match on component, action and request code but not on extras. If both
        // list notifications shared one, building device 7's would cancel or rewrite device 3's.
        // This checks that device 3's intent is still live and still carries 3.
        assertFalse(shadowOf(notificationOf(3).contentIntent).isCanceled());
        assertEquals(3, shadowOf(notificationOf(3).contentIntent).getSavedIntent().getIntExtra("device_wp_id", 0));

        // Dismissed: the count starts again.
        app.getSystemService(NotificationManager.class).cancel("trailCam", 3);
        server.addPicture(3, 0);
        sync();
        assertEquals("New picture", notificationOf(3).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void staleKeyOpensLoginWithReasonApi() {
        signIn("alice");
        // Any key that differs from the server's current one makes it answer the sync with an
        // authentication failure.
        prefs.edit().putString("api_key", "replaced").commit();
        Intent login = new Intent(app, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The login intent passed in the fourth argument is the one started on that failure, with
        // a reason extra added.
        PollService.syncData(prefs, app, new ContentValues(), login, null, null, null);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = nextStarted();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("api", started.getStringExtra("reason"));
    }

    @Test
    public void httpAuthDialogThenTheSameSyncRunsAgain() throws Exception {
        requireServerAuth("user:pw");
        signIn("alice");
        // The sync gets a launched LoginActivity as its context; the follow-up menu intent is then
        // started from that activity, as checked below.
        LoginActivity login = launch(LoginActivity.class, new Intent(app, LoginActivity.class));
        Intent menu = new Intent(login, SideMenuActivity.class);
        PollService.syncData(prefs, login, new ContentValues(), null, null, null, menu);
        answerAuthDialog("user", "pw");
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(menu, shadowOf(login).getNextStartedActivity());
        assertEquals(3, SugarRecord.count(Device.class));
        // The server logs every request, including the refused one, so the two sync_data calls are
        // the 401 and its repeat with credentials.
        assertEquals(2, server.requests().stream().filter(r -> r.endsWith("sync_data/")).count());
    }

    @Test
    public void bootArmsAlarmWhoseBroadcastStartsPollServiceThatSyncs() {
        signIn("alice");
        // Setting 3 maps to 15 minutes, as in the table of intervalSettingMapsToMinutes, which
        // gives the 15 * 60000 ms interval asserted below.
        prefs.edit().putInt("time_lapse", 3).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor(() -> alarms().peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(15 * 60000, alarm.getIntervalMs());
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Firing sends the alarm's PendingIntent to AlarmReceiver, which is expected to start
        // PollService rather than sync by itself.
        alarms().fireAlarm(alarm);
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(PollService.class.getName(), start.getComponent().getClassName());
        // The service goes foreground in create(), and its notification must use the same channel
        // as new-picture notifications.
        PollService service = Robolectric.buildService(PollService.class, start).create().get();
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals("rtj_channel_1", foreground.getChannelId());
        // Only create() was driven, so the work method is called directly.
        service.onHandleIntent(start);
        // Three local devices show that the sync reply was stored.
        waitFor(() -> SugarRecord.count(Device.class) == 3);
    }

    @Test
    public void pollServiceDoesNotSyncWithNotificationsOff() {
        signIn("alice");
        prefs.edit().putBoolean("show_notifications", false).commit();
        Intent start = new Intent(app, PollService.class);
        PollService service = Robolectric.buildService(PollService.class, start).create().get();
        service.onHandleIntent(start);
        // ApiCaller tasks run one after another, so a sync the service started would come first.
        sync();
        // requests() logs every call, so a count of one means only sync()'s own request reached
        // the server.
        assertEquals(1, server.requests().size());
    }

    @Test
    public void intervalSettingMapsToMinutes() {
        // The table is indexed by setting + 1. Settings -1, 0 and 6 all give one minute, and 1 to
        // 5 give 5, 10, 15, 30 and 60; for example, setting 4 → minutes[5] = 30 → 1800000 ms.
        int[] minutes = {1, 1, 5, 10, 15, 30, 60, 1};
        for (int setting = -1; setting <= 6; setting++) {
            prefs.edit().putInt("time_lapse", setting).commit();
            // AlarmReceiver and SideMenuActivity.scheduleTimeLapseAlarm must apply the same
            // mapping.
            new AlarmReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
            // getNextScheduledAlarm also removes the alarm from the shadow list, so each check
            // reads the alarm set just before it.
            assertEquals(minutes[setting + 1] * 60000L, alarms().getNextScheduledAlarm().getIntervalMs());
            SideMenuActivity.scheduleTimeLapseAlarm(app);
            assertEquals(minutes[setting + 1] * 60000L, alarms().getNextScheduledAlarm().getIntervalMs());
        }
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }
}
