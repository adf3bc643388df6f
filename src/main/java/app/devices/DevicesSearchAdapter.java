/*
 * Binds devices to rows with a name, a checkbox and a model picture, and keeps a caller-supplied
 * list of selected device ids in step with taps. selectedIds is shared with the caller and changed
 * in place. Each checkbox or image tap updates it and then passes it to the PicturesFragment's
 * setDeviceFilter. Images load through a Picasso instance whose OkHttp client adds the API headers
 * via ApiKeyInterceptor and answers authentication challenges with Basic credentials from the
 * connection settings.
 */
package app.devices;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.bradenia.android.R;
import com.bradenia.android.models.Device;
import com.bradenia.android.models.Model;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import java.util.HashMap;
import java.util.List;

public class DevicesSearchAdapter extends ArrayAdapter<Device> {
    public Context context;
    public PicturesFragment listener;
    public List<Integer> selectedIds;
    public Picasso picasso;

    public DevicesSearchAdapter(Context context, List<Device> values, List<Integer> selectedIds, PicturesFragment listener) {
        super(context, 0, values);
        this.selectedIds = selectedIds;
        this.listener = listener;
        this.context = context;

        // Read once and captured by the authenticator below, so later settings changes need a new
        // adapter.
        final HashMap<String, String> credentials = ConnectionSettings.read(this.context);

        OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();

        okBuilder.addInterceptor(new ApiKeyInterceptor(this.context));

        // Receives the failed response and returns a rebuilt copy of response.request() with an
        // Authorization header made from auth_user and auth_pw.
        okBuilder.authenticator(new Authenticator() {
            @Override
            public Request authenticate(Route route, Response response) {
                String credential = Credentials.basic(credentials.get("auth_user"), credentials.get("auth_pw"));
                Request.Builder requestBuilder = response.request().newBuilder();
                requestBuilder.header("Authorization", credential);

                return requestBuilder.build();
            }
        });

        OkHttpClient okClient = okBuilder.build();

        Picasso.Builder picassoBuilder = new Picasso.Builder(this.context);
        picassoBuilder.downloader(new OkHttp3Downloader(okClient));
        picasso = picassoBuilder.build();

        // set the global Picasso instance
        try {
            // Picasso allows one singleton and throws IllegalStateException if one is already set,
            // so whichever adapter is built first supplies the global instance; this adapter keeps
            // using its own picasso field either way.
            Picasso.setSingletonInstance(picasso);
        }
        catch(IllegalStateException erx)
        {

        }

        Log.d(getLogTag(), "DevicesSearchAdapter");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get the data item for this position
        final Device device = getItem(position);
        View view;

        // Recycled rows keep their old listeners and checkbox state, so every bind below resets
        // them for the current device.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.device_search_item, parent, false);
        }else{
            view = convertView;
        }

        TextView nameTextView = (TextView) view.findViewById(R.id.text_device_multi_select);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox_device_multi_select);
        final ImageView imageView = (ImageView) view.findViewById(R.id.image_device_multi_select);

        if(device != null)
        {
            nameTextView.setText(device.getTitle());

            // Replaces the previous row's listener so the click acts on this position's device;
            // the box has already toggled when onClick runs, so isChecked is the new state.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(getLogTag(), "checkbox clicked");
                    if(checkBox.isChecked()){
                        selectedIds.add(device.getWpId());
                    }else{
                        selectedIds.remove(device.getWpId());
                    }

                   listener.setDeviceFilter(selectedIds);
                }
            });

            // already selected?
            if(selectedIds.contains(device.getWpId())){
                // setChecked does not fire the click listener, so restoring the state from
                // selectedIds here leaves the selection unchanged.
                checkBox.setChecked(true);
            }else{
                checkBox.setChecked(false);
            }

            // Image loading and the image click handler are set only when the device has a model
            // id; only the first matching Model row supplies the URL. A recycled row's image and
            // handler are cleared first.
            picasso.cancelRequest(imageView);
            imageView.setImageDrawable(null);
            imageView.setOnClickListener(null);
            if(device.getModelwpid() != null)
            {
                String picurl = "";
                // Looks up the model by the device's model wpid; with no matching row picurl stays
                // empty, no image request starts, and the cleared view stays blank.
                List<Model> models = Model.find(Model.class, "wpid = ?", device.getModelwpid().toString());
               if(models.size() > 0){
                    picurl = models.get(0).getPicurl();
                }

                if(!picurl.equals("")){
                    RequestCreator requestCreator = picasso.load(picurl);
                    // RGB_565 stores two bytes per pixel instead of four and has no alpha.
                    requestCreator.config(Bitmap.Config.RGB_565);
                    requestCreator.noFade();
                    // fit() waits until the ImageView is measured and scales the image to its
                    // size.
                    requestCreator.fit();
                    requestCreator.placeholder(R.drawable.loader);
                    requestCreator.into(imageView, null);
                }

                // Mirrors the checkbox toggle from the image; the checkbox is set by code, which
                // again does not trigger its click listener, so selectedIds changes once per tap.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(getLogTag(), "image clicked");
                        if(checkBox.isChecked()){
                            checkBox.setChecked(false);
                            selectedIds.remove(device.getWpId());
                        }else{
                            checkBox.setChecked(true);
                            selectedIds.add(device.getWpId());
                        }
                        listener.setDeviceFilter(selectedIds);
                    }
                });


            }
        }

        return view;
    }

    public static String getLogTag(){
        return "DevicesSearchAdapter";
    }
}
