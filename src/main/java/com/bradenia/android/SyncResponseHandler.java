/*
 * Applies the JSON reply of the "sync_data/" request to the local database, and may also post
 * notifications and drive optional UI. For status "ok" with action "sync", schedules are upserted
 * first and then devices. This order lets the device pass resolve a schedule wpid to a local row
 * id. Each device's model is also upserted, and local devices and schedules missing from the reply
 * are deleted. An existing device whose "latest" grew gets a notification keyed by its wpId. Its
 * running picture count is kept in the static SideMenuActivity.notificationCounts map, which
 * persists across replies. Error replies either start the error intent or open the login dialog
 * with a retry callback.
 */
package com.bradenia.android;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import android.app.FragmentManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import app.devices.DevicesFragment;
import app.devices.JsonResponseCallback;

import com.bradenia.android.models.Device;
import com.bradenia.android.models.Model;
import com.bradenia.android.models.Schedule;

import me.leolin.shortcutbadger.ShortcutBadger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SyncResponseHandler implements JsonResponseCallback
{
    public final SharedPreferences preferences;
    public final Context context;
    /**
     * When false, the O+ channel is made silent and the pre-O notification gets no default sound.
     */
    public final Boolean sound;
    /**
     * The device list sent with the request; used afterwards to find and delete devices the server
     * no longer returns.
     */
    public final List<Device> devices;
    /**
     * Null when run from PollService; when set, the devices screen is shown after a successful
     * sync.
     */
    public final FragmentManager manager;
    /**
     * Dismissed after a successful sync when not null.
     */
    public final AlertDialog dialog;
    /**
     * Started after a successful sync when not null.
     */
    public final Intent successIntent;
    /**
     * Started with extra reason "api" only on the "Authentication failed, code 67" error.
     */
    public final Intent errorIntent;
    /**
     * The request parameters, kept so the handler holds what was sent.
     */
    public final ContentValues values;

    public SyncResponseHandler(SharedPreferences preferences,
                        Context context,
                        Boolean sound,
                        List<Device> devices,
                        FragmentManager manager,
                        AlertDialog dialog,
                        Intent successIntent,
                        Intent errorIntent, ContentValues values) {
        this.preferences = preferences;
        this.context = context;
        this.sound = sound;
        this.devices = devices;
        this.manager = manager;
        this.dialog = dialog;
        this.successIntent = successIntent;
        this.errorIntent = errorIntent;
        this.values = values;
    }

    @Override
    public void onResponse(JSONObject response)
    {
        try {
            // A missing key throws JSONException, which the catch at the end only logs; saves
            // already made before the throw stay in the database.
            String status = response.getString("status");
            if (status.equals("ok")) {
                Log.e("PollService", "check data");
                // Only "sync" is handled; any other action changes nothing and runs none of the UI
                // steps.
                switch(response.getString("action")) {
                    case "sync":
                        if (response.has("profile_pic")) {
                            // update profile picture
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("profile_pic", response.getString("profile_pic"));
                            editor.apply();
                        }
                        // Every wpid in the reply is collected here so the deletion passes at the
                        // end can keep exactly these.
                        List<Integer> newDeviceIds = new ArrayList<>();
                        List<Integer> newScheduleIds = new ArrayList<>();
                        // Schedules go before devices because the device pass looks them up by
                        // wpid to store their local row id.
                        JSONArray schedules = response.getJSONArray("schedules");
                        JSONObject scheduleObj;
                        List<Schedule> matchingSchedules;
                        for (int p = 0, size = schedules.length(); p < size; p++) {
                            scheduleObj = schedules.getJSONObject(p);
                            newScheduleIds.add(scheduleObj.getInt("id"));
                            // Looked up by the id as a string; if several rows match, only the
                            // first is updated.
                            matchingSchedules = Schedule.find(Schedule.class, "wpid = ?", scheduleObj.getString("id"));
                            if (matchingSchedules.size() > 0) {
                                Schedule schedule = matchingSchedules.get(0);
                                schedule.name = scheduleObj.getString("name");
                                schedule.save();
                            }
                            else {
                                Schedule schedule = new Schedule(
                                        scheduleObj.getInt("id"),
                                        scheduleObj.getString("name")
                                );
                                schedule.save();
                            }
                        }
                        JSONArray deviceArray = response.getJSONArray("devices");
                        for (int i = 0, size = deviceArray.length(); i < size; i++) {
                            JSONObject deviceObj = deviceArray.getJSONObject(i);
                            newDeviceIds.add(deviceObj.getInt("id"));

                            // An existing device is updated in place; otherwise a new row is
                            // created in the else branch.
                            List<Device> matchingDevices = Device.find(Device.class, "wpid = ?", deviceObj.getString("id"));
                            if (matchingDevices.size() > 0) {
                                Device device = matchingDevices.get(0);
                                // Notifications happen only when a known device's latest value
                                // increased and the server asks for one; a device seen for the
                                // first time never triggers one.
                                if (device.latest < deviceObj.getInt("latest")) {
                                    if (deviceObj.getBoolean("show_notification")) {
                                        Log.e("PollService","NEW PICTURE RECEIVED !!!!!!");
                                        CharSequence text = context.getString(R.string.new_picture_from) + " '" + deviceObj.getString("name") + "'";
                                        CharSequence title = context.getString(R.string.new_picture_received);
                                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                        Integer currentNotifCount = 0;
                                        Boolean alreadySent = false;
                                        // On M and above the count continues only if a
                                        // notification with this device's wpId is still showing;
                                        // otherwise, and always below M, it restarts from zero.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            if (notificationManager != null) {
                                                for (StatusBarNotification notification : notificationManager.getActiveNotifications()) {
                                                    // Only the id is compared, not the "trailCam" tag
                                                    // used when posting.
                                                    if (notification.getId() == device.getWpId()) {
                                                        alreadySent = true;
                                                    }
                                                }
                                            }

                                            if (alreadySent) {
                                                currentNotifCount = SideMenuActivity.notificationCounts.get(device.getWpId());
                                            }
                                        }
                                        // For example, with a notification still shown and a
                                        // stored count of 2, three new pictures give 5. That is
                                        // over 1, so a plural title is used and the intent opens
                                        // the activities screen for the device. With nothing shown
                                        // and one new picture the count is 1, and PictureActivity
                                        // opens on the latest picture.
                                        currentNotifCount += deviceObj.getInt("new_pictures_after_last_call");
                                        SideMenuActivity.notificationCounts.put(device.getWpId(), currentNotifCount);
                                        Intent intent;
                                        if (currentNotifCount > 1) {
                                            text = context.getString(R.string.new_pictures_from) + " '" + deviceObj.getString("name") + "'";
                                            title = context.getResources().getQuantityString(R.plurals.new_pictures_received, currentNotifCount, currentNotifCount);
                                            intent = new Intent(context, SideMenuActivity.class);
                                            intent.putExtra("fragment_nav_item", R.id.nav_activities);
                                            intent.putExtra("device_wp_id", deviceObj.getInt("id"));
                                        } else {
                                            intent = new Intent(context, PictureActivity.class);
                                            intent.putExtra("picture_wp_id", deviceObj.getInt("latest"));
                                        }
                                        intent.putExtra("load", "true");
                                        // The device wpId as request code gives each device its
                                        // own PendingIntent, and FLAG_CANCEL_CURRENT replaces an
                                        // earlier one so the new extras apply.
                                        PendingIntent pendingIntent = PendingIntent.getActivity(context, device.getWpId(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

                                        // The badge shows this device's count only, not a total
                                        // over all devices.
                                        ShortcutBadger.applyCount(context, currentNotifCount);
                                        Notification notification = null;
                                        // On O and above the channel is created again on every
                                        // notification, with the same id PollService uses, before
                                        // the builder posts on it.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            NotificationChannel mChannel;


                                                // The id of the channel.
                                                String id = "rtj_channel_1";
                                                // The user-visible name of the channel.
                                                CharSequence name = "Trail Cam Client Notifications";
                                                int importance = NotificationManager.IMPORTANCE_DEFAULT;

                                                mChannel = new NotificationChannel(id, name, importance);
                                                // Configure the notification channel.
                                                mChannel.setDescription("Trail cam notifications");
                                                mChannel.enableLights(true);
                                                // Sets the notification light color for notifications posted to this
                                                // channel, if the device supports this feature.
                                                mChannel.setLightColor(Color.RED);

                                                // Passing a null sound makes the channel silent when
                                                // the user turned sound off.
                                                if (!sound) {
                                                    mChannel.setSound(null, null);
                                                }

                                                if (notificationManager != null) {
                                                    notificationManager.createNotificationChannel(mChannel);
                                                }

                                                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "rtj_channel_1");

                                                builder.setContentTitle(title);

                                                builder.setContentText(text);

                                                builder.setWhen(System.currentTimeMillis());
                                                builder.setSmallIcon(R.drawable.ic_notification);
                                                builder.setContentIntent(pendingIntent);
                                                builder.setAutoCancel(true);

                                                Resources res = context.getResources();
                                                int color;
                                                // The two-argument getColor exists from M; older
                                                // versions use the one-argument form.
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                    color = res.getColor(R.color.colorPrimary, null);
                                                } else {
                                                    color = res.getColor(R.color.colorPrimary);
                                                }
                                                builder.setColor(color);
                                                notification = builder.build();

                                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            Notification.Builder builder = (new Notification.Builder(context))
                                                    .setContentTitle(title)
                                                    .setContentText(text)
                                                    .setSmallIcon(R.drawable.ic_notification)
                                                    .setContentIntent(pendingIntent)
                                                    .setAutoCancel(true);
                                            Resources res = context.getResources();
                                            int color;
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                color = res.getColor(R.color.colorPrimary, null);
                                            } else {
                                                color = res.getColor(R.color.colorPrimary);
                                            }
                                            builder.setColor(color);
                                            notification = builder.build();
                                        } else {
                                            notification = (new Notification.Builder(context)
                                                    .setContentTitle(title)
                                                    .setContentText(text)
                                                    .setSmallIcon(R.drawable.ic_notification)
                                                    .setContentIntent(pendingIntent)
                                                    .setAutoCancel(true)).build();
                                        }

                                        // Without channels, sound and LED settings go directly on
                                        // the Notification. The flags value is assigned whole, so
                                        // auto-cancel is set again in it.
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                            if (sound) {
                                                notification.defaults |= Notification.DEFAULT_SOUND;
                                            }

                                            notification.defaults |= Notification.DEFAULT_LIGHTS;
                                            notification.ledARGB = Color.RED;
                                            notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
                                            notification.ledOnMS = 200; //Set led blink
                                            notification.ledOffMS = 100; //Set led blink
                                        }

                                        if (notificationManager != null && notification != null) {
                                            // The same tag and wpId replace the device's previous
                                            // notification, which is what lets the
                                            // active-notification check above find it.
                                            notificationManager.notify("trailCam", device.getWpId(), notification);
                                        }
                                    }
                                }
                                // These fields are refreshed from the reply every time, whether or
                                // not a notification was sent.
                                device.title = deviceObj.getString("name");
                                device.email = deviceObj.getString("email");
                                device.latest = deviceObj.getInt("latest");
                                device.newcount = deviceObj.getInt("new_count");
                                device.emailnotification = deviceObj.getBoolean("to_email");
                                device.notification = deviceObj.getBoolean("to_mobile");
                                // Cleared first, so a schedule of 0 or a wpid with no local row
                                // leaves the device with no schedule; otherwise it stores the
                                // local row id, not the wpid.
                                device.schedule = null;
                                device.newestpicture = deviceObj.getString("latest_image_received");
                                device.modelwpid = deviceObj.getInt("model_wpid");
                                Integer schedule = deviceObj.getInt("schedule");
                                if (schedule > 0) {
                                    matchingSchedules = Schedule.find(Schedule.class, "wpid = ?", schedule.toString());
                                    if (matchingSchedules.size() > 0)
                                        device.schedule = matchingSchedules.get(0).getId();
                                }
                                device.save();
                            } else {
                                // Same schedule lookup as for existing devices, but done before
                                // construction because the constructor takes the id.
                                Integer schedule = deviceObj.getInt("schedule");
                                Long databaseScheduleId = null;
                                if (schedule > 0) {
                                    matchingSchedules = Schedule.find(Schedule.class, "wpid = ?", schedule.toString());
                                    if (matchingSchedules.size() > 0)
                                        databaseScheduleId = matchingSchedules.get(0).getId();
                                }
                                // Replies without "is_own" mark a new device as the user's own.
                                Boolean isOwn = true;
                                if (deviceObj.has("is_own")) {
                                    isOwn = deviceObj.getBoolean("is_own");
                                }
                                Device device = new Device(
                                        deviceObj.getInt("id"), // wpid
                                        deviceObj.getString("name"), // title
                                        deviceObj.getString("email"), // Email
                                        deviceObj.getInt("latest"), // Latest
                                        deviceObj.getBoolean("to_mobile"), // To mobile
                                        deviceObj.getInt("new_count"), // New count
                                        deviceObj.getBoolean("to_email"), // To email
                                        databaseScheduleId, // Schedule
                                        deviceObj.getString("latest_image_received"), // Newest picture
                                        deviceObj.getInt("model_wpid"), // Model wpid
                                        isOwn // Is own
                                );
                                device.save();
                            }
                            // Models are upserted for new and existing devices alike, keyed by
                            // model_wpid, with name and picture URL taken from the device entry.
                            List<Model> matchingModels = Model.find(Model.class, "wpid = ?", deviceObj.getString("model_wpid"));
                            if (matchingModels.size() > 0) {
                                Model model = matchingModels.get(0);
                                model.name = deviceObj.getString("model_name");
                                model.picurl = deviceObj.getString("model_url");
                                model.save();
                            }
                            else {
                                Model model = new Model(
                                        deviceObj.getInt("model_wpid"), // wpid
                                        deviceObj.getString("model_name"), // title
                                        deviceObj.getString("model_url") // picurl
                                );
                                model.save();
                            }
                        }
                        // Only devices in the pre-request snapshot can be deleted. For example, if
                        // the snapshot held wpIds 4 and 9 and the reply lists 9 and 11, device 4
                        // is deleted, 9 is kept and 11 was just created.
                        for (int i = 0; i < devices.size(); i++) {
                            if (!newDeviceIds.contains(devices.get(i).getWpId())) {
                                devices.get(i).delete();
                            }
                        }
                        // Listed after the upserts, so schedules added by this reply are present
                        // and kept because their ids are in newScheduleIds.
                        List<Schedule> previousSchedules = Schedule.listAll(Schedule.class);
                        for (int i = 0; i < previousSchedules.size(); i++) {
                            if (!newScheduleIds.contains(previousSchedules.get(i).getWpId())) {
                                previousSchedules.get(i).delete();
                            }
                        }
                        // These UI steps run only after a full successful "sync"; an exception
                        // earlier skips them.
                        if (manager!=null) {
                            manager.beginTransaction()
                                    .replace(R.id.content_frame, new DevicesFragment())
                                    .addToBackStack(null).commit();
                        }
                        if (dialog!=null) {
                            dialog.dismiss();
                        }
                        if (successIntent!=null)
                            context.startActivity(successIntent);
                        break;
                    default:
                        break;
                }
            } else {
                // Reading "error" throws when the key is absent, which ends in the log below.
                // Error strings other than the two checked here do nothing.
                if (response.getString("error").equals("Authentication failed, code 67")) {
                    if (errorIntent!=null) {
                        errorIntent.putExtra("reason","api");
                        context.startActivity(errorIntent);
                    }
                }
                else if (response.getString("error").equals("http_401")) {
                    // The retry callback receives this handler, so the dialog flow can act with
                    // the same state after the user signs in again.
                    LoginActivity.showAuthDialog(this.context, new LoginRetryCallback(this));
                }
            }
        } catch (JSONException e) {
            // Any malformed or missing field ends processing at that point without rolling back
            // earlier saves.
            Log.e("PollService", "JSONException", e);
        }
    }
}
