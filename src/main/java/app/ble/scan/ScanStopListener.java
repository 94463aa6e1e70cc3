/*
 * Timeout callback for BleScanner that ends the scan through the fragment's stopScan, which also
 * re-enables connect buttons.
 */
package app.ble.scan;

import app.ble.BleScanner;

public class ScanStopListener implements BleScanner.ScanTimeoutListener {
    public final BleScanFragment fragment;

    public ScanStopListener(BleScanFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onTimeout() {
        fragment.stopScan();
    }
}
