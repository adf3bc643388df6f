/*
 * Settings screen that locks portrait, sets the host activity's title and back arrow, and binds
 * two switches and a spinner to the trailCam preferences. Each control writes its preference with
 * apply() and then calls SideMenuActivity.scheduleTimeLapseAlarm so the alarm is rescheduled from
 * the new values. apply() updates the in-memory preferences at once, so the scheduler already sees
 * the change. The spinner's first selection callback, which reports the restored position, is
 * skipped by counting calls.
 */
package app.devices;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.bradenia.android.R;
import com.bradenia.android.SideMenuActivity;

public class SettingsFragment extends Fragment {

    /**
     * Host activity, set by both onAttach overloads so it exists whichever one the platform calls;
     * the listeners use it for preferences and rescheduling.
     */
    public Activity activity;
    public TextView soundStatusText;
    public TextView notificationStatusText;
    /**
     * Counts spinner callbacks for this fragment instance; only the first is ignored.
     */
    public Integer selectionCount = 0;
    public View rootView;

    @Override
    public void onAttach (Context context) {
        super.onAttach(context);

        if(context instanceof Activity){
            this.activity = (Activity) context;
        }
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        rootView = inflater.inflate(R.layout.settings_layout, container, false);

        // The host activity must be both an AppCompatActivity and a SideMenuActivity, or these casts throw
        // ClassCastException.
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if(ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
        SideMenuActivity sideMenuActivity = (SideMenuActivity) getActivity();
        sideMenuActivity.titleView.setText(getText(R.string.settings));

        TextView version = (TextView) rootView.findViewById(R.id.text_version);
        version.setText("BETA-1.5 (18), 1");

        // Same preference file that ApiCaller and ApiKeyInterceptor read; notifications default to
        // on, sound to off and the time lapse to position 0.
        SharedPreferences prefs = activity.getSharedPreferences("trailCam", Context.MODE_PRIVATE);

        // notification toggle
        this.notificationStatusText = (TextView) rootView.findViewById(R.id.switch_notification_status_text);
        Switch notificationToggle = (Switch) rootView.findViewById(R.id.switch_notification);
        if(prefs.getBoolean("show_notifications", true)){
            notificationToggle.setChecked(true);
            notificationStatusText.setText(R.string.notifications_enabled);
        }else{
            notificationToggle.setChecked(false);
            notificationStatusText.setText(R.string.notifications_disabled);
        }
        // The listener is attached after the initial setChecked, so restoring the saved state
        // neither writes it back nor reschedules the alarm.
        notificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(getLogTag(), "notification toggle: setOnCheckedChangeListener()");
                SharedPreferences prefs = activity.getSharedPreferences("trailCam", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("show_notifications", isChecked);
                edit.apply();
                if (isChecked) {
                    notificationStatusText.setText(R.string.notifications_enabled);
                } else {
                    notificationStatusText.setText(R.string.notifications_disabled);
                }
                SideMenuActivity.scheduleTimeLapseAlarm(activity);
            }
        });

        // sound toggle
        this.soundStatusText = (TextView) rootView.findViewById(R.id.switch_sound_status_text);
        Switch soundToggle = (Switch) rootView.findViewById(R.id.switch_sound);
        if(prefs.getBoolean("sound", false)){
            soundToggle.setChecked(true);
            soundStatusText.setText(R.string.sound_enabled);
        }else{
            soundToggle.setChecked(false);
            soundStatusText.setText(R.string.sound_disabled);
        }
        // Same pattern as the notification switch: state restored first, then the listener
        // attached, so only user changes save and reschedule.
        soundToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(getLogTag(), "sound toggle: setOnCheckedChangeListener()");
                SharedPreferences prefs = activity.getSharedPreferences("trailCam", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("sound", isChecked);
                edit.apply();
                if (isChecked) {
                    soundStatusText.setText(R.string.sound_enabled);
                } else {
                    soundStatusText.setText(R.string.sound_disabled);
                }
                SideMenuActivity.scheduleTimeLapseAlarm(activity);
            }
        });

        // preference for for time lapse schedule
        Integer selectedSpinnerTimeTable = prefs.getInt("time_lapse", 0);

        final Spinner spinner = (Spinner) rootView.findViewById(R.id.spinner_time_table);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, R.array.notification_time_lapse_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);
        // Setting the selection leads to one onItemSelected call once the spinner lays out, which
        // the counter below absorbs.
        spinner.setSelection(selectedSpinnerTimeTable);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                selectionCount++;

                // Opening the screen makes selectionCount 1 and returns; the user then picking
                // position 2 makes it 2, saves 2 and reschedules.
                if(selectionCount == 1){
                    // skip the first callback
                    Log.e(SettingsFragment.getLogTag(), "onItemSelected return");
                    return;
                }

                Log.e(SettingsFragment.getLogTag(), "onItemSelected()");
                SharedPreferences prefs = activity.getSharedPreferences("trailCam", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putInt("time_lapse", pos);
                edit.apply();

                SideMenuActivity.scheduleTimeLapseAlarm(activity);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        return rootView;
    }

    public static String getLogTag(){
        return "SettingsFragment";
    }
}
