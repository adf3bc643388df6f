/*
 * Gives each test a new stub server and the app's "trailCam" preferences pointed at it, then stops
 * the server afterwards. Its static helpers drive the Robolectric main looper, so tests can wait
 * for asynchronous replies, answer the auth dialog and read started activities.
 */
package com.bradenia.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.squareup.picasso.Picasso;

import java.io.IOException;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;

/**
 * Runs the app under Robolectric against the stub server, started on a free loopback port and
 * named by the trailCam "host" setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * requireServerAuth can replace this instance, so tests must read the field each time rather
     * than keep a copy.
     */
    protected StubServer server;
    protected Application app;
    protected SharedPreferences prefs;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0, null);
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("trailCam", Context.MODE_PRIVATE);
        // commit writes synchronously, so the host is in place before any activity is launched.
        prefs.edit().putString("host", server.baseUrl()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the stub server anew, demanding this HTTP Basic login ("user:pw"). */
    protected void requireServerAuth(String auth) throws IOException {
        // The old server stops first, and the new one's base URL is stored, since its port may
        // differ.
        server.stop();
        server = StubServer.start(0, auth);
        prefs.edit().putString("host", server.baseUrl()).commit();
    }

    /** Waits for the HTTP-auth dialog the app shows and answers it with OK. */
    public static void answerAuthDialog(String user, String pw) {
        // Matches only a showing dialog that has the auth username field, so other dialogs are
        // passed over.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.edit_auth_username) != null);
        AlertDialog auth = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) auth.findViewById(R.id.edit_auth_username)).setText(user);
        ((EditText) auth.findViewById(R.id.edit_auth_pw)).setText(pw);
        auth.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Stores what a finished login stores, without the login screen. */
    protected void signIn(String user) {
        // Stores a key the stub server issued for that name; is_org_user is true only for one
        // fixed user name.
        prefs.edit().putString("username", user).putString("api_key", server.apiKey(user))
                .putBoolean("is_org_user", user.equals("bob")).commit();
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is ten seconds away. Each round idles the main looper, then sleeps 10 ms so
        // background request threads can post their replies.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt is recorded again and the wait goes on until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        // A last idle and check; a condition still false fails with "timed out".
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The next activity the app asked Android to start, or null. */
    protected Intent nextStarted() {
        // Takes the intent out of Robolectric's queue of started activities, so a second call
        // returns the one after it.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Whether an image loader the app built has been shut down. */
    public static boolean shutDown(Picasso loader) {
        // Reads the loader's private "shutdown" field by reflection.
        return ReflectionHelpers.getField(loader, "shutdown");
    }

    /**
     * setup takes the activity through create, start and resume; the controller is not kept, so no
     * later lifecycle step is driven.
     */
    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }
}
