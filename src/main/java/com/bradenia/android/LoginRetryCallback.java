package com.bradenia.android;

import app.devices.JsonResponseCallback;

import org.json.JSONObject;

public class LoginRetryCallback implements JsonResponseCallback {
    public final ActivitiesCallback callback;

    public LoginRetryCallback(ActivitiesCallback callback) {
        this.callback = callback;
    }

    public void onResponse(JSONObject response) {
        this.callback.activity.loadActivities(this.callback.load, this.callback.wpId);
    }
}
