/*
 * Click handler for a card's connect button. It hands the row position, fixed when the row was
 * bound, to the adapter's itemClickListener, and does nothing if none is set.
 */
package app.ble.scan;

import android.view.View;

public class ConnectClickListener implements View.OnClickListener{
    public final int position;
    public final DeviceAdapter adapter;

    public ConnectClickListener(DeviceAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        if (adapter.itemClickListener != null) {
            adapter.itemClickListener.onItemClick(position);
        }
    }
}
