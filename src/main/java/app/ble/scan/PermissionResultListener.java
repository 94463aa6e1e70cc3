/*
 * Acts on the outcome of the scan permission request from BleScanFragment. On success it checks
 * the Bluetooth adapter. If it is off or absent, it asks the system to enable it with request code
 * 101, which the fragment's onActivityResult turns into startScan; otherwise it starts the scan at
 * once. Each refusal case shows its own long toast.
 */
package app.ble.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.brinotor.mbscanner.R;

import app.permission.PermissionRequester;

public class PermissionResultListener implements PermissionRequester.PermissionListener {
    public final BleScanFragment fragment;

    public PermissionResultListener(BleScanFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPermissionResult(PermissionRequester.PermissionResult result) {
        switch (result) {
            case permGranted:
                // Reads the activity held by the fragment's current PermissionRequester, so that
                // requester must already be set when the result arrives.
                BluetoothManager bluetoothManager = (BluetoothManager) fragment.permissionHelper.activity.getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter btAdapter = bluetoothManager.getAdapter();
                // A device with no adapter counts as disabled, so it also gets the enable request.
                boolean enabled = (btAdapter != null && btAdapter.isEnabled());

                if (!enabled) {
                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    fragment.startActivityForResult(enableIntent,101);
                } else {
                    fragment.startScan();
                }
                break;
            case permDenied:
                Toast.makeText(fragment.context, fragment.getString(R.string.permissions_denied), Toast.LENGTH_LONG).show();
                break;
            case permDeniedDontAsk:
                Toast.makeText(fragment.context, fragment.getString(R.string.permissions_dontask), Toast.LENGTH_LONG).show();
                break;
            case permAirplaneMode:
                Toast.makeText(fragment.context, fragment.getString(R.string.airplane_denied), Toast.LENGTH_LONG).show();
                break;
        }
    }
}
