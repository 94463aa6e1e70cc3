package app.wifi;

/**
 * Carries one adapter refresh to the UI thread, with the position fixed at construction.
 */
public class ScanUpdateRunnable implements Runnable
{
    /**
     * Reference to the Fragment where the Runnable is executed.
     */
    public final WifiScanFragment fragment;
    /**
     * Index of the item we modified and have to notify.
     */
    public final int position;

    @Override
    public void run()
    {
        // -1 is used to refresh the whole list
        if (position == -1)
            fragment.adapter.notifyDataSetChanged();
        else
            fragment.adapter.notifyItemChanged(position);
    }

    public ScanUpdateRunnable(WifiScanFragment fragment, int position)
    {
        this.fragment = fragment;
        this.position = position;
    }
}
