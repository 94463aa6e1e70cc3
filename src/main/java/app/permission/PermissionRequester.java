package app.permission;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.Spanned;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.ble.HexUtils;

import com.brinotor.mbscanner.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to make sure we request the needed permissions and handle the result.
 */

public class PermissionRequester
{
    /**
     * Requested permissions will be added here.
     */
    public ArrayList<String> permissions = new ArrayList<>();
    /**
     * Listener for the result of the requested operation.
     */
    public PermissionListener listener;
    /**
     * Initial request code.
     */
    public int requestCode;
    /**
     * Internal reference to the Activity we pass to the constructor.
     */
    public Activity activity;
    /**
     * Internal reference to the Fragment we pass to the constructor.
     */
    public Fragment fragment;
    /**
     * Flag to indicate if the result of requesting permissions must be checked with Airplane mode on.
     */
    public boolean checkAirplaneMode;

    /**
     * Listener interface for the result of the operation.
     */
    public interface PermissionListener
    {
        /**
         * Returns the result of the operation.
         *
         * @param result Result of the operation
         */
        void onPermissionResult(PermissionResult result);
    }

    /**
     * List of possible outcomes of the operation.
     */
    public enum PermissionResult
    {
        /**
         * permAirplaneMode is reported only when checkAirplaneMode is set and airplane mode is on.
         * In that case no permission is checked or requested.
         */
        permGranted, permDenied, permDeniedDontAsk, permAirplaneMode
    }

    /**
     * The fragment may be null. The activity is always used, for the airplane setting,
     * checkSelfPermission, the dialog and shouldShowRequestPermissionRationale, so it must not be
     * null.
     */
    public PermissionRequester(Activity activity, Fragment fragment, int requestCode)
    {
        this.activity = activity;
        this.fragment = fragment;
        this.requestCode = requestCode;
    }

    /**
     * Requests all the needed permissions that are not granted yet, from the Fragment when one
     * was given, else from the Activity.
     */
    public void requestPermissions()
    {
        // The airplane check runs before any permission check. With it on, permAirplaneMode is
        // reported even when everything is already granted.
        if (checkAirplaneMode)
        {
            // Any non-zero value of the global setting counts as on. A missing setting defaults to
            // 0, which counts as off.
            boolean airplaneMode = Settings.Global.getInt(activity.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
            if (airplaneMode)
            {
                if (listener != null)
                {
                    listener.onPermissionResult(PermissionResult.permAirplaneMode);
                }
                return;
            }
        }

        // Runtime permissions start at API 23. Below that, everything declared is granted at
        // install, so permGranted is reported straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Only request ones the user hasn't granted
            final List<String> missing = new ArrayList<>();
            for (String permission : permissions)
            {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                {
                    missing.add(permission);
                }
            }
            // An empty permissions list, or one already fully granted, reports permGranted without
            // showing the dialog.
            if (missing.size() != 0)
            {
                Spanned msg = HexUtils.fromHtml(activity.getString(R.string.need_permissions));

                DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Asking through the Fragment sends the system result to the Fragment's
                        // onRequestPermissionsResult. That method has to forward it to
                        // onRequestPermissionsResult here, or the listener never hears back.
                        if (fragment == null)
                        {
                            activity.requestPermissions(missing.toArray(new String[0]), requestCode);
                        }
                        else
                        {
                            fragment.requestPermissions(missing.toArray(new String[0]), requestCode);
                        }
                    }
                };
                DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (listener != null)
                        {
                            listener.onPermissionResult(PermissionResult.permDenied);
                        }
                    }
                };

                AlertDialog.Builder builderNormal = new AlertDialog.Builder(activity);
                builderNormal.setTitle(activity.getString(R.string.app_name));
                // Not cancelable, so the dialog can only close through OK or Cancel. Each button
                // leads to a result for the listener.
                builderNormal.setCancelable(false);
                builderNormal.setMessage(msg);
                builderNormal.setPositiveButton("OK", yesListener);
                builderNormal.setNegativeButton("Cancel", cancelListener);
                builderNormal.create().show();
            }
            else if (listener != null)
            {
                listener.onPermissionResult(PermissionResult.permGranted);
            }
        }
        else
        {
            if (listener != null)
            {
                listener.onPermissionResult(PermissionResult.permGranted);
            }
        }
    }

    /**
     * Results with another requestCode are ignored. The first denied permission decides the
     * outcome, and later entries are not looked at. An empty grantResults falls through to
     * permGranted.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        if (requestCode == this.requestCode)
        {
            for (int i = 0; i < grantResults.length; i++)
            {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                {
                    // After a denial, a false rationale means the user chose not to be asked
                    // again. That case maps to permDeniedDontAsk.
                    if (activity.shouldShowRequestPermissionRationale(permissions[i]))
                    {
                        if (listener != null)
                        {
                            listener.onPermissionResult(PermissionResult.permDenied);
                        }
                    }
                    else
                    {
                        if (listener != null)
                        {
                            listener.onPermissionResult(PermissionResult.permDeniedDontAsk);
                        }
                    }
                    return;
                }
            }
            if (listener != null)
            {
                listener.onPermissionResult(PermissionResult.permGranted);
            }
        }
    }

    public void setListener(PermissionListener listener)
    {
        this.listener = listener;
    }

    public void setCheckAirplaneMode(boolean checkAirplaneMode)
    {
        this.checkAirplaneMode = checkAirplaneMode;
    }
}
