package app.devices;

import a.r.y;

import android.content.Context;
import android.content.SharedPreferences;

import g.a0;
import g.t;
import g.x;

import java.util.HashMap;

/**
 * Adds api_key and username from the trailCam preferences, as "" when unset, plus php_auth_user
 * and php_auth_pw as headers on every request. The credentials are read once, at construction.
 */
public class ApiKeyInterceptor implements t {
    public SharedPreferences prefs;
    public HashMap<String, String> credentials;

    public ApiKeyInterceptor(Context context) {
        this.prefs = context.getSharedPreferences("trailCam", 0);
        this.credentials = y.a(context);
    }

    @Override
    public a0 a(t.a_2 chain) {
        x request = ((g.g0.f.f_2) chain).f;

        x.a_2 requestBuilder = request.c();
        requestBuilder.a("api_key", this.prefs.getString("api_key", ""));
        requestBuilder.a("username", this.prefs.getString("username", ""));
        requestBuilder.a("php_auth_user", this.credentials.get("user"));
        requestBuilder.a("php_auth_pw", this.credentials.get("pw"));
        x okrequest = requestBuilder.a();

        return ((g.g0.f.f_2) chain).a(okrequest);
    }
}
