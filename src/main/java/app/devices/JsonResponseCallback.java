/*
 * Has a single method, so a lambda can be passed wherever a reply handler is expected.
 */
package app.devices;

import org.json.JSONObject;

/**
 * Receives the parsed reply of an ApiCaller request on the main thread.
 */
public interface JsonResponseCallback {
    void onResponse(JSONObject json);
}
