/*
 * Handles the reply to the login request. On status "ok" it sends the returned cookie and the
 * username to get_api_key, passes itself to ApiKeyResponseHandler and leaves the loader open. On
 * failure, an "http_401" error opens the HTTP auth dialog, whose callback replays the original
 * click through the stored view. Any other error shows login_failed, and the loader is cancelled
 * on every failure path.
 */
package com.bradenia.android;

import android.content.ContentValues;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.devices.ApiCaller;
import app.devices.JsonResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

class LoginResponseHandler implements JsonResponseCallback {
    final LoginActivity activity;
    final String username;
    final String storedUsername;
    final AlertDialog dialog;
    /**
     * Kept so that a retry after HTTP auth can call LoginActivity.onClick again with the same
     * view.
     */
    final View view;

    LoginResponseHandler(LoginActivity callbackActivity, String currentUsername, String storedUsername, AlertDialog activeDialog, View v) {
        activity = callbackActivity;
        this.username = currentUsername;
        this.storedUsername = storedUsername;
        this.dialog = activeDialog;
        this.view = v;
    }

    @Override
    public void onResponse(JSONObject result) {
        try {
            if (result.getString("status").equals("ok")) {
                ContentValues data = new ContentValues();
                data.put("username", username);
                data.put("cookie", result.getString("cookie"));
                ApiCaller apiCaller = new ApiCaller(new ApiKeyResponseHandler(this), activity.context);
                apiCaller.setEndpoint("get_api_key/");
                apiCaller.params = data;
                apiCaller.params.put("version", "1");
                apiCaller.execute("");
            } else {
                // A non-ok reply without an "error" key throws here, and the catch below shows the
                // connection-error message instead.
                if (result.getString("error").equals("http_401")) {
                    LoginActivity.showAuthDialog(activity, new ReauthResponseHandler(this));
                } else {
                    LoginActivity.showErrorMessage(activity, activity.getString(R.string.login_failed));
                }
                dialog.cancel();
            }
        } catch (JSONException e) {
            Log.e("LoginActivity", "JSONException", e);
            LoginActivity.showErrorMessage(activity, activity.getString(R.string.connection_error));
            dialog.cancel();
        }
    }
}
