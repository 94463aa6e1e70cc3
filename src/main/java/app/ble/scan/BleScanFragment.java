/*
 * Shows nearby Bluetooth LE devices in a list and lets the user start and stop a scan from the
 * options menu. Pressing the scan action first runs a PermissionRequester.
 * PermissionResultListener then either asks for Bluetooth to be turned on or calls startScan,
 * which wires ScanStartListener, ScanStopListener and DeviceFoundListener into one BleScanner.
 * Each scan result goes through addOrUpdateDevice into the static devices map, which DeviceAdapter
 * reads directly, and refreshItem posts the matching change notice on the UI thread. Tapping a
 * card's connect button opens BleDeviceActivity with that device's AdvertisementData.
 */
package app.ble.scan;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.brinotor.mbscanner.MainActivity;
import com.brinotor.mbscanner.R;
import com.brinotor.mbscanner.ble.BleDeviceActivity;

import app.ble.AdvertisementData;
import app.ble.BleScanner;
import app.permission.PermissionRequester;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public class BleScanFragment extends Fragment {
    public Context context;
    public PermissionRequester permissionHelper;
    public BleScanner scanner;

    /**
     * Static, so found devices outlive a single view or fragment instance, and onCreateView
     * creates the map only when it is still null. Keys are device addresses and iteration follows
     * insertion order, which is what lets a list position index into it.
     */
    public static LinkedHashMap<String, AdvertisementData> devices;
    public DeviceAdapter adapter;
    public FloatingActionButton fab;
    public LinearLayoutManager layoutManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ble, container, false);
        context = getActivity();
        RecyclerView recyclerView = view.findViewById(R.id.recyclerview);

        if (devices == null) {
            devices = new LinkedHashMap<>();
        }
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter gets this same map object, so a change made through devices or through
        // adapter.devices is seen by both.
        adapter = new DeviceAdapter(context, devices);
        recyclerView.setAdapter(adapter);

        adapter.expandListener = new DeviceAdapter.ExpandListener() {
            @Override
            public void onExpand(final int position) {
                // Runs on the main thread 50 ms later, after this click has returned, then calls
                // layoutManager.scrollToPosition with the expanded position.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        layoutManager.scrollToPosition(position);
                    }
                }, 50);
            }
        };
        adapter.itemClickListener = new DeviceAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // A LinkedHashMap has no lookup by index, so the values are copied to a list in
                // insertion order to find the tapped row's device.
                List<AdvertisementData> deviceSet = new ArrayList<>(devices.values());
                AdvertisementData device = deviceSet.get(position);
                Bundle b = new Bundle();
                // The device is handed to BleDeviceActivity as a Serializable under the key
                // BLAUDEVICE.
                b.putSerializable("BLAUDEVICE", device);
                final Intent intent = new Intent(context, BleDeviceActivity.class);
                intent.putExtras(b);
                startActivity(intent);
            }
        };

        fab = view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Scrolls to the last row, so with 3 devices that is position 2.
                layoutManager.scrollToPosition(devices.values().size() - 1);
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                updateFab();
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) { }
        });

        // Needed for the scan action to reach onOptionsItemSelected.
        setHasOptionsMenu(true);

        return view;
    }

    /**
     * Called on every scroll and after each new device is added. For example, with 10 devices and
     * row 6 as the last visible one, 6 < 9, so the fab shows.
     */
    public final void updateFab() {
        // Shows the fab while the last visible position is below the last index, otherwise hides it.
        if (layoutManager.findLastVisibleItemPosition() < devices.values().size()-1) {
            fab.show();
        } else {
            fab.hide();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 101 is the request code PermissionResultListener uses when asking the user to turn
        // Bluetooth on, and the scan starts only if the user agreed.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            startScan();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // 100 is the request code given to the PermissionRequester built in
            // onOptionsItemSelected, so only its results are forwarded to it.
            case 100:
                permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_scan:
                // The same action toggles. It stops a running scan; otherwise it builds a fresh
                // PermissionRequester, requests the listed permissions and sends the outcome to
                // PermissionResultListener.
                if (scanner != null && scanner.scanning) {
                    stopScan();
                } else {
                    permissionHelper = new PermissionRequester((Activity) context, this, 100);
                    permissionHelper.permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                    permissionHelper.permissions.add(Manifest.permission.BLUETOOTH);
                    permissionHelper.permissions.add(Manifest.permission.BLUETOOTH_ADMIN);
                    permissionHelper.permissions.add(Manifest.permission.WAKE_LOCK);
                    permissionHelper.permissions.add(Manifest.permission.VIBRATE);
                    permissionHelper.setListener(new PermissionResultListener(this));
                    permissionHelper.setCheckAirplaneMode(true);
                    permissionHelper.requestPermissions();
                }
                return true;
        }

        return false;
    }

    public final void startScan() {
        // Clears the shared device map and collapses any expanded row before each scan, so every
        // scan starts from an empty list.
        adapter.devices.clear();
        adapter.expandedPosition = -1;
        adapter.notifyDataSetChanged();

        // The scanner and its three listeners are created once and reused by later scans.
        if (scanner == null) {
            scanner = new BleScanner(context);
            scanner.ensureListeners().startListener = new ScanStartListener(this);
            scanner.ensureListeners().timeoutListener = new ScanStopListener(this);
            scanner.ensureListeners().deviceListener = new DeviceFoundListener(this);
        }
        // While scanning, connect buttons stay hidden, because onBindViewHolder shows one only
        // when connectEnabled is true.
        adapter.connectEnabled = false;
        BleScanner.ScanListeners listeners = scanner.listeners;
        if (listeners != null) {
            // The scan is started through the start listener, which is ScanStartListener when
            // the scanner was created here.
            listeners.startListener.onStart();
        }
    }

    public final void stopScan() {
        // scanner.stop and the activity's scanning state are touched only while a scan runs, but
        // the connect buttons are re-enabled and all rows rebound in every case.
        if (scanner != null && scanner.scanning) {
            ((MainActivity) context).setScanning(false);
            scanner.stop();
        }
        adapter.connectEnabled = true;
        refreshItem(-1);
    }

    /**
     * Called for each scan result. A new address gets an entry whose index is the map size before
     * insertion, which equals its row position (the fourth device gets index 3), and the whole
     * list is then refreshed. A known address is reparsed and only its row refreshed, and only
     * when its rssi or raw bytes differ from the stored ones.
     */
    public final void addOrUpdateDevice(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        String deviceAddress = device.getAddress();
        AdvertisementData advertisementData = devices.get(deviceAddress);
        if (advertisementData == null) {
            advertisementData = new AdvertisementData(device.getName(), device.getAddress(), rssi, scanRecord, devices.size());
            devices.put(deviceAddress, advertisementData);
            refreshItem(-1);
            updateFab();
        } else {
            if (advertisementData.rssi != rssi || !Arrays.equals(advertisementData.raw, scanRecord)) {
                advertisementData.rssi = rssi;
                advertisementData.parse(scanRecord);
                refreshItem(advertisementData.index);
            }
        }
    }

    /**
     * Position -1 means rebind every row, and any other value rebinds just that row. Posting
     * through runOnUiThread keeps adapter notices on the UI thread, whichever thread calls this.
     */
    public final void refreshItem(final int position) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (position == -1) {
                    adapter.notifyDataSetChanged();
                } else {
                    adapter.notifyItemChanged(position);
                }
            }
        });
    }
}
