/*
 * Shows one row per permission, coloured green or red by its grant state. Only denied rows get a
 * click handler, and it asks the Permission helper to request that permission. States are re-read
 * in every onResume, so returning from a permission dialog refreshes the rows. The helper is built
 * in onAttach from the host, which must be a MainActivity.
 */
package in.bravatia;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.bravatia.util.permission.Permission;

/**
 * The menu's configuration screen: the state of each permission the app uses. Tapping one that is
 * not granted asks for it.
 */
public class ConfigFragment extends Fragment {

    private View view;
    private Permission permission;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        permission = new Permission((MainActivity) context, context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_config, container, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each call pairs a row with its check and its request. onResume runs after onCreateView,
        // so the inflated rows exist by now.
        showState(R.id.config_camera, R.string.config_camera, permission.checkCameraPermission(), new Runnable() {
            public void run() { permission.requestCameraPermission(); }
        });
        showState(R.id.config_memory, R.string.config_memory, permission.checkMemoryPermission(), new Runnable() {
            public void run() { permission.requestMemoryPermission(); }
        });
        showState(R.id.config_location, R.string.config_location, permission.checkLocationPermission(), new Runnable() {
            public void run() { permission.requestLocationPermission(); }
        });
        showState(R.id.config_phone, R.string.config_phone, permission.checkPhonePermission(), new Runnable() {
            public void run() { permission.requestPhonePermission(); }
        });
    }

    private void showState(int viewId, int label, boolean granted, final Runnable request) {
        TextView row = (TextView) view.findViewById(viewId);
        // The row text is the label, a colon, then the granted or denied string from the
        // resources.
        row.setText(getString(label) + ": " + getString(granted ? R.string.config_granted : R.string.config_denied));
        row.setTextColor(getResources().getColor(granted ? R.color.green : R.color.red));
        // A granted row gets a null listener, which also removes a listener set on an earlier
        // resume while the row was still denied.
        row.setOnClickListener(granted ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                request.run();
            }
        });
    }
}
