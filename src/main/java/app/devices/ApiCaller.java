/*
 * Sends one form-encoded POST per task and hands the parsed JSON reply to a JsonResponseCallback.
 * The constructor loads the connection settings and targets post_url. setEndpoint can switch the
 * target to a host-relative app path, and addPreferenceParams can add the stored username and
 * api_key before execute. doInBackground merges in the settings credentials through
 * buildAuthParams, writes the body, and reads the reply or an error marker. onPostExecute parses
 * that string on the UI thread, calls back and then drops callback and params, which are shared
 * state filled by the earlier calls.
 */
package app.devices;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiCaller extends AsyncTask
{
    /**
     * Gets at most one JSONObject per run from onPostExecute; when null, the reply is dropped.
     */
    public JsonResponseCallback callback;
    /**
     * Form fields for the body, created on first use by addPreferenceParams or buildAuthParams and
     * set back to null after the reply is delivered.
     */
    public ContentValues params;
    public String url;
    public HashMap<String, String> settings;

    public ApiCaller(JsonResponseCallback callback, Context context)
    {
        this.callback = callback;
        this.settings = ConnectionSettings.read(context);
        // Stays the configured post_url unless setEndpoint replaces it before execute.
        this.url = this.settings.get("post_url");
    }

    public void addPreferenceParams(Context context)
    {
        // Same trailCam preferences that ApiKeyInterceptor and SettingsFragment use; missing keys
        // become empty strings.
        SharedPreferences prefs = context.getSharedPreferences("trailCam", Context.MODE_PRIVATE);
        if(this.params == null)
        {
            this.params = new ContentValues();
        }

        this.params.put("username", prefs.getString("username", ""));
        this.params.put("api_key", prefs.getString("api_key", ""));
    }

    /**
     * The task arguments are ignored; the request comes from url, settings and params, and the
     * returned String is what onPostExecute receives.
     */
    @Override
    public Object doInBackground(Object[] objects) {

        // Returned unchanged when no body is read: a malformed URL, a connection failure, or an
        // error status other than 401.
        String result = "{\"status\":\"error\";\"error\":\"empty\"}";

        URL url;
        try {
            url = new URL(this.url);
            try {
                HttpURLConnection http = (HttpURLConnection) url.openConnection();
                http.setRequestMethod("POST");
                // The JVM's connection refuses a request body unless output is enabled first.
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                // basic authentication
                String auth = settings.get("auth");
                if( !auth.equals("")){
                    Log.e("RtjApiCaller", "auth: <set>");
                    // The whole auth setting is Base64-encoded as UTF-8, so it must already be in
                    // the user:password form that Basic authentication expects.
                    byte[] authBytes = auth.getBytes("UTF-8");
                    String basicAuth = "Basic " + Base64.encodeToString(authBytes, Base64.NO_WRAP);
                    http.setRequestProperty ("Authorization", basicAuth);
                }

                // Adds the settings user, pw and version to this.params and returns that same map,
                // so fields from addPreferenceParams are sent with them.
                ContentValues finalParams = this.buildAuthParams();

                if(finalParams != null) {
                    OutputStream os = http.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    String paramsQuery = encodeForm(finalParams);
                    writer.write(paramsQuery);
                    writer.flush();
                    writer.close();
                    os.close();
                }


                try {
                    // getInputStream throws IOException for error statuses, which is how the
                    // response code check below is reached.
                    InputStream in = new BufferedInputStream(http.getInputStream());
                    result = readStream(in);
                    in.close();

                } catch (IOException e) {
                    // The http_401 marker is what PictureResponseHandler answers with the auth
                    // dialog; if getResponseCode itself throws here, the outer catch logs it after
                    // finally disconnects.
                    if (http.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        result = "{\"status\":\"error\";\"error\":\"http_401\"}";
                    } else {
                        Log.e("RtjApiCaller", "http.getResponseCode():" + http.getResponseCode());
                        Log.e("RtjApiCaller", "IOException2", e);
                    }
                } finally {
                    http.disconnect();
                }
            } catch (IOException e) {
                Log.e("RtjApiCaller", "IOException4", e);
            }
        } catch (MalformedURLException e) {
            Log.e("RtjApiCaller", "MalformedURLException", e);
        }

        return result;
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        Log.e("RtjApiCaller", "onCancelled()");
    }

    @Override
    public void onPostExecute(Object aResult)
    {
        // Always a String, because doInBackground returns one.
        String convertedResult = (String) aResult;

        JSONObject json;

        try {
            json = new JSONObject(convertedResult);

            if(this.callback != null) {
                this.callback.onResponse(json);
            }
        }
        catch (JSONException e)
        {
            try {
                // A reply that is not valid JSON becomes {"status":"error"} with no error key, so
                // the callback still runs.
                json = new JSONObject();
                json.put("status", "error");

                if(this.callback != null) {
                    this.callback.onResponse(json);
                }
            }
            catch(JSONException ex)
            {
                Log.e("RtjApiCaller", "JSONException", ex);
            }
        }

        // Runs after delivery; nulling callback and params releases the caller and the field
        // values, and an AsyncTask cannot be executed a second time.
        this.cancel(true);
        this.callback = null;
        this.params = null;
    }

    /**
     * Copies the stream in chunks of up to 4096 bytes until read reports the end, then decodes all
     * bytes as UTF-8 at once, so a multi-byte character split across two chunks still decodes; a
     * 10000-byte body needs at least three reads.
     */
    public static String readStream(InputStream in) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len = 0;
        while ((len = in.read(buffer)) > 0) {
            bos.write(buffer, 0, len);
        }
        bos.close();

        return new String(bos.toByteArray(), "UTF-8");
    }

    /**
     * Joins entries as key=value pairs separated by &, URL-encoding both sides as UTF-8 with
     * spaces as +, in the set's iteration order; username "a b" and version 1 give username=a+b
     * and version=1 joined by &. Each value must be non-null because toString() is called on it,
     * and an empty map gives an empty string.
     */
    public static String encodeForm(ContentValues prms) throws UnsupportedEncodingException
    {
        boolean is_first = true;
        StringBuilder sb = new StringBuilder();

        Set<Map.Entry<String, Object>> s = prms.valueSet();
        Iterator<Map.Entry<String, Object>> itr = s.iterator();

        while(itr.hasNext())
        {
            if(is_first)
            {
                is_first = false;
            }
            else
            {
                sb.append("&");
            }

            Map.Entry<String, Object> me = itr.next();
            String key = me.getKey();
            String value = me.getValue().toString();

            sb.append(URLEncoder.encode(key, "UTF-8"));
            sb.append("=");
            sb.append(URLEncoder.encode(value, "UTF-8"));
        }

        return sb.toString();
    }

    /**
     * Must run before execute; endpoint "save" gives the host string directly followed by
     * app/save, with no separator added.
     */
    public void setEndpoint(String endpoint){
        this.url = this.settings.get("host") + "app/" + endpoint;
    }

    /**
     * Uses put, so repeated calls overwrite the same three keys rather than duplicating them.
     */
    public final ContentValues buildAuthParams(){
        if(this.params == null)
        {
            this.params = new ContentValues();
        }

        String user = this.settings.get("user");
        String pw = this.settings.get("pw");

        this.params.put("php_auth_user", user);
        this.params.put("php_auth_pw", pw);
        this.params.put("version", "1");

        return this.params;
    }
}
