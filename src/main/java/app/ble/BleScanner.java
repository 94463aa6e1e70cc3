/*
 * Runs timed BLE scans on the device's Bluetooth adapter. Below Lollipop it uses the legacy
 * LeScanCallback path, and on Lollipop and later it uses BluetoothLeScanner with
 * LollipopScanCallback. startScan records the duration and restarts through setScanEnabled, which
 * posts a main-thread timeout and then starts the scan. Both callbacks pass results to
 * listeners.deviceListener only while scanning is true and the RSSI is above minRssi. When the
 * timeout fires and a timeoutListener is set, the listener is called instead of the scan being
 * stopped, so that listener is then responsible for calling stop.
 */
package app.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides convenience functions for scanning local devices.
 */
public class BleScanner {

    public static String getTag() {
        return "BleScanner";
    }

    public interface StartListener {
        void onStart();
    }

    public interface ScanStateListener {

    }

    public interface ScanTimeoutListener {
        void onTimeout();
    }

    public interface ScanResultListener {
        void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);
    }

    public static class ScanListeners {
        public ScanResultListener deviceListener;
        public ScanStateListener stateListener;
        public ScanTimeoutListener timeoutListener;
        public StartListener startListener;
    }

    /**
     * The result callbacks read this flag, so results that arrive after a stop are dropped.
     */
    public boolean scanning;
    public BluetoothAdapter adapter;
    public Handler handler;
    /**
     * Milliseconds, used as the postDelayed delay for the timeout.
     */
    public int scanDuration = 8000;
    /**
     * The comparison is strict, so a reading of exactly -100 is dropped.
     */
    public int minRssi = -100;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BleScanner(Context context) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

        // The main looper makes the timeout Runnable run on the UI thread.
        handler = new Handler(Looper.getMainLooper());

        // Below Lollipop, scanCallback and scanSettings stay null and only leCallback is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;
            scanCallback = new LollipopScanCallback(this);
        }

        // setCallbackType needs API 23, so Lollipop-level devices build their settings without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scanSettings = new ScanSettings.Builder()
                    .setScanMode(scanMode)
                    .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                    .setReportDelay(0L) // No delay, scan as fast as possible.
                    .build();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanSettings = new ScanSettings.Builder()
                    .setScanMode(scanMode)
                    .setReportDelay(0L) // No delay, scan as fast as possible.
                    .build();
        }
        // An empty filter list means advertisements are not filtered.
        filters = new ArrayList<>();
    }

    public void startScan(int duration) {
        scanDuration = duration;
        HexUtils.logTrace();
        // Stopping first removes the old pending timeout, so the new duration is timed from this
        // call.
        if (scanning) {
            setScanEnabled(false);
        }
        setScanEnabled(true);
    }

    public ScanListeners listeners;

    /**
     * Creates the holder on first use and returns that same instance afterwards, so listeners set
     * on it stay in place.
     */
    public final ScanListeners ensureListeners() {
        if (listeners != null) {
            return listeners;
        }

        listeners = new ScanListeners();
        return listeners;
    }

    public int scanMode;
    public ScanCallback scanCallback;
    public ScanSettings scanSettings;
    public List<ScanFilter> filters;

    public final void setScanEnabled(boolean enabled) {
        if (enabled) {
            // Posting a delayed Runnable to turn off scanning
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A timeout listener takes over here and the scan keeps running until it stops
                    // it.
                    if (listeners != null) {
                        if (listeners.timeoutListener != null) {
                            listeners.timeoutListener.onTimeout();
                            return;
                        }
                    }

                    setScanEnabled(false);
                }
            }, scanDuration);

            // The flag is set before the scan starts, so results that arrive at once are not
            // dropped.
            scanning = true;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Use old scan method.
                HexUtils.logTrace();
                adapter.startLeScan(leCallback);
            } else { // If device SDK is bigger than version 5.0.
                HexUtils.logTrace();
                BluetoothLeScanner bluetoothLeScanner = adapter.getBluetoothLeScanner();
                if (bluetoothLeScanner == null) {
                    // With no LE scanner available, the timeout is cancelled and scanning stays
                    // false without any listener being told.
                    handler.removeCallbacksAndMessages(null);
                    scanning = false;
                } else {
                    bluetoothLeScanner.startScan(filters, scanSettings, scanCallback);
                }
            }
        } else {
            // A null token removes every pending Runnable on this handler, including the timeout.
            handler.removeCallbacksAndMessages(null);
            scanning = false;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                HexUtils.logTrace();
                adapter.stopLeScan(leCallback);
            } else { // If device SDK is bigger than version 5.0.
                HexUtils.logTrace();
                BluetoothLeScanner bluetoothLeScanner = adapter.getBluetoothLeScanner();
                if (bluetoothLeScanner != null) {
                    bluetoothLeScanner.stopScan(scanCallback);
                    // Results flushed here reach the callback after scanning was set to false, so
                    // they are not forwarded.
                    bluetoothLeScanner.flushPendingScanResults(scanCallback);
                }
            }
        }
    }

    /**
     * Does nothing to the scan if none is running.
     */
    public void stop() {
        if (scanning) {
            setScanEnabled(false);
        }
        HexUtils.logTrace();
    }

    // Device scan callback.
    public BluetoothAdapter.LeScanCallback leCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] bytes) {
            device.getName();

            // Same scanning and minRssi filter as LollipopScanCallback.onScanResult.
            if (scanning && (rssi > minRssi)) {
                if (listeners != null) {
                    if (listeners.deviceListener != null) {
                        listeners.deviceListener.onDeviceFound(device, rssi, bytes);
                    }
                }
            }
        }
    };
}
