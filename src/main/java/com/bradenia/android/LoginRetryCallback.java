/*
 * Exactly one of the two fields is non-null, fixed by the constructor used, and onResponse
 * branches on which one it is; nothing changes after construction.
 */
package com.bradenia.android;

import app.devices.JsonResponseCallback;

import org.json.JSONObject;

/**
 * Runs after the login dialog. It ignores the reply and resends the sync with the handler's
 * original arguments, or, when made with an ActivitiesCallback, reloads that callback's
 * activities.
 */
public class LoginRetryCallback implements JsonResponseCallback {
    public final ActivitiesCallback callback;
    public final SyncResponseHandler handler;

    public LoginRetryCallback(ActivitiesCallback callback) {
        this.callback = callback;
        this.handler = null;
    }

    public LoginRetryCallback(SyncResponseHandler handler) {
        this.callback = null;
        this.handler = handler;
    }

    @Override
    public void onResponse(JSONObject response) {
        if (this.callback != null) {
            // loadActivities sends a request again only when load is the string true.
            this.callback.activity.loadActivities(this.callback.load, this.callback.wpId);
        } else if (this.handler != null) {
            // The handler's saved arguments are passed through unchanged, in syncData's parameter
            // order.
            PollService.syncData(handler.preferences, handler.context, handler.values,
                    handler.errorIntent, handler.manager, handler.dialog, handler.successIntent);
        }
    }
}
