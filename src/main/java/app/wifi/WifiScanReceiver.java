package app.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * Registers scan results of the current running WiFi scan
 */

public class WifiScanReceiver extends BroadcastReceiver
{
    /**
     * Flag for the receiver to know if it must still issue scan requests or not.
     */
    public boolean scanning;
    /***
     * Callback reference to return results to. == null if there's no callback
     */
    public ScanResultsCallback scanCallback;

    /**
     * Sends results to anyone listening.
     */
    public interface ScanResultsCallback
    {
        void onScanResults(List<ScanResult> results);
    }

    /**
     * Each results broadcast hands on the current results and starts the next scan, so scanning
     * repeats until the flag is cleared. With the flag off, the broadcast is ignored and no
     * further scan starts.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Context appContext = context.getApplicationContext();
        WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);

        if (wifiManager != null && scanning)
        {
            List<ScanResult> scanResults = wifiManager.getScanResults();

            if (scanCallback != null)
                scanCallback.onScanResults(scanResults);

            wifiManager.startScan();
        }
    }
}
