/*
 * Turns each permission outcome into an action on the Wi-Fi scan screen: a grant starts a scan on
 * the held fragment, and each of the three refusal outcomes shows a long toast with its own
 * message. The fragment sets this as the requester's listener before asking, so it runs either
 * straight from the request or after the system's permission answer.
 */
package app.wifi;

import android.widget.Toast;

import app.permission.PermissionRequester;

import com.brinotor.mbscanner.R;

public class PermissionResultHandler implements PermissionRequester.PermissionListener
{
    public final WifiScanFragment wifiFragment;

    public PermissionResultHandler(WifiScanFragment wifiFragment)
    {
        this.wifiFragment = wifiFragment;
    }

    @Override
    public void onPermissionResult(PermissionRequester.PermissionResult result)
    {
        switch (result)
        {
            case permGranted:
                wifiFragment.startScan();
                break;

            case permDenied:
                // getActivity() is called for both the context and the string, so the fragment
                // must still be attached when a result arrives.
                Toast.makeText(wifiFragment.getActivity(), wifiFragment.getActivity().getString(R.string.permissions_denied), Toast.LENGTH_LONG).show();
                break;

            case permDeniedDontAsk:
                Toast.makeText(wifiFragment.getActivity(), wifiFragment.getActivity().getString(R.string.permissions_dontask), Toast.LENGTH_LONG).show();
                break;

            case permAirplaneMode:
                Toast.makeText(wifiFragment.getActivity(), wifiFragment.getActivity().getString(R.string.airplane_denied), Toast.LENGTH_LONG).show();
                break;
        }
    }
}
