/*
 * Persists the AppCompat night-mode choice: onCreate loads the saved value (MODE_NIGHT_NO when
 * none is stored) into the static dayNightMode, and setDayNightMode updates that field, stores it
 * in the default shared preferences and applies it app-wide through AppCompatDelegate.
 */
package com.brinotor.mbscanner.base;

import android.app.Application;
import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

public class MBApplication extends Application {

    public static int dayNightMode = AppCompatDelegate.MODE_NIGHT_NO;

    public static void saveDayNightMode(Context context, int mode) {
        // apply() writes asynchronously, so the value may not be on disk yet when this returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("com.pacerblue.app.daynight", mode).apply();
    }

    public static void setDayNightMode(Context context, int mode) {
        dayNightMode = mode;
        saveDayNightMode(context, dayNightMode);
        AppCompatDelegate.setDefaultNightMode(dayNightMode);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        dayNightMode = PreferenceManager.getDefaultSharedPreferences(this).getInt("com.pacerblue.app.daynight", AppCompatDelegate.MODE_NIGHT_NO);
    }

}
