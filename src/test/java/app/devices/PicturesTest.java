/*
 * Drives the activities screen of SideMenuActivity against the stub server: paging, sort order,
 * grid size, marking pictures seen, the filter bar, deletion, notification starts, and failed or
 * unauthorised loads. Each test signs in, opens the activity and then waits on the fragment's
 * loadState and pictures list, because loads finish asynchronously on the main looper. Assertions
 * compare the grid with both the stub server's state and the last form sent to get_activities. The
 * fixture holds 22 pictures, with ids from 101 to 136.
 */
package app.devices;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bradenia.android.AppTestBase;
import com.bradenia.android.LoginActivity;
import com.bradenia.android.PictureActivity;
import com.bradenia.android.PollService;
import com.bradenia.android.R;
import com.bradenia.android.SideMenuActivity;
import com.bradenia.android.SideMenuTest;
import com.bradenia.android.models.Picture;
import com.orm.SugarRecord;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


public class PicturesTest extends AppTestBase {
    /**
     * Set by open; every helper below reads them, so open must run first.
     */
    private SideMenuActivity a;
    private PicturesFragment f;

    /**
     * Falls back to a plain start of SideMenuActivity when no intent is given. f is the fragment
     * the activity already created, not a new one.
     */
    private void open(Intent intent) {
        signIn("alice");
        a = SideMenuTest.start(intent != null ? intent : new Intent(app, SideMenuActivity.class));
        f = a.activitiesFragment;
    }

    /**
     * Passes at once if loadState is not "loading" when it is called.
     */
    private void settle() {
        SideMenuTest.runUntil(() -> !f.loadState.equals("loading"));
    }

    /**
     * Waits for both conditions together, because the size alone could already match while another
     * page is still loading.
     */
    private void loaded(int count) {
        SideMenuTest.runUntil(() -> f.pictures.size() == count && !f.loadState.equals("loading"));
    }

    private List<Integer> ids() {
        List<Integer> ids = new ArrayList<>();
        for (Picture p : f.pictures) ids.add(p.getWpId());
        return ids;
    }

    /**
     * The form of the most recent get_activities request, which shows the sort direction, bounds
     * and filters the fragment sent.
     */
    private Map<String, String> lastQuery() {
        return server.lastForm("app/get_activities");
    }

    private int colour(int id) {
        return a.getResources().getColor(id);
    }

    /**
     * Assumes the bar's background is a ColorDrawable; any other drawable makes the cast throw.
     */
    private int barColour() {
        return ((ColorDrawable) f.filterButtons.getBackground()).getColor();
    }

    /**
     * Looks only at the list's current child views, which are the rows laid out on screen, and
     * matches the label text exactly.
     */
    private View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            if (((TextView) r.findViewById(R.id.text_device_multi_select)).getText().toString().equals(text)) return r;
        }
        throw new AssertionError(text);
    }

    @Test
    public void pagesLoadUntilAnEmptyPageAndPullToRefreshStartsOver() {
        open(null);
        // The first page (a dozen, newest first) filled the grid, which asked for the next one.
        assertEquals("22 activities", a.titleView.getText().toString());
        // The badge and the id check below show the first page arrived newest first; the last
        // query's gt 136 and lt 116 bound the next page.
        assertEquals("6", ((TextView) a.findViewById(R.id.toolbar_badge)).getText().toString());
        assertEquals(server.pictureIds("alice").size(), f.pictures.size());
        assertEquals(Integer.valueOf(136), f.pictures.get(0).getWpId());
        assertEquals(22, SugarRecord.count(Picture.class));
        View first = f.gridView.getChildAt(0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.grid_item_new_text).getVisibility());
        ImageView image = first.findViewById(R.id.grid_item_image);
        SideMenuTest.runUntil(() -> image.getDrawable() instanceof BitmapDrawable);
        Map<String, String> q = lastQuery();
        assertEquals("desc", q.get("dir"));
        assertEquals("136", q.get("gt"));
        assertEquals("116", q.get("lt"));

        // Scrolling to the last position keeps requesting pages until one comes back empty and
        // loadState becomes "done"; by then lt has moved down to 101, the oldest id.
        f.gridView.setSelection(21);
        SideMenuTest.runUntil(() -> f.loadState.equals("done"));
        assertEquals("101", lastQuery().get("lt"));
        // Once loading is "done", a further loadPictures call sends nothing, so the request count
        // stays the same.
        int sent = server.requests().size();
        f.loadPictures();
        assertEquals(sent, server.requests().size());

        // Adds one picture on the server and keeps its id, so the refresh can be checked for it;
        // the refresh listener is then called straight from the SwipeRefreshLayout field, with no
        // swipe gesture.
        int added = server.addPicture(3, 0);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(f.swipeRefresh, "mListener")).onRefresh();
        SideMenuTest.runUntil(() -> f.pictures.size() > 0 && !f.loadState.equals("loading"));
        // The new picture now leads the list, and the title count grows from 22 to 23.
        assertEquals(Integer.valueOf(added), f.pictures.get(0).getWpId());
        assertEquals("23 activities", a.titleView.getText().toString());
    }

    @Test
    public void oldestFirstReloadsAscendingWithSwappedBounds() {
        open(null);
        // Choosing oldest first reloads all 22 pictures in ascending id order, starting at 101.
        assertTrue(a.onOptionsItemSelected(a.optionsMenu.findItem(R.id.action_old_first)));
        loaded(22);
        assertEquals(Integer.valueOf(101), f.pictures.get(0).getWpId());
        List<Integer> sorted = new ArrayList<>(ids());
        sorted.sort(null);
        assertEquals(sorted, ids());
        Map<String, String> q = lastQuery();
        assertEquals("asc", q.get("dir"));
        // In ascending order the bounds change places: gt is 117 and lt is 101, against 136 and
        // 116 when newest comes first.
        assertEquals("117", q.get("gt"));
        assertEquals("101", q.get("lt"));
        // Only the opposite sort action stays visible in the menu.
        assertTrue(a.optionsMenu.findItem(R.id.action_new_first).isVisible());
        assertFalse(a.optionsMenu.findItem(R.id.action_old_first).isVisible());
    }

    @Test
    public void bigPicturesTakeOneColumnAndAreKeptForTheNextStart() {
        open(null);
        // Big pictures switch the grid to one column and store show_big_pics as true.
        a.onOptionsItemSelected(a.optionsMenu.findItem(R.id.action_big_pictures));
        SideMenuTest.runUntil(() -> f.gridView.getNumColumns() == 1);
        assertTrue(prefs.getBoolean("show_big_pics", false));

        // A second activity reads the stored flag when it starts, so it opens in one column and
        // offers only the small-pictures action.
        SideMenuActivity again = SideMenuTest.start(new Intent(app, SideMenuActivity.class));
        assertEquals(1, again.activitiesFragment.gridView.getNumColumns());
        assertTrue(again.optionsMenu.findItem(R.id.action_small_pictures).isVisible());
        assertFalse(again.optionsMenu.findItem(R.id.action_big_pictures).isVisible());
        again.onOptionsItemSelected(again.optionsMenu.findItem(R.id.action_small_pictures));
        SideMenuTest.runUntil(() -> again.activitiesFragment.gridView.getNumColumns() == 3);
        // The default given is true, so this passes only if false was stored explicitly.
        assertFalse(prefs.getBoolean("show_big_pics", true));
    }

    @Test
    public void markAllSeenClearsNewOnTheServerAndInTheGrid() {
        open(null);
        // With the filter on device 7, marking all seen clears the new flag only for that device's
        // pictures, on the server as well.
        f.setDeviceFilter(new ArrayList<>(Arrays.asList(7)));
        settle();
        a.onOptionsItemSelected(a.optionsMenu.findItem(R.id.action_mark_all_seen));
        SideMenuTest.runUntil(() -> f.pictures.stream().noneMatch(Picture::getIsNew));
        assertFalse(server.picture(132).isNew);
        assertTrue("another device's picture stays new", server.picture(136).isNew);

        // With the filter cleared, the same action reaches every picture of the user.
        f.clearSearch();
        settle();
        a.onOptionsItemSelected(a.optionsMenu.findItem(R.id.action_mark_all_seen));
        SideMenuTest.runUntil(() -> f.pictures.stream().noneMatch(Picture::getIsNew));
        for (int id : server.pictureIds("alice")) assertFalse(server.picture(id).isNew);
        // Waits for the grid to lay out cells before it checks that every shown cell hides its new
        // label.
        SideMenuTest.runUntil(() -> f.gridView.getChildCount() > 0);
        for (int i = 0; i < f.gridView.getChildCount(); i++) {
            assertEquals(View.GONE, f.gridView.getChildAt(i).findViewById(R.id.grid_item_new_text).getVisibility());
        }
    }

    @Test
    public void filterBarNarrowsByDeviceDatesAndFavouritesAndTheLastOffRestoresTheList() {
        signIn("alice");
        // Syncing first fills the Device table with three devices, which the device filter list
        // shows.
        PollService.syncData(prefs, app, new ContentValues(), null, null, null, null);
        waitFor(() -> SugarRecord.count(com.bradenia.android.models.Device.class) == 3);
        open(null);
        // Opening the bar alone filters nothing, so its colour stays inactive.
        f.filterButton.performClick();
        assertEquals(View.VISIBLE, f.bottomNavigation.getVisibility());
        assertEquals(colour(R.color.inactive_filter), barColour());

        a.findViewById(R.id.button_device).performClick();
        SideMenuTest.runUntil(() -> f.deviceList.getChildCount() == 3);
        // Ticking Feeder leaves 7 pictures, all of device 7, and turns both the bar and the button
        // text to the active colours.
        row(f.deviceList, "Feeder").findViewById(R.id.checkbox_device_multi_select).performClick();
        loaded(7);
        for (Picture p : f.pictures) assertEquals(Integer.valueOf(7), p.getDeviceWpId());
        assertEquals(colour(R.color.active_filter), barColour());
        assertEquals(colour(R.color.active_filter_text), ((TextView) a.findViewById(R.id.button_device)).getCurrentTextColor());
        // Tapping the row's image takes the same device off again; with no filter left the clause
        // falls back to "1=1" and all 22 pictures return.
        row(f.deviceList, "Feeder").findViewById(R.id.image_device_multi_select).performClick();
        loaded(22);
        assertEquals("1=1", f.whereClause);
        assertEquals(colour(R.color.inactive_filter), barColour());

        // The date filter opens a range dialog that holds two DatePickers, found by collect in
        // layout order: start first, then end.
        a.findViewById(R.id.button_calendar).performClick();
        SideMenuTest.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        android.app.AlertDialog picker = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        List<DatePicker> days = new ArrayList<>();
        collect(picker.getWindow().getDecorView(), days);
        // DatePicker months count from zero, so month 11 is sent as month 12 in date_search.
        days.get(0).updateDate(2026, 11, 2);
        days.get(1).updateDate(2026, 11, 3);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        loaded(8);
        assertEquals("2026-12-02,2026-12-03", lastQuery().get("date_search"));
        assertEquals("8 activities", a.titleView.getText().toString());
        // Clears the date range so the favourites step starts unfiltered.
        f.clearSearch();
        settle();

        // The favourites toggle alone leaves the three favourites, newest first, and recolours the
        // toggle text.
        f.favouriteToggle.performClick();
        loaded(3);
        assertEquals(Arrays.asList(131, 116, 103), ids());
        assertEquals(colour(R.color.active_filter_text), f.favouriteToggle.getCurrentTextColor());
        // A second tap turns favourites off, and with that no filter is active.
        f.favouriteToggle.performClick();
        loaded(22);
        assertFalse(f.hasActiveFilters());

        // Feeder's row recycled for a device without a model drops Feeder's image and tap.
        View feeder = row(f.deviceList, "Feeder");
        // The model image has to load first, so that clearing it afterwards can be seen.
        ImageView image = feeder.findViewById(R.id.image_device_multi_select);
        SideMenuTest.runUntil(() -> image.getDrawable() instanceof BitmapDrawable);
        DevicesSearchAdapter devices = (DevicesSearchAdapter) f.deviceList.getAdapter();
        // Position 2 loses its model and is bound into Feeder's row as a recycled view; the image
        // must then be cleared and its tap must add no device.
        devices.getItem(2).modelwpid = null;
        devices.getView(2, feeder, f.deviceList);
        SideMenuTest.runUntil(() -> image.getDrawable() == null);
        image.performClick();
        assertTrue(f.deviceIds.isEmpty());
    }

    /**
     * Depth-first, so DatePickers are collected in the order they appear in the layout; a view
     * that is not a ViewGroup ends the loop at once.
     */
    private static void collect(View v, List<DatePicker> into) {
        if (v instanceof DatePicker) into.add((DatePicker) v);
        else for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), into);
    }

    @Test
    public void eachFilterAddsItsWhereClauseAndTheLocalRowsMatchTheServer() {
        open(null);
        // Sets the favourites flag and the date range directly, without the bar, and only then the
        // devices, which starts the load.
        f.favouritesOnly = true;
        new CalendarRangeListener(new CalendarClickListener(f)).onDateRangeSet(null, 2026, 11, 3, 2026, 11, 5);
        settle();
        f.setDeviceFilter(new ArrayList<>(Arrays.asList(3, 8)));
        SideMenuTest.runUntil(() -> f.pictures.size() > 0 && !f.loadState.equals("loading"));
        // Each filter adds one AND term in this order: dates, then favourites, then devices. The
        // end time 24:00:00 takes in the whole of the last day.
        assertEquals("1=1 AND title BETWEEN '2026-12-03 00:00:00' AND '2026-12-05 24:00:00' AND isfavourite = 1"
                + " AND devicewpid IN (3,8)", f.whereClause);
        Map<String, String> q = lastQuery();
        assertEquals("3,8", q.get("device_id_in"));
        assertEquals("true", q.get("favourite"));
        assertEquals(Arrays.asList(131, 116), ids());
        // Running the same clause against the local table returns exactly the two rows fetched, so
        // the local copy matches the server's answer.
        assertEquals(2, Select.from(Picture.class).where(f.whereClause).list().size());
    }

    @Test
    public void longPressSelectsAndTrashDeletesAfterConfirm() {
        open(null);
        // A cell's tag holds its picture's wpid, which the delete request and the server check use
        // below.
        View cell = f.gridView.getChildAt(1);
        int id = (Integer) cell.getTag();
        // A long press selects the cell and shows the selection count, the selected indicator and
        // the trash button.
        SideMenuTest.longPress(cell);
        assertEquals("1 selected", a.titleView.getText().toString());
        assertEquals(View.VISIBLE, cell.findViewById(R.id.grid_item_selected_indicator).getVisibility());
        assertEquals(View.VISIBLE, f.trashButton.getVisibility());

        // Deleting asks for confirmation first; only the positive button sends delete_pictures.
        f.trashButton.performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.confirm_delete_selected), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SideMenuTest.runUntil(() -> f.selectedPictures.isEmpty());
        // The ids are sent as a bracketed list, here one id, and the picture is then gone from the
        // server, the list and the adapter, which drops from 22 to 21.
        assertEquals("[" + id + "]", server.lastForm("app/delete_pictures").get("activity_ids"));
        assertNull(server.picture(id));
        assertFalse(ids().contains(id));
        assertEquals(21, f.adapter.getCount());
    }

    @Test
    public void notificationStartFiltersToTheDeviceAndATapPassesTheFilterOn() {
        // Starting from a notification with device_wp_id 7 opens the activities screen already
        // filtered to that device's seven pictures.
        open(new Intent(app, SideMenuActivity.class).putExtra("fragment_nav_item", R.id.nav_activities).putExtra("device_wp_id", 7));
        assertEquals(Arrays.asList(132, 127, 117, 112, 108, 107, 102), ids());
        assertEquals("7", lastQuery().get("device_id_in"));
        assertEquals("7 activities", a.titleView.getText().toString());

        View cell = f.gridView.getChildAt(0);
        // A down and an up 50 ms apart at the same point count as a tap rather than a long press,
        // so the picture screen opens.
        long t = SystemClock.uptimeMillis();
        cell.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        cell.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        Intent picture = nextStarted();
        assertEquals(PictureActivity.class.getName(), picture.getComponent().getClassName());
        assertEquals(132, picture.getIntExtra("picture_wp_id", 0));
        // The picture screen receives the same where clause and sort order, so its paging follows
        // the grid's filter.
        assertEquals("1=1 AND devicewpid IN (7)", picture.getStringExtra("where"));
        assertTrue(picture.getBooleanExtra("newFirst", false));
    }

    @Test
    public void staleApiKeyOpensLoginWithReasonApi() {
        signIn("alice");
        // The server does not accept this key, and loading then opens the login screen with reason
        // "api".
        prefs.edit().putString("api_key", "stale").commit();
        launch(SideMenuActivity.class, new Intent(app, SideMenuActivity.class));
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("api", login.getStringExtra("reason"));
    }

    @Test
    public void http401AsksForTheLoginThenLoadsAgain() throws Exception {
        // The stub server now demands HTTP Basic auth, so the first load gets a 401 and the app
        // asks for a login instead of keeping the loader shown.
        requireServerAuth("gate:keeper");
        signIn("alice");
        SideMenuActivity s = launch(SideMenuActivity.class, new Intent(app, SideMenuActivity.class));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.edit_auth_username) != null);
        assertFalse(s.activitiesFragment.loaderDialog.isShowing());
        answerAuthDialog("gate", "keeper");
        // Runs the main looper only up to the dialog's answer, so the retry is seen as it starts.
        for (int i = 0; i < 50 && prefs.getString("auth_user", "").isEmpty(); i++) shadowOf(Looper.getMainLooper()).runOneTask();
        // The answer is stored as auth_user and auth_pw, which ConnectionSettings then sends with
        // the retried request.
        assertEquals("gate", prefs.getString("auth_user", ""));
        assertEquals("keeper", prefs.getString("auth_pw", ""));
        // Loading again: a new get_activities request is under way, behind the loader.
        assertEquals("loading", s.activitiesFragment.loadState);
        assertTrue(s.activitiesFragment.loaderDialog.isShowing());
        waitFor(() -> !s.activitiesFragment.pictures.isEmpty());
    }

    @Test
    public void unreadableReplyShowsRequestFailed() {
        // A host whose get_activities/ answers with a PNG.
        prefs.edit().putString("host", server.baseUrl() + "app/model_image/?model=1&to=").commit();
        signIn("alice");
        SideMenuActivity s = launch(SideMenuActivity.class, new Intent(app, SideMenuActivity.class));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The unreadable reply ends in a toast, and loadState returns to "" rather than staying
        // "loading".
        assertEquals("Request failed: 87", ShadowToast.getTextOfLatestToast());
        assertEquals("", s.activitiesFragment.loadState);
    }
}
