/*
 * Runs BleDeviceActivity end to end under Robolectric against a real BlauService, with fake scan
 * results and shadow GATT events in place of the radio. setUp binds the service through the shadow
 * application, opens the device screen for ADDRESS and pumps both loopers with run(). Tests then
 * feed a scan result with find(), fire GATT events or advance the main clock. They read back the
 * message line, the progress layout and the visible texts of the tree view. tearDown checks that
 * destroying the screen unbinds it.
 */
package com.brinotor.mbscanner.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ble.AdvertisementData;
import app.ble.BleScanTest;

import com.brinotor.mbscanner.MainActivity;
import com.brinotor.mbscanner.R;
import com.brinotor.mbscanner.blau_ble.BlauService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleDeviceTest {
    /**
     * The address the screen is opened for; find() and notifyConnection use the same one, so the
     * scan result and the connection belong to the device being sought.
     */
    static final String ADDRESS = "AA:BB:CC:DD:EE:02";
    BlauService service;
    ActivityController<BleDeviceActivity> controller;
    BleDeviceActivity activity;

    @Before
    public void setUp() {
        // Launch the main activity once so the label tables are loaded from assets.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Done before the activity is built, so Bluetooth is already on when it starts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The host's part of binding: the real service is created and its binder handed on.
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(BlauService.class);
        // Registered before BleDeviceActivity is built, because its bindService call is answered
        // from this table; the binder comes from the very service instance the tests inspect.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BlauService.class), service.onBind(null));
        Intent intent = new Intent(app, BleDeviceActivity.class).putExtra("BLAUDEVICE",
                new AdvertisementData("Thermo", ADDRESS, -60, BleScanTest.ADV, 0));
        controller = Robolectric.buildActivity(BleDeviceActivity.class, intent).setup();
        activity = controller.get();
        // Delivers the service connection and whatever it starts, so every test begins in the
        // Searching… state.
        run();
    }

    /** Leaving the screen unbinds. */
    @After
    public void tearDown() {
        controller.destroy();
        assertFalse(activity.connectionManager.bound);
    }

    /** Lets the main thread and the service's GATT thread run until both are idle. */
    void run() {
        // Idling one looper can post work to the other, so a few alternating rounds let such
        // chains settle; a chain longer than five hops would be left pending.
        for (int i = 0; i < 5; i++) {
            // The handler is null until the service has made its GATT thread; until then only the
            // main looper is idled.
            if (service.handler != null) {
                shadowOf(service.handler.getLooper()).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void find() {
        // Reports the device at RSSI -55, unlike the -60 it was launched with.
        BleScanTest.deliver(BleScanTest.scanResult(ADDRESS, BleScanTest.ADV, -55));
        run();
    }

    String message() {
        return ((TextView) activity.findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void foundDeviceIsConnectedAndItsGattTreeShown() {
        // Set from the advertisement passed in the intent, before any scan result arrives.
        assertEquals("ID: 0x004C Apple, Inc.", ((TextView) activity.findViewById(R.id.acompany)).getText().toString());
        assertEquals("Searching…", message());
        find();
        assertEquals("Connecting…", message());
        BluetoothGatt gatt = service.getGatt();
        BluetoothGattService battery = new BluetoothGattService(uuid(0x180F), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(uuid(0x2A19),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        level.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902), 0));
        battery.addCharacteristic(level);
        // Services must be added before notifyConnection, since discovery only returns what is
        // registered by then.
        shadowOf(gatt).addDiscoverableService(battery);
        // 0xFFF0 has no name in the label tables, so the tree is expected to show it as Unknown
        // Service.
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(uuid(0xFFF0), BluetoothGattService.SERVICE_TYPE_PRIMARY));

        shadowOf(gatt).notifyConnection(ADDRESS);
        run();

        // The connection is closed once the tree is read, yet the tree stays on screen.
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(View.GONE, activity.progressLayout.getVisibility());
        List<String> texts = treeTexts();
        assertTrue(texts.toString(), texts.contains("Battery Service"));
        assertTrue(texts.contains("Battery Level"));
        // READ | NOTIFY is expected to appear as the text NOTIFY / READ.
        assertTrue(texts.contains("PROPERTIES: NOTIFY / READ"));
        assertTrue(texts.contains("Client Characteristic Configuration"));
        assertTrue(texts.contains("Unknown Service"));

        shadowOf(activity).clickMenuItem(R.id.action_collapse);
        // Collapsed rows are no longer shown, so texts() skips them.
        assertFalse(treeTexts().contains("Battery Level"));
        shadowOf(activity).clickMenuItem(R.id.action_expand);
        assertTrue(treeTexts().contains("Battery Level"));
        shadowOf(activity).clickMenuItem(R.id.action_scan);
        run();
        assertEquals(View.VISIBLE, activity.progressLayout.getVisibility());
        assertEquals("Searching…", message());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scanTappedWhileSearchingReplacesTheSearch() {
        shadowOf(activity).clickMenuItem(R.id.action_scan);
        run();
        Application app = RuntimeEnvironment.getApplication();
        // Exactly one receiver means the earlier search's receiver was replaced, not joined by a
        // second one.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(BlauService.ACTION_GATT)).size());
        find();
        BluetoothGatt gatt = service.getGatt();
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(uuid(0x180F), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        shadowOf(gatt).notifyConnection(ADDRESS);
        run();
        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(treeTexts().contains("Battery Service"));
        // 22 s passes both 11 s timeouts of the replaced search; a stale timeout must not swap the
        // found tree for the error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(22));
        assertTrue(treeTexts().contains("Battery Service"));
    }

    @Test
    public void deviceNotFoundAfterScanAndRetryShowsNoConnection() {
        // After 11 s the screen is still searching; the second 11 s lets the retry run out too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("Searching…", message());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        run();
        assertEquals(BlauService.ConnectionState.istNotFound, service.state);
        assertEquals(View.GONE, activity.progressLayout.getVisibility());
        assertTrue(treeTexts().contains("Could not connect to the device"));
    }

    @Test
    public void gattErrorRetriesOnceThenShowsNoConnection() {
        for (int attempt = 0; attempt < 2; attempt++) {
            assertEquals("Searching…", message());
            find();
            BluetoothGatt gatt = service.getGatt();
            // Status 133 is handed straight to the GATT callback as a failed connection.
            shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            run();
            assertTrue(shadowOf(gatt).isClosed());
        }
        // Two failures use up every attempt: the first is retried, the second ends in the error
        // row.
        assertEquals(0, activity.attemptsLeft);
        assertTrue(treeTexts().contains("Could not connect to the device"));
    }

    @Test
    public void scanByCompanyIdMatchesManufacturerData() {
        // An empty record that a matching scan result fills in.
        AdvertisementData data = new AdvertisementData(null, "", 0, new byte[0], 0);
        // A second service bound to no activity, so its scan is driven by hand.
        BlauService alone = Robolectric.setupService(BlauService.class);
        alone.init(RuntimeEnvironment.getApplication());
        alone.scanByCompanyId(data, 0x00E0);
        // This advertisement does not carry company 0x00E0, so the search goes on.
        BleScanTest.deliver(BleScanTest.scanResult("AA:BB:CC:DD:EE:03", BleScanTest.ADV, -70));
        assertTrue(alone.searchActive);
        byte[] google = {3, -1, (byte) 0xE0, 0};
        // The 0x00E0 filter accepts this advertisement, as the asserts below show.
        BleScanTest.deliver(BleScanTest.scanResult("AA:BB:CC:DD:EE:04", google, -40));
        assertEquals(-40, data.rssi);
        assertEquals(0x00E0, data.getCompanyId());
        // Its own scan runs out after the match: that is not reported as not found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(22));
        assertEquals(BlauService.ConnectionState.istFoundBut, alone.state);
    }

    /** The texts that the GATT tree shows. */
    List<String> treeTexts() {
        return texts(activity.findViewById(R.id.treeview), new ArrayList<String>());
    }

    static UUID uuid(int shortUuid) {
        // Puts a 16-bit Bluetooth SIG id into the base UUID, e.g. 0x180F gives
        // 0000180f-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    static List<String> texts(View view, List<String> out) {
        // isShown is false when any ancestor is hidden, so rows under a collapsed node are left
        // out.
        if (view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
