/*
 * Builds the map of connection values the app's requests read, taking everything from the private
 * "trailCam" preferences. A fresh map is filled on every call, so a changed preference shows up on
 * the next call without any restart.
 */
package app.devices;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

/**
 * Connection settings read from the trailCam preferences.
 */
public class ConnectionSettings {

    /**
     * host is the base URL of the server chosen in "server" (My, Alpha or Localhost), unless the
     * "host" preference is set; post_url is the login address. user/pw and auth_user/auth_pw are
     * the stored HTTP-auth credentials and auth is "user:pw", all "" when unset.
     */
    public static HashMap<String, String> read(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("trailCam", Context.MODE_PRIVATE);
        String host;
        // A "server" value other than the two named cases, or no value at all, falls to the
        // default branch.
        switch (prefs.getString("server", "My")) {
            case "Alpha":
                host = "https://alpha.vendor.example/";
                break;
            case "Localhost":
                host = "http://10.0.2.2/wordpress/";
                break;
            default:
                host = "https://my.vendor.example/";
        }
        // A stored "host" wins over the server choice whatever "server" holds; the tests use this
        // to point the app at the stub server.
        host = prefs.getString("host", host);
        String authUser = prefs.getString("auth_user", "");
        String authPw = prefs.getString("auth_pw", "");

        HashMap<String, String> settings = new HashMap<>();
        settings.put("host", host);
        // Plain concatenation, so the host must end with "/"; otherwise the path is glued straight
        // onto the last segment.
        settings.put("post_url", host + "app/login/");
        // auth is empty whenever auth_user is empty, even if a password is stored; user "a" with
        // an empty password gives "a:".
        settings.put("auth", authUser.equals("") ? "" : authUser + ":" + authPw);
        settings.put("user", authUser);
        settings.put("pw", authPw);
        settings.put("auth_user", authUser);
        settings.put("auth_pw", authPw);
        return settings;
    }
}
