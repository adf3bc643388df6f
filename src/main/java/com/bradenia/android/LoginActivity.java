/*
 * Shows the login screen and starts a two-step login: the credentials go to the server through
 * ApiCaller, LoginResponseHandler handles the reply and ApiKeyResponseHandler then fetches the API
 * key. One click handler serves three views. The register link opens a sign-up page in a browser,
 * ten taps on the title reveal a hidden server picker, and any other clicked view sends the login
 * request for the selected server. A static helper shows a dialog for HTTP auth credentials, saves
 * them and then calls back so the login can be retried.
 */
package com.bradenia.android;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.devices.ApiCaller;
import app.devices.JsonResponseCallback;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    public Context context;
    /**
     * Counts taps on the title for this activity instance only; the picker appears on exactly the
     * tenth tap, and later taps do nothing more.
     */
    public int secretTapCount = 0;

    @Override
    public void onBackPressed() {
        Log.e("LoginActivity", "close me please");
        // Back closes every activity in the task with RESULT_CANCELED instead of revealing a
        // screen behind the login.
        setResult(RESULT_CANCELED);
        finishAffinity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("LoginActivity", "onCreate");
        setTheme(R.style.LoginTheme);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_activity);
        // The response handlers use this field as the Context for ApiCaller, dialogs and
        // preferences.
        context = this;

        Button loginButton = findViewById(R.id.button_login);
        loginButton.setOnClickListener(this);
        TextView registerText = findViewById(R.id.link_register);
        registerText.setOnClickListener(this);
        TextView logIntoText = findViewById(R.id.text_log_into);
        logIntoText.setOnClickListener(this);

        // The login screen can be opened with reason "api" to warn that the account has logged in
        // on another device.
        String reason = getIntent().getStringExtra("reason");
        if (reason != null && reason.equals("api")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
            builder.setMessage(R.string.logged_on_another_device)
                    .setTitle(R.string.warning)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            builder.create();
            builder.show();
        }
    }

    public final void showErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
        builder.setMessage(message)
                .setTitle(R.string.warning)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create();
        builder.show();
    }

    /**
     * Static entry point that lets the response handlers show an error dialog on the given login
     * screen.
     */
    public static void showErrorMessage(LoginActivity loginActivity, String error) {
        loginActivity.showErrorDialog(error);
    }

    /**
     * The context must be able to host a dialog; if the inflater is unavailable or the context's
     * class is named SugarApp, this returns without showing anything and the callback never runs.
     */
    public static void showAuthDialog(Context context, JsonResponseCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.myDialog);
        LayoutInflater inflater = (LayoutInflater) context .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null)
            return;
        if (context.getClass().getSimpleName().equals("SugarApp")) {
            Log.e("LoginActivity", "wrong context:SugarApp");
            return;
        }
        final View dialogView = inflater.inflate(R.layout.dialog_auth, null);
        builder.setView(dialogView);
        final EditText editTextUsername = (EditText) dialogView.findViewById(R.id.edit_auth_username);
        final EditText editTextPassword = (EditText) dialogView.findViewById(R.id.edit_auth_pw);
        builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                SharedPreferences prefs = context.getSharedPreferences("trailCam", Context.MODE_PRIVATE);
                SharedPreferences.Editor prefEdit = prefs.edit();
                prefEdit.putString("auth_user", editTextUsername.getText().toString());
                prefEdit.putString("auth_pw", editTextPassword.getText().toString());
                // commit writes synchronously, so the credentials are stored before the callback
                // runs.
                prefEdit.commit();
                // The callback receives null, so it must not read the result.
                callback.onResponse(null);
            }
        });
        builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        int accentColor = context.getResources().getColor(R.color.colorAccent);
        // getButton returns the buttons only after show(), so the accent colour is applied after
        // the dialog is shown.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(accentColor);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(accentColor);
    }

    @Override
    public void onClick(final View v) {
        int serverPosition=0;
        String server;
        final Spinner spinner = (Spinner) findViewById(R.id.spinner_server);
        serverPosition = spinner.getSelectedItemPosition();

        // Position 1 maps to Alpha and position 2 to Localhost; position 0, or -1 when nothing is
        // selected, falls back to My.
        if (serverPosition == 1) {
            server = "Alpha";
        } else if (serverPosition == 2) {
            server = "Localhost";
        } else {
            server = "My";
        }

        if (v.getId() == R.id.link_register) {
            String url;
            switch (server) {
                case "My":
                    url = "https://my.vendor.example/register/";
                    break;
                case "Alpha":
                    url = "https://alpha.vendor.example/register/";
                    break;
                default:
                    url = "http://10.0.2.2/wordpress/register/";
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
            return;
        } else if (v.getId() == R.id.text_log_into) {
            // Ten taps on the title reveal the server selection
            secretTapCount++;
            if (secretTapCount == 10) {
                TextView serverLabel = (TextView) findViewById(R.id.text_server);
                serverLabel.setVisibility(View.VISIBLE);
                spinner.setVisibility(View.VISIBLE);
            }
            return;
        }

        // Any view other than the two handled above counts as the login button, including the view
        // that ReauthResponseHandler replays after HTTP auth.
        SharedPreferences prefs = getSharedPreferences("trailCam", Context.MODE_PRIVATE);
        // This is read before the new username is saved by ApiKeyResponseHandler, so it still
        // holds the previous user, or "" if none.
        String storedUsername = prefs.getString("username", "");
        final String username = ((EditText) findViewById(R.id.edit_username)).getText().toString();
        EditText passwordEdit = findViewById(R.id.edit_password);
        ContentValues data = new ContentValues();
        data.put("username", username);
        data.put("password", passwordEdit.getText().toString());
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // The chosen server is saved before the request is sent.
        prefsEditor.putString("server", server);
        prefsEditor.apply();

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.LoaderDialog);

        LayoutInflater inflater = getLayoutInflater();
        builder.setView(inflater.inflate(R.layout.loader,null));
        // This loader stays open across both requests; the response handlers cancel it.
        final AlertDialog dialog = builder.create();
        dialog.show();

        LoginResponseHandler loginHandler = new LoginResponseHandler(this, username, storedUsername, dialog, v);

        ApiCaller loginCaller = new ApiCaller(loginHandler, this.context);
        // params refers to the same ContentValues, so version is sent together with username and
        // password.
        loginCaller.params = data;
        loginCaller.params.put("version", "1");
        loginCaller.execute("");
    }
}
