/*
 * Shows the user's pictures in a grid, loaded a page at a time from the get_activities/ endpoint
 * and cached in the local Picture table through Sugar ORM. Device, date range and favourites
 * filters live in fields, and filter changes normally go through onSearchChanged, which empties
 * the list and the table and calls loadPictures again. loadPictures turns the filters into a where
 * clause and request parameters, uses the highest and lowest cached wpid as paging bounds, and
 * merges each reply into the pictures list shared with PicturesAdapter. loadState keeps loads from
 * overlapping, and a selection mode lets the user delete chosen pictures through delete_pictures/.
 */
package app.devices;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.bradenia.android.LoginActivity;
import com.bradenia.android.PictureActivity;
import com.bradenia.android.R;
import com.bradenia.android.SideMenuActivity;
import com.bradenia.android.models.Device;
import com.bradenia.android.models.Picture;
import com.leavjenn.smoothdaterangepicker.date.SmoothDateRangePickerFragment;
import com.orm.SugarRecord;
import com.orm.query.Select;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PicturesFragment extends Fragment {
  public GridView gridView;
  public PicturesAdapter adapter;
  /**
   * Device wpids to filter by; empty means all devices. The same list object is handed to
   * DevicesSearchAdapter in onCreateView, and clearSearch empties it in place.
   */
  public List<Integer> deviceIds = new ArrayList<Integer>();
  public Activity activity;
  public View rootView;
  /**
   * One of "" (idle, may load), "loading" (request in flight) or "done" (server sent an empty
   * page, so scrolling stops requesting until something resets it to "").
   */
  public String loadState = "";
  /**
   * Set together with searchFrom and searchTo by CalendarRangeListener; an empty value means no
   * date filter.
   */
  public String searchDate = "";
  public String searchFrom = "";
  public String searchTo = "";
  public LinearLayout filterButtons;
  public SharedPreferences prefs;
  public ListView deviceList;
  public SmoothDateRangePickerFragment calendarPicker;
  public Boolean favouritesOnly = false;
  public ToggleButton favouriteToggle;
  public BottomNavigationView bottomNavigation;
  /**
   * Grid columns, 1 for big pictures and 3 otherwise, read from the show_big_pics preference.
   */
  public int columns;
  /**
   * Shared with PicturesAdapter, so changes show once notifyDataSetChanged is called.
   */
  public List<Picture> pictures = new ArrayList<Picture>();
  public FloatingActionButton trashButton;
  /**
   * Rebuilt by each loadPictures call and passed to PictureActivity together with the sort order.
   */
  public String whereClause = "1=1";
  public Boolean newestFirst = true;
  public FloatingActionButton filterButton;
  public boolean selectionMode = false;
  /**
   * Also handed to PicturesAdapter; while non-empty, the title shows the selection count instead
   * of activitiesText.
   */
  public List<Picture> selectedPictures = new ArrayList<Picture>();
  public AlertDialog loaderDialog = null;
  public SwipeRefreshLayout swipeRefresh = null;
  public ActionBar actionBar;
  /**
   * Cached plural count of matching pictures, put back as the title when a selection ends.
   */
  public String activitiesText;

  /**
   * True when any of the three filters is set; the date filter counts when searchFrom is
   * non-empty.
   */
  public boolean hasActiveFilters() {
    return this.deviceIds.size() != 0 || !this.searchFrom.equals("") || this.favouritesOnly;
  }

  /**
   * Requests the next page of pictures. The first two checks turn repeat calls from scrolling into
   * no-ops while a request runs or after the server reported no more pictures; callers wanting a
   * fresh start set loadState to "" first.
   */
  public final void loadPictures() {
    if (this.loadState.equals("loading")) return;
    if (this.loadState.equals("done")) return;
    this.loadState = "loading";
    ContentValues params = new ContentValues();
    String username = this.prefs.getString("username", "");
    if (username.equals("")) {
      // User has logged out
      return;
    }

    this.whereClause = "1=1"; // 1=1 slightly odd trick to allow clauses to begin with AND in calls below

    if (!this.searchDate.equals("")) {
      params.put("date_search", this.searchDate);
      // The local filter compares the title column as text against day bounds, e.g. '2020-01-05
      // 00:00:00' to '2020-02-10 24:00:00'.
      this.whereClause += " AND title BETWEEN '" + this.searchFrom + " 00:00:00' AND '" + this.searchTo + " 24:00:00'";
    }
    if (this.favouritesOnly) {
      this.whereClause += " AND isfavourite = 1";
      params.put("favourite", true);
    }

    if (this.deviceIds.size() > 0) {
      // Joins the ids with commas and drops the trailing one: [4, 7] gives "4,7," and then "4,7",
      // used both in the IN list and as device_id_in.
      StringBuilder idsToLoadBuilder = new StringBuilder();
      for (int i = 0; i < this.deviceIds.size(); i++) {
        idsToLoadBuilder.append(this.deviceIds.get(i).toString());
        idsToLoadBuilder.append(",");
      }
      String idsToLoad = idsToLoadBuilder.toString();
      idsToLoad = idsToLoad.substring(0, idsToLoad.length() - 1);

      this.whereClause += " AND devicewpid IN (" + idsToLoad + ")";
      params.put("device_id_in", idsToLoad);
    }
    List<Picture> firstPicture;
    List<Picture> lastPicture;
    // Finds the cached pictures at both ends of the sort order within the filter; with no filter
    // the where call is skipped. Because onSearchChanged truncates the table, the cache starts
    // empty after each search change.
    if (!this.whereClause.equals("1=1")) {
      if (this.newestFirst) {
        Select<Picture> firstQuery = Select.from(Picture.class);
        firstQuery.where(this.whereClause);
        firstQuery.orderBy("wpid DESC");
        firstQuery.limit("1");
        firstPicture = firstQuery.list();
        Select<Picture> lastQuery = Select.from(Picture.class);
        lastQuery.where(this.whereClause);
        lastQuery.orderBy("wpid ASC");
        lastQuery.limit("1");
        lastPicture = lastQuery.list();
      } else {
        Select<Picture> firstQuery = Select.from(Picture.class);
        firstQuery.where(this.whereClause);
        firstQuery.orderBy("wpid ASC");
        firstQuery.limit("1");
        firstPicture = firstQuery.list();
        Select<Picture> lastQuery = Select.from(Picture.class);
        lastQuery.where(this.whereClause);
        lastQuery.orderBy("wpid DESC");
        lastQuery.limit("1");
        lastPicture = lastQuery.list();
      }
    } else {
      if (this.newestFirst) {
        Select<Picture> firstQuery = Select.from(Picture.class);
        firstQuery.orderBy("wpid DESC");
        firstQuery.limit("1");
        firstPicture = firstQuery.list();
        Select<Picture> lastQuery = Select.from(Picture.class);
        lastQuery.orderBy("wpid ASC");
        lastQuery.limit("1");
        lastPicture = lastQuery.list();
      } else {
        Select<Picture> firstQuery = Select.from(Picture.class);
        firstQuery.orderBy("wpid ASC");
        firstQuery.limit("1");
        firstPicture = firstQuery.list();
        Select<Picture> lastQuery = Select.from(Picture.class);
        lastQuery.orderBy("wpid DESC");
        lastQuery.limit("1");
        lastPicture = lastQuery.list();
      }
    }
    if (this.newestFirst) {
      params.put("dir", "desc");
    } else {
      params.put("dir", "asc");
    }
    // In both orders gt ends up as the highest cached wpid and lt as the lowest, e.g. 100 and 50
    // for cached wpids 50 to 100. An empty cache sends neither, so only dir goes along with the
    // filters.
    if (firstPicture.size() > 0) {
      if (this.newestFirst) {
        params.put("gt", firstPicture.get(0).getWpId());
      } else {
        params.put("lt", firstPicture.get(0).getWpId());
      }
    }
    if (lastPicture.size() > 0) {
      if (this.newestFirst) {
        params.put("lt", lastPicture.get(0).getWpId());
      } else {
        params.put("gt", lastPicture.get(0).getWpId());
      }
    }

    // The response handler hides the loader again on each of its paths.
    this.showLoader(true);

    ApiCaller loadActivitiesCaller = new ApiCaller(new JsonResponseCallback() {
      @Override
      public void onResponse(JSONObject response) {
        try {
          String status = response.getString("status");

          if (status.equals("ok")) {
            // new_count is optional; only a SideMenuActivity host gets the badge update, otherwise
            // an error is logged.
            if (response.has("new_count")) {
              int newCount = response.getInt("new_count");
              Activity activity = getActivity();
              if (activity != null && SideMenuActivity.class.isInstance(activity)) {
                ((SideMenuActivity)activity).updateBadge(newCount, null, null);
              } else {
                Log.e("PicturesFragment", "Activity != side menu");
              }
            }

            JSONArray activities = response.getJSONArray("activities");
	    int i;
	    int length = activities.length();

	    // An empty page marks the end: loadState "done" blocks further loads until
	    // onSearchChanged, onCreateView or a retry resets it, and the title still gets the total
	    // count.
	    if (length == 0) {
	      PicturesFragment.this.loadState = "done";

	      // isAdded guards getResources, which needs an attached fragment when the reply arrives.
	      if (PicturesFragment.this.isAdded()) {
		PicturesFragment.this.activitiesText =  PicturesFragment.this.getResources().getQuantityString(R.plurals.number_of_activities, response.getInt("total_count"), response.getInt("total_count"));
		if (PicturesFragment.this.selectedPictures.size() == 0) {
		  ((SideMenuActivity) PicturesFragment.this.getActivity()).titleView.setText(PicturesFragment.this.activitiesText);
		}
	      }

	      PicturesFragment.this.showLoader(false);

	      return;
	    }
            // Merges each item by wpid: unknown ones are built from the reply and saved, known
            // ones only get their new and favourite flags refreshed.
            for (i = 0; i < length; i++) {
              JSONObject activity = activities.getJSONObject(i);
              List<Picture> existingPictures = SugarRecord.find(Picture.class, "wpid = ?", activity.getString("id"));
	      // is_favourite may be missing from an item, in which case it counts as not favourite.
	      Boolean isFavourite = false;

	      if (activity.has("is_favourite")) {
	        isFavourite = activity.getBoolean("is_favourite");
              }

              if (existingPictures.size() == 0) {
                Picture picture = new Picture(activity.getInt("id"), activity.getString("title"), activity.getString("guid"), activity.getString("path"), activity.getInt("device_id"), activity.getInt("type"), activity.getBoolean("is_new"), isFavourite, activity.getInt("width"), activity.getInt("height"));

						picture.save();

                PicturesFragment.this.pictures.add(picture);
              } else {
                boolean replaced = false;

                Picture updatedPicture = existingPictures.get(0);

                updatedPicture.isnew = activity.getBoolean("is_new");
                updatedPicture.isfavourite = isFavourite;
                updatedPicture.save();

                // Replaces every list entry with the same wpid by the freshly saved row; if none
                // matched, the row is appended.
                for (int x = 0, len = PicturesFragment.this.pictures.size(); x < len; x++) {
                  if (PicturesFragment.this.pictures.get(x).getWpId().equals(updatedPicture.getWpId())) {
                    PicturesFragment.this.pictures.set(x, updatedPicture);
                    replaced = true;
                  }
                }

                if (!replaced) {
                  PicturesFragment.this.pictures.add(updatedPicture);
                }
              }
            }

            PicturesFragment.this.adapter.notifyDataSetChanged();
            PicturesFragment.this.gridView.invalidate();

	    // Back to idle so the next scroll to the bottom can fetch the following page.
	    PicturesFragment.this.loadState = "";
	    if (PicturesFragment.this.isAdded()) {
	      PicturesFragment.this.activitiesText =  PicturesFragment.this.getResources().getQuantityString(R.plurals.number_of_activities, response.getInt("total_count"), response.getInt("total_count"));
	      if (PicturesFragment.this.selectedPictures.size() == 0) {
		((SideMenuActivity)PicturesFragment.this.getActivity()).titleView.setText(PicturesFragment.this.activitiesText);
	      }
	    }
          } else {
            // Only these two error strings are handled, and they must match exactly. Any other
            // error sets loadState back to idle, so a later scroll can try again.
            if (response.getString("error").equals("Authentication failed, code 67")) {
              // Opens the login screen with "api" as the reason extra.
              Intent loginIntent = new Intent(PicturesFragment.this.activity, LoginActivity.class);
              loginIntent.putExtra("reason", "api");
              PicturesFragment.this.startActivity(loginIntent);
            } else if (response.getString("error").equals("http_401")) {

              // The loader is hidden before the auth dialog; once the dialog reports back,
              // loadState is reset and the same load is retried with the current filters.
              PicturesFragment.this.showLoader(false);

              LoginActivity.showAuthDialog(PicturesFragment.this.activity, new JsonResponseCallback() {
                @Override
                public void onResponse(JSONObject response) {
                    PicturesFragment.this.loadState = "";
                    PicturesFragment.this.loadPictures();
                }
              });
            } else {
              PicturesFragment.this.loadState = "";
            }
          }
        } catch (JSONException e) {
          // A malformed reply shows a toast and resets loadState so loading can be tried again.
          Toast.makeText(PicturesFragment.this.activity, PicturesFragment.this.getString(R.string.request_failed) + ": 87", Toast.LENGTH_SHORT).show();

          Log.e("PicturesFragment", "JSONException", e);

          PicturesFragment.this.loadState = "";
        }

        // Runs for every outcome except the empty page, which already hid the loader before
        // returning.
        PicturesFragment.this.showLoader(false);
      }
    }, this.activity);
    // version, the preference parameters and the endpoint are added after params is assigned, so
    // they go into the same ContentValues built above.
    loadActivitiesCaller.params = params;
    loadActivitiesCaller.params.put("version", "1");
    loadActivitiesCaller.addPreferenceParams(this.activity);
    loadActivitiesCaller.setEndpoint("get_activities/");
    loadActivitiesCaller.execute("");
  }

  /**
   * Asks the server to mark pictures as seen, limited to the filtered devices when any are set,
   * and on success clears the new flag on each loaded picture in memory and in the table.
   */
  public final void markAllSeen() {
    ContentValues params = new ContentValues();

    if (this.deviceIds.size() > 0) {
      StringBuilder idsToLoadBuilder = new StringBuilder();
      for (int i = 0; i < this.deviceIds.size(); i++) {
        idsToLoadBuilder.append(this.deviceIds.get(i).toString());
        idsToLoadBuilder.append(",");
      }
      String idsToLoad = idsToLoadBuilder.toString();
      // Same comma join as in loadPictures, e.g. [4, 7] becomes "4,7".
      params.put("device_id_in", idsToLoad.substring(0, idsToLoad.length() - 1));
    }

    ApiCaller apiCaller = new ApiCaller(new JsonResponseCallback() {
      @Override
      public void onResponse(JSONObject response) {
        try {
          String status = response.getString("status");

          if (status.equals("ok")) {
            Log.e("PicturesFragment", "pictures marked as seen");
            // Only pictures already in the list are updated; each changed one is saved so
            // onResume's database check finds the same flag.
            for (int i = 0; i < PicturesFragment.this.pictures.size(); i++) {
              if (PicturesFragment.this.pictures.get(i).getIsNew()) {
                Picture picture = PicturesFragment.this.pictures.get(i);
                picture.isnew = false;
                picture.save();
              }
            }

            PicturesFragment.this.gridView.invalidateViews();
            PicturesFragment.this.gridView.invalidate();
            PicturesFragment.this.adapter.notifyDataSetChanged();

            // Setting the adapter again makes the grid rebuild every item view, so items redraw
            // with the cleared flag.
            PicturesFragment.this.gridView.setAdapter(PicturesFragment.this.adapter);
          } else {
            if (response.getString("error").equals("Authentication failed, code 67")) {
              Intent loginIntent = new Intent(PicturesFragment.this.activity, LoginActivity.class);
              loginIntent.putExtra("reason", "api");
              PicturesFragment.this.startActivity(loginIntent);
            } else if (response.getString("error").equals("http_401")) {

              PicturesFragment.this.showLoader(false);

              // After the auth dialog, the whole request is sent again.
              LoginActivity.showAuthDialog(PicturesFragment.this.activity, new JsonResponseCallback() {
                @Override
                public void onResponse(JSONObject response) {
                  PicturesFragment.this.markAllSeen();
                }
              });
            }
          }
        } catch (JSONException e) {
          Log.e("PicturesFragment", "JSONException", e);

          PicturesFragment.this.loadState = "";
        }
      }
    }, this.activity);
    apiCaller.params = params;
    apiCaller.params.put("version", "1");
    apiCaller.addPreferenceParams(this.activity);
    apiCaller.setEndpoint("set_all_seen/");
    apiCaller.execute("");
  }

  /**
   * Stores the host activity; the Activity overload further down does the same, so activity is set
   * whichever callback runs.
   */
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof Activity){
      this.activity = (Activity) context;
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (this.activity != null) {
      DisplayMetrics displaymetrics = new DisplayMetrics();
			this.activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

			this.gridView.setNumColumns(this.columns);
			this.gridView.setColumnWidth(displaymetrics.widthPixels / this.columns);

			this.adapter.setColumns(this.columns);

			this.gridView.invalidateViews();
			this.gridView.invalidate();
			this.adapter.notifyDataSetChanged();

			// Setting the adapter again forces the grid to rebuild all item views at the new
			// width.
			this.gridView.setAdapter(this.adapter);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Clears any fixed orientation, leaving it to the system.
    this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

    // Inflate the layout for this fragment
    this.rootView = inflater.inflate(R.layout.activities_grid_view, container, false);

    // The host activity must be an AppCompatActivity, or this cast throws ClassCastException.
    this.actionBar = ((AppCompatActivity) this.getActivity()).getSupportActionBar();

    // Without an attached activity the layout is returned with none of the views below wired up.
    if (this.activity == null) {
      return rootView;
    }

    // FontAwesome font from the assets, set on the filter bar buttons.
    Typeface font = Typeface.createFromAsset(this.activity.getAssets(), "fonts/fontawesome-webfont.ttf");

    this.bottomNavigation = (BottomNavigationView)rootView.findViewById(R.id.bottom_navigation_view);
    this.filterButtons = (LinearLayout)rootView.findViewById(R.id.filter_buttons);
    this.deviceList = (ListView)rootView.findViewById(R.id.list_view_devices);


    // A device_wp_id extra starts the screen already filtered to that device; 0, the default,
    // means no device filter.
    Integer deviceId = this.activity.getIntent().getIntExtra("device_wp_id", 0);
    if (deviceId > 0) {
      this.deviceIds.add(deviceId);
    }
    if (this.actionBar != null) {
      // Active filters show the up arrow; otherwise the drawer toggle is resynced, which needs the
      // host to be a SideMenuActivity.
      if (this.hasActiveFilters()) {
        this.actionBar.setDisplayHomeAsUpEnabled(true);
      } else {
        this.actionBar.setDisplayHomeAsUpEnabled(false);

        ((SideMenuActivity)this.getActivity()).drawerToggle.syncState();
      }
    }

    List<Device> devices = SugarRecord.listAll(Device.class);
    // The device picker gets the current deviceIds list and this fragment.
    DevicesSearchAdapter adapter = new DevicesSearchAdapter(this.activity, devices, this.deviceIds, this);

    this.deviceList.setAdapter(adapter);

    this.filterButton = (FloatingActionButton)rootView.findViewById(R.id.button_filter);

    // The filter button swaps itself for the bottom filter bar; the close button below reverses
    // this and also hides the device list.
    filterButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
				PicturesFragment.this.bottomNavigation.setVisibility(View.VISIBLE);

        PicturesFragment.this.filterButton.hide();


      }
    });

    Button closeFilterButton = (Button)rootView.findViewById(R.id.button_close);
    closeFilterButton.setTypeface(font);
    closeFilterButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
				PicturesFragment.this.bottomNavigation.setVisibility(View.GONE);

        PicturesFragment.this.filterButton.show();

        PicturesFragment.this.deviceList.setVisibility(View.GONE);
      }
    });

    this.favouriteToggle = (ToggleButton)rootView.findViewById(R.id.filter_toggle_favourite);

    favouriteToggle.setTypeface(font);
    // Unchecking the toggle when it was the last filter does not reload the unfiltered list:
    // favouritesOnly is set back to true and the back action runs instead. setDeviceFilter follows
    // the same rule.
    favouriteToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        PicturesFragment.this.favouritesOnly = isChecked;

				if (!PicturesFragment.this.hasActiveFilters()) {
					PicturesFragment.this.favouritesOnly = true;
					getActivity().onBackPressed();
				} else {
				  PicturesFragment.this.onSearchChanged();
				}
      }
    });

    // prefs must be set before loadPictures runs below, as loadPictures reads the username from
    // it.
    this.prefs = this.activity.getSharedPreferences("trailCam", Context.MODE_PRIVATE);

    this.columns = this.prefs.getBoolean("show_big_pics", false) ? 1 : 3;

    Button calendarButton = (Button)rootView.findViewById(R.id.button_calendar);
    calendarButton.setTypeface(font);
    // This listener creates the calendar picker lazily and keeps it in calendarPicker.
    calendarButton.setOnClickListener(new CalendarClickListener(this));

    Button deviceFilterButton = (Button)rootView.findViewById(R.id.button_device);
    deviceFilterButton.setTypeface(font);
    deviceFilterButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
				PicturesFragment.this.deviceList.setVisibility(View.VISIBLE);
      }
    });

    this.trashButton = (FloatingActionButton)rootView.findViewById(R.id.button_trash_all);
    // Asks for confirmation, then sends the wpids of the selected pictures to delete_pictures/.
    this.trashButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(PicturesFragment.this.activity);

				builder.setMessage(getString(R.string.confirm_delete_selected));
				builder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						 ContentValues params = new ContentValues();
						 List<Integer> idsToDelete = new ArrayList<Integer>();
						 for (int i = 0; i < PicturesFragment.this.selectedPictures.size(); i++) {
							idsToDelete.add(PicturesFragment.this.selectedPictures.get(i).getWpId());
						}
						// List.toString gives the ids as text, e.g. ids 12 and 15 become "[12,
						// 15]".
						params.put("activity_ids", idsToDelete.toString());

						ApiCaller apiCaller = new ApiCaller(new JsonResponseCallback() {
							@Override
							public void onResponse(JSONObject response) {
								try {
									String status = response.getString("status");
										// On success the deleted pictures leave the list,
										// selection mode ends, and the filter button and count
										// title come back.
										if (status.equals("ok")) {
										  for (int i = 0; i < PicturesFragment.this.selectedPictures.size(); i++) {
											int position = PicturesFragment.this.pictures.indexOf(PicturesFragment.this.selectedPictures.get(i));

											View view = gridView.getChildAt(position);

											if (view != null) {
											  View selectedIndicator = view.findViewById(R.id.grid_item_selected_indicator);
												if (selectedIndicator != null) {
												  selectedIndicator.setVisibility(View.GONE);
												}
                      }
                    }
										PicturesFragment.this.pictures.removeAll(PicturesFragment.this.selectedPictures);

										PicturesFragment.this.selectedPictures.clear();
										PicturesFragment.this.selectionMode = false;

 									  PicturesFragment.this.trashButton.hide();
										PicturesFragment.this.filterButton.show();
										((SideMenuActivity) getActivity()).titleView.setText(PicturesFragment.this.activitiesText);

										PicturesFragment.this.adapter.notifyDataSetChanged();
									} else {
										if (response.getString("error").equals("Authentication failed, code 67")) {
											Intent loginIntent = new Intent(PicturesFragment.this.activity, LoginActivity.class);
											loginIntent.putExtra("reason", "api");
											startActivity(loginIntent);
										} else if (response.getString("error").equals("http_401")) {
                      PicturesFragment.this.showLoader(false);

											LoginActivity.showAuthDialog(PicturesFragment.this.activity, new JsonResponseCallback() {
												@Override
												public void onResponse(JSONObject response) {
													// After the auth dialog, the delete is sent again.
													onClick(dialog, which);
												}
									  });
                    } else {
                      // Any other error keeps the selection, so the delete can be tried again.
                      Toast.makeText(PicturesFragment.this.activity, getString(R.string.request_failed) + ": 88", Toast.LENGTH_SHORT).show();
                    }
                  }
								} catch (JSONException e) {
									Log.e("PicturesFragment", "JSONException", e);
									Toast.makeText(PicturesFragment.this.activity, getString(R.string.request_failed) + ": 88", Toast.LENGTH_SHORT).show();
								}
              }
            }, PicturesFragment.this.activity);
						apiCaller.params = params;
						apiCaller.params.put("version", "1");
						apiCaller.addPreferenceParams(PicturesFragment.this.activity);
						apiCaller.setEndpoint("delete_pictures/");
						apiCaller.execute("");
          }
				});
				// Cancel only closes the dialog; the selection stays.
				builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
				builder.show();
      }
    });

    // One loader dialog is built here and reused by showLoader; it must exist before loadPictures
    // below calls showLoader(true).
    AlertDialog.Builder builder = new AlertDialog.Builder(this.activity, R.style.LoaderDialog);
    builder.setView(this.activity.getLayoutInflater().inflate(R.layout.loader, null));
    this.loaderDialog = builder.create();

    this.gridView = (GridView)rootView.findViewById(R.id.grid_activities);
    // The adapter shares pictures and selectedPictures with this fragment; gridView and adapter
    // must be set before the first reply arrives, as the handler redraws them.
    this.adapter = new PicturesAdapter(this.activity, this.pictures, this.selectedPictures, this);
    this.adapter.setColumns(this.columns);
    this.gridView.setNumColumns(this.columns);
    this.gridView.setAdapter(this.adapter);

    this.swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
    this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            Log.e("PicturesFragment", "onRefresh called from SwipeRefreshLayout");
            // The swipe spinner stops at once; the loader dialog shows progress during the reload.
            PicturesFragment.this.swipeRefresh.setRefreshing(false);

						PicturesFragment.this.onSearchChanged();
        }
    });

    // Starts from an empty list, an empty Picture table and an idle loadState, so the first
    // request carries no paging bounds.
    this.pictures.clear();
    SugarRecord.deleteAll(Picture.class);
    this.loadState = "";
    this.loadPictures();

    // Colours the filter bar for the device filter taken from the intent.
    if (deviceId > 0) {
      updateFilterButtons();
    }

    this.gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The last item is on screen, e.g. first 18 plus 12 visible equals 30 total, so the next
        // page is requested; loadState turns repeats into no-ops. The size check skips this while
        // one or no pictures are loaded.
        if (firstVisibleItem + visibleItemCount == totalItemCount) {
          if (PicturesFragment.this.pictures.size() > 1) {
            PicturesFragment.this.loadPictures();
          }
        }

				// Any scroll also collapses the filter bar and device list, and shows the filter
				// button again unless a selection is active.
				PicturesFragment.this.bottomNavigation.setVisibility(View.GONE);

				if (PicturesFragment.this.selectedPictures.size() == 0) {
				  PicturesFragment.this.filterButton.show();
        }

        PicturesFragment.this.deviceList.setVisibility(View.GONE);
      }
    });

    return rootView;
  }

  @Override
  public void onDestroyView() {
    Log.e("PicturesFragment", "onDestroyView");
  	super.onDestroyView();

    // Dismissed so the dialog window does not outlive the view it was built for.
    this.loaderDialog.dismiss();

    // Release the adapter's references
    PicturesAdapter adapter = this.adapter;
    // picasso is used here before it is set to null below, so this call must stay first.
    adapter.picasso.cancelTag(PicturesFragment.class);
    // Only a Picasso instance other than the shared one from Picasso.with is shut down, as Picasso
    // does not allow shutting down that singleton.
    if (adapter.picasso != Picasso.with(this.activity)) {
      adapter.picasso.shutdown();
    }
    DevicesSearchAdapter devicesAdapter = (DevicesSearchAdapter) this.deviceList.getAdapter();
    if (devicesAdapter.picasso != Picasso.with(this.activity)) {
      devicesAdapter.picasso.shutdown();
    }
    // After this the adapter no longer holds the listener, the context or Picasso.
    adapter.listener = null;
    adapter.context = null;
    adapter.picasso = null;
    Log.e("PicturesAdapter", "clean");
  }

  @Override
  public void onResume() {
    Log.e("PicturesFragment", "onResume");

    super.onResume();

    if (this.activity != null) {
      DisplayMetrics displaymetrics = new DisplayMetrics();
			this.activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

      Boolean somethingChanged = false;

      for (int i = 0; i < this.pictures.size(); i++) {
        Picture oldPicture = this.pictures.get(i);

        // Looks up by the table id, not by wpid.
        Picture newPicture = SugarRecord.findById(Picture.class, oldPicture.getId());

        if (newPicture == null) {
          // i-- keeps the loop on the element that moved into slot i: removing index 2 of 5 shifts
          // the old index 3 to 2, which is checked next.
          this.pictures.remove(i);
          i--;
          somethingChanged = true;
        } else if (newPicture.getIsNew() != oldPicture.getIsNew()) {
          this.pictures.set(i, newPicture);
          somethingChanged = true;
        }
      }

			if (somethingChanged) {
        this.gridView.invalidateViews();
        this.gridView.invalidate();
        this.adapter.notifyDataSetChanged();

        this.gridView.setAdapter(this.adapter);
      }
    }
  }

  /**
   * Offers only the size not in use: with one column the small pictures action is visible, with
   * three the big one.
   */
  public void updateOptionsMenu(Menu menu) {
    // Hide the menu item of the picture size that is selected
    Log.e("PicturesFragment", "onCreateOptionsMenu:" + this.columns + ":");
    if (this.columns == 1) {
      menu.findItem(R.id.action_small_pictures).setVisible(true);
      menu.findItem(R.id.action_big_pictures).setVisible(false);
    } else {
      menu.findItem(R.id.action_small_pictures).setVisible(false);
      menu.findItem(R.id.action_big_pictures).setVisible(true);
    }
  }

  /**
   * Turns on selection mode, then adds or removes the picture with this wpid, the last match
   * winning; an unknown id returns with selection mode already on and the up arrow shown.
   */
  public void toggleSelection(Integer pictureId, View view) {
    actionBar.setDisplayHomeAsUpEnabled(true);

    this.selectionMode = true;

    Picture pictureClicked = null;
    for (int i = 0; i < this.pictures.size(); i++) {
      if (this.pictures.get(i).getWpId().equals(pictureId)) {
        pictureClicked = this.pictures.get(i);
      }
    }
    if (pictureClicked == null) {
      return;
    }

    int prevSelectedPictureCount = this.selectedPictures.size();

    // view must be the picture's grid item, whose selection indicator is shown or hidden here.
    View selectedIndicator = view.findViewById(R.id.grid_item_selected_indicator);
    if (this.selectedPictures.contains(pictureClicked)) {
      this.selectedPictures.remove(pictureClicked);
      selectedIndicator.setVisibility(View.GONE);
    } else {
      this.selectedPictures.add(pictureClicked);
      selectedIndicator.setVisibility(View.VISIBLE);
    }

    // When the count changed, the last deselection ends selection mode and restores the filter
    // button and title; otherwise the trash button replaces the filter button and the title shows
    // the plural selected count.
    if (prevSelectedPictureCount != this.selectedPictures.size()) {
      Log.e("PicturesFragment", "show/hide");
      if (this.selectedPictures.size() == 0) {
        this.selectionMode = false;
        this.trashButton.hide();
        this.filterButton.show();

				((SideMenuActivity) getActivity()).titleView.setText(this.activitiesText);
      } else {
        this.trashButton.show();
        this.filterButton.hide();

				String selected = getResources().getQuantityString(R.plurals.selected, this.selectedPictures.size(), this.selectedPictures.size());
				((SideMenuActivity) getActivity()).titleView.setText(selected);
      }
    }
  }

  /**
   * Older attach callback; it sets the same activity field as the Context overload.
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    this.activity = activity;
  }

  /**
   * Restarts loading for the current filters: clears the list, the selection and the Picture table
   * and sets loadState idle, so loadPictures requests the first page without paging bounds.
   */
  public final void onSearchChanged() {
    Log.e("PicturesFragment", "searchChanged()");

    if (!isAdded()) {
      // Context is gone
      return;
    }

    this.pictures.clear();
    this.adapter.notifyDataSetChanged();
    this.selectedPictures.clear();
    this.selectionMode = false;
    this.loadState = "";
    this.trashButton.hide();

    if (this.hasActiveFilters()) {
      this.actionBar.setDisplayHomeAsUpEnabled(true);
    } else {
      this.actionBar.setDisplayHomeAsUpEnabled(false);
    }

    // Truncate saved pictures DB
    SugarRecord.deleteAll(Picture.class);

    this.loadPictures();

    this.updateFilterButtons();
  }

  /**
   * Replaces the filter list with the given one; if that leaves no filter at all, favouritesOnly
   * is set and the back action runs instead of a reload.
   */
  public void setDeviceFilter(List<Integer> deviceIds) {
    this.deviceIds = deviceIds;

		if (!this.hasActiveFilters()) {
			this.favouritesOnly = true;
			getActivity().onBackPressed();
    } else {
			this.onSearchChanged();
    }
  }

  public final void updateFilterButtons() {
    // getResources needs the fragment attached.
    if (!this.isAdded()) {
      return;
    }

    Button deviceFilterButton = (Button)this.rootView.findViewById(R.id.button_device);
    Button calendarButton = (Button)this.rootView.findViewById(R.id.button_calendar);
    Button closeFilterButton = (Button)this.rootView.findViewById(R.id.button_close);

    // With no filter everything, including the floating filter button, uses inactive colours;
    // otherwise the bar turns active and each button is coloured by its own filter, while the
    // close button keeps the inactive text colour.
    if (!this.hasActiveFilters()) {
      this.filterButtons.setBackgroundColor(this.getResources().getColor(R.color.inactive_filter));

      deviceFilterButton.setTextColor(this.getResources().getColor(R.color.inactive_filter_text));
      calendarButton.setTextColor(this.getResources().getColor(R.color.inactive_filter_text));
      closeFilterButton.setTextColor(this.getResources().getColor(R.color.inactive_filter_text));
      this.favouriteToggle.setTextColor(this.getResources().getColor(R.color.inactive_filter_text));

      this.filterButton.setBackgroundTintList(ColorStateList.valueOf(this.getResources().getColor(R.color.inactive_filter)));
      this.filterButton.setColorFilter(ContextCompat.getColor(this.activity, R.color.inactive_filter_text), android.graphics.PorterDuff.Mode.SRC_IN);
    } else {
      this.filterButtons.setBackgroundColor(this.getResources().getColor(R.color.active_filter));

      if (this.deviceIds.size() == 0) {
        deviceFilterButton.setTextColor(this.getResources().getColor(R.color.inactive_filter_text));
      } else {
        deviceFilterButton.setTextColor(this.getResources().getColor(R.color.active_filter_text));
      }
      if (this.searchFrom.equals("")) {
        calendarButton.setTextColor(this.getResources().getColor(R.color.inactive_filter_text));
      } else {
        calendarButton.setTextColor(this.getResources().getColor(R.color.active_filter_text));
      }
      if (!this.favouritesOnly) {
        this.favouriteToggle.setTextColor(this.getResources().getColor(R.color.inactive_filter_text));
      } else {
        this.favouriteToggle.setTextColor(this.getResources().getColor(R.color.active_filter_text));
      }

      closeFilterButton.setTextColor(this.getResources().getColor(R.color.inactive_filter_text));

      this.filterButton.setBackgroundTintList(ColorStateList.valueOf(this.getResources().getColor(R.color.active_filter)));
      this.filterButton.setColorFilter(ContextCompat.getColor(this.activity, R.color.active_filter_text), android.graphics.PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Stores the choice in show_big_pics with apply, which writes in the background, then rebuilds
   * the grid with 1 or 3 columns; e.g. 1080 px wide gives 1080 px or 360 px per column.
   */
  public final void setBigPictures(Boolean big) {
    if (!this.isAdded()) {
      // No context
      return;
    }

    SharedPreferences.Editor editor = this.prefs.edit();

		if (big) {
      this.columns = 1;
    	editor.putBoolean("show_big_pics", true);
    } else {
      this.columns = 3;
      editor.putBoolean("show_big_pics", false);
    }
    editor.apply();

    if (this.activity == null) {
      return;
    }

		DisplayMetrics displaymetrics = new DisplayMetrics();
		this.activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		this.gridView.setNumColumns(this.columns);
		this.gridView.setColumnWidth(displaymetrics.widthPixels / this.columns);

		this.adapter.setColumns(this.columns);

		this.gridView.invalidateViews();
		this.gridView.invalidate();
		this.adapter.notifyDataSetChanged();

		this.gridView.setAdapter(this.adapter);
  }

  /**
   * In selection mode a tap toggles the picture; otherwise it opens PictureActivity with the
   * picture's wpid, the current whereClause and the sort order.
   */
  public void onPictureClicked(Integer pictureId, View view) {
    Log.e("PicturesFragment", "itemClicked()");
    if (this.selectionMode) {
      this.toggleSelection(pictureId, view);
    } else {
			this.bottomNavigation.setVisibility(View.GONE);
			this.deviceList.setVisibility(View.GONE);

      Intent pictureIntent = new Intent(this.activity, PictureActivity.class);
      pictureIntent.putExtra("picture_wp_id", pictureId);
	    pictureIntent.putExtra("where", this.whereClause);
      pictureIntent.putExtra("newFirst", this.newestFirst);
      pictureIntent.putExtra("load", "true");
      pictureIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(pictureIntent);
    }
  }

  /**
   * Returns true for the sort, mark-seen and size actions it handles, false otherwise. The sort
   * actions swap which icon is visible and reload through onSearchChanged.
   */
  public boolean handleMenuItem(MenuItem item, Menu menu) {
    switch (item.getItemId()) {
      case R.id.action_new_first:
        // Show the other icon
        menu.findItem(R.id.action_old_first).setVisible(true);
        // Hide the action item.
        item.setVisible(false);
        this.newestFirst = true;
        this.onSearchChanged();
        return true;
      case R.id.action_old_first:
        // Show the other icon
        menu.findItem(R.id.action_new_first).setVisible(true);
        // Hide the action item.
        item.setVisible(false);
        this.newestFirst = false;
        this.onSearchChanged();
        return true;
      case R.id.action_mark_all_seen:
        this.markAllSeen();
        return true;
      case R.id.action_small_pictures:
	      menu.findItem(R.id.action_big_pictures).setVisible(true);
	      // Hide the action item.
	      item.setVisible(false);
	      this.setBigPictures(false);
	      return true;
      case R.id.action_big_pictures:
        // Show the other icon
        menu.findItem(R.id.action_small_pictures).setVisible(true);
        // Hide the action item.
        item.setVisible(false);
				this.setBigPictures(true);
        return true;
      default:
        return false;
    }
  }

  /**
   * hide keeps the dialog for the next load; onDestroyView dismisses it.
   */
  public void showLoader(Boolean show) {
    Log.e("PicturesFragment", "loading");

    if (show) {
      this.loaderDialog.show();
    } else {
      this.loaderDialog.hide();
    }
  }

  /**
   * Resets every filter and reloads. deviceIds is cleared in place, so any other holder of the
   * same list object sees it empty too.
   */
  public void clearSearch() {
    Log.e("PicturesFragment", "cleanSearch()");
    this.searchDate = "";
    this.searchFrom = "";
    this.searchTo = "";
    this.deviceIds.clear();
    this.favouritesOnly = false;
    this.onSearchChanged();
  }

}
