/*
 * Runs the app's main drawer screen: a toolbar, a navigation drawer and a content frame.
 * showFragment puts the pictures, user info or settings fragment into that frame, while the
 * devices item starts a sync instead. Drawer selections, back presses and the toolbar's navigation
 * button all pass through showFragment, onBackPressed and toggleDrawerOrBack. These keep the
 * checked drawer item, the up arrow, the options menu and the badge colours in step with the
 * fragment now shown. One PicturesFragment is kept in activitiesFragment and receives menu
 * handling and selection clearing. onCreateOptionsMenu also shows the stored username and loads
 * the profile picture through a cached HTTP client that retries with basic auth, and a static
 * helper schedules a repeating alarm from a stored time-lapse setting.
 */
package com.bradenia.android;

import android.app.AlarmManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.crashlytics.android.Crashlytics;

import app.devices.DevicesFragment;
import app.devices.ApiKeyInterceptor;
import app.devices.ConnectionSettings;
import app.devices.PicturesFragment;
import app.devices.SettingsFragment;
import app.devices.UserInfoFragment;

import com.jakewharton.picasso.OkHttp3Downloader;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import com.google.android.material.navigation.NavigationView;
import com.bradenia.android.models.Picture;

import io.fabric.sdk.android.Fabric;
import me.leolin.shortcutbadger.ShortcutBadger;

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
import java.util.concurrent.TimeUnit;

public class SideMenuActivity extends AppCompatActivity
		implements NavigationView.OnNavigationItemSelectedListener {

	private static final String TAG = "SideMenuActivity";

	/**
	 * Taken from getFragmentManager in onCreate before the first showFragment call, which needs it
	 * to build transactions.
	 */
	public FragmentManager fragmentManager;


	public static SparseIntArray notificationCounts = new SparseIntArray();

	public ActionBar actionBar;

	public ActionBarDrawerToggle drawerToggle;
	public Menu optionsMenu;
	/**
	 * The id last passed to showFragment, or null before the first call. onCreate always calls
	 * showFragment, so it is set by the time the options menu is built.
	 */
	public Integer selectedNavItemId;
	public TextView titleView;
	/**
	 * The single PicturesFragment reused for every visit to the activities item. It is created on
	 * the first visit, and later visits clear its search instead of making a new one.
	 */
	public PicturesFragment activitiesFragment = null;
	/** The profile picture's loader from the last menu build; shut down when replaced or destroyed. */
	public Picasso profileLoader;
	public Toolbar toolbar;
	public DrawerLayout drawerLayout;

	/**
	 * On the pictures screen, an active filter or selection is cleared through onBackPressed
	 * first. Only when there is neither does the button open or close the drawer. On any other
	 * screen it acts as back.
	 */
	public static void toggleDrawerOrBack(SideMenuActivity activity) {

		FragmentManager fragmentManager = activity.fragmentManager;
		Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
		if (fragment instanceof PicturesFragment) {
			PicturesFragment activitiesFragment = activity.activitiesFragment;
			if (activitiesFragment != null) {
				List<Picture> selectedList = activitiesFragment.selectedPictures;
				// A null selection list counts as zero selected, so the check never dereferences
				// null here.
				int numSelected = selectedList != null ? selectedList.size() : 0;
				if (activity.activitiesFragment.hasActiveFilters() || numSelected > 0) {
					activity.onBackPressed();
					return;
				}
			}
			DrawerLayout drawerLayout = activity.drawerLayout;
			if (drawerLayout.isDrawerOpen(Gravity.START)) {
				drawerLayout.closeDrawer(Gravity.START);
			} else {
				drawerLayout.openDrawer(Gravity.START);
			}
		} else {
			activity.onBackPressed();
		}
	}

	/**
	 * A null view or textView falls back to the activity's own badge views. If either is still
	 * missing, nothing changes. A count of zero or less hides both badges and blanks the toolbar
	 * text.
	 */
	public void updateBadge(Integer count, View view, TextView textView) {

		Log.e(TAG, "count:" + count);
		View badgeHolder = view != null ? view : findViewById(R.id.side_menu_badge_holder);
		TextView toolbarBadge = textView != null ? textView : (TextView) findViewById(R.id.toolbar_badge);

		if (toolbarBadge != null && badgeHolder != null) {
			if (count > 0) {
				badgeHolder.setVisibility(View.VISIBLE);

				// 24dp in pixels, truncated by the int cast. For example, at density 2.0 this is
				// 48px.
				int smallBadge = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
				Toolbar.LayoutParams toolBarBadgeParams = new Toolbar.LayoutParams(smallBadge, smallBadge);
				toolBarBadgeParams.gravity = Gravity.END;
				// The toolbar badge sits flush at the end on the activities screen and 16dp in
				// from the end elsewhere. onNavigationItemSelected applies the same rule, so the two places must agree.
				if (selectedNavItemId == R.id.nav_activities) {
					toolBarBadgeParams.setMargins(0, 0, 0, 0);
				} else {
					int margin = (int ) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
					toolBarBadgeParams.setMargins(0, 0, margin, 0);
				}
				toolbarBadge.setLayoutParams(toolBarBadgeParams);
				toolbarBadge.setVisibility(View.VISIBLE);

				// The side menu badge grows with the number, the toolbar badge stops at "99+"
				String textToShow = Integer.toString(count);
				String counterTextAfter;
				int circleSizeInDp = 24;
				// Worked cases: 150 gives a 32dp side circle showing "150" and a toolbar "99+".
				// 1500 gives a 36dp circle showing "999+" and a toolbar "99+". 42 keeps 24dp and
				// shows "42" in both.
				if (count > 99) {
					circleSizeInDp = 32;
					counterTextAfter = "99+";
				} else {
					counterTextAfter = textToShow;
				}
				if (count > 999) {
					circleSizeInDp = 36;
					textToShow = "999+";
				}
				TextView activitiesBadge = badgeHolder.findViewById(R.id.side_menu_activities_badge);
				int sizeInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, circleSizeInDp, getResources().getDisplayMetrics());
				activitiesBadge.setWidth(sizeInPx);
				activitiesBadge.setHeight(sizeInPx);
				activitiesBadge.setText(textToShow);
				toolbarBadge.setText(counterTextAfter);
			} else {
				badgeHolder.setVisibility(View.GONE);
				toolbarBadge.setVisibility(View.GONE);
				toolbarBadge.setText("");
			}
		}
	}

	/**
	 * The activities badge row is coloured active only while the activities screen is selected.
	 * Every caller passes true just for that case.
	 */
	public final void setBadgeBackground(View badgeHolder, Boolean selected) {

		if (badgeHolder != null) {
			if (!selected) {
				badgeHolder.setBackgroundColor(getResources().getColor(R.color.side_menu_bg_inactive));
			} else {
				badgeHolder.setBackgroundColor(getResources().getColor(R.color.side_menu_bg_active));
			}
		}
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// Drawer selections always go on the back stack, so back returns to the previous screen.
		// onCreate passes false for the initial screen.
		showFragment(item.getItemId(), true);

		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawer.closeDrawer(Gravity.START);

		View badgeHolder = findViewById(R.id.side_menu_badge_holder);
		if (badgeHolder != null) {
			if (item.getItemId() == R.id.nav_activities) {
				setBadgeBackground(badgeHolder, true);
			} else {
				setBadgeBackground(badgeHolder, false);
			}
		}

		/* Move badge */
		Log.e(TAG, "onNavigationItemSelected()");
		TextView toolbarBadge = findViewById(R.id.toolbar_badge);
		int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
		Toolbar.LayoutParams toolBarBadgeParams = new Toolbar.LayoutParams(size, size);
		toolBarBadgeParams.gravity = Gravity.END;
		// Same margin rule as updateBadge: flush at the end for activities and 16dp in from the
		// end otherwise.
		if (item.getItemId() == R.id.nav_activities) {
			toolBarBadgeParams.setMargins(0, 0, 0, 0);
		} else {
			int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
			toolBarBadgeParams.setMargins(0, 0, margin, 0);
		}
		toolbarBadge.setLayoutParams(toolBarBadgeParams);

		return true;
	}

	@Override
	public void onBackPressed() {

		Log.e(TAG, "onBackPressed 158");

		// An open drawer takes the back press on its own, and nothing else runs.
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (drawer.isDrawerOpen(Gravity.START)) {
			drawer.closeDrawer(Gravity.START);
			return;
		}

		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

		Fragment currentFragment = fragmentManager.findFragmentById(R.id.content_frame);
		// On the pictures screen, back undoes one step at a time: first the selection, then the
		// filters. Only when neither is active does it close this activity and the ones below it
		// in the task, reporting RESULT_CANCELED.
		if (currentFragment instanceof PicturesFragment) {
			if (activitiesFragment.selectedPictures.size() > 0) {
				// Leave selection mode
				activitiesFragment.selectedPictures.clear();
				// The grid and adapter are refreshed so selection marks disappear from cells that
				// are already drawn.
				activitiesFragment.gridView.invalidateViews();
				activitiesFragment.gridView.invalidate();
				activitiesFragment.adapter.notifyDataSetChanged();
				activitiesFragment.selectionMode = false;
				activitiesFragment.trashButton.hide();
				activitiesFragment.filterButton.show();
				((SideMenuActivity) activitiesFragment.getActivity()).titleView.setText(activitiesFragment.activitiesText);
				actionBar.setDisplayHomeAsUpEnabled(false);
				drawerToggle.syncState();
				return;
			} else if (activitiesFragment.hasActiveFilters()) {
				activitiesFragment.clearSearch();
				actionBar.setDisplayHomeAsUpEnabled(false);
				drawerToggle.syncState();
				return;
			} else {
				this.setResult(RESULT_CANCELED);
				finishAffinity();
			}
		}

		super.onBackPressed();

		// The base handler may pop the back stack, so the fragment in the frame is looked up again
		// before the UI is synced to it.
		currentFragment = fragmentManager.findFragmentById(R.id.content_frame);
		if (fragmentManager.getBackStackEntryCount() > 0) {
			if (currentFragment instanceof PicturesFragment) {
				activitiesFragment.clearSearch();
				// The menu indexes assume the drawer order activities, devices, user info,
				// settings. Reordering the menu resource would check the wrong item.
				navigationView.getMenu().getItem(0).setChecked(true);
				actionBar.setDisplayHomeAsUpEnabled(false);
			} else if (currentFragment instanceof DevicesFragment) {
				navigationView.getMenu().getItem(1).setChecked(true);
				actionBar.setDisplayHomeAsUpEnabled(true);
			} else if (currentFragment instanceof UserInfoFragment) {
				navigationView.getMenu().getItem(2).setChecked(true);
				actionBar.setDisplayHomeAsUpEnabled(true);
			} else if (currentFragment instanceof SettingsFragment) {
				navigationView.getMenu().getItem(3).setChecked(true);
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		} else {
			navigationView.getMenu().getItem(0).setChecked(true);
			if (activitiesFragment.hasActiveFilters()) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			} else {
				actionBar.setDisplayHomeAsUpEnabled(false);
				drawerToggle.syncState();
			}
		}

		View badgeHolder = findViewById(R.id.side_menu_badge_holder);
		// The menu is cleared and refilled here rather than invalidated, so only the pictures
		// screen gets activities_menu items. optionsMenu must already be set by
		// onCreateOptionsMenu.
		optionsMenu.clear();
		if (currentFragment instanceof PicturesFragment) {
			getMenuInflater().inflate(R.menu.activities_menu, optionsMenu);
			setBadgeBackground(badgeHolder, true);
			activitiesFragment.updateOptionsMenu(optionsMenu);
		} else {
			setBadgeBackground(badgeHolder, false);
		}
		// Replaces the listener that ActionBarDrawerToggle put on the toolbar, so the navigation
		// button goes through toggleDrawerOrBack. onCreate and onCreateOptionsMenu install the
		// same listener.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleDrawerOrBack(SideMenuActivity.this);
			}
		});

		Log.e(TAG, "back press done");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		try {
			TimeUnit.SECONDS.sleep(2);
		} catch(InterruptedException e) {
			// Restores the interrupt flag that sleep cleared, so code later on this thread can
			// still see the interruption.
			Thread.currentThread().interrupt();
		}

		// The theme is set before super.onCreate and setContentView so the views are inflated with
		// it.
		setTheme(R.style.SideMenuTheme);
		super.onCreate(savedInstanceState);

		Fabric.with(this, new Crashlytics());
		Log.e(TAG, "onCreate()");

		fragmentManager = getFragmentManager();
		setContentView(R.layout.activity_side_menu);

		toolbar = findViewById(R.id.toolbar);
		titleView = toolbar.findViewById(R.id.sense_title);
		setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(false);
		}

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawerLayout.addDrawerListener(drawerToggle);
		// Syncs the toggle's icon with the drawer's current open or closed state.
		drawerToggle.syncState();

		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);

		Bundle b = getIntent().getExtras();
		// getInt returns 0 for a missing key, so the test covers both a missing extra and a zero
		// value. With the extra present, the method returns early. It then skips the badge reset,
		// the navigation listener and the Crashlytics identifier below.
		if (b != null && b.getInt("fragment_nav_item") > 0) {
			int navigateFragment = b.getInt("fragment_nav_item");
			if (navigateFragment == R.id.nav_activities)
				navigationView.getMenu().getItem(0).setChecked(true);
			else if (navigateFragment == R.id.nav_devices)
				navigationView.getMenu().getItem(1).setChecked(true);
			showFragment(navigateFragment, false);
			return;
		}

		navigationView.getMenu().getItem(0).setChecked(true);
		showFragment(R.id.nav_activities, false);
		// A count of zero clears the badge on the launcher icon.
		ShortcutBadger.applyCount(this, 0);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleDrawerOrBack(SideMenuActivity.this);
			}
		});

		// Both this method and onCreateOptionsMenu read the username from the same "trailCam"
		// preferences. An empty value is treated there as not logged in.
		SharedPreferences sharedPreferences = getSharedPreferences("trailCam", Context.MODE_PRIVATE);
		String username = sharedPreferences.getString("username", "");

		/* Crashlytics user identifier */
		// The identifier is trimmed and cut to at most 1024 characters. An empty username
		// stays an empty string.
		Crashlytics.setUserIdentifier(username);
		/* End Crashlytics */
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		optionsMenu = menu;

		View badgeHolder = findViewById(R.id.side_menu_badge_holder);
		// showFragment has already stored an id in onCreate, so this is the normal path. The else
		// branch only paints an inactive background.
		if (selectedNavItemId > 0) {
			if (selectedNavItemId == R.id.nav_activities) {
				getMenuInflater().inflate(R.menu.activities_menu, menu);
				setBadgeBackground(badgeHolder, true);
			} else {
				setBadgeBackground(badgeHolder, false);
			}
		} else if (badgeHolder != null) {
			badgeHolder.setBackgroundColor(getResources().getColor(R.color.side_menu_bg_inactive));
			setBadgeBackground(badgeHolder, false);
		}
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleDrawerOrBack(SideMenuActivity.this);
			}
		});

		final SharedPreferences sharedPreferences = getSharedPreferences("trailCam", Context.MODE_PRIVATE);
		String username = sharedPreferences.getString("username", "");
		// With no stored username, the login screen is started and the menu is returned without
		// activities items or a profile.
		if (username.equals("")) {
			Intent in = new Intent(this, LoginActivity.class);
			startActivity(in);
			return true;
		} else {
			//restore user info
			TextView profileName = (TextView) findViewById(R.id.profile_name);
			if (profileName != null) {
				profileName.setText(username);
			}

			String url = sharedPreferences.getString("profile_pic", "");
			if (!url.equals("")) {

				final HashMap<String, String> authHeaders = ConnectionSettings.read(this);
				// 20 * 1024 * 1024 = 20971520 bytes of response cache, kept in the app cache
				// directory under "http-cache".
				int cacheSize = 20 * 1024 * 1024;
				Cache cache = new Cache(new File(getCacheDir(), "http-cache"), cacheSize);
				OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
				clientBuilder.addInterceptor(new ApiKeyInterceptor(this));
				clientBuilder.authenticator(
					new Authenticator() {
						@Override
						public Request authenticate(Route route, Response response) {
							String username = authHeaders.get("auth_user");
							String password = authHeaders.get("auth_pw");
							String authorizationToken = Credentials.basic(username, password);

							Request.Builder authRequestBuilder =
									response.request().newBuilder();
							authRequestBuilder.header("Authorization", authorizationToken);
							return authRequestBuilder.build();
						}
					}
				);
				clientBuilder.cache(cache);
				OkHttpClient okHttpClient = clientBuilder.build();

				Picasso.Builder builder = new Picasso.Builder(this);
				builder.downloader(new OkHttp3Downloader(okHttpClient));
				// The previous loader is shut down unless it is the Picasso singleton, because
				// Picasso refuses to shut down its singleton. On the first build, profileLoader is
				// null and with() is not reached.
				if (profileLoader != null && profileLoader != Picasso.with(this)) {
					profileLoader.shutdown();
				}
				Picasso picasso = builder.build();
				profileLoader = picasso;
				try {
					// Only the first loader built becomes the singleton. Later calls throw
					// IllegalStateException, which is ignored, and keep their loader private.
					Picasso.setSingletonInstance(picasso);
				} catch (IllegalStateException e) {
					//Already set
				}

				ImageView profilePicture = (ImageView) findViewById(R.id.profile_picture);
				if (profilePicture != null) {
					/* Instantiate component for picture transformation */
					RoundedTransformationBuilder transformInfo = new RoundedTransformationBuilder();
					transformInfo.cornerRadiusDp(30);
					transformInfo.oval(false);
					Transformation transformation = transformInfo.build();

					RequestCreator requestCreator = picasso.load(url);
					// RGB_565 stores 2 bytes per pixel with no alpha. fit() scales the image to
					// the ImageView's size, and the loader drawable shows until the download
					// finishes.
					requestCreator.config(Bitmap.Config.RGB_565);
					requestCreator.noFade();
					requestCreator.fit();
					requestCreator.transform(transformation);
					requestCreator.placeholder(R.drawable.loader);
					requestCreator.into(profilePicture, null);
				}
			}

			// Reselect the activities item when started with a navigation extra.
			Bundle b = getIntent().getExtras();
			if (b != null && b.getInt("fragment_nav_item") > 0) {
				// The view under that id is the drawer row, not a MenuItem: nothing to reselect then,
				// onCreate has checked the item already.
				View navItemView = findViewById(R.id.nav_activities);
				final MenuItem menuItem = navItemView instanceof MenuItem ? (MenuItem) navItemView : null;
				if (menuItem != null) {
					onNavigationItemSelected(menuItem);
				}
			}
		}

		// Lets the pictures fragment adjust the items just inflated from activities_menu.
		if (selectedNavItemId == R.id.nav_activities) {
			activitiesFragment.updateOptionsMenu(optionsMenu);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Fragment currentFragment = fragmentManager.findFragmentById(R.id.content_frame);
		if (currentFragment instanceof PicturesFragment) {
			// On the pictures screen, every menu item, including the toolbar items, is handled by
			// the fragment and its result is returned as is.
			return activitiesFragment.handleMenuItem(item, optionsMenu);
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume() {

		Log.e(TAG, "onResume");

		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Same rule as in onCreateOptionsMenu: only a loader that is not the singleton is shut
		// down.
		if (profileLoader != null && profileLoader != Picasso.with(this)) {
			profileLoader.shutdown();
		}
	}

	public final void showFragment(int navItemId, boolean addToBackStack) {

		// Asks for the options menu to be rebuilt. The rebuild runs after this call, so
		// onCreateOptionsMenu sees the selectedNavItemId set below.
		this.invalidateOptionsMenu();

		FragmentTransaction ft = null;
		selectedNavItemId = navItemId;

		if (navItemId == R.id.nav_activities) {
			if (activitiesFragment == null) {
				activitiesFragment = new PicturesFragment();
			} else {
				// A returning visit resets search, the checked item and the up arrow, so the
				// activities screen always opens unfiltered.
				activitiesFragment.clearSearch();
				NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
				navigationView.getMenu().getItem(0).setChecked(true);
				actionBar.setDisplayHomeAsUpEnabled(false);
				drawerToggle.syncState();
			}

			ft = fragmentManager.beginTransaction()
					.replace(R.id.content_frame, activitiesFragment);
		} else if (navItemId == R.id.nav_devices) {
			// Force a sync through PollService while a loader dialog is shown.
			ContentValues values = new ContentValues();
			values.put("force_sync", true);
			SharedPreferences sharedPreferences = getSharedPreferences("trailCam", Context.MODE_PRIVATE);
			Intent loginIntent = new Intent(this, LoginActivity.class);
			loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Intent nextIntent = new Intent(this, SideMenuActivity.class);
			nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			nextIntent.putExtra("fragment_nav_item", R.id.nav_devices);
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.LoaderDialog);
			dialogBuilder.setView(getLayoutInflater().inflate(R.layout.loader, null));
			AlertDialog overlayDialog = dialogBuilder.create();
			overlayDialog.show();

			// No transaction is made for devices, so ft stays null and nothing is committed below.
			// The loader dialog and fragment manager are handed to PollService.syncData instead.
			PollService.syncData(sharedPreferences, this, values, loginIntent, fragmentManager, overlayDialog, null);

		} else if (navItemId == R.id.nav_user_info) {
			// User info and settings get a new fragment on every visit, unlike activities.
			ft = fragmentManager.beginTransaction()
					.replace(R.id.content_frame, new UserInfoFragment());
		} else if (navItemId == R.id.nav_settings) {
			ft = fragmentManager.beginTransaction()
					.replace(R.id.content_frame, new SettingsFragment());
		}

		// An id that matches none of the branches still becomes selectedNavItemId but commits
		// nothing.
		if (ft != null) {
			if (addToBackStack) {
				ft.addToBackStack(null);
			}
			ft.commit();
		}
	}

	/**
	 * Uses request code 0 and no flags, so each call produces a matching PendingIntent.
	 * setRepeating then replaces any earlier alarm for it instead of adding a second one.
	 */
	public static void scheduleTimeLapseAlarm(Context context) {

		PendingIntent pendingIntent;
		Intent intent = new Intent(context, AlarmReceiver.class);
		pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);


		/* Schedule alarm */
		SharedPreferences sharedPreferences = context.getSharedPreferences("trailCam", Context.MODE_PRIVATE);
		int timeLapseSetting = sharedPreferences.getInt("time_lapse", 0);
		int alarmInterval;
		// The setting maps to 1, 5, 10, 15, 30 or 60 minutes. For example, setting 2 gives 600000
		// ms, which is 10 minutes. Any other stored value falls back to one minute.
		switch (timeLapseSetting) {
			case 0: alarmInterval = 60000; break;
			case 1: alarmInterval = 300000; break;
			case 2: alarmInterval = 600000; break;
			case 3: alarmInterval = 900000; break;
			case 4: alarmInterval = 1800000; break;
			case 5: alarmInterval = 3600000; break;
			default: alarmInterval = 60000;
		}
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (alarmManager != null) {
			// The first alarm is due at the current time, so it fires right away. RTC_WAKEUP wakes
			// the device for each repeat.
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), alarmInterval, pendingIntent);
		}
	}
}
