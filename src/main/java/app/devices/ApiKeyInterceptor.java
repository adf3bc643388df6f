/*
 * OkHttp interceptor that stamps every outgoing request with the stored username and api_key, plus
 * the settings user and pw, as headers before passing it down the chain. Preferences are read on
 * each request, so a new login is picked up, but the settings map is loaded once at construction.
 */
package app.devices;

import android.content.Context;
import android.content.SharedPreferences;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.HashMap;

public class ApiKeyInterceptor implements Interceptor {
    public SharedPreferences prefs;
    public HashMap<String, String> credentials;

    public ApiKeyInterceptor(Context context) {
        this.prefs = context.getSharedPreferences("trailCam", Context.MODE_PRIVATE);
        this.credentials = ConnectionSettings.read(context);
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();

        Request.Builder requestBuilder = request.newBuilder();
        // header() replaces any existing value of the same name instead of adding a second header.
        requestBuilder.header("api_key", this.prefs.getString("api_key", ""));
        requestBuilder.header("username", this.prefs.getString("username", ""));
        requestBuilder.header("php_auth_user", this.credentials.get("user"));
        requestBuilder.header("php_auth_pw", this.credentials.get("pw"));
        Request okrequest = requestBuilder.build();

        return chain.proceed(okrequest);
    }
}
