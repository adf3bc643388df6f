/*
 * Drives the login screen under Robolectric against the stub server held by the shared test base.
 * typeAndLogIn fills both fields and clicks login, and each test then waits for either a started
 * activity or an error dialog before checking stored preferences and the Sugar rows the sync
 * wrote. waitForStart must run before started is read, because it is the only place the field is
 * set. Dialog text is always read through the platform message view of the latest shadow dialog.
 */
package com.bradenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;


import com.bradenia.android.models.Device;
import com.bradenia.android.models.Model;
import com.bradenia.android.models.Picture;
import com.bradenia.android.models.Schedule;
import com.orm.SugarRecord;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LoginTest extends AppTestBase {
    /**
     * Intent taken from an activity's shadow by waitForStart. It is null until that runs, and each
     * later call overwrites it.
     */
    private Intent started;

    /**
     * Launches a fresh login screen on every call, so a test that logs in twice works against two
     * separate activities. The click only starts the login, so callers must wait for its outcome.
     */
    private LoginActivity typeAndLogIn(String user, String pw) {
        LoginActivity login = launch(LoginActivity.class, new Intent(app, LoginActivity.class));
        ((EditText) login.findViewById(R.id.edit_username)).setText(user);
        ((EditText) login.findViewById(R.id.edit_password)).setText(pw);
        login.findViewById(R.id.button_login).performClick();
        return login;
    }

    /** Activities that an activity starts are read from its shadow. */
    private void waitForStart(Activity from) {
        // Peeking leaves the intent queued, so polling does not consume it. Only once one is there
        // does getNextStartedActivity remove it and return it.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        started = shadowOf(from).getNextStartedActivity();
    }

    private static String message(Dialog dialog) {
        // Expects a view with the platform message id; a dialog without one has no message to read
        // here.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private String waitForDialog() {
        // The dialog can be showing before its message is filled in, so this also waits for
        // non-empty text. The view is checked for existence first so that message is never called
        // on a missing view.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && message(ShadowDialog.getLatestDialog()).length() > 0);
        return message(ShadowDialog.getLatestDialog());
    }

    @Test
    public void launcherWithNothingStoredOpensLogin() {
        // Built directly, with no username or key stored, so the side menu itself must redirect to
        // login.
        Robolectric.buildActivity(SideMenuActivity.class, new Intent(app, SideMenuActivity.class)).setup();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void loginStoresKeySyncsAndOpensSideMenu() {
        waitForStart(typeAndLogIn("alice", "secret"));
        assertEquals(SideMenuActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("alice", prefs.getString("username", ""));
        assertEquals(server.apiKey("alice"), prefs.getString("api_key", ""));
        // The default here is true, so the check fails unless false was actually written, not
        // merely when the flag is absent.
        assertFalse(prefs.getBoolean("is_org_user", true));
        // These counts come from the sync that follows a successful login; device wpid 7 is the
        // one titled Feeder.
        assertEquals(3, SugarRecord.count(Device.class));
        assertEquals(3, SugarRecord.count(Schedule.class));
        assertEquals(3, SugarRecord.count(Model.class));
        assertEquals("Feeder", Device.find(Device.class, "wpid = ?", "7").get(0).title);
    }

    @Test
    public void wrongPasswordAndNonJsonReplyShowErrors() {
        typeAndLogIn("alice", "wrong");
        assertEquals(app.getString(R.string.login_failed), waitForDialog());
        ShadowDialog.getLatestDialog().dismiss();
        // The picture endpoint answers the login post with PNG bytes instead of JSON.
        prefs.edit().putString("host", server.baseUrl() + "app/model_image/?x=").commit();
        typeAndLogIn("alice", "secret");
        assertEquals(app.getString(R.string.connection_error), waitForDialog());
        // The reply that could not be parsed must leave no key behind: api_key stays at its empty
        // default.
        assertEquals("", prefs.getString("api_key", ""));
    }

    @Test
    public void httpAuthDialogStoresCredentialsAndRetriesLogin() throws Exception {
        requireServerAuth("user:pw");
        LoginActivity login = typeAndLogIn("bob", "hunter2");
        answerAuthDialog("user", "pw");
        // The credentials typed into the auth dialog are stored asynchronously, so the test polls
        // for them rather than asserting at once.
        waitFor(() -> prefs.getString("auth_user", "").equals("user"));
        assertEquals("pw", prefs.getString("auth_pw", ""));
        waitForStart(login);
        assertEquals(SideMenuActivity.class.getName(), started.getComponent().getClassName());
        // The default is false here, the opposite of the first login test, so the flag must have
        // been written as true.
        assertTrue(prefs.getBoolean("is_org_user", false));
        assertEquals(2, SugarRecord.count(Device.class));
    }

    @Test
    public void anotherUserWipesLocalRowsAndTheSameUserKeepsThem() {
        // Marks a different user as the last one signed in and saves a picture and device 11 that
        // belong to that user's data.
        prefs.edit().putString("username", "bob").commit();
        new Picture(104, "t", "g", "p", 11, 0, false, false, 1, 1).save();
        new Device(11, "North Ridge", "e", 104, true, 0, false, null, "", 2, true).save();
        // Logging in as someone else removes every local Picture and device 11.
        waitForStart(typeAndLogIn("alice", "secret"));
        assertEquals(0, SugarRecord.count(Picture.class));
        assertTrue(Device.find(Device.class, "wpid = ?", "11").isEmpty());
        // Second login as the same user: the picture saved just now survives, and the device count
        // stays at the three the sync provides.
        new Picture(101, "t", "g", "p", 3, 0, false, false, 1, 1).save();
        waitForStart(typeAndLogIn("alice", "secret"));
        assertEquals(1, SugarRecord.count(Picture.class));
        assertEquals(3, SugarRecord.count(Device.class));
    }

    @Test
    public void registerLinkFollowsServerShownOnTenthTapAndBackEndsTask() {
        LoginActivity login = launch(LoginActivity.class, new Intent(app, LoginActivity.class));
        String[] urls = {"https://my.vendor.example/register/", "https://alpha.vendor.example/register/",
                "http://10.0.2.2/wordpress/register/"};
        Spinner spinner = login.findViewById(R.id.spinner_server);
        // The spinner is checked before each of the ten taps, so it is still hidden after nine
        // taps and appears only after the tenth.
        for (int tap = 1; tap <= 10; tap++) {
            assertEquals(View.GONE, spinner.getVisibility());
            login.findViewById(R.id.text_log_into).performClick();
        }
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.text_server).getVisibility());
        // Each spinner position maps to the register address at the same index of urls.
        // getNextStartedActivity consumes each browser intent, so every pass reads its own.
        for (int position = 0; position < 3; position++) {
            spinner.setSelection(position);
            login.findViewById(R.id.link_register).performClick();
            Intent browse = shadowOf(login).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browse.getAction());
            assertEquals(urls[position], browse.getDataString());
        }
        // Back on the login screen finishes it instead of returning anywhere.
        login.onBackPressed();
        assertTrue(login.isFinishing());
    }

    @Test
    public void apiReasonWarnsOfLoginOnAnotherDevice() {
        // The api reason makes the screen show its warning dialog on creation, so the message is
        // read with no wait.
        launch(LoginActivity.class, new Intent(app, LoginActivity.class).putExtra("reason", "api"));
        assertEquals(app.getString(R.string.logged_on_another_device), message(ShadowDialog.getLatestDialog()));
    }
}
