/*
 * Schedules a repeating wake-up alarm after the device boots and, on every other broadcast, starts
 * PollService with the broadcast's targetURL extra. The boot branch reads the time_lapse choice
 * from the trailCam preferences, turns it into a repeat interval and points the alarm at this same
 * receiver. Each later alarm firing arrives with no action set, so it skips the boot branch and
 * reaches the service start at the end.
 */
package com.bradenia.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {

    String tag = "AlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(tag, "onReceive");

        String targetURL;

        // A null action, as on the alarm intents built below with only a target class, skips
        // straight to starting the service.
        if (intent.getAction() != null && context != null) {
            Log.d(tag, "go1");
            if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
                Log.e(tag, "onReceive: BOOT_COMPLETED");

                // Request code 0 and an intent aimed at this class give the same PendingIntent
                // each time, so a repeated boot replaces the earlier alarm instead of adding a
                // second one.
                PendingIntent mAlarmSender = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), 0);

                SharedPreferences sharedPref = context.getSharedPreferences("trailCam", Context.MODE_PRIVATE);

                // A missing preference reads as 0, which is the one-minute interval.
                int time_lapse = sharedPref.getInt("time_lapse", 0);
                Integer checkTime;

                // Map the stored time lapse option to an interval in milliseconds
                switch (time_lapse) {
                    case 0:
                        checkTime = 60*1000;
                        break;
                    case 1:
                        checkTime = 5*60*1000;
                        break;
                    case 2:
                        checkTime = 10*60*1000;
                        break;
                    case 3:
                        // For example, time_lapse 3 gives 15*60*1000 = 900000 ms between alarms.
                        checkTime = 15*60*1000;
                        break;
                    case 4:
                        checkTime = 30*60*1000;
                        break;
                    case 5:
                        checkTime = 60*60*1000;
                        break;
                    default:
                        checkTime = 60*1000;
                }

                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (am != null) {
                    // The first trigger is the current time, so the first poll runs at once after
                    // boot.
                    am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), checkTime, mAlarmSender);
                }
                return;
            }
        }

        // Alarm intents from the boot branch carry no targetURL extra, so getStringExtra returns
        // null here and null is passed on.
        targetURL = intent.getStringExtra("targetURL");
        Intent pollService = new Intent(context, PollService.class);
        pollService.putExtra("targetURL", targetURL);

        if (context != null) {
            // API 26 and above limits starting background services, so the service is started as a
            // foreground service there.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                context.startForegroundService(pollService);
            } else {
                context.stopService(pollService);
                context.startService(pollService);
            }
        }
    }
}
