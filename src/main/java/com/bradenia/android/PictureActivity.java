/*
 * Shows one locally stored Picture full screen, as an image through a Picasso loader or, from
 * Lollipop on, as a video, and maps touches to zoom, pan, swipe-to-neighbour, long-press download
 * and tap-to-edit. onCreate wires the views and the HTTP client, then finds the picture locally or
 * calls loadActivities, whose ActivitiesCallback sets the picture field and calls showPicture.
 * fetchInfo fills the edit panel. Toggle and tag changes go back to the server through the static
 * saveInfo, which reads the shared picture, toggles and selectedTags. onStop reports the picture
 * as seen unless it was just deleted.
 */
package com.bradenia.android;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.orm.SugarRecord;
import com.orm.query.Select;
import app.devices.ApiKeyInterceptor;
import app.devices.ApiCaller;
import app.devices.ConnectionSettings;
import app.devices.JsonResponseCallback;
import app.devices.PictureResponseHandler;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.pchmn.materialchips.ChipView;
import com.bradenia.android.models.Device;
import com.bradenia.android.models.Picture;

import okhttp3.Authenticator;
import okhttp3.Cache;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PictureActivity extends AppCompatActivity {

    public ActionBar actionBar;
    /**
     * SQL condition appended after AND to both swipe queries and handed on to the next screen, so
     * a swipe stays inside the same filtered list.
     */
    public String listWhere;
    /**
     * Null until it is found in onCreate or inserted by ActivitiesCallback; showPicture,
     * fetchInfo, saveInfo, onStop and the touch handler all return early on null.
     */
    public Picture picture;
    public Context context;
    /**
     * Display size in pixels taken in onCreate; the drag handler uses it as the bound past which a
     * panned image resets.
     */
    public int screenWidth;
    public int screenHeight;
    public ImageView pictureView;
    /**
     * Set by showPicture only for videos; when it is non-null, ACTION_UP checks the orientation
     * and whether the touch landed on the video.
     */
    public VideoView videoView;
    public TextView downloadCompleteText;
    public LinearLayout downloadCompleteHolder;
    public Button tagsButton;
    /**
     * Panel holding the toggles, tags and delete controls; a short tap hides it or, through
     * fetchInfo, shows it.
     */
    public View editHolder;
    /**
     * True while fetchInfo copies server values into the toggles. Their change listeners call
     * saveInfo, which returns at once during that window instead of posting the same values back.
     */
    public Boolean infoLoading = false;
    public ToggleButton favouriteToggle;
    public ToggleButton privateToggle;
    /**
     * Read from ConnectionSettings in onCreate and again in showPicture; the keys used here are
     * host, user, pw, auth, auth_user and auth_pw.
     */
    public HashMap<String, String> settings;
    /**
     * Set to nothing after a successful delete so that onStop skips the set_as_seen request.
     */
    public String finishAction = "";
    /**
     * Loader shown by fetchInfo and hidden when its reply arrives or a video is prepared;
     * downloadPicture uses its own local dialog instead.
     */
    public AlertDialog loadingDialog = null;
    /**
     * Once true, fetchInfo only shows the panel again, without another request.
     */
    public Boolean infoLoaded = false;
    /**
     * Built in onCreate on the cached, authenticating OkHttp client and used for every image load
     * on this screen.
     */
    public Picasso imageLoader;
    /**
     * Filled by fetchInfo with a leading empty entry and fed to the tag input's autocomplete.
     */
    public List<String> userTagSuggestions = new ArrayList<>();
    /**
     * Tags of the shown picture; saveInfo sends them in List.toString form, for example [red,
     * blue].
     */
    public List<String> selectedTags = new ArrayList<>();
    /**
     * From the newFirst extra; decides whether a leftward swipe moves to a lower wpid (true) or a
     * higher one (false).
     */
    public Boolean newestFirst = true;

    /**
     * Distance between the first two fingers when a pinch started; later spreads are divided by it
     * to get the zoom factor.
     */
    public float pinchScale = 1f;
    /**
     * Where the current gesture began; ACTION_POINTER_UP moves touchDownX so that swipe distance
     * is measured from there.
     */
    public float touchDownX, touchDownY;
    /**
     * Applied to pictureView after every touch event. savedMatrix is the snapshot taken at gesture
     * start, so each move rebuilds from it instead of adding to the previous frame.
     */
    public Matrix imageMatrix = new Matrix();
    public Matrix savedMatrix = new Matrix();
    public int touchMode = 0; // 1: drag, 2: zoom
    /**
     * True from the first second-finger touch until the image is reset to FIT_CENTER.
     */
    public Boolean zoomed = false;
    public PointF touchStart = new PointF();
    public PointF pinchMidpoint = new PointF();
    /**
     * touchDownTime separates taps from long presses; lastTapTime and tapCount detect the double
     * tap that leaves zoom.
     */
    public long touchDownTime;
    public long lastTapTime;
    public int tapCount = 0;

    /**
     * Posts favourite, private and tags for the current picture to save_picture_info/. It is
     * called from both toggle listeners and from the tag dialog's OK button, so every single
     * change sends the full set of values.
     */
    public static void saveInfo(PictureActivity activity) {
        // Skipped while fetchInfo fills the toggles, which would otherwise fire a save of values
        // just read from the server, and skipped when no picture is loaded.
        if (activity.infoLoading || activity.picture == null) return;
        ContentValues contentValues = new ContentValues();
        final SharedPreferences sharedPreferences = activity.getSharedPreferences("trailCam", Context.MODE_PRIVATE);
        contentValues.put("username", sharedPreferences.getString("username", ""));
        contentValues.put("api_key", sharedPreferences.getString("api_key", ""));
        contentValues.put("activity_id", activity.picture.getWpId());
        contentValues.put("is_favourite", activity.favouriteToggle.isChecked());
        contentValues.put("is_private", activity.privateToggle.isChecked());
        contentValues.put("tags", activity.selectedTags.toString());
        // PictureResponseHandler receives the server's reply; nothing here waits for it.
        ApiCaller apiCaller = new ApiCaller(new PictureResponseHandler(activity), activity.context);
        apiCaller.params = contentValues;
        // params is the same ContentValues object, so version is added to the values built above.
        apiCaller.params.put("version", "1");
        apiCaller.setEndpoint("save_picture_info/");
        apiCaller.execute(new String[]{""});
    }

    /**
     * Asks for confirmation, then streams the picture or video on a worker thread into the public
     * Downloads directory and registers it with the media scanner, which leads to a banner with an
     * Open button.
     */
    public final void downloadPicture() {
        // On Android 6 and later without storage permission, only the permission request is made
        // and this call returns; the download has to be started again once permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return;
            }
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(PictureActivity.this);
        alert.setTitle(getString(R.string.save_picture));
        alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                AlertDialog.Builder loadingBuilder = new AlertDialog.Builder(PictureActivity.this);
                loadingBuilder.setTitle(getString(R.string.loading));
                loadingBuilder.setMessage(getString(R.string.loading_picture_please_wait));
                // Shown on the UI thread before the worker starts; the worker dismisses this local
                // dialog at its end, and the loadingDialog field is not involved.
                final AlertDialog loadingDialog = loadingBuilder.show();

                new Thread(new Runnable() {
                    public void run() {
                        try {
                            String urlString;
                            String userAgent;
                            String fileName;

                            // Type 0 is treated as an image and anything else as a video; the
                            // millisecond timestamp in the file name keeps each download's file
                            // distinct.
                            if (picture.getType() == 0) {
                                urlString = settings.get("host") + "app/get_image/?picture=" + picture.getWpId();
                                userAgent = "okhttp/x.x.x";
                                fileName = System.currentTimeMillis() + "_sns.png";
                            } else {
                                urlString = settings.get("host") + "app/get_video/?picture=" + picture.getWpId();
                                userAgent = "stagefright/x.x.x";
                                fileName = System.currentTimeMillis() + "_sns.mp4";
                            }
                            // A non-empty stored path replaces the host URL entirely; the same
                            // headers are still sent.
                            if (!picture.getPath().equals("")) {
                                urlString = picture.getPath();
                            }
                            URL url = new URL(urlString);
                            URLConnection connection = url.openConnection();
                            // The read times out after 5 s without data and the connect after 10
                            // s; either one throws into the catch below.
                            connection.setReadTimeout(5000);
                            connection.setConnectTimeout(10000);

                            final SharedPreferences sharedPreferences = context.getSharedPreferences("trailCam", Context.MODE_PRIVATE);
                            connection.addRequestProperty("api_key", sharedPreferences.getString("api_key", ""));
                            connection.addRequestProperty("username", sharedPreferences.getString("username", ""));
                            connection.addRequestProperty("php_auth_user", settings.get("user"));
                            connection.addRequestProperty("php_auth_pw", settings.get("pw"));
                            connection.addRequestProperty("picture_id", picture.getWpId().toString());
                            connection.setRequestProperty("User-Agent", userAgent);
                            // A null auth setting throws here. Like every failure in this block,
                            // it is only printed, and the dialog still closes afterwards.
                            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(settings.get("auth").getBytes("UTF-8"), Base64.NO_WRAP));

                            InputStream in;
                            in = connection.getInputStream();
                            BufferedInputStream bis = new BufferedInputStream(in, 1024 * 5);
                            File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                            Boolean succeeded = directory.mkdirs();
                            if (!succeeded) {
                                Log.e("PictureActivity", "Could not create directory");
                            }
                            final File file = new File(directory, fileName);
                            // A leftover file of the same name is removed first so that
                            // createNewFile can return true.
                            if (file.exists()) {
                                succeeded = file.delete();
                                if (!succeeded) {
                                    Log.e("PictureActivity", "Could not delete file");
                                }
                            }
                            succeeded = file.createNewFile();
                            // Nothing is copied unless the file was created.
                            if (succeeded) {
                                FileOutputStream fileOutputStream = new FileOutputStream(file);
                                byte data[] = new byte[1024 * 5];
                                int bytesRead;
                                // Copies in 5 KB chunks until read returns -1 at the end of the
                                // stream.
                                while ((bytesRead = bis.read(data)) != -1) {
                                    fileOutputStream.write(data, 0, bytesRead);
                                }
                                fileOutputStream.flush();
                                fileOutputStream.close();
                                bis.close();

                                // The scanner adds the file to the media store and hands back a
                                // content Uri, which the Open button later passes to ACTION_VIEW.
                                MediaScannerConnection.scanFile(context, new String[]{file.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String path, final Uri uri) {
                                        Log.e("PictureActivity", "gallery informed");
                                        // View changes are posted with runOnUiThread, since this
                                        // listener is invoked by the scanner connection and not by
                                        // a view event.
                                        if (downloadCompleteHolder != null) {
                                            Log.e("PictureActivity", "a1");
                                            Thread t = new Thread() {
                                                public void run() {
                                                    runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            String message = String.format(getString(R.string.file_downloaded), file.getName());
                                                            downloadCompleteText.setText(message);
                                                            downloadCompleteHolder.setVisibility(View.VISIBLE);
                                                            // The download banner takes the edit panel's place.
                                                            editHolder.setVisibility(View.GONE);
                                                            TextView openButton = (TextView) findViewById(R.id.text_view_download_complete_open);
                                                            openButton.setOnClickListener(new View.OnClickListener() {
                                                                public void onClick(View view) {
                                                                    downloadCompleteHolder.setVisibility(View.GONE);
                                                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                                    startActivity(intent);
                                                                }
                                                            });
                                                        }
                                                    });
                                                }
                                            };
                                            t.start();
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Reached after success and after any caught exception alike.
                        loadingDialog.dismiss();
                    }
                }).start();
            }
        });
        alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alert.show();
    }

    /**
     * When this screen is the task's root, SideMenuActivity is started first so that Back lands on
     * the side menu. Afterwards the picture is marked as no longer new in the local store.
     */
    @Override
    public void onBackPressed() {
        if (isTaskRoot()) {
            startActivity(new Intent(this, SideMenuActivity.class));
            finish();
        }
        Log.e("PictureActivity", "onBackPressed");
        super.onBackPressed();
        if (picture != null && picture.getIsNew()) {
            picture.isnew = false;
            picture.save();
        }
    }

    /**
     * Hides the action bar in landscape and shows it in portrait, as onCreate does for the
     * starting orientation; other orientation values leave it unchanged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (actionBar == null) {
            return;
        }

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            actionBar.hide();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            actionBar.show();
        }
    }

    /**
     * Order matters here: settings and imageLoader must exist before showPicture runs at the end,
     * and the views used by fetchInfo and the touch handler are bound before any picture is shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("PictureActivity", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture_activity);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        actionBar = getSupportActionBar();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && actionBar != null) {
            actionBar.hide();
        }
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        // Icon font applied to the tag, delete and toggle buttons.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/fontawesome-webfont.ttf");

        context = this;
        settings = ConnectionSettings.read(context);

        File httpCacheDirectory = new File(context.getCacheDir(), "http-cache");
        // 20 MB on-disk HTTP cache for image responses.
        Cache cache = new Cache(httpCacheDirectory, 20 * 1024 * 1024);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // ApiKeyInterceptor is added to every request made by this client, images included.
        builder.addInterceptor(new ApiKeyInterceptor(context));
        // Answers a 401 challenge with Basic credentials from auth_user and auth_pw. They are read
        // from the settings field at that moment, so values refreshed by showPicture take effect.
        Authenticator authenticator = new Authenticator() {
            public Request authenticate(Route route, Response response) {
                String credential = Credentials.basic(settings.get("auth_user"), settings.get("auth_pw"));
                Request.Builder requestBuilder = response.request().newBuilder();
                requestBuilder.header("Authorization", credential);
                return requestBuilder.build();
            }
        };
        builder.authenticator(authenticator);
        builder.cache(cache);
        OkHttpClient okHttpClient = builder.build();
        Picasso.Builder picassoBuilder = new Picasso.Builder(context);
        picassoBuilder.downloader(new OkHttp3Downloader(okHttpClient));
        imageLoader = picassoBuilder.build();
        try {
            // Throws IllegalStateException when a singleton already exists, such as on a later
            // PictureActivity. The exception is dropped and this screen keeps using its own
            // loader.
            Picasso.setSingletonInstance(imageLoader);
        } catch (IllegalStateException e) {
        }

        pictureView = (ImageView) findViewById(R.id.imgHolder);
        tagsButton = (Button) findViewById(R.id.button_tags);
        tagsButton.setTypeface(font);
        // Opens a dialog that lists the current tags as deletable chips, plus a comma-separated
        // input. OK rebuilds selectedTags from the remaining chips and the input, then sends it
        // with saveInfo.
        tagsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                final AlertDialog.Builder alert = new AlertDialog.Builder(PictureActivity.this, R.style.CustomDialog);
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_tag_edit, null);
                alert.setView(dialogView);
                final AutoCompleteTextView newTagInput = (AutoCompleteTextView) dialogView.findViewById(R.id.edit_new_tag);
                newTagInput.setAdapter(new ArrayAdapter<>(context, R.layout.autocomplete_view, R.id.autocomplete_text, userTagSuggestions));

                final FlowLayout tagsHolder = (FlowLayout) dialogView.findViewById(R.id.selected_tags_holder);

                Integer length = selectedTags.size();
                View.OnClickListener chipListener = new View.OnClickListener() {
                    public void onClick(View view) {
                        try {
                            // The delete click arrives on a view three parents below the ChipView;
                            // if the hierarchy differs, the cast fails and the chip is left as it
                            // is.
                            ChipView chip = (ChipView) view.getParent().getParent().getParent();
                            // Deleted chips stay in the layout with an empty label and are hidden;
                            // the OK handler skips empty labels, which is how the deletion takes
                            // effect.
                            chip.setLabel("");
                            chip.setVisibility(View.GONE);
                        } catch (ClassCastException e) {
                        }
                    }
                };

                for (int i = 0; i < length; i++) {
                    ChipView chip = new ChipView(PictureActivity.this);
                    chip.setOnDeleteClicked(chipListener);
                    String label = selectedTags.get(i);
                    chip.setLabel(label);
                    chip.setTag(label);
                    chip.setDeletable(true);
                    chip.setChipBackgroundColor(getResources().getColor(R.color.colorAccent));
                    chip.setLabelColor(getResources().getColor(R.color.white));
                    chip.setDeleteIconColor(getResources().getColor(R.color.white));
                    chip.setPadding(16, 16, 0, 0);
                    tagsHolder.addView(chip);
                }

                alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Example: chips a and b with b deleted, and input c,,a, gives a from the
                        // chips and then c. The empty piece and the repeated a are skipped, so
                        // selectedTags is [a, c]. Pieces are not trimmed, so a space before c
                        // would make a separate tag.
                        selectedTags.clear();
                        int count = tagsHolder.getChildCount();
                        for (int i = 0; i < count; i++) {
                            View child = tagsHolder.getChildAt(i);
                            if (child instanceof ChipView) {
                                String label = ((ChipView) child).getLabel();
                                if (!label.equals("")) {
                                    selectedTags.add(label);
                                }
                            }
                        }
                        String[] labels = newTagInput.getText().toString().split(",");
                        for (String s : labels) {
                            if (!s.equals("")) {
                                if (!selectedTags.contains(s)) {
                                    selectedTags.add(s);
                                }
                            }
                        }
                        saveInfo(PictureActivity.this);
                    }
                });
                alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog dialog = alert.create();
                dialog.show();
                // Dialog buttons exist only after show, so their colour is set afterwards.
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorAccent));
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
            }
        });

        AlertDialog.Builder loaderBuilder = new AlertDialog.Builder(this, R.style.LoaderDialog);
        View loader = getLayoutInflater().inflate(R.layout.loader, null);
        loaderBuilder.setView(loader);
        // Created here but shown only by fetchInfo.
        loadingDialog = loaderBuilder.create();
        Button deleteButton = (Button) findViewById(R.id.button_delete_picture);
        deleteButton.setTypeface(font);
        // Confirms, then asks delete_picture/ to remove the picture. Only an ok reply deletes the
        // local record and closes the screen; any other status leaves everything as it is.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AlertDialog.Builder alert = new AlertDialog.Builder(PictureActivity.this);
                alert.setMessage(getString(R.string.confirm_delete));
                alert.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ContentValues contentValues = new ContentValues();
                        final SharedPreferences sharedPreferences = getSharedPreferences("trailCam", Context.MODE_PRIVATE);
                        contentValues.put("username", sharedPreferences.getString("username", ""));
                        contentValues.put("api_key", sharedPreferences.getString("api_key", ""));
                        contentValues.put("activity_id", picture.getWpId());

                        ApiCaller apiCaller = new ApiCaller(new JsonResponseCallback() {
                            public void onResponse(JSONObject response) {
                                try {
                                    String status = response.getString("status");
                                    if (status.equals("ok")) {
                                        // Must be set before finish so that the following onStop
                                        // does not send set_as_seen for a picture that no longer
                                        // exists.
                                        finishAction = "nothing";
                                        picture.delete();
                                        finish();
                                    }
                                } catch (JSONException e) {
                                    Log.e("PictureActivity", "JSONException", e);
                                }
                            }
                        }, context);
                        apiCaller.params = contentValues;
                        apiCaller.params.put("version", "1");
                        apiCaller.setEndpoint("delete_picture/");
                        apiCaller.execute(new String[]{""});
                    }
                });
                alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                });
                alert.show();
            }
        });

        editHolder = findViewById(R.id.layout_edit_holder);
        downloadCompleteHolder = (LinearLayout) findViewById(R.id.layout_loaded_holder);
        downloadCompleteText = (TextView) findViewById(R.id.text_view_download_complete);
        downloadCompleteText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                downloadCompleteHolder.setVisibility(View.GONE);
            }
        });

        favouriteToggle = (ToggleButton) findViewById(R.id.toggle_favourite);
        favouriteToggle.setTypeface(font);
        // setChecked from fetchInfo also fires this listener, which is why saveInfo checks
        // infoLoading.
        favouriteToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveInfo(PictureActivity.this);
            }
        });

        privateToggle = (ToggleButton) findViewById(R.id.toggle_private);
        privateToggle.setTypeface(font);
        privateToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveInfo(PictureActivity.this);
            }
        });

        Intent intent = getIntent();
        // A positive local row id wins; otherwise the server wpid extra is looked up. Both extras
        // default to 0.
        Long pictureId = intent.getLongExtra("picture_id", 0);
        Integer pictureWpId = intent.getIntExtra("picture_wp_id", 0);

        if (pictureId > 0) {
            picture = SugarRecord.findById(Picture.class, pictureId);
        } else {
            List<Picture> pictures = SugarRecord.find(Picture.class, "wpid = ?", pictureWpId.toString());
            if (pictures.size() > 0) {
                picture = pictures.get(0);
            }
        }

        newestFirst = intent.getBooleanExtra("newFirst", true);
        listWhere = intent.getStringExtra("where");

        // No local match: loadActivities fetches the picture only when the load extra is true;
        // otherwise picture stays null and touches are ignored.
        if (picture == null) {
            loadActivities(intent.getStringExtra("load"), pictureWpId);
        } else {
            showPicture();
            setTitleWithDevice(picture.getTitle());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        Log.e("PictureActivity", "onDestroy");
        super.onDestroy();
        // Dismissed so that the dialog window does not outlive the activity.
        loadingDialog.dismiss();
        // Each screen builds its own loader; only the shared instance may not be shut down.
        if (imageLoader != null && imageLoader != Picasso.with(this)) {
            imageLoader.shutdown();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home and close both go through onBackPressed, so they share its root-task handling and
        // new-flag reset.
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
            case R.id.action_close:
                onBackPressed();
                return true;
            case R.id.action_download:
                downloadPicture();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        Log.e("PictureActivity", "onPause");
        super.onPause();
    }

    /**
     * Runs on every stop, including when another screen covers this one, so set_as_seen can be
     * sent more than once per viewing. The reply is only logged.
     */
    @Override
    public void onStop() {
        Log.e("PictureActivity", "onStop()");
        super.onStop();

        if (finishAction.equals("nothing")) return;
        if (picture == null) return;

        if (picture.getIsNew()) {
            picture.isnew = false;
            picture.save();
        }

        ContentValues contentValues = new ContentValues();
        final SharedPreferences sharedPreferences = getSharedPreferences("trailCam", Context.MODE_PRIVATE);
        contentValues.put("username", sharedPreferences.getString("username", ""));
        contentValues.put("api_key", sharedPreferences.getString("api_key", ""));
        contentValues.put("activity_id", picture.getWpId());

        ApiCaller apiCaller = new ApiCaller(new JsonResponseCallback() {
            public void onResponse(JSONObject response) {
                try {
                    String status = response.getString("status");
                    if (status.equals("ok")) {
                        Log.d("PictureActivity", "Picture set as seen");
                    }
                } catch (JSONException e) {
                    Log.e("PictureActivity", "JSONException", e);
                }
            }
        }, context);
        apiCaller.params = contentValues;
        apiCaller.params.put("version", "1");
        apiCaller.setEndpoint("set_as_seen/");
        apiCaller.execute(new String[]{""});
    }

    /**
     * With one finger: drag the zoomed image, swipe more than 150 px horizontally to reach the
     * neighbouring picture, tap to toggle the edit panel, or hold over 350 ms to download. With
     * two fingers: pinch zoom between scale 1 and 6. The event is always consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (picture == null) return true;
        // Masking drops the pointer index bits, so second-finger down and up events match their
        // cases whichever pointer they concern.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                touchDownY = event.getY();
                savedMatrix.set(imageMatrix);
                touchStart.set(event.getX(), event.getY());
                touchMode = 1;
                touchDownTime = System.currentTimeMillis();
                // Taps are counted only while zoomed, that is, while the scale type is not
                // FIT_CENTER; the first tap opens the double-tap window.
                if (pictureView.getScaleType() != ImageView.ScaleType.FIT_CENTER) {
                    if (tapCount == 0) {
                        lastTapTime = System.currentTimeMillis();
                    }
                    tapCount++;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Spreads of 5 px or less, including the 0 returned for a single pointer, do not
                // start a pinch.
                pinchScale = pinchSpread(event);
                if (pinchScale > 5f) {
                    // On the first zoom the matrix is seeded with the same centred fit that
                    // FIT_CENTER used, so switching to MATRIX does not make the image jump. For a
                    // 1000 px wide drawable in a 500 px view, that scale is 0.5.
                    if (!zoomed) {
                        pictureView.setScaleType(ImageView.ScaleType.MATRIX);
                        Drawable d = pictureView.getDrawable();
                        if (d != null) {
                            RectF drawableRect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                            RectF viewRect = new RectF(0, 0, pictureView.getWidth(), pictureView.getHeight());
                            imageMatrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
                            pictureView.setImageMatrix(imageMatrix);
                        }
                    }
                    savedMatrix.set(imageMatrix);
                    if (event.getPointerCount() >= 2) {
                        float x = event.getX(0) + event.getX(1);
                        float y = event.getY(0) + event.getY(1);
                        pinchMidpoint.set(x / 2, y / 2);
                    }
                    touchMode = 2;
                }
                // Set for any second finger, even when the spread was too small to enter pinch
                // mode.
                zoomed = true;
                break;
            case MotionEvent.ACTION_UP:
                touchMode = 0;
                // With a video shown, lifts in landscape are always consumed. In portrait, lifts
                // on the VideoView are consumed as well, so no swipe or tap action runs.
                if (videoView != null) {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        return true;
                    }
                    View touchTarget = findTouchedView(videoView.getRootView(), (int) event.getRawX(), (int) event.getRawY());
                    if (touchTarget != null && touchTarget.getId() == R.id.videoHolder) {
                        return true;
                    }
                }
                if (zoomed) {
                    float[] values = new float[9];
                    imageMatrix.getValues(values);
                    // A scale of exactly 1 on both axes means the pinch hit the lower clamp in
                    // ACTION_MOVE, which sets it to 1, so zoom drops back to FIT_CENTER.
                    if (values[0] == 1f && values[4] == 1f) {
                        pictureView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        zoomed = false;
                        return true;
                    }
                    // A second tap within 350 ms of the first leaves zoom; a slower second tap
                    // starts a new window and counts as the first tap. Single taps and counts
                    // above two return before the swipe code, so a zoomed image never swipes.
                    long tapDiff = System.currentTimeMillis() - lastTapTime;
                    if (tapCount == 2) {
                        if (tapDiff <= 350) {
                            pictureView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            zoomed = false;
                            tapCount = 0;
                            return true;
                        } else {
                            tapCount = 1;
                            lastTapTime = System.currentTimeMillis();
                        }
                    } else {
                        if (tapCount > 2) {
                            tapCount = 1;
                            lastTapTime = System.currentTimeMillis();
                        }
                        return true;
                    }
                    break;
                }
                // While the download banner is shown, the first lift only hides it.
                if (downloadCompleteHolder.getVisibility() == View.VISIBLE) {
                    downloadCompleteHolder.setVisibility(View.GONE);
                    return true;
                }
                final float downUpDiff = event.getX() - touchDownX;
                float vertDownUpDiff = event.getY() - touchDownY;
                // Example: down at x 600 and up at 300 gives -300, a leftward swipe. With
                // newestFirst, it selects the nearest lower wpid (wpid below the current one,
                // descending, limit 1) inside listWhere.
                if (Math.abs(downUpDiff) > 150) {
                    Select<Picture> query = Select.from(Picture.class);
                    if ((downUpDiff < 0 && newestFirst) || (downUpDiff > 0 && !newestFirst)) {
                        query.where("wpid < ? AND " + listWhere, new String[]{String.valueOf(picture.getWpId())});
                        query.orderBy("wpid desc");
                    } else {
                        query.where("wpid > ? AND " + listWhere, new String[]{String.valueOf(picture.getWpId())});
                        query.orderBy("wpid asc");
                    }
                    query.limit("1");
                    List<Picture> pictures = query.list();
                    // When no neighbour exists, the screen still finishes below and returns to
                    // whatever is underneath.
                    if (pictures.size() > 0) {
                        if (picture.getIsNew()) {
                            picture.isnew = false;
                            picture.save();
                        }
                        Intent intent = new Intent(context, PictureActivity.class);
                        intent.putExtra("picture_wp_id", pictures.get(0).getWpId());
                        intent.putExtra("where", listWhere);
                        intent.putExtra("newFirst", newestFirst);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                    // The animation follows the finger's direction, independent of newestFirst.
                    if (downUpDiff < 0) {
                        overridePendingTransition(R.anim.from_right, R.anim.to_left);
                    } else {
                        overridePendingTransition(R.anim.from_left, R.anim.to_right);
                    }
                    finish();
                } else if (Math.abs(downUpDiff) < 30 && Math.abs(vertDownUpDiff) < 30) {
                    // Held longer than 350 ms counts as a long press and starts downloadPicture.
                    if (System.currentTimeMillis() - touchDownTime > 350) {
                        downloadPicture();
                    } else {
                        if (editHolder.getVisibility() == View.VISIBLE) {
                            editHolder.setVisibility(View.GONE);
                        } else {
                            // fetchInfo makes a request only the first time; after that it just
                            // shows the cached panel.
                            fetchInfo();
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting a finger ends the pinch. Resetting touchDownX stops the finger that
                // stays down from being measured as a swipe from the first touch point.
                touchMode = 0;
                touchDownX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // The bounds check uses the matrix as it stood before this move: translation in
                // values 2 and 5, scale in 0 and 4 times the view size. Example: translate x of
                // -1200 with scale 2 on a 500 px view gives -1200 + 1000 = -200, fully off the
                // left edge, so zoom is reset instead of panning.
                if (touchMode == 1) {
                    Boolean restrict = false;
                    float moveX = event.getX() - touchStart.x;
                    float moveY = event.getY() - touchStart.y;

                    float[] matrixVal = new float[9];
                    imageMatrix.getValues(matrixVal);
                    float scaleX = matrixVal[0] * pictureView.getWidth();
                    if (matrixVal[2] < 0) {
                        restrict = matrixVal[2] + scaleX < 0;
                    } else {
                        restrict = matrixVal[2] > screenWidth;
                    }
                    float scaleY = matrixVal[4] * pictureView.getHeight();
                    if (matrixVal[5] < 0) {
                        restrict = matrixVal[5] + scaleY < 0 || restrict;
                    } else {
                        restrict = matrixVal[5] > screenHeight || restrict;
                    }

                    if (restrict) {
                        pictureView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        zoomed = false;
                        return true;
                    }

                    // Rebuilding from savedMatrix makes moveX and moveY offsets from the
                    // touch-down point, not from the previous move event.
                    imageMatrix.set(savedMatrix);
                    imageMatrix.postTranslate(moveX, moveY);
                } else if (touchMode == 2) {
                    float pinchScaleNew = pinchSpread(event);
                    if (pinchScaleNew > 5f) {
                        imageMatrix.set(savedMatrix);
                        // Example: saved scale 2, with the pinch starting at 200 px and now at 500
                        // px, gives factor 2.5 and scale 5. At 800 px, factor 4 would give 8, so
                        // it is cut to 3 for the maximum of 6. Below 1, the factor is set so the
                        // result is exactly 1.
                        float scale = pinchScaleNew / pinchScale;
                        float[] val = new float[9];
                        imageMatrix.getValues(val);
                        float currentScale = val[Matrix.MSCALE_X];
                        float newScale = currentScale * scale;
                        if (newScale > 6f) {
                            scale = 6f / currentScale;
                        } else if (newScale < 1f) {
                            scale = 1f / currentScale;
                        }
                        imageMatrix.postScale(scale, scale, pinchMidpoint.x, pinchMidpoint.y);
                    }
                }
                break;
        }
        pictureView.setImageMatrix(imageMatrix);
        return true;
    }

    /**
     * Loads favourite, private, ownership and tags from get_picture_info/ into the edit panel,
     * showing loadingDialog until the reply arrives.
     */
    public final void fetchInfo() {
        if (picture == null) return;
        if (infoLoaded) {
            editHolder.setVisibility(View.VISIBLE);
            return;
        }

        ContentValues contentValues = new ContentValues();
        final SharedPreferences sharedPreferences = getSharedPreferences("trailCam", Context.MODE_PRIVATE);
        contentValues.put("username", sharedPreferences.getString("username", ""));
        contentValues.put("api_key", sharedPreferences.getString("api_key", ""));
        final Boolean isOrgUser = sharedPreferences.getBoolean("is_org_user", false);

        loadingDialog.show();
        contentValues.put("activity_id", picture.getWpId());

        ApiCaller apiCaller = new ApiCaller(new JsonResponseCallback() {
            public void onResponse(JSONObject response) {
                try {
                    String status = response.getString("status");
                    if (status.equals("ok")) {
                        infoLoaded = true;
                        editHolder.setVisibility(View.VISIBLE);
                        infoLoading = true;
                        // The toggles are only switched on here; a false value leaves the current
                        // state.
                        if (response.getString("is_private").equals("true")) {
                            privateToggle.setChecked(true);
                        }
                        if (response.getString("is_favourite").equals("true")) {
                            favouriteToggle.setChecked(true);
                        }

                        // Organisation users never see the private toggle, owner or not;
                        // non-owners also lose the delete section.
                        if (!response.getString("is_owner").equals("true")){
                            if (isOrgUser) {
                                privateToggle.setVisibility(View.GONE);
                            }
                            findViewById(R.id.layout_delete_holder).setVisibility(View.GONE);
                        } else {
                            if (isOrgUser) {
                                privateToggle.setVisibility(View.GONE);
                            }
                        }

                        JSONArray tags = response.getJSONArray("tags");
                        int tagsLength = tags.length();
                        selectedTags.clear();
                        for (int i = 0; i < tagsLength; i++) {
                            selectedTags.add(tags.get(i).toString());
                        }
                        // The tags button is coloured as on when the picture has any tag; it is
                        // not reset when there are none.
                        if (tagsLength > 0) {
                            tagsButton.setTextColor(getResources().getColor(R.color.toggleOn));
                        }

                        JSONArray userTags = response.getJSONArray("user_tags");
                        int userTagsLength = userTags.length();
                        userTagSuggestions.clear();
                        userTagSuggestions.add("");
                        for (int i = 0; i < userTagsLength; i++) {
                            userTagSuggestions.add(userTags.get(i).toString());
                        }

                        infoLoading = false;
                    } else {
                        String error = response.getString("error");
                        // Unlike ActivitiesCallback, no reason extra is passed to LoginActivity
                        // here.
                        if (error.equals("Authentication failed, code 67")) {
                            Intent intent = new Intent(PictureActivity.this, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        } else if (error.equals("http_401")) {
                            // After the auth dialog the whole request is repeated; infoLoaded is
                            // still false on this path, so fetchInfo sends again.
                            LoginActivity.showAuthDialog(PictureActivity.this, new JsonResponseCallback() {
                                public void onResponse(JSONObject response) {
                                    fetchInfo();
                                }
                            });
                        } else {
                            Toast.makeText(context, getString(R.string.request_failed) + ": 1", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(context, getString(R.string.request_failed) + ": 2", Toast.LENGTH_SHORT).show();
                    Log.e("PictureActivity", "JSONException", e);
                }
                // Runs after ok replies, error replies and parse failures alike.
                loadingDialog.hide();
            }
        }, context);
        apiCaller.params = contentValues;
        apiCaller.params.put("version", "1");
        apiCaller.setEndpoint("get_picture_info/");
        apiCaller.execute(new String[]{""});
    }

    /**
     * Loads the picture into the image or video view; called from onCreate for a local picture and
     * from ActivitiesCallback after a fetch.
     */
    public final void showPicture() {
        if (picture == null) {
            // Each failure toast in this activity carries its own suffix, so each failure site
            // shows a distinct code.
            Toast.makeText(context, getString(R.string.request_failed) + ": 99", Toast.LENGTH_SHORT).show();
            return;
        }
        // The HTTP-auth dialog may have stored new credentials since onCreate; the image
        // authenticator and the video headers read them from settings.
        settings = ConnectionSettings.read(context);
        if (picture.getType() == 0) {
            // from_app=true is added to both the host URL and a stored path.
            String url = settings.get("host") + "app/get_image/?picture=" + picture.getWpId() + "&from_app=true";
            if (!picture.getPath().equals("")) {
                url = picture.getPath() + "?from_app=true";
            }

            RequestCreator req = imageLoader.load(url);
            // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha. fit waits for
            // pictureView's size and scales down to it, and centerInside keeps the whole picture
            // visible.
            req.config(Bitmap.Config.RGB_565);
            req.noFade();
            req.fit();
            req.centerInside();
            req.into(pictureView, new Callback() {
                public void onError() {
                    Toast.makeText(context, getString(R.string.request_failed) + ": 4", Toast.LENGTH_SHORT).show();
                }

                public void onSuccess() {
                }
            });
        } else {
            // setVideoURI with a header map is public only from Lollipop, so older versions take
            // the image branch below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Log.e("PictureActivity", "show video");
                pictureView.setVisibility(View.GONE);
                videoView = (VideoView) findViewById(R.id.videoHolder);
                videoView.setVisibility(View.VISIBLE);
                final SharedPreferences sharedPreferences = context.getSharedPreferences("trailCam", Context.MODE_PRIVATE);
                Map<String, String> headers = new HashMap<>();

                // Headers go only with the host URL; a stored path is opened without them.
                String path = settings.get("host") + "app/get_video/?file=asd.mp4";
                if (!picture.getPath().equals("")) {
                    path = picture.getPath();
                } else {
                    headers.put("api_key", sharedPreferences.getString("api_key", ""));
                    headers.put("username", sharedPreferences.getString("username", ""));
                    headers.put("php_auth_user", settings.get("user"));
                    headers.put("php_auth_pw", settings.get("pw"));
                    headers.put("picture_id", picture.getWpId().toString());
                    // Unlike downloadPicture, which encodes the auth setting, the video request
                    // sends Basic credentials from auth_user and auth_pw, as the image
                    // authenticator does.
                    headers.put("Authorization", Credentials.basic(settings.get("auth_user"), settings.get("auth_pw")));
                }

                Uri videoUri = Uri.parse(path);
                videoView.setVideoURI(videoUri, headers);
                // Seeks to 100 ms so that a frame shows before playback starts.
                videoView.seekTo(100);
                Log.e("PictureActivity", path);
                videoView.requestFocus();
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer player) {
                        Log.e("PictureActivity", "start()");
                        // Hides loadingDialog in case it is showing; the media controller is
                        // attached only once the video is ready.
                        loadingDialog.hide();

                        MediaController mediaController = new MediaController(PictureActivity.this);
                        videoView.setMediaController(mediaController);
                    }
                });
                videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        Log.e("PictureActivity", "error");
                        Toast.makeText(context, getString(R.string.request_failed) + ": 3", Toast.LENGTH_SHORT).show();
                        // Returning false lets VideoView run its own error handling after the
                        // toast.
                        return false;
                    }
                });
            } else {
                // Older versions show a still image instead, bypassing the memory cache and using
                // a loader placeholder, followed by a notice.
                String url = settings.get("host") + "app/get_image/?picture=" + picture.getWpId() + "&from_app=true";
                if (!picture.getPath().equals("")) {
                    url = picture.getPath() + "xlarge" +  "?from_app=true";
                }

                RequestCreator req = imageLoader.load(url);
                req.config(Bitmap.Config.RGB_565);
                // skip the memory cache for both reading and writing
                req.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE);
                req.noFade();
                req.fit();
                req.centerInside();
                req.placeholder(R.drawable.loader);
                req.into(pictureView, null);

                Toast.makeText(context, "Video not supported in this android version", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Asks get_activities/ for the picture with server id wpId; nothing is sent unless load is
     * exactly the string true. The ActivitiesCallback carries load and wpId so that a retry after
     * the auth dialog repeats this call unchanged.
     */
    public final void loadActivities(String load, Integer wpId) {
        if (load != null) {
            if (load.equals("true")) {
                ContentValues contentValues = new ContentValues();
                final SharedPreferences sharedPreferences = getSharedPreferences("trailCam", Context.MODE_PRIVATE);
                contentValues.put("username", sharedPreferences.getString("username", ""));
                contentValues.put("api_key", sharedPreferences.getString("api_key", ""));
                contentValues.put("activity_id", wpId.toString());

                ApiCaller apiCaller = new ApiCaller(new ActivitiesCallback(PictureActivity.this, load, wpId), context);
                apiCaller.params = contentValues;
                apiCaller.params.put("version", "1");
                apiCaller.setEndpoint("get_activities/");
                apiCaller.execute(new String[]{""});
            }
        }
    }

    /**
     * Appends the title of the picture's device, found by its wpid in the local Device table,
     * after a space. With no match the given title is used alone; without an action bar nothing
     * happens.
     */
    public final void setTitleWithDevice(String title) {
        if (actionBar != null) {
            if (picture != null) {
                List<Device> devices = SugarRecord.find(Device.class, "wpid = ?", picture.getDeviceWpId().toString());
                if (devices.size() > 0) {
                    title += " " + devices.get(0).getTitle();
                }
            }
            actionBar.setTitle(title);
        }
    }

    /**
     * Depth-first search over the view tree for the first leaf view, in child order, whose visible
     * on-screen rectangle holds the raw screen point. Groups are never returned, only their
     * leaves; VideoView is not a ViewGroup, so it can be the match.
     */
    public final View findTouchedView(View view, int x, int y) {
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                View containedView = findTouchedView(child, x, y);
                if (containedView != null)
                    return containedView;
            }
            return null;
        } else {
            Rect childRect = new Rect();
            view.getGlobalVisibleRect(childRect);
            if (childRect.contains(x, y))
                return view;
            else
                return null;
        }
    }

    /**
     * Straight-line distance in pixels between pointers 0 and 1, for example 50 for points (0,0)
     * and (30,40); returns 0 with fewer than two pointers.
     */
    public final float pinchSpread(MotionEvent event) {
        if (event.getPointerCount() < 2) return 0;
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }
}
