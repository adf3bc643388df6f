/*
 * Shows the "username" value from the "trailCam" preferences in a single text view and sets the up
 * arrow and the activity's title. It reads the value once, when the view is created.
 */
package app.devices;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.bradenia.android.R;
import com.bradenia.android.SideMenuActivity;

/**
 * Shows the stored username.
 */
public class UserInfoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.user_info_layout, container, false);

        // Like the other side-menu fragments, this needs an AppCompatActivity host that is also a
        // SideMenuActivity, or the casts throw.
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
        ((SideMenuActivity) getActivity()).titleView.setText(getText(R.string.user_info));

        TextView username = (TextView) rootView.findViewById(R.id.text_username);
        // An empty string is shown when no username has been stored.
        username.setText(getActivity().getSharedPreferences("trailCam", Context.MODE_PRIVATE).getString("username", ""));
        return rootView;
    }
}
