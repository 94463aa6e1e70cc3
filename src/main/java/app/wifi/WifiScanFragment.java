package app.wifi;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.permission.PermissionRequester;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.brinotor.mbscanner.MainActivity;
import com.brinotor.mbscanner.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Networks list fragment that handles scanning and state for each WiFi unit detected.
 */

public class WifiScanFragment extends Fragment
{
    /**
     * Adapter that holds the internal list to show on screen.
     */
    public WifiListAdapter adapter;
    /**
     * Specialized RecyclerView layout.
     */
    public LinearLayoutManager layoutManager;
    /***
     * Picks up results broadcast.
     */
    public WifiScanReceiver scanReceiver;
    /**
     * Lists the networks seen so far while scanning.
     */
    public static List<WifiNetwork> wifiItems;
    /**
     * Flag telling whether a scan is running and the receiver is registered.
     */
    public boolean scanning;
    /**
     * The handler used to run tasks with delays.
     */
    public Handler handler;
    /**
     * Holds all the permission requesting and result logic.
     */
    public PermissionRequester permissionRequester;
    /**
     * Activity, needed for instantiating the WiFi service, receivers, etc.
     */
    public Activity activity;
    /**
     * Button shown when the last unit in the list is out of view, to reach the latest unit detected.
     */
    public FloatingActionButton fab;

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.action_scan)
        {
            if (scanning)
            {
                stopScan();
            }
            else
            {
                // A new requester is built on every start. Code 100 must match the case in
                // onRequestPermissionsResult, which forwards to this requester.
                permissionRequester = new PermissionRequester(getActivity(), this, 100);
                permissionRequester.permissions.add(Manifest.permission.INTERNET);
                permissionRequester.permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                permissionRequester.permissions.add(Manifest.permission.ACCESS_WIFI_STATE);
                permissionRequester.permissions.add(Manifest.permission.CHANGE_WIFI_STATE);
                permissionRequester.permissions.add(Manifest.permission.WAKE_LOCK);
                permissionRequester.permissions.add(Manifest.permission.VIBRATE);
                permissionRequester.setListener(new PermissionResultHandler(this));
                // With airplane mode on, the scan is refused before any permission prompt.
                permissionRequester.setCheckAirplaneMode(true);
                permissionRequester.requestPermissions();
            }
            return true;
        }

        return false;
    }

    /**
     * Call from the options menu or from whatever action to start scanning APs.
     */
    public final void startScan()
    {
        // wifiItems is static and outlives the view, so each scan has to clear it to start from an
        // empty list.
        wifiItems.clear();
        postItemUpdate(-1);

        IntentFilter filters = new IntentFilter();
        filters.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

        // Registering only when not already scanning keeps the same receiver from being registered
        // twice.
        if (!scanning)
        {
            activity.registerReceiver(scanReceiver, filters);
        }
        scanning = true;

        // Automatically stop the scan after ten seconds
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                stopScan();
            }
        }, 10000);

        // The receiver flag must be set before the first scan, so the first results broadcast is
        // handled and starts the next scan.
        scanReceiver.scanning = true;
        // Only the first scan starts here. Later scans are started by the receiver on each results
        // broadcast.
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null)
        {
            wifiManager.startScan();
        }

        ((MainActivity) activity).setScanning(true);
    }

    /**
     * Signal to stop the WiFi scan and release the associated resources.
     */
    public final void stopScan()
    {
        // Make sure we remove the callback first
        handler.removeCallbacksAndMessages(null);

        // A second call, such as the timed stop after a manual one, returns here. Unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        if (!scanning)
        {
            return;
        }

        // Clearing the receiver flag first means any broadcast still delivered starts no further
        // scan.
        scanReceiver.scanning = false;
        if (scanning)
        {
            activity.unregisterReceiver(scanReceiver);
        }

        ((MainActivity) activity).setScanning(false);
        scanning = false;

        // Refresh the whole list
        postItemUpdate(-1);
    }

    @Override
    public void onPause()
    {
        if (scanReceiver.scanning)
        {
            // Clearing the receiver flag stops further scans from being chained while paused.
            scanReceiver.scanning = false;
        }
        if (scanning)
        {
            stopScan();
        }

        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_wifi, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerview);

        activity = getActivity();

        // The static list is created once, so networks already seen stay listed when the view is
        // recreated.
        if (wifiItems == null)
        {
            wifiItems = new ArrayList<WifiNetwork>();
        }
        adapter = new WifiListAdapter(activity, wifiItems);
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // A main-looper handler makes the timed stopScan run on the UI thread.
        handler = new Handler(Looper.getMainLooper());

        fab = view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                layoutManager.scrollToPosition(wifiItems.size() - 1);
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                updateFabVisibility();
            }
        });

        scanReceiver = new WifiScanReceiver();
        scanReceiver.scanCallback = new WifiScanReceiver.ScanResultsCallback()
        {
            @Override
            public void onScanResults(List<ScanResult> results)
            {
                // Networks are matched by BSSID. A new BSSID is appended and triggers a full
                // refresh. A known BSSID has its result replaced and only that row refreshed.
                // Networks missing from later results stay listed.
                for (ScanResult result : results)
                {
                    int index = indexOfBssid(result.BSSID);

                    if (index == -1)
                    {
                        WifiNetwork item = new WifiNetwork(result);
                        wifiItems.add(item);
                        updateFabVisibility();

                        getActivity().runOnUiThread(new ScanUpdateRunnable(WifiScanFragment.this, -1));
                    }
                    else
                    {
                        wifiItems.get(index).scanResult = result;

                        getActivity().runOnUiThread(new ScanUpdateRunnable(WifiScanFragment.this, index));
                    }
                }
            }
        };

        setHasOptionsMenu(true);

        return view;
    }

    /**
     * Allows making a simple check for new devices.
     * If we have room to scroll further we need to show the Floating Action Button, so that the
     * user directly scrolls down to show these new recently added units.
     */
    private void updateFabVisibility()
    {
        int lastPos = layoutManager.findLastVisibleItemPosition();
        int lastItemPos = wifiItems.size() - 1;

        // The FAB shows only while lastPos is below the last index of the list.
        if (lastPos < lastItemPos)
        {
            fab.show();
        }
        else
        {
            fab.hide();
        }
    }

    /**
     * Returns the index of the WifiNetwork class in the list, given the unit's MAC address.
     *
     * @param bssid MAC address of the device we're looking for
     * @return Index of the unit we just found or -1 if the address is not found on the list.
     */
    public final int indexOfBssid(String bssid)
    {
        // A linear search, so each results batch costs list size times batch size comparisons. The
        // scan callback keeps BSSIDs unique, so the first match is the only one.
        for (int i = 0; i < wifiItems.size(); i++)
        {
            if (wifiItems.get(i).scanResult.BSSID.equals(bssid))
                return i;
        }
        return -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // Must match the request code given to PermissionRequester in onOptionsItemSelected.
            case 100:
                permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Posts a refresh of the given item to the UI thread.
     *
     * @param position Index of the item within the list to be refreshed, or -1 for the whole list
     */
    public final void postItemUpdate(int position)
    {
        // Adapter notifications are made on the UI thread. getActivity() must be non-null here, so
        // the fragment has to be attached.
        getActivity().runOnUiThread(new ScanUpdateRunnable(WifiScanFragment.this, position));
    }
}
