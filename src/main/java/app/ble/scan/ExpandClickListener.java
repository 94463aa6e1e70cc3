/*
 * Card click handler that toggles which of the adapter's cards is expanded and refreshes the
 * affected rows.
 */
package app.ble.scan;

import android.view.View;

public class ExpandClickListener implements View.OnClickListener{
    public final int position;
    public final DeviceAdapter adapter;

    public ExpandClickListener(DeviceAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        // switch expanded position
        int oldPosition = adapter.expandedPosition;

        // Tapping the expanded card collapses it and rebinds all rows. Tapping another card
        // expands it and rebinds only the new and old rows (moving from 2 to 5 rebinds 5, then 2),
        // then tells expandListener.
        if (position == oldPosition) {
            adapter.expandedPosition = -1;
            adapter.notifyDataSetChanged();
        } else {
            adapter.expandedPosition = position;
            adapter.notifyItemChanged(adapter.expandedPosition);
            if (oldPosition > -1) {
                adapter.notifyItemChanged(oldPosition);
            }

            if (adapter.expandListener != null) {
                adapter.expandListener.onExpand(position);
            }
        }
    }
}
