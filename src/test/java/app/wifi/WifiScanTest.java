/*
 * Robolectric tests for the WiFi tab. setUp grants the permissions, opens the second page and
 * starts a scan, so every test begins mid-scan. Results then reach the fragment as
 * SCAN_RESULTS_AVAILABLE_ACTION broadcasts carrying whatever the shadow WifiManager was given.
 * WifiScanFragment.wifiItems is static and so outlives a single activity, while the adapter tests
 * build WifiListAdapter and WifiNetwork by hand to check channel numbers and ordering.
 */
package app.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.permission.PermissionRequester;

import com.brinotor.mbscanner.MainActivity;
import com.brinotor.mbscanner.R;
import com.brinotor.mbscanner.shared.ArcProgress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WifiScanTest {
    Application app = RuntimeEnvironment.getApplication();
    WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WifiScanFragment fragment;

    /**
     * Builds a fake access point. Only Office gets a venue name, so only its raw text gains a
     * third line.
     */
    static ScanResult ap(String ssid, String bssid, int level, int frequency) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.level = level;
        result.frequency = frequency;
        result.capabilities = "[WPA2-PSK-CCMP]";
        result.operatorFriendlyName = "";
        result.venueName = ssid.equals("Office") ? "Main Street" : "";
        return result;
    }

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.WAKE_LOCK, Manifest.permission.VIBRATE);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Page 1 is the WiFi tab, and it is selected before the scan menu is used.
        activity.viewPager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        fragment = activity.pagerAdapter.wifiFragment;
        activity.menu.performIdentifierAction(R.id.action_scan, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs main-thread tasks one at a time: each results broadcast starts the next scan. */
    void runWhile(BooleanSupplier condition) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Capped at 100 tasks so that a condition which never turns false cannot hang the test.
        for (int i = 0; i < 100 && condition.getAsBoolean(); i++) {
            main.runOneTask();
        }
    }

    @Test
    public void scanListsAndUpdatesAccessPointsUntilStopped() {
        // The scan menu action in setUp has already started scanning and disabled settings.
        assertTrue(fragment.scanning);
        assertFalse(activity.settingsMenuItem.isEnabled());
        List<ScanResult> results = new ArrayList<>(Arrays.asList(ap("Home", "00:11:22:33:44:55", -40, 2437),
                ap("Office", "66:77:88:99:AA:BB", -70, 5180)));
        for (int i = 10; i < 20; i++) {
            results.add(ap("Far", "00:00:00:00:00:" + i, -90, 2412));
        }
        shadowOf(wifiManager).setScanResults(results);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Twelve distinct BSSIDs become twelve rows.
        runWhile(() -> fragment.adapter.getItemCount() < 12);
        // A later scan with only Home at -50 updates that entry in place; the other eleven stay,
        // as the row count below shows.
        shadowOf(wifiManager).setScanResults(Collections.singletonList(ap("Home", "00:11:22:33:44:55", -50, 2437)));
        // Runs until the second scan's level appears in the first entry.
        runWhile(() -> WifiScanFragment.wifiItems.get(0).scanResult.level != -50);

        activity.menu.performIdentifierAction(R.id.action_scan, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fragment.scanning);
        assertTrue(activity.settingsMenuItem.isEnabled());
        assertEquals("Scan stopped", ShadowToast.getTextOfLatestToast());
        RecyclerView list = fragment.getView().findViewById(R.id.recyclerview);
        assertEquals(12, list.getAdapter().getItemCount());
        assertEquals("SSID: Home", text(list, 0, R.id.devicename));
        assertEquals("BSSID: 00:11:22:33:44:55", text(list, 0, R.id.macaddress));
        assertEquals("-50", ((ArcProgress) list.findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.arc_progress)).progressText);
        // Row 1 is Office, because rows are sorted strongest first, and 5180 MHz is channel 36.
        assertEquals("FREQUENCY: 5180 MHz CH: 36\nCAPABILITIES: [WPA2-PSK-CCMP]\nMain Street", text(list, 1, R.id.raw));
        assertEquals(View.VISIBLE, fragment.fab.getVisibility());
        fragment.fab.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The button scrolls to the last row, index 11, and then hides.
        assertEquals(11, fragment.layoutManager.findLastVisibleItemPosition());
        assertTrue(fragment.fab.getVisibility() != View.VISIBLE);
    }

    static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void scanStopsAfterTenSecondsAndChainsNoFurtherScan() {
        // Ten seconds are enough for the timeout to end the scan.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(fragment.scanning);
        shadowOf(wifiManager).setScanResults(Collections.singletonList(ap("Home", "00:11:22:33:44:55", -40, 2437)));
        // Comparing the number of sent broadcasts before and after a late delivery of results
        // shows that the receiver sent nothing new.
        int broadcasts = shadowOf(app).getBroadcastIntents().size();
        fragment.scanReceiver.onReceive(app, new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(broadcasts, shadowOf(app).getBroadcastIntents().size());
        // Results that arrive after the stop are not added to the list.
        assertTrue(WifiScanFragment.wifiItems.isEmpty());
    }

    @Test
    public void leavingTheAppDuringAScanEndsItOnce() {
        // Pausing and stopping the activity mid-scan, then passing the timeout, still leaves the
        // scan ended and the action view cleared.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(fragment.scanning);
        assertNull(activity.scanMenuItem.getActionView());
    }

    @Test
    public void refusedPermissionsOnlyShowTheirToast() {
        // The scan is stopped first, so the final assertion shows that neither handler call
        // started a new scan.
        fragment.stopScan();
        new PermissionResultHandler(fragment).onPermissionResult(PermissionRequester.PermissionResult.permAirplaneMode);
        assertEquals(activity.getString(R.string.airplane_denied), ShadowToast.getTextOfLatestToast());
        new PermissionResultHandler(fragment).onPermissionResult(PermissionRequester.PermissionResult.permDenied);
        assertEquals(activity.getString(R.string.permissions_denied), ShadowToast.getTextOfLatestToast());
        assertFalse(fragment.scanning);
    }

    @Test
    public void channelComesFromTheBandRanges() {
        // Pairs of frequency and expected channel. 2.4 GHz runs from 2412 (1) to 2484 (14) and 5
        // GHz from 5170 (34) to 5825 (165), while 2400, 5000 and 5900 fall outside both bands and
        // give -1.
        int[][] cases = {{2412, 1}, {2484, 14}, {5170, 34}, {5825, 165}, {2400, -1}, {5000, -1}, {5900, -1}};
        for (int[] c : cases) {
            WifiListAdapter adapter = new WifiListAdapter(activity,
                    Collections.singletonList(new WifiNetwork(ap("Home", "b", -40, c[0]))));
            // A plain FrameLayout is enough as the parent for inflating the row.
            WifiListAdapter.WifiViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
            adapter.onBindViewHolder(holder, 0);
            assertTrue(holder.rawText.getText().toString().startsWith("FREQUENCY: " + c[0] + " MHz CH: " + c[1] + "\n"));
        }
    }

    @Test
    public void comparatorPutsStrongestFirst() {
        List<WifiNetwork> networks = new ArrayList<>();
        for (int level : new int[] {-70, -40, -90}) {
            networks.add(new WifiNetwork(ap("n", "b", level, 2412)));
        }
        // Sorts by level descending, giving -40, -70, -90.
        Collections.sort(networks, new SignalStrengthComparator());
        assertEquals(-40, networks.get(0).scanResult.level);
        assertEquals(-90, networks.get(2).scanResult.level);
    }
}
