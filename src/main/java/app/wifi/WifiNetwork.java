/*
 * Wraps one scan result so the fragment can swap in a newer result for the same BSSID in place,
 * and builds the HTML SSID label for each list row.
 */
package app.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.text.TextUtils;

import common.text.HtmlFormatter;

import com.brinotor.mbscanner.R;

import java.io.Serializable;

/**
 * Defines the information we want to store for each network unit.
 */

public class WifiNetwork implements Serializable
{
    public ScanResult scanResult;

    public WifiNetwork(ScanResult scanResult)
    {
        this.scanResult = scanResult;
    }

    public String getSsidLabel(Context context)
    {
        String label = HtmlFormatter.formatLabel(context.getString(R.string.ssid));
        // The SSID is HTML-escaped because the label is later parsed as HTML before display.
        String value = "<big>" + TextUtils.htmlEncode(scanResult.SSID) + "</big>";

        return label + " " + value;
    }
}
