package com.bradenia.android;

import app.devices.JsonResponseCallback;

import org.json.JSONObject;

class ReauthResponseHandler implements JsonResponseCallback {
    private final LoginResponseHandler loginHandler;

    ReauthResponseHandler(LoginResponseHandler loginResponseHandler) {
        loginHandler = loginResponseHandler;
    }

    // Retry the login once the HTTP auth credentials have been entered
    @Override
    public void onResponse(JSONObject result) {
        // The result is ignored. Replaying the original view re-reads the form and spinner, then
        // logs in again.
        loginHandler.activity.onClick(loginHandler.view);
    }

}
