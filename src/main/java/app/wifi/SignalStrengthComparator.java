package app.wifi;

import java.util.Comparator;

/**
 * Sorts a list of network units by signal strength, strongest first.
 */

public class SignalStrengthComparator implements Comparator<WifiNetwork>
{
    @Override
    public int compare(WifiNetwork w1, WifiNetwork w2)
    {
        // The arguments are swapped so a higher level comes first, e.g. -40 before -70.
        return Integer.compare(w2.scanResult.level, w1.scanResult.level);
    }
}
