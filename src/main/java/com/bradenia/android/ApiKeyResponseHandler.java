/*
 * Handles the second login step, the response to get_api_key that LoginResponseHandler sends with
 * the session cookie. On status "ok" it stores is_org_user, api_key and the new username in the
 * trailCam preferences. If the username differs from the previously stored one, it deletes all
 * local Picture, Device and Schedule records, then starts a forced sync through PollService. A
 * non-ok status or a malformed response shows an error dialog on the login screen, and the loader
 * dialog from LoginActivity is cancelled at the end.
 */
package com.bradenia.android;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;

import androidx.appcompat.app.AlertDialog;

import com.orm.SugarRecord;

import app.devices.JsonResponseCallback;

import com.bradenia.android.models.Device;
import com.bradenia.android.models.Picture;
import com.bradenia.android.models.Schedule;

import org.json.JSONException;
import org.json.JSONObject;

class ApiKeyResponseHandler implements JsonResponseCallback {
    private final LoginResponseHandler loginHandler;

    ApiKeyResponseHandler(LoginResponseHandler loginResponseHandler) {
        loginHandler = loginResponseHandler;
    }

    @Override
    public void onResponse(JSONObject result) {
        Log.e("LoginActivity", "get api key");
        try {
            // A response without a "status" key throws JSONException and ends in the
            // connection-error dialog.
            if (result.getString("status").equals("ok")) {
                Log.e("LoginActivity", "everything is okay");
                SharedPreferences prefs = loginHandler.activity.getSharedPreferences("trailCam", Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = prefs.edit();
                // If is_org_user or api_key is missing, getBoolean or getString throws before
                // apply, so nothing from this response is saved.
                prefsEditor.putBoolean("is_org_user", result.getBoolean("is_org_user"));
                prefsEditor.putString("api_key", result.getString("api_key"));
                prefsEditor.putString("username", loginHandler.username);
                prefsEditor.apply();

                // A different user logged in: drop the previous user's local data
                if (!loginHandler.username.equals(loginHandler.storedUsername)) {
                    SugarRecord.deleteAll(Picture.class);
                    SugarRecord.deleteAll(Device.class);
                    SugarRecord.deleteAll(Schedule.class);
                }

                // force_sync is sent to syncData along with the LoginActivity and
                // SideMenuActivity intents, both flagged FLAG_ACTIVITY_NEW_TASK.
                ContentValues data = new ContentValues();
                data.put("force_sync", true);
                // The preferences are fetched again through the activity's context field, which
                // LoginActivity sets to itself, under the same trailCam name.
                prefs = loginHandler.activity.context.getSharedPreferences("trailCam", Context.MODE_PRIVATE);
                Intent errorIntent = new Intent(loginHandler.activity.context, LoginActivity.class);
                errorIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Intent showMenuIntent = new Intent(loginHandler.activity.context, SideMenuActivity.class);
                showMenuIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A second loader dialog is built but not shown here; syncData receives it.
                AlertDialog.Builder builder = new AlertDialog.Builder(loginHandler.activity.context, R.style.LoaderDialog);
                LayoutInflater inflater = loginHandler.activity.getLayoutInflater();
                builder.setView(inflater.inflate(R.layout.loader,null));
                AlertDialog dialog = builder.create();
                PollService.syncData(prefs, loginHandler.activity.context, data, errorIntent, null, dialog, showMenuIntent);
            } else {
                LoginActivity.showErrorMessage(loginHandler.activity, loginHandler.activity.getString(R.string.login_failed));
            }
        } catch (JSONException e) {
            Log.e("LoginActivity", "JSONException", e);
            LoginActivity.showErrorMessage(loginHandler.activity, loginHandler.activity.getString(R.string.connection_error));
        }
        // LoginResponseHandler leaves this loader open when it chains to get_api_key, so it is
        // closed here after success, failure or a JSON error.
        loginHandler.dialog.cancel();
    }
}
