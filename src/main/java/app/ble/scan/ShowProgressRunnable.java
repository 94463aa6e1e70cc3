/*
 * Makes the given activity's progress layout visible and raises it above its sibling views so it
 * draws over them; like any view change, it must run on the UI thread.
 */
package app.ble.scan;

import android.view.View;

import com.brinotor.mbscanner.ble.BleDeviceActivity;

/**
 * Shows the activity's progress layout and brings it in front of sibling views.
 */
public class ShowProgressRunnable implements Runnable {
    public final BleDeviceActivity activity;

    public ShowProgressRunnable(BleDeviceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.progressLayout.setVisibility(View.VISIBLE);
        activity.progressLayout.bringToFront();
    }
}
