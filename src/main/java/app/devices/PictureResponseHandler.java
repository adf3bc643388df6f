/*
 * Handles the JSON reply to a picture save made with ApiCaller. When the status is ok, it colours
 * the activity's tags button by whether any tags are selected. On the "Authentication failed, code
 * 67" error it sends the user to LoginActivity and finishes the activity. For the http_401 marker
 * that ApiCaller produces on a 401, it shows the auth dialog with a callback that repeats the
 * save. A non-ok reply without an error key, such as ApiCaller's fallback for unparsable replies,
 * makes getString throw and is only logged.
 */
package app.devices;

import android.content.Intent;
import android.util.Log;

import com.bradenia.android.LoginActivity;
import com.bradenia.android.PictureActivity;
import com.bradenia.android.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PictureResponseHandler implements JsonResponseCallback {
    public final PictureActivity activity;

    public PictureResponseHandler(PictureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(JSONObject json) {
        try {
            if(json.getString("status").equals("ok")) {
                Log.d("PictureActivity", "Saved");

                if (activity.selectedTags.size() > 0) {
                    activity.tagsButton.setTextColor(activity.getResources().getColor(R.color.toggleOn));
                } else {
                    activity.tagsButton.setTextColor(activity.getResources().getColor(R.color.white));
                }
            }else{
                if(json.getString("error").equals("Authentication failed, code 67"))
                {
                    Intent intent = new Intent(activity, LoginActivity.class);
                    activity.startActivity(intent);
                    activity.finish();
                }
                else if(json.getString("error").equals("http_401"))
                {
                    JsonResponseCallback retryCallback = new JsonResponseCallback() {
                        @Override
                        public void onResponse(JSONObject json) {
                            // Ignores the reply passed to it and just runs the save again.
                            PictureActivity.saveInfo(activity);
                        }
                    };

                    LoginActivity.showAuthDialog(activity, retryCallback);
                }
            }
        }
        catch (JSONException e) {
            Log.e("PictureActivity", "JSONException", e);
        }
    }
}
