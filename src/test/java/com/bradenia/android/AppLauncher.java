/*
 * Runs the app the way a device would, under Robolectric with native graphics. Each activity the
 * app starts is built, set up and idled in turn, so the screen shown last is wherever the app
 * stops on its own. The stub server takes a fixed port and an optional login from system
 * properties.
 */
package com.bradenia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.StubServer;

/**
 * Not a test: the README's start command. It plays the host's part: starts the stub server, opens
 * the launcher activity the manifest names with the "host" setting pointing at the server, starts
 * each activity the app asks for, then prints the texts the screen shows and saves a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // Port 0 means any free port. A missing "auth" property passes null, so the server asks
        // for no login.
        StubServer server = StubServer.start(Integer.getInteger("port", 0), System.getProperty("auth"));
        Application app = RuntimeEnvironment.getApplication();
        // The host is stored before any activity starts, so the app's very first request already
        // goes to the stub server.
        app.getSharedPreferences("trailCam", Context.MODE_PRIVATE).edit().putString("host", server.baseUrl()).commit();
        System.out.println("stub server: " + server.baseUrl());

        // The manifest must name a launcher activity; if it does not, the loop never runs and the
        // screen code below fails on a null activity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        // The loop ends when an activity asks for no further start, and activity then holds the
        // last one built.
        while (intent != null) {
            System.out.println("starting " + intent.getComponent().getClassName());
            // Throws ClassCastException if the started component is not an Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, intent).setup().get();
            // Runs posted main-thread work, such as replies and any startActivity calls, before
            // checking what was started.
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedActivity();
        }

        View root = activity.getWindow().getDecorView();
        System.out.println("screen of " + activity.getClass().getSimpleName() + ":");
        printTexts(root);
        // Measures and lays out the window at a fixed 480 by 800 before drawing, so the screenshot
        // always has that size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Written relative to the working directory; the target directory must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
        server.stop();
    }

    /**
     * A view that is not VISIBLE is skipped along with all its children.
     */
    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty EditText prints its hint in brackets; any other empty text gives "" and is
            // not printed.
            String shown = text.getText().length() > 0 || !(view instanceof EditText) ? text.getText().toString() : "[" + text.getHint() + "]";
            if (!shown.isEmpty()) System.out.println("  " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
