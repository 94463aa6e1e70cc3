/*
 * Robolectric test that drives the BLE tab through a whole scan. The scan menu starts it, fake LE
 * results are pushed straight into every registered ScanCallback, and then the device list,
 * floating button, timeout, card expansion and connect button are checked in turn. The static
 * helpers build ScanResults from raw advertisement bytes and are reused by other test classes, so
 * their behaviour is shared.
 */
package app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ble.scan.BleScanFragment;

import com.brinotor.mbscanner.MainActivity;
import com.brinotor.mbscanner.R;
import com.brinotor.mbscanner.ble.BleDeviceActivity;
import com.brinotor.mbscanner.shared.ArcProgress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BleScanTest {
    // flags 0x06, complete local name "Thermo", manufacturer data of company 0x004C
    public static final byte[] ADV = {2, 1, 6, 7, 9, 'T', 'h', 'e', 'r', 'm', 'o', 5, -1, 0x4C, 0, 1, 2};

    public static ScanResult scanResult(String address, byte[] bytes, int rssi) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // The device name is taken from the same bytes, so BluetoothDevice.getName agrees with the
        // record.
        shadowOf(device).setName(ScanRecord.parseFromBytes(bytes).getDeviceName());
        // The rssi passed here is what a card later shows as its progress text.
        return new ScanResult(device, ScanRecord.parseFromBytes(bytes), rssi, 0);
    }

    /** Grants the permissions the BLE tab asks for and turns Bluetooth on. */
    public static void allowScan() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.WAKE_LOCK, Manifest.permission.VIBRATE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** The LE scanner hands a result to each scan that runs. */
    public static void deliver(ScanResult result) {
        ShadowBluetoothLeScanner leScanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (ScanCallback callback : leScanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        // Draining the main looper lets any work the callbacks posted finish before the caller
        // asserts.
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanShowsDeviceCardsThatExpandAndConnect() {
        allowScan();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        BleScanFragment fragment = activity.pagerAdapter.bleFragment;

        activity.menu.performIdentifierAction(R.id.action_scan, 0);
        idle();
        assertTrue(fragment.scanner.scanning);
        assertEquals("Scan started", ShadowToast.getTextOfLatestToast());
        // While scanning, the scan item shows an action view and the settings item is disabled.
        assertNotNull(activity.scanMenuItem.getActionView());
        assertFalse(activity.settingsMenuItem.isEnabled());

        // Two results from one address leave a single card showing the latest RSSI, -50.
        deliver(scanResult("AA:BB:CC:DD:EE:01", ADV, -60));
        deliver(scanResult("AA:BB:CC:DD:EE:01", ADV, -50));
        RecyclerView list = fragment.getView().findViewById(R.id.recyclerview);
        assertEquals(1, list.getAdapter().getItemCount());
        View card = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("NAME: Thermo", text(card, R.id.devicename));
        assertEquals("MAC: AA:BB:CC:DD:EE:01", text(card, R.id.macaddress));
        // The bytes 0x4C, 0 in ADV read as company id 0x004C, shown with its table name.
        assertEquals("ID: 0x004C Apple, Inc.", text(card, R.id.acompany));
        assertEquals("-50", ((ArcProgress) card.findViewById(R.id.arc_progress)).progressText);
        // The first tab is disabled while a scan runs.
        assertFalse(activity.tabLayout.getChildAt(0).isEnabled());

        // Ten more devices make eleven cards, enough to scroll and to show the button.
        for (int i = 10; i < 20; i++) {
            deliver(scanResult("AA:BB:CC:DD:EE:" + i, ADV, -70));
        }
        assertEquals(View.VISIBLE, fragment.fab.getVisibility());
        fragment.fab.performClick();
        idle();
        // The button scrolls to the last card, index 10, and then hides.
        assertEquals(10, fragment.layoutManager.findLastVisibleItemPosition());
        assertTrue(fragment.fab.getVisibility() != View.VISIBLE);
        fragment.layoutManager.scrollToPosition(0);
        idle();
        // The holder is looked up again after scrolling, because the earlier view may have been
        // recycled.
        card = list.findViewHolderForAdapterPosition(0).itemView;

        // After eleven seconds the scan has ended by itself, with a toast and no action view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(fragment.scanner.scanning);
        assertEquals("Scan stopped", ShadowToast.getTextOfLatestToast());
        assertNull(activity.scanMenuItem.getActionView());

        // A tap expands the card. The raw text lists each record as hex bytes followed by its
        // decoded value, and flags 6 are spelled out.
        card.performClick();
        idle();
        card = list.findViewHolderForAdapterPosition(0).itemView;
        assertTrue(text(card, R.id.raw).contains("COMPLETE LOCAL NAME: 54 68 65 72 6D 6F\nThermo"));
        assertTrue(text(card, R.id.raw).contains("General Discoverable/BR-EDR not supported"));
        assertEquals(View.VISIBLE, card.findViewById(R.id.raw).getVisibility());
        card.findViewById(R.id.connectbtn).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BleDeviceActivity.class.getName(), started.getComponent().getClassName());
        // The connect button hands the whole AdvertisementData to BleDeviceActivity as a
        // Serializable extra.
        assertEquals("AA:BB:CC:DD:EE:01", ((AdvertisementData) started.getSerializableExtra("BLAUDEVICE")).address);

        // A second tap collapses the card again.
        card.performClick();
        idle();
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.raw).getVisibility());

        activity.menu.performIdentifierAction(R.id.action_scan, 0);
        idle();
        // A failed scan is reported through the same callback and ends the scan just as a stop
        // does.
        fragment.scanner.scanCallback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        idle();
        assertFalse(fragment.scanner.scanning);
        assertNull(activity.scanMenuItem.getActionView());
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
