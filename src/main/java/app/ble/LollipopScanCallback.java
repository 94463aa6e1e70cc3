/*
 * Receives results from the API 21+ scanner and forwards them to the scanner's deviceListener. It
 * applies the same scanning and minRssi filter as the legacy callback. Scan failures go down the
 * same path as a timeout.
 */
package app.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;

import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LollipopScanCallback extends ScanCallback {
    public final BleScanner scanner;

    public LollipopScanCallback(BleScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        if (scanner.scanning && (result.getRssi() > scanner.minRssi)) {
            final BluetoothDevice device = result.getDevice();
            final int rssi = result.getRssi();
            final byte[] scanRecord = result.getScanRecord().getBytes();

            if (scanner.listeners != null) {
                if (scanner.listeners.deviceListener != null) {
                    scanner.listeners.deviceListener.onDeviceFound(device, rssi, scanRecord);
                }
            }
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        BleScanner.getTag();
        HexUtils.logError();
        // The failed scan ends as a timed-out one does, so its owner resets its state.
        if (scanner.listeners != null && scanner.listeners.timeoutListener != null) {
            scanner.listeners.timeoutListener.onTimeout();
            return;
        }
        // With no timeout listener, the scan is stopped here, which also removes the pending
        // timeout.
        scanner.setScanEnabled(false);
    }

    /**
     * The scan settings use a report delay of 0, so results arrive one by one through onScanResult
     * rather than in batches.
     */
    @Override
    public void onBatchScanResults(List<ScanResult> results) {
    }
}
