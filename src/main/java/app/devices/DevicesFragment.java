/*
 * Lists every Device row as one formatted text line in a plain list under the devices layout, and
 * sets the up arrow and the activity's title. The rows are read once, when the view is created.
 */
package app.devices;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.bradenia.android.R;
import com.bradenia.android.SideMenuActivity;
import com.bradenia.android.models.Device;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's devices from the local Device table, each with its new-picture count.
 */
public class DevicesFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.devices_layout, container, false);

        // The cast assumes an AppCompatActivity host, and the next lines assume a
        // SideMenuActivity; hosting this fragment anywhere else throws ClassCastException.
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
        ((SideMenuActivity) getActivity()).titleView.setText(getText(R.string.devices));

        // One string per device, in listAll order, with the title and new count put into the
        // device_new_count resource.
        List<String> rows = new ArrayList<>();
        for (Device device : SugarRecord.listAll(Device.class)) {
            rows.add(getString(R.string.device_new_count, device.getTitle(), device.getNewcount()));
        }
        ListView list = (ListView) rootView.findViewById(R.id.list_devices);
        // The adapter gets a fixed snapshot of the rows, so later changes to the Device table show
        // only after the view is created again.
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
        return rootView;
    }
}
