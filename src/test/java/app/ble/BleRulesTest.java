/*
 * Robolectric tests for advertisement parsing, hex formatting and the BLE tab's permission flow.
 * Each test builds a MainActivity, drains the main looper, and then drives a PermissionRequester
 * bound to the BLE fragment with request code 100. The requester's listener appends every reported
 * PermissionResult to results, so asserting on that list checks both which outcome arrived and
 * that nothing else was reported.
 */
package app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import app.ble.scan.BleScanFragment;
import app.ble.scan.PermissionResultListener;
import app.permission.PermissionRequester;
import app.permission.PermissionRequester.PermissionResult;

import com.brinotor.mbscanner.MainActivity;
import com.brinotor.mbscanner.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleRulesTest {
    MainActivity activity;
    /**
     * Filled by the listener installed in requester. JUnit creates a new instance for each test,
     * so every test starts with an empty list.
     */
    final List<PermissionResult> results = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks that activity setup posted to the main looper before the test body
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void parseSplitsRecordsByTypeInArrivalOrder() {
        // two 0x16 records, a zero length byte that skips one byte, a type 0 field, then a
        // field that runs past the end
        byte[] data = {3, 0x16, 1, 2, 2, 0x16, 3, 0, 9, 2, 0, 7, 5, -1, 1};
        AdvertisementData ad = new AdvertisementData("n", "a", -1, data, 0);
        // Only type 0x16 becomes a key: the type 0 field and the manufacturer field that overruns
        // the array are both dropped.
        assertEquals(Collections.singleton(0x16), ad.advertisedData.keySet());
        assertArrayEquals(new byte[] {1, 2}, ad.getRecord(0x16, 0));
        // Records of one type keep their arrival order, indexed from 0; an index past the end, or
        // a type that is absent, gives null.
        assertArrayEquals(new byte[] {3}, ad.getRecord(0x16, 1));
        assertNull(ad.getRecord(0x16, 2));
        assertNull(ad.getRecord(0xFF, 0));
        // With no manufacturer record the company id is 65535, and an unknown id is named "?".
        assertEquals(65535, ad.getCompanyId());
        assertEquals("?", ad.getCompanyName(ad.getCompanyId()));
        ad.name = "";
        assertEquals("?", ad.getDisplayName());

        // Manufacturer data starts with a little-endian company id, so E0 00 reads as 224.
        ad.parse(new byte[] {4, -1, (byte) 0xE0, 0, 9});
        assertEquals(224, ad.getCompanyId());
        assertEquals("Google", ad.getCompanyName(224));
        assertEquals("?", ad.getCompanyName(225));
        // One byte of manufacturer data is too short for an id, so the id falls back to 65535.
        // This also shows that parse discards the record read by the previous call.
        ad.parse(new byte[] {2, -1, 0x4C});
        assertEquals(65535, ad.getCompanyId());
    }

    @Test
    public void hexKeepsNibbleOrderAndPlacesSeparators() {
        byte[] bytes = {1, (byte) 0xA5, 0x3F};
        // The last flag adds a separator after the final byte as well. Each byte prints as two
        // uppercase digits, so 1 becomes 01.
        assertEquals("01:A5:3F", HexUtils.toHexWithSeparator(bytes, ":", false));
        assertEquals("01, A5, 3F, ", HexUtils.toHexWithSeparator(bytes, ", ", true));
        assertEquals("01A53F", HexUtils.toHexWithSeparator(bytes, "", false));
    }

    PermissionRequester requester(String... permissions) {
        // Request code 100 is the code that onRequestPermissionsResult accepts in the
        // result-mapping test.
        PermissionRequester requester = new PermissionRequester(activity, activity.pagerAdapter.bleFragment, 100);
        Collections.addAll(requester.permissions, permissions);
        requester.setListener(results::add);
        return requester;
    }

    @Test
    public void airplaneModeRefusesBeforeAnyPermissionCheck() {
        // With airplane mode on and the check enabled, permAirplaneMode is reported at once and no
        // dialog is built.
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        PermissionRequester requester = requester(Manifest.permission.BLUETOOTH);
        requester.setCheckAirplaneMode(true);
        requester.requestPermissions();
        assertEquals(Collections.singletonList(PermissionResult.permAirplaneMode), results);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void grantedPermissionsNeedNoDialog() {
        // When every listed permission is already granted, permGranted comes straight back without
        // a dialog.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH);
        requester(Manifest.permission.BLUETOOTH).requestPermissions();
        assertEquals(Collections.singletonList(PermissionResult.permGranted), results);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void dialogAsksForMissingPermissionsAndCancelDenies() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH);
        PermissionRequester requester = requester(Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_COARSE_LOCATION);
        requester.requestPermissions();
        // Only coarse location is missing, so pressing OK sends a system request for that one
        // permission, and no result is reported until the system answers.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(results.isEmpty());

        requester.requestPermissions();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(PermissionResult.permDenied), results);
    }

    @Test
    public void resultsMapToGrantedDeniedOrDontAsk() {
        String[] asked = {Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_COARSE_LOCATION};
        int granted = PackageManager.PERMISSION_GRANTED;
        int denied = PackageManager.PERMISSION_DENIED;
        // No permissions are listed here, because only the mapping of system results is tested.
        PermissionRequester requester = requester();
        // A different request code is ignored and adds nothing to results.
        requester.onRequestPermissionsResult(101, asked, new int[] {denied, denied});
        requester.onRequestPermissionsResult(100, asked, new int[] {granted, granted});
        // A denial with no rationale to show maps to permDeniedDontAsk; the same denial with a
        // rationale maps to permDenied.
        requester.onRequestPermissionsResult(100, asked, new int[] {granted, denied});
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(asked[1], true);
        requester.onRequestPermissionsResult(100, asked, new int[] {granted, denied});
        assertEquals(Arrays.asList(PermissionResult.permGranted, PermissionResult.permDeniedDontAsk,
                PermissionResult.permDenied), results);
    }

    @Test
    public void grantWithBluetoothOffAsksToEnableItAndScansOnOk() {
        BleScanFragment fragment = activity.pagerAdapter.bleFragment;
        fragment.permissionHelper = requester();
        // With Bluetooth off, a granted result asks the system to enable it instead of scanning.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        new PermissionResultListener(fragment).onPermissionResult(PermissionResult.permGranted);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // An OK result from the enable request, with the adapter now on, starts the scan.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment.scanner.scanning);

        // A don't-ask refusal shows the permissions_dontask toast.
        new PermissionResultListener(fragment).onPermissionResult(PermissionResult.permDeniedDontAsk);
        assertEquals(activity.getString(R.string.permissions_dontask), ShadowToast.getTextOfLatestToast());
    }
}
