/*
 * Shows pictures in a grid or a single column, loading each image through a Picasso instance
 * backed by a disk-cached, authenticated OkHttp client. setColumns fixes the cell size and image
 * size key, and the next getView builds a fresh view with matching layout params. Touches on every
 * row feed one shared GestureDetector. The row that got the last ACTION_DOWN is remembered, so a
 * tap opens that picture and a long press toggles its selection. Both actions go through the
 * PicturesFragment listener, using the picture id stored as the row's tag.
 */
package app.devices;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.bradenia.android.R;
import com.bradenia.android.models.Picture;

import okhttp3.Authenticator;
import okhttp3.Cache;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * Grid or list adapter for pictures. `selectedPictures` is the current selection, separate from
 * the adapter's values; any row whose picture is in it shows the selected indicator.
 */
public class PicturesAdapter extends ArrayAdapter<Picture> {
    /**
     * Connection settings, read once; host, auth_user and auth_pw are used here.
     */
    public HashMap<String, String> settings;
    public Context context;
    public PicturesFragment listener;
    public List<Picture> selectedPictures;
    /**
     * 3 gives square cells; any other value gives cells of width itemSize whose height follows the
     * picture's aspect ratio.
     */
    public Integer columnCount;
    public int spacing;
    /**
     * Set by setColumns and cleared by getView after it inflates a new row.
     */
    public Boolean layoutDirty;
    /**
     * Image size name sent to the server: square for grids, thumb for the single column.
     */
    public String sizeKey;
    public DisplayMetrics metrics;
    public GestureDetector gestureDetector;
    /**
     * Row of the most recent ACTION_DOWN; the gesture handler reads it because the shared detector
     * does not know which view an event came from.
     */
    public View lastTouchedView;
    /**
     * Cell width in pixels; stays 0 until setColumns runs.
     */
    public int itemSize;
    public Picasso picasso;

    public PicturesAdapter(Context context, List<Picture> values, List<Picture> selectedPictures, PicturesFragment listener) {
        super(context, R.layout.activities_grid_view_item, values);
        this.columnCount = 3;
        this.layoutDirty = false;
        this.sizeKey = "square";

        this.selectedPictures = selectedPictures;
        this.listener = listener;
        this.context = context;

        this.settings = ConnectionSettings.read(this.context);

        // 60 MiB, that is 62,914,560 bytes, of HTTP responses kept in http-cache under the app
        // cache directory.
        int cacheSize = 60 * 1024 * 1024;
        File cacheDirectory = new File(context.getCacheDir(), "http-cache");
        Cache cache = new Cache(cacheDirectory, cacheSize);

        OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();

        okBuilder.addInterceptor(new ApiKeyInterceptor(this.context));

        // OkHttp calls this after a 401 and retries the returned copy of the failed request with a
        // Basic Authorization header built from auth_user and auth_pw.
        okBuilder.authenticator(new Authenticator() {
            @Override
            public Request authenticate(Route route, Response response) {
                String credential = Credentials.basic(settings.get("auth_user"), settings.get("auth_pw"));
                Request.Builder requestBuilder = response.request().newBuilder();
                requestBuilder.header("Authorization", credential);

                return requestBuilder.build();
            }
        });

        okBuilder.cache(cache);

        OkHttpClient okClient = okBuilder.build();

        Picasso.Builder picassoBuilder = new Picasso.Builder(this.context);
        picassoBuilder.downloader(new OkHttp3Downloader(okClient));
        this.picasso = picassoBuilder.build();

        // set the global Picasso instance
        try {
            // Throws IllegalStateException when another Picasso singleton already exists, for
            // example one set by DevicesSearchAdapter; this adapter then still uses its own
            // instance.
            Picasso.setSingletonInstance(picasso);
        }
        catch(IllegalStateException erx)
        {

        }


        this.metrics = context.getResources().getDisplayMetrics();
        // 3 dp converted to pixels and truncated; at a density of 3 this is 9 px.
        this.spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, this.metrics);
        this.gestureDetector = new GestureDetector(this.context, new GestureHandler());

        Log.d("PicturesAdapter", "Picasso initialized");
    }

    /**
     * With a 1080 px wide screen and 9 px spacing, 3 columns give (1080 - 45) / 3 = 345 px cells,
     * and 1 column gives 1080 - 18 = 1062 px with the thumb key. The count must be at least 1,
     * since 0 would throw ArithmeticException in the division.
     */
    public void setColumns(Integer count) {
        this.columnCount = count;
        this.layoutDirty = true;

        if(this.columnCount == 1) {
            this.sizeKey = "thumb";
            this.itemSize = this.metrics.widthPixels - this.spacing * 2;
        }
        else {
            this.sizeKey = "square";
            this.itemSize = (this.metrics.widthPixels - this.spacing * 5) / columnCount;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get the data item for this position
        Picture picture = getItem(position);
        View view;

        // A dirty layout forces inflation even when a recycled view is offered, so the new cell
        // size is applied; the flag is cleared after this one inflation.
        if(convertView == null || this.layoutDirty) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            view = inflater.inflate(R.layout.activities_grid_view_item, parent, false);

            if(this.columnCount == 3) {
                view.setLayoutParams(new AbsListView.LayoutParams(this.itemSize, this.itemSize));
            }else{
                view.setLayoutParams(new AbsListView.LayoutParams(this.itemSize, AbsListView.LayoutParams.WRAP_CONTENT));
            }

            // Loads the icon font for the selection check mark on each newly inflated row.
            Typeface font = Typeface.createFromAsset(this.context.getAssets(), "fonts/fontawesome-webfont.ttf");
            TextView checkIcon = (TextView) view.findViewById(R.id.grid_item_selected_text_view);
            checkIcon.setTypeface(font);

            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only ACTION_DOWN updates lastTouchedView, so the later events of a gesture
                    // are credited to the row where it began.
                    if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        lastTouchedView = v;
                    }

                    v.performClick();

                    // Returning the detector's result, which is true from onDown, keeps the rest
                    // of the gesture coming to this view.
                    return gestureDetector.onTouchEvent(event);
                }
            });

            this.layoutDirty = false;
        }else{
            view = convertView;
        }

        if(picture != null)
        {
            View indicatorView = view.findViewById(R.id.grid_item_selected_indicator);

            // contains relies on Picture equality, so the selection must hold the same or equal
            // objects for the indicator to show.
            if(selectedPictures.contains(picture)) {
                indicatorView.setVisibility(View.VISIBLE);
            }else{
                indicatorView.setVisibility(View.GONE);
            }

            ImageView imageView = (ImageView) view.findViewById(R.id.grid_item_image);

            // The default server URL, replaced by the picture's own path when it has one; path P
            // with size key square becomes Psquare?from_app=true.
            String url = this.settings.get("host") + "app/get_image/?picture=" + picture.getWpId() + "&size=" + this.sizeKey + "&from_app=true";

            if(!picture.getPath().equals("")){
                url = picture.getPath() + this.sizeKey + "?from_app=true";
            }

            int imageHeight = this.itemSize;
            if(this.columnCount != 3)
            {
                // Float division keeps the aspect ratio: a 4000 x 3000 picture in a 1062 px cell
                // gives 0.75 and a height of 797 px (796.5 rounded).
                float orgImageRate = (float)picture.getHeight() / picture.getWidth();
                imageHeight = Math.round(this.itemSize * orgImageRate);
            }


            RequestCreator requestCreator = this.picasso.load(url);
            requestCreator.config(Bitmap.Config.RGB_565);
            // Tags every request with the fragment class, so Picasso can pause, resume or cancel
            // them all together.
            requestCreator.tag(PicturesFragment.class);
            requestCreator.noFade();
            requestCreator.resize(this.itemSize, imageHeight);
            requestCreator.placeholder(R.drawable.loader);
            requestCreator.into(imageView, new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError() {
                    // onError() shows a short request_failed toast with the "4c" suffix; onSuccess() does
                    // nothing.
                    Toast.makeText(context, context.getString(R.string.request_failed)  + ": 4c", Toast.LENGTH_SHORT).show();
                }
            });

            // The picture id stored here is what the gesture handler passes to the listener.
            view.setTag(picture.getWpId());

            TextView newText = (TextView) view.findViewById(R.id.grid_item_new_text);
            if(picture.getIsNew())
            {
                newText.setVisibility(View.VISIBLE);
            }
            else
            {
                newText.setVisibility(View.GONE);
            }
        }

        return view;
    }

    /**
     * One listener shared by all rows; it relies on the row touch listener setting lastTouchedView
     * before the detector calls it.
     */
    public class GestureHandler extends GestureDetector.SimpleOnGestureListener {

        public float downX;
        public float downY;

        @Override
        public boolean onDown (MotionEvent event) {
            // Raw screen coordinates of the press, compared later in onLongPress.
            this.downX = event.getRawX();
            this.downY = event.getRawY();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Exact comparison, so any change in raw position between the press and the long-press
            // event skips the selection toggle.
            if(Float.compare(this.downX, e.getRawX()) == 0 && Float.compare(this.downY, e.getRawY()) == 0) {
                // long press and no moving
                listener.toggleSelection((Integer) lastTouchedView.getTag(), lastTouchedView);
            }

            super.onLongPress(e);
        }

        @Override
        public boolean onSingleTapUp (MotionEvent event) {
            listener.onPictureClicked((Integer) lastTouchedView.getTag(), lastTouchedView);

            return true;
        }

        /**
         * Reports flings and scrolls as handled without taking any action.
         */
        @Override
        public boolean onFling (MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            return true;
        }

    }
}
