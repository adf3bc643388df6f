/*
 * Exercises the picture viewer under Robolectric against the stub server. store seeds local
 * Picture and Device rows the way the grid and a sync would, grid and notification build the two
 * launch intents, and the touch helpers feed synthetic MotionEvents straight into the activity's
 * onTouchEvent. Tests then read the activity's fields (image view, matrix, toggles, loaders) and
 * the server's recorded requests and state. until is used instead of plain waiting because image
 * deliveries only arrive once the main looper's fake clock moves. Tests sign in before the screen
 * is created, because the screen's requests depend on the stored key.
 */
package com.bradenia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bradenia.android.models.Device;
import com.bradenia.android.models.Picture;
import com.orm.SugarRecord;
import com.pchmn.materialchips.ChipView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;

/** The picture viewer against the stub server: show, swipe, zoom, info and tags, delete, download, seen. */
public class PictureActivityTest extends AppTestBase {

    /** Like waitFor, but lets the fake clock run, so Picasso's batched deliveries arrive. */
    static void until(BooleanSupplier condition) {
        // The budget is ten seconds of wall time. Each pass advances the looper clock by 50 ms and
        // sleeps 10 ms, so background threads can post their results.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of swallowing it; the loop keeps polling
                // until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        // Rechecks once more, so a condition that became true during the final pass still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Saves the user's pictures as the grid does, and the device names a sync stores. */
    void store(String user) {
        // Each stored picture's address points at the stub server's get_image endpoint with the id
        // as its picture parameter.
        for (int id : server.pictureIds(user)) {
            StubServer.Pic p = server.picture(id);
            new Picture(p.id, p.title, server.baseUrl() + "app/get_image/?picture=" + id, "", p.device, p.type,
                    p.isNew, p.favourite, p.width, p.height).save();
        }
        // Device 3 supplies the device name that showsStoredPictureWithDeviceInTitle expects after
        // the picture's timestamp.
        new Device(3, "Back Yard", "", 0, true, 0, false, 0L, "", 1, true).save();
    }

    /** The intent the pictures grid sends. */
    Intent grid(int wpId, String where, boolean newFirst) {
        // load is passed as the string true, not a boolean. The where clause and newFirst are what
        // later swipes hand on to the neighbour screen.
        return new Intent(app, PictureActivity.class).putExtra("picture_wp_id", wpId).putExtra("where", where)
                .putExtra("newFirst", newFirst).putExtra("load", "true");
    }

    /** The intent a one-picture notification sends. */
    Intent notification(int wpId) {
        // Unlike grid, this carries no where clause or order.
        return new Intent(app, PictureActivity.class).putExtra("picture_wp_id", wpId).putExtra("load", "true");
    }

    PictureActivity shown(Intent intent) {
        PictureActivity a = launch(PictureActivity.class, intent);
        // The picture counts as shown once Picasso has placed a BitmapDrawable in the image view.
        until(() -> a.pictureView.getDrawable() instanceof BitmapDrawable);
        return a;
    }

    static void touch(PictureActivity a, int action, float x, float y) {
        // Both the down time and the event time are 0. The event goes straight to the activity
        // rather than through view dispatch.
        a.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    static void swipe(PictureActivity a, float fromX, float toX) {
        touch(a, MotionEvent.ACTION_DOWN, fromX, 200);
        // A down and an up with no move between them, both at y 200, so only the x distance
        // decides between a tap and a swipe.
        touch(a, MotionEvent.ACTION_UP, toX, 200);
    }

    static void tap(PictureActivity a) {
        // A 5 px movement, well below the 30 px that touchRules gives as the lower edge of the
        // range that is neither tap nor swipe.
        swipe(a, 100, 105);
    }

    static void pinch(PictureActivity a, int action, float spread) {
        // Builds a two-pointer event with both fingers on y 200 and spread px apart horizontally.
        // The arguments after the coords are meta state, button state, x and y precision 1, device
        // id, edge flags, source and flags.
        PointerProperties[] props = {new PointerProperties(), new PointerProperties()};
        PointerCoords[] coords = {new PointerCoords(), new PointerCoords()};
        // props[0].id keeps its default of 0, so the two pointers get ids 0 and 1.
        props[1].id = 1;
        coords[0].x = 100;
        coords[1].x = 100 + spread;
        coords[0].y = coords[1].y = 200;
        a.onTouchEvent(MotionEvent.obtain(0, 0, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Two fingers down 100 px apart, then spread to 200 px. */
    static void zoom(PictureActivity a) {
        touch(a, MotionEvent.ACTION_DOWN, 100, 200);
        pinch(a, MotionEvent.ACTION_POINTER_DOWN, 100);
        // Going from 100 px to 200 px apart doubles the finger distance, so the scale should reach
        // twice the fit scale.
        pinch(a, MotionEvent.ACTION_MOVE, 200);
    }

    static float[] matrix(PictureActivity a) {
        // The nine values in row-major order, read with indices such as Matrix.MSCALE_X and
        // Matrix.MTRANS_X.
        float[] v = new float[9];
        a.imageMatrix.getValues(v);
        return v;
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Opens the screen through grid with where 1=1 and waits for one tap to reveal editHolder, the
     * panel that carries the toggles and the delete button.
     */
    PictureActivity infoShown(String user, int wpId) {
        signIn(user);
        store(user);
        PictureActivity a = launch(PictureActivity.class, grid(wpId, "1=1", true));
        tap(a);
        until(() -> a.editHolder.getVisibility() == View.VISIBLE);
        return a;
    }

    @Test
    public void showsStoredPictureWithDeviceInTitle() {
        signIn("alice");
        store("alice");
        PictureActivity a = shown(grid(101, "1=1", true));
        // The request log holds method and path, and lastForm holds the form fields of the latest
        // call to that path.
        assertTrue(server.requests().contains("GET /app/get_image/"));
        assertEquals("101", server.lastForm("app/get_image/").get("picture"));
        assertEquals("2026-12-01 01:38:23 Back Yard", a.getSupportActionBar().getTitle());
    }

    @Test
    public void showsVideoWithAddressAndAuthHeaders() throws Exception {
        signIn("alice");
        store("alice");
        // Picture 128 is a video, so launch is used instead of shown, which would wait for a
        // bitmap that never arrives.
        PictureActivity a = launch(PictureActivity.class, grid(128, "1=1", true));
        assertEquals(View.VISIBLE, a.findViewById(R.id.videoHolder).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.imgHolder).getVisibility());
        // VideoView keeps its address and headers in private fields, which are read here by
        // reflection.
        Uri uri = ReflectionHelpers.getField(a.videoView, "mUri");
        Map<String, String> headers = ReflectionHelpers.getField(a.videoView, "mHeaders");
        assertTrue(uri.toString().startsWith(server.baseUrl() + "app/get_video/"));
        HttpURLConnection http = (HttpURLConnection) new URL(uri.toString()).openConnection();
        // Replays the request with exactly the headers the screen set, showing they are enough for
        // the stub server to return the mp4.
        headers.forEach(http::setRequestProperty);
        assertEquals(200, http.getResponseCode());
        assertEquals("video/mp4", http.getContentType());
    }

    @Test
    public void notificationLoadsPictureNotStoredLocally() {
        signIn("alice");
        PictureActivity a = shown(notification(136));
        // The picture is not stored locally, so it is fetched through get_activities by
        // activity_id and then saved as exactly one row.
        assertEquals("136", server.lastForm("app/get_activities/").get("activity_id"));
        assertEquals(1, SugarRecord.find(Picture.class, "wpid = ?", "136").size());
        assertEquals(server.picture(136).title, a.getSupportActionBar().getTitle());
    }

    @Test
    public void swipeOpensNeighbourAndFinishes() {
        signIn("alice");
        store("alice");
        Picasso.with(app); // the shared loader exists, so the screen's loader is its own
        // Built with a controller instead of launch, so the test can destroy the screen
        // afterwards.
        ActivityController<PictureActivity> screen = Robolectric.buildActivity(PictureActivity.class, grid(113, "1=1", true)).setup();
        PictureActivity a = screen.get();
        // A leftward swipe of 200 px in newest-first order opens 112, the next lower id after 113,
        // and hands on the same filter and order.
        swipe(a, 300, 100);
        Intent next = nextStarted();
        assertEquals(112, next.getIntExtra("picture_wp_id", 0));
        assertEquals("1=1", next.getStringExtra("where"));
        assertTrue(next.getBooleanExtra("newFirst", false));
        assertTrue(a.isFinishing());
        screen.destroy();
        assertTrue(shutDown(a.imageLoader));
    }

    @Test
    public void neighbourFollowsDirectionOrderAndFilter() {
        signIn("alice");
        store("alice");
        String gate = "1=1 AND devicewpid IN (8)"; // 103 113 115 118 123 128 133
        // Each case is {newFirst as 1 or 0, swipe direction, expected id}. From 118, newest first,
        // a leftward swipe gives 115 and a rightward one gives 123; oldest first reverses both.
        int[][] cases = {{1, -1, 115}, {1, 1, 123}, {0, -1, 123}, {0, 1, 115}};
        for (int[] c : cases) {
            PictureActivity a = launch(PictureActivity.class, grid(118, gate, c[0] == 1));
            // A 151 px move just clears the 150 px upper edge of the range that is neither tap nor
            // swipe, so every case counts as a swipe.
            swipe(a, 200, 200 + 151 * c[1]);
            Intent next = nextStarted();
            assertEquals(Arrays.toString(c), c[2], next.getIntExtra("picture_wp_id", 0));
            assertEquals(c[0] == 1, next.getBooleanExtra("newFirst", true));
        }
        // 133 is the highest id the filter keeps, so a rightward swipe in newest-first order has
        // no neighbour and starts nothing.
        PictureActivity last = launch(PictureActivity.class, grid(133, gate, true));
        swipe(last, 100, 300);
        assertNull(nextStarted());
    }

    @Test
    public void pinchZoomsDragMovesAndDoubleTapFits() {
        signIn("alice");
        store("alice");
        PictureActivity a = shown(grid(101, "1=1", true));
        Drawable d = a.pictureView.getDrawable();
        // The fit scale is the smaller of the width and height ratios, as FIT_CENTER uses. For
        // example, a 400x200 bitmap in an 800x600 view fits at min(2, 3) = 2.
        float fit = Math.min((float) a.pictureView.getWidth() / d.getIntrinsicWidth(),
                (float) a.pictureView.getHeight() / d.getIntrinsicHeight());
        zoom(a);
        assertEquals(ImageView.ScaleType.MATRIX, a.pictureView.getScaleType());
        assertEquals(2 * fit, matrix(a)[Matrix.MSCALE_X], 0.01);
        // A 5000 px spread would scale far past the limit, so the scale is clamped.
        pinch(a, MotionEvent.ACTION_MOVE, 5000);
        assertEquals(6, matrix(a)[Matrix.MSCALE_X], 0.01); // at most 6x
        // Both fingers lift before the taps, so the following downs start fresh single-finger
        // gestures.
        pinch(a, MotionEvent.ACTION_POINTER_UP, 5000);
        touch(a, MotionEvent.ACTION_UP, 100, 200);
        // Two quick taps on the same spot: the picture is still zoomed after the first and fitted
        // after the second.
        for (int i = 0; i < 2; i++) {
            assertFalse(a.pictureView.getScaleType() == ImageView.ScaleType.FIT_CENTER);
            touch(a, MotionEvent.ACTION_DOWN, 150, 200);
            touch(a, MotionEvent.ACTION_UP, 150, 200);
        }
        assertEquals(ImageView.ScaleType.FIT_CENTER, a.pictureView.getScaleType()); // double tap

        // Zoom again and lift the second finger, so the next single-finger move drags the zoomed
        // image.
        zoom(a);
        pinch(a, MotionEvent.ACTION_POINTER_UP, 200);
        touch(a, MotionEvent.ACTION_UP, 100, 200);
        touch(a, MotionEvent.ACTION_DOWN, 150, 200);
        float[] before = matrix(a);
        touch(a, MotionEvent.ACTION_MOVE, 190, 230);
        // Moving from 150,200 to 190,230 shifts the translation by exactly 40 px right and 30 px
        // down.
        assertEquals(before[Matrix.MTRANS_X] + 40, matrix(a)[Matrix.MTRANS_X], 0.01);
        assertEquals(before[Matrix.MTRANS_Y] + 30, matrix(a)[Matrix.MTRANS_Y], 0.01);
        touch(a, MotionEvent.ACTION_MOVE, 100000, 200); // drags the picture off screen: back to fit
        touch(a, MotionEvent.ACTION_MOVE, 100001, 200);
        assertEquals(ImageView.ScaleType.FIT_CENTER, a.pictureView.getScaleType());
    }

    @Test
    public void tapLoadsInfoAndTogglesSave() {
        PictureActivity a = infoShown("alice", 103); // favourite, not private
        assertTrue(a.favouriteToggle.isChecked());
        assertFalse(a.privateToggle.isChecked());
        assertEquals(View.VISIBLE, a.privateToggle.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_delete_holder).getVisibility());
        // Showing the info sends no save; only a toggle click does.
        assertFalse(server.requests().contains("POST /app/save_picture_info/"));
        a.privateToggle.performClick();
        // Each click posts a save, and the server's stored flag is polled until it changes.
        until(() -> server.picture(103).priv);
        a.favouriteToggle.performClick();
        until(() -> !server.picture(103).favourite);
        // The later favourite save keeps the private flag that the first save set.
        assertTrue(server.picture(103).priv);
    }

    @Test
    public void privateToggleFollowsOrgUserAndDeleteFollowsOwner() {
        // The private toggle's visibility depends on the signed-in account, and delete depends on
        // ownership: the owner sees delete, a user the picture is shared with does not.
        PictureActivity a = infoShown("bob", 109);
        assertEquals(View.GONE, a.privateToggle.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_delete_holder).getVisibility());
        PictureActivity shared = infoShown("carol", 103); // alice's Gate, shared with carol
        assertEquals(View.VISIBLE, shared.privateToggle.getVisibility());
        assertEquals(View.GONE, shared.findViewById(R.id.layout_delete_holder).getVisibility());
    }

    @Test
    public void touchRules() {
        PictureActivity a = infoShown("alice", 101);
        // infoShown's tap already opened the panel. This tap closes it, and the next one reopens
        // it without fetching the info a second time.
        tap(a);
        assertEquals(View.GONE, a.editHolder.getVisibility());
        tap(a);
        assertEquals(View.VISIBLE, a.editHolder.getVisibility());
        assertEquals(1, server.requests().stream().filter(r -> r.contains("get_picture_info")).count());
        // The loading dialog left by the info fetch; any dialog opened by the later gesture would
        // replace it as the latest.
        Dialog loader = ShadowDialog.getLatestDialog();
        touch(a, MotionEvent.ACTION_DOWN, 100, 200);
        touch(a, MotionEvent.ACTION_UP, 249, 200); // 30..150 px: neither tap nor swipe
        assertSame(loader, ShadowDialog.getLatestDialog());
        assertNull(nextStarted());
        assertEquals(View.VISIBLE, a.editHolder.getVisibility());
        // With write permission granted in advance, the long press goes straight to the save
        // dialog rather than a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        touch(a, MotionEvent.ACTION_DOWN, 100, 200);
        try {
            // The synthetic events all carry time 0, so the hold is made with a real 400 ms sleep
            // between down and up.
            Thread.sleep(400);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        touch(a, MotionEvent.ACTION_UP, 100, 200); // long press
        assertTrue(dialog().isShowing());
        assertEquals(a.getString(R.string.save_picture), ((TextView) dialog().findViewById(R.id.alertTitle)).getText().toString());
    }

    @Test
    public void tagsDialogKeepsDeletesAndAddsTags() {
        PictureActivity a = infoShown("alice", 117); // deer, night
        a.tagsButton.performClick();
        AlertDialog tags = dialog();
        ViewGroup holder = tags.findViewById(R.id.selected_tags_holder);
        assertEquals(2, holder.getChildCount());
        ChipView deer = (ChipView) holder.getChildAt(0);
        assertEquals("deer", deer.getLabel());
        // Deletes the first chip, deer, by clicking its delete control, reached by position: child
        // 0 of the chip, then child 1, then that child's first child.
        ViewGroup content = (ViewGroup) deer.getChildAt(0);
        ((ViewGroup) content.getChildAt(1)).getChildAt(0).performClick();
        ((EditText) tags.findViewById(R.id.edit_new_tag)).setText("owl,,night,fox");
        // With owl,,night,fox typed in, the empty entry and the already-present night are dropped,
        // so only owl and fox are added.
        tags.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Surviving tags come first, then the new ones in the order typed: night, owl, fox.
        until(() -> server.picture(117).tags.equals(List.of("night", "owl", "fox")));
        assertEquals(List.of("night", "owl", "fox"), a.selectedTags);
        // While any tag is set, the button uses the toggleOn colour.
        assertEquals(a.getResources().getColor(R.color.toggleOn), a.tagsButton.getCurrentTextColor());

        a.tagsButton.performClick();
        tags = dialog();
        holder = tags.findViewById(R.id.selected_tags_holder);
        // Clicks the delete control of each chip the reopened dialog shows.
        for (int i = 0; i < holder.getChildCount(); i++) {
            ViewGroup chip = (ViewGroup) ((ViewGroup) holder.getChildAt(i)).getChildAt(0);
            ((ViewGroup) chip.getChildAt(1)).getChildAt(0).performClick();
        }
        tags.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With every tag removed, the server list is empty and the button returns to white.
        until(() -> server.picture(117).tags.isEmpty()
                && a.tagsButton.getCurrentTextColor() == a.getResources().getColor(R.color.white));
    }

    @Test
    public void deleteAsksThenRemovesAndCloses() {
        // The controller is built before signing in, but setup, which creates the screen, runs
        // only after the rows are stored.
        ActivityController<PictureActivity> c = Robolectric.buildActivity(PictureActivity.class, grid(106, "1=1", true));
        signIn("alice");
        store("alice");
        PictureActivity a = c.setup().get();
        tap(a);
        until(() -> a.editHolder.getVisibility() == View.VISIBLE);
        a.findViewById(R.id.button_delete_picture).performClick();
        // The first click only asks for confirmation; the picture stays on the server until the
        // positive button is pressed.
        assertNotNull(server.picture(106));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(a::isFinishing);
        assertNull(server.picture(106));
        assertTrue(SugarRecord.find(Picture.class, "wpid = ?", "106").isEmpty());
        // A screen that deleted its picture sends no set_as_seen when it pauses and stops, unlike
        // leavingMarksSeenOnServerAndLocally.
        c.pause().stop();
        assertFalse(server.requests().contains("POST /app/set_as_seen/"));
    }

    @Test
    public void downloadSavesPictureBytesInDownloads() throws Exception {
        requireServerAuth("u:p"); // with the login stored
        // Stores matching HTTP credentials, so the screen's requests pass the server's auth.
        prefs.edit().putString("auth_user", "u").putString("auth_pw", "p").commit();
        signIn("alice");
        store("alice");
        PictureActivity a = shown(grid(102, "1=1", true));
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        List<File> before = Arrays.asList(downloads.listFiles());
        shadowOf(a).clickMenuItem(R.id.action_download);
        // Without the permission, the menu item only requests it and shows no dialog.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(a).clickMenuItem(R.id.action_download);
        // Once the permission is granted, the same item shows a confirmation, and its positive
        // button starts the download.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits both for a new file in Downloads and for a path handed to the media scanner.
        until(() -> downloads.listFiles().length > before.size() && !ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        File saved = Arrays.stream(downloads.listFiles()).filter(f -> !before.contains(f)).findFirst().get();
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.toString()));
        // Fetches the same picture with the auth, username and api_key headers and compares bytes,
        // so the saved file must equal the server's image exactly.
        HttpURLConnection http = (HttpURLConnection) new URL(server.baseUrl() + "app/get_image/?picture=102").openConnection();
        http.setRequestProperty("Authorization", "Basic dTpw");
        http.setRequestProperty("username", "alice");
        http.setRequestProperty("api_key", server.apiKey("alice"));
        try (InputStream in = http.getInputStream()) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(saved.toPath()));
        }
    }

    @Test
    public void leavingMarksSeenOnServerAndLocally() {
        signIn("alice");
        store("alice");
        ActivityController<PictureActivity> c = Robolectric.buildActivity(PictureActivity.class, grid(127, "1=1", true));
        // Setup followed by pause and stop is enough to clear the new flag on the server and in
        // the local row.
        c.setup().pause().stop();
        until(() -> !server.picture(127).isNew);
        assertFalse(SugarRecord.find(Picture.class, "wpid = ?", "127").get(0).getIsNew());
    }

    @Test
    public void closeGoesBackAndBackFromRootOpensSideMenu() {
        signIn("alice");
        store("alice");
        PictureActivity a = launch(PictureActivity.class, grid(101, "1=1", true));
        // Not the task root, so close only finishes the screen and starts nothing.
        shadowOf(a).setIsTaskRoot(false);
        shadowOf(a).clickMenuItem(R.id.action_close);
        assertTrue(a.isFinishing());
        assertNull(nextStarted());

        // As task root, back opens the side menu instead, and the picture is still marked seen
        // locally.
        PictureActivity root = launch(PictureActivity.class, notification(131));
        shadowOf(root).setIsTaskRoot(true);
        root.onBackPressed();
        assertTrue(root.isFinishing());
        assertEquals(SideMenuActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(SugarRecord.find(Picture.class, "wpid = ?", "131").get(0).getIsNew());
    }

    @Test
    public void staleApiKeyOpensLogin() {
        signIn("alice");
        prefs.edit().putString("api_key", "stale").commit(); // logged in on another device
        PictureActivity fromNotification = launch(PictureActivity.class, notification(136));
        // The server refuses the stale key, so the screen finishes and opens login with reason
        // api.
        until(fromNotification::isFinishing);
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("api", login.getStringExtra("reason"));

        // Second case: the key goes stale only after the info panel has loaded, so the favourite
        // save is the request that gets refused.
        PictureActivity saving = infoShown("alice", 101);
        prefs.edit().putString("api_key", "stale").commit();
        saving.favouriteToggle.performClick();
        until(saving::isFinishing);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        PictureActivity a = launch(PictureActivity.class, grid(102, "1=1", true));
        // Third case: the refused image load only shows a toast ending in ": 4", and the screen
        // stays open until the tap makes a further request.
        until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(": 4")); // get_image refused
        tap(a);
        until(a::isFinishing);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }


    @Test
    public void http401AsksForLoginAndRetries() throws Exception {
        // Every request needs HTTP auth and no credentials are stored, so the first picture fetch
        // prompts for them.
        requireServerAuth("u:p");
        signIn("alice");
        PictureActivity a = launch(PictureActivity.class, notification(136));
        answerAuthDialog("u", "p");
        until(() -> a.pictureView.getDrawable() instanceof BitmapDrawable);
        assertEquals(136, (int) a.picture.getWpId());

        // Changing the stored password makes the next request fail auth again, so the info load,
        // and later the favourite save, each prompt and then retry.
        prefs.edit().putString("auth_pw", "changed").commit();
        tap(a);
        answerAuthDialog("u", "p");
        until(() -> a.editHolder.getVisibility() == View.VISIBLE);
        prefs.edit().putString("auth_pw", "changed").commit();
        a.favouriteToggle.performClick();
        answerAuthDialog("u", "p");
        until(() -> server.picture(136).favourite);
    }
}
