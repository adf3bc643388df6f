/*
 * Drives the side menu activity, covering its drawer, its fragment screens with their titles and
 * checked items, and its badges, against the stub server. The FragmentBack shadow makes back pop
 * the fragment back stack first, which the back-navigation tests depend on. start and runUntil
 * wait for the pictures fragment to finish paging by idling the main looper with its clock moving.
 * runUntil requires the condition to hold on two consecutive passes, so a load begun during the
 * last idle is not missed.
 */
package com.bradenia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.Picasso;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.devices.DevicesFragment;
import app.devices.PicturesFragment;
import app.devices.SettingsFragment;
import app.devices.UserInfoFragment;

/**
 * Registers FragmentBack, so every activity in these tests gets the back-stack behaviour.
 */
@Config(shadows = SideMenuTest.FragmentBack.class)
public class SideMenuTest extends AppTestBase {

    /** Robolectric's Activity.onBackPressed only finishes; Android's pops the fragment back stack first. */
    @Implements(Activity.class)
    public static class FragmentBack extends ShadowActivity {
        /**
         * The activity this shadow stands for, injected by Robolectric.
         */
        @RealObject Activity real;

        @Implementation
        protected void onBackPressed() {
            // popBackStackImmediate returns false when the platform fragment back stack is empty;
            // only then does the default back run and finish the activity.
            if (!real.getFragmentManager().popBackStackImmediate()) super.onBackPressed();
        }
    }

    /** Starts the launcher intent signed in as alice and waits until the picture pages stop loading. */
    public static SideMenuActivity start(Intent intent) {
        SideMenuActivity a = launch(SideMenuActivity.class, intent);
        // Waits for at least one picture and a loadState other than loading.
        runUntil(() -> a.activitiesFragment.pictures.size() > 0 && !a.activitiesFragment.loadState.equals("loading"));
        return a;
    }

    /**
     * Idles the main looper with the clock running (frames, animations, Picasso's batching) until
     * the condition holds after two idles in a row, so no load is left to start; ten seconds at most.
     */
    public static void runUntil(BooleanSupplier condition) {
        // held counts consecutive passes on which the condition was true and drops to 0 on any
        // false pass. For example, true, false, true, true ends after the fourth pass.
        int held = 0;
        for (long end = System.currentTimeMillis() + 10000; held < 2 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            held = condition.getAsBoolean() ? held + 1 : 0;
            try { Thread.sleep(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        // Fails unless two consecutive passes held before the ten-second deadline.
        assertTrue("timed out", held == 2);
    }

    /** Runs the drawer's slide to its end, as the frames of a real screen would. */
    static void slide(DrawerLayout drawer, boolean open) {
        // computeScroll moves the drawer's settle animation on by the clock time that has passed.
        // Open and visible must both match, so a drawer caught mid-slide counts as neither open
        // nor shut.
        runUntil(() -> { drawer.computeScroll(); return drawer.isDrawerOpen(Gravity.START) == open && drawer.isDrawerVisible(Gravity.START) == open; });
    }

    /** Presses and holds a grid cell without moving, then lifts. */
    public static void longPress(View cell) {
        // Both events share the same down time. The clock is moved on one second between them, so
        // the hold exceeds the long-press timeout at a point 10,10 inside the cell.
        long t = SystemClock.uptimeMillis();
        cell.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        cell.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** Clicks the drawer row (the row view carries the menu item's id). */
    static void clickNav(SideMenuActivity a, int itemId) {
        a.findViewById(itemId).performClick();
    }

    private static void assertScreen(SideMenuActivity a, Class<?> type, String title, int checkedIndex) {
        // Waits until the content frame holds the expected fragment type and the toolbar title
        // matches. Only then does it check that the drawer item at checkedIndex is checked.
        runUntil(() -> type.isInstance(a.getFragmentManager().findFragmentById(R.id.content_frame))
                && a.titleView.getText().toString().equals(title));
        assertTrue(((NavigationView) a.findViewById(R.id.nav_view)).getMenu().getItem(checkedIndex).isChecked());
    }

    static ImageButton navButton(SideMenuActivity a) {
        // Takes the first ImageButton among the toolbar's children as the navigation button.
        for (int i = 0; ; i++) if (a.toolbar.getChildAt(i) instanceof ImageButton) return (ImageButton) a.toolbar.getChildAt(i);
    }

    @Test
    public void drawerItemsSwapScreensAndBackRetracesThem() {
        signIn("alice");
        // A direct sync with empty values stores the profile picture preference that the menu
        // header loads.
        PollService.syncData(prefs, app, new ContentValues(), null, null, null, null);
        waitFor(() -> !prefs.getString("profile_pic", "").isEmpty());
        Picasso.with(app); // the shared loader exists, so every loader the app builds is its own
        SideMenuActivity a = start(new Intent(app, SideMenuActivity.class));
        // The pictures screen comes first: its title counts 22 activities, and drawer item 0 is
        // checked.
        assertScreen(a, PicturesFragment.class, "22 activities", 0);
        assertEquals("alice", ((TextView) a.findViewById(R.id.profile_name)).getText().toString());
        ImageView profile = a.findViewById(R.id.profile_picture);
        runUntil(() -> profile.getDrawable() instanceof BitmapDrawable);
        Picasso menuLoader = a.profileLoader;
        Picasso gridLoader = a.activitiesFragment.adapter.picasso;

        clickNav(a, R.id.nav_user_info);
        assertScreen(a, UserInfoFragment.class, "User info", 2);
        // The pictures screen's menu and grid let their loaders go.
        assertNotSame(menuLoader, a.profileLoader);
        // Both the header's loader and the grid's loader must be shut down, and the header gets a
        // new one.
        assertTrue(shutDown(menuLoader));
        assertTrue(shutDown(gridLoader));
        assertEquals("alice", ((TextView) a.findViewById(R.id.text_username)).getText().toString());
        clickNav(a, R.id.nav_settings);
        assertScreen(a, SettingsFragment.class, "Settings", 3);
        clickNav(a, R.id.nav_devices);
        assertScreen(a, DevicesFragment.class, "Devices", 1);

        // Each back pops one fragment transaction through FragmentBack, retracing devices,
        // settings, user info and pictures in reverse.
        a.onBackPressed();
        assertScreen(a, SettingsFragment.class, "Settings", 3);
        a.onBackPressed();
        assertScreen(a, UserInfoFragment.class, "User info", 2);
        a.onBackPressed();
        assertScreen(a, PicturesFragment.class, "22 activities", 0);
        // Back on the pictures screen, all 22 rows load again, and the activity stays open because
        // the stack still had entries.
        runUntil(() -> a.activitiesFragment.pictures.size() == 22);
        assertFalse(a.isFinishing());
    }

    @Test
    public void devicesSyncsBehindTheLoaderThenListsOwnDevicesWithNewCounts() {
        signIn("alice");
        // Adds a picture for device 7, the Feeder in the list below.
        server.addPicture(7, 0);
        SideMenuActivity a = start(new Intent(app, SideMenuActivity.class));
        clickNav(a, R.id.nav_devices);
        // The loading dialog shows as soon as the item is clicked and hides once the forced sync
        // has landed.
        Dialog loader = ShadowDialog.getLatestDialog();
        assertTrue(loader.isShowing());
        assertScreen(a, DevicesFragment.class, "Devices", 1);
        assertFalse(loader.isShowing());
        assertEquals("true", server.lastForm("app/sync_data").get("force_sync"));
        ListView list = a.findViewById(R.id.list_devices);
        assertEquals(3, list.getCount());
        assertEquals("Back Yard (2 new)", list.getItemAtPosition(0));
        assertEquals("Feeder (3 new)", list.getItemAtPosition(1));
        assertEquals("Gate (2 new)", list.getItemAtPosition(2));
    }

    @Test
    public void badgesFollowTheNewCountThresholds() {
        signIn("alice");
        SideMenuActivity a = start(new Intent(app, SideMenuActivity.class));
        View holder = a.findViewById(R.id.side_menu_badge_holder);
        TextView side = a.findViewById(R.id.side_menu_activities_badge);
        TextView bar = a.findViewById(R.id.toolbar_badge);
        navButton(a).performClick();
        slide(a.findViewById(R.id.drawer_layout), true);
        // Each case is {new count, drawer badge text, toolbar badge text, badge size in dp}. The
        // drawer badge caps at 999+ and the toolbar badge at 99+; for example, 150 shows 150 and
        // 99+ at 32 dp.
        Object[][] cases = {{5, "5", "5", 24}, {150, "150", "99+", 32}, {1200, "999+", "99+", 36}};
        for (Object[] c : cases) {
            a.updateBadge((Integer) c[0], null, null);
            // Idling runs the pending layout, so the badge's new size is measured before it is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, holder.getVisibility());
            assertEquals(View.VISIBLE, bar.getVisibility());
            assertEquals(c[1], side.getText().toString());
            assertEquals(c[2], bar.getText().toString());
            // Converts dp to pixels with the screen density; for example, 24 dp at density 1 is 24
            // px.
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (Integer) c[3], a.getResources().getDisplayMetrics());
            assertEquals(px, side.getWidth());
            assertEquals(px, side.getHeight());
        }
        // Zero hides both badges and empties the toolbar text, with no idle needed.
        a.updateBadge(0, null, null);
        assertEquals(View.GONE, holder.getVisibility());
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals("", bar.getText().toString());
    }

    @Test
    public void backClosesDrawerThenClearsSelectionThenFiltersThenExits() {
        signIn("alice");
        SideMenuActivity a = start(new Intent(app, SideMenuActivity.class));
        PicturesFragment f = a.activitiesFragment;
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        // Opens the drawer, closes it with the button, reopens it, and then back closes it instead
        // of leaving.
        navButton(a).performClick();
        slide(drawer, true);
        navButton(a).performClick();
        slide(drawer, false);
        navButton(a).performClick();
        slide(drawer, true);
        a.onBackPressed();
        slide(drawer, false);

        // The toolbar button acts as back while a selection is on: the drawer stays shut.
        longPress(f.gridView.getChildAt(0));
        assertEquals("1 selected", a.titleView.getText().toString());
        // With a selection on, the button clears it, the title returns to the count, and the
        // drawer stays shut.
        navButton(a).performClick();
        assertTrue(f.selectedPictures.isEmpty());
        assertEquals("22 activities", a.titleView.getText().toString());
        assertFalse(drawer.isDrawerVisible(Gravity.START));

        f.favouriteToggle.performClick();
        // The favourites filter leaves 3 pictures.
        runUntil(() -> f.pictures.size() == 3 && !f.loadState.equals("loading"));
        longPress(f.gridView.getChildAt(0));
        // The first back only clears the selection and keeps the favourites filter.
        a.onBackPressed();
        assertTrue(f.selectedPictures.isEmpty());
        assertTrue(f.favouritesOnly);
        // The next back clears the filters, and the full 22 pictures load again.
        a.onBackPressed();
        assertFalse(f.hasActiveFilters());
        runUntil(() -> f.pictures.size() == 22);
        assertFalse(a.isFinishing());
        // Only once nothing is left to undo does back finish the activity.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
