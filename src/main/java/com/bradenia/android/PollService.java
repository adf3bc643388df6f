/*
 * Runs as a foreground IntentService that, on each start, checks the "show_notifications" flag in
 * the "trailCam" preferences and, if it is on, starts a server sync. syncData is static so that
 * other callers can reuse it with their own UI hooks; from this service every hook is null. It
 * puts the stored username, API key and each locally stored device's latest value into one
 * ContentValues. It then hands that ContentValues both to an ApiCaller aimed at "sync_data/" and
 * to a SyncResponseHandler, which applies the reply.
 */
package com.bradenia.android;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import android.app.FragmentManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import app.devices.ApiCaller;

import com.bradenia.android.models.Device;

import java.util.List;

public class PollService extends IntentService {

    public PollService() {
        super(PollService.class.getName());
        Log.d("PollService", "PollService");
    }

    /**
     * Registers "rtj_channel_1", the channel onCreate posts its foreground notification on.
     * SyncResponseHandler registers a channel under the same id with a different name, so both
     * must keep this id in step.
     */
    public void ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager =
                    (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            // The id of the channel.
            String id = "rtj_channel_1";
            // The user-visible name of the channel.
            CharSequence name = "Notification Service";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(new NotificationChannel(id, name, importance));
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before startForeground posts a notification on it. Below O a
        // bare Notification is passed instead.
        ensureNotificationChannel();
        // Foreground notification id 1 is fixed, and the notification is ongoing, so it stays
        // while the service runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "rtj_channel_1");
            builder.setOngoing(true);
            builder.setSmallIcon(R.drawable.ic_notification);
            builder.setCategory("service");

            this.startForeground(1,
                    builder.build());
        }
        else {
            // Channels do not exist below O, so an empty Notification is enough for
            // startForeground.
            this.startForeground(1, new Notification());
        }

    }

    @Override
    public void onHandleIntent(Intent intent) {
        Log.d("PollService", "PollService, onHandleIntent");
        SharedPreferences sharedPreferences = getSharedPreferences(
                "trailCam", Context.MODE_PRIVATE);
        // Defaults to true, so a sync runs unless the flag was stored as false; when it is off, no
        // request is sent at all, not just no notification.
        Boolean show_notifications = sharedPreferences.getBoolean("show_notifications", true);
        if (!show_notifications) {
            Log.e("PollService", "Did not sync, notifications disabled");
            return;
        }
        ContentValues params = new ContentValues();
        // All UI arguments are null here, so the reply only updates the database and posts
        // notifications; it starts no screen and dismisses no dialog.
        syncData(sharedPreferences, getApplicationContext(), params, null, null, null, null);
    }

    /**
     * Sends nothing when no username is stored. The manager, dialog and intents are optional and
     * only used by SyncResponseHandler after a successful "sync" reply.
     */
    public static void syncData(final SharedPreferences preferences,
                                 final Context context,
                                 ContentValues params,
                                 Intent errorIntent,
                                 FragmentManager manager,
                                 AlertDialog dialog,
                                 Intent successIntent) {
        Log.e("PollService", "syncData()");
        // Read here, not in the handler, and passed along to decide whether new-picture
        // notifications play a sound.
        Boolean sound = preferences.getBoolean("sound", false);

        String username = preferences.getString("username", "");
        if (username.equals("")) return;
        params.put("username",username);
        params.put("api_key",preferences.getString("api_key",""));
        // This snapshot is also given to the handler, which deletes any of these devices missing
        // from the reply.
        List<Device> devices = Device.listAll(Device.class);
        for (int i = 0; i < devices.size(); i++) {
            // One key per device; for example a device with wpId 12 and latest 340 adds
            // "devices[12]" = "340".
            params.put("devices[" + devices.get(i).getWpId() + "]",devices.get(i).getLatest().toString());
        }
        ApiCaller asyncTask = new ApiCaller(
                new SyncResponseHandler(preferences, context, sound, devices,
                                        manager, dialog, successIntent, errorIntent,
                                        params),
                context
        );
        // This is the same ContentValues object the handler already holds, so the "version" entry
        // added next is visible to it too.
        asyncTask.params = params;
        asyncTask.params.put("version","1");
        asyncTask.setEndpoint("sync_data/");
        asyncTask.execute("");
    }
}
