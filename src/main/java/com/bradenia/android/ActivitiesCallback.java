/*
 * Handles the get_activities reply for a PictureActivity: each returned item is matched to a local
 * Picture by wpid, then inserted or retitled, then displayed. Error replies either send the user
 * to LoginActivity or open the HTTP-auth dialog, whose LoginRetryCallback repeats the same
 * loadActivities call.
 */
package com.bradenia.android;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.orm.SugarRecord;
import app.devices.JsonResponseCallback;

import com.bradenia.android.models.Picture;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitiesCallback implements JsonResponseCallback {
    public final PictureActivity activity;
    /**
     * load and wpId are kept only so that the retry can pass them back to loadActivities.
     */
    public final String load;
    public final Integer wpId;

    public ActivitiesCallback(PictureActivity activity, String load, Integer wpId) {
        this.activity = activity;
        this.load = load;
        this.wpId = wpId;
    }

    public void onResponse(JSONObject response) {
        try {
            String status = response.getString("status");
            if (status.equals("ok")) {
                JSONArray activities = response.getJSONArray("activities");
                int activitiesLength = activities.length();

                for (int i = 0; i < activitiesLength; i++) {
                    JSONObject item = activities.getJSONObject(i);
                    List<Picture> pictures = SugarRecord.find(Picture.class, "wpid = ?", item.getString("id"));

                    // is_favourite is optional and defaults to false. Every other field read here
                    // is required, and a missing one throws JSONException, which abandons the
                    // remaining items while those already saved stay saved.
                    Boolean fav = false;
                    if(item.has("is_favourite")) {
                        fav = item.getBoolean("is_favourite");
                    }

                    if (pictures.size() == 0) {
                        String link = item.getString("guid");
                        String link_path = item.getString("path");
                        String title = item.getString("title");

                        // Only this branch sets activity.picture; the update branch leaves the
                        // field as it was, and showPicture reads that field.
                        activity.picture = new Picture(
                                item.getInt("id"),
                                title,
                                link,
                                link_path,
                                item.getInt("device_id"),
                                item.getInt("type"),
                                item.getBoolean("is_new"),
                                fav,
                                item.getInt("width"),
                                item.getInt("height")
                        );
                        activity.picture.save();
                    } else {
                        Picture existing = pictures.get(0);
                        existing.title = item.getString("title");
                        existing.save();
                    }

                    // Runs once per item, so with several items the last one decides the picture
                    // and title shown.
                    activity.showPicture();
                    activity.setTitleWithDevice(item.getString("title"));
                }

            } else {
                // Errors other than the two checked below produce no message.
                String error = response.getString("error");
                if (error.equals("Authentication failed, code 67")) {
                    Intent intent = new Intent(activity, LoginActivity.class);
                    intent.putExtra("reason", "api");
                    activity.startActivity(intent);
                    activity.finish();
                } else if (error.equals("http_401")) {
                    LoginActivity.showAuthDialog(activity.context, new LoginRetryCallback(this));
                }
            }
        } catch (JSONException e) {
            // The suffix differs from every failure toast in PictureActivity, so this site can be
            // told apart.
            Toast.makeText(activity.context, activity.getString(R.string.request_failed) + ": 98", Toast.LENGTH_SHORT).show();
            Log.e("PictureActivity", "JSONException", e);
        }
    }
}
