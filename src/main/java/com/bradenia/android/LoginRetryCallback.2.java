package com.bradenia.android;

import app.devices.JsonResponseCallback;

import org.json.JSONObject;

/**
 * Runs after the login dialog. It ignores the reply and resends the sync with the handler's
 * original arguments.
 */
public class LoginRetryCallback implements JsonResponseCallback {
    public final SyncResponseHandler handler;

    public LoginRetryCallback(SyncResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onResponse(JSONObject response) {
        PollService.syncData2(handler.preferences, handler.context, handler.values,
                handler.errorIntent, handler.manager, handler.dialog, handler.successIntent);
    }
}
