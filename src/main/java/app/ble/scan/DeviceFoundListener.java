/*
 * Scan result callback for BleScanner that passes each found device, its rssi and its raw scan
 * record to the fragment's addOrUpdateDevice.
 */
package app.ble.scan;

import android.bluetooth.BluetoothDevice;

import app.ble.BleScanner;

public class DeviceFoundListener implements BleScanner.ScanResultListener {
    public final BleScanFragment fragment;

    public DeviceFoundListener(BleScanFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        fragment.addOrUpdateDevice(device, rssi, scanRecord);
    }
}
