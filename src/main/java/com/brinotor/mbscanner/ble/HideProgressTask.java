/*
 * Runnable that hides the activity's progress panel; it is posted through runOnUiThread because it
 * changes a view.
 */
package com.brinotor.mbscanner.ble;

import android.view.View;

public class HideProgressTask implements Runnable {

    public final BleDeviceActivity activity;

    public HideProgressTask(BleDeviceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.progressLayout.setVisibility(View.GONE);
    }
}
