/*
 * Start callback run by BleScanFragment.startScan: marks the main activity as scanning, then
 * starts the fragment's scanner with the argument 11000.
 */
package app.ble.scan;

import com.brinotor.mbscanner.MainActivity;

import app.ble.BleScanner;

public class ScanStartListener implements BleScanner.StartListener {
    public final BleScanFragment fragment;

    public ScanStartListener(BleScanFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onStart() {
        ((MainActivity) fragment.context).setScanning(true);
        fragment.scanner.startScan(11000);
    }
}
