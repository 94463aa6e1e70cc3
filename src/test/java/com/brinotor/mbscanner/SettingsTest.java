/*
 * Robolectric tests for app-wide behaviour of MainActivity. The dark-theme switch must be stored,
 * applied at once and read back by a new activity. The back button first stops a running scan and
 * otherwise needs two presses within two seconds to finish.
 */
package com.brinotor.mbscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static app.ble.BleScanTest.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import app.ble.BleScanTest;

import com.brinotor.mbscanner.base.MBApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    static boolean isNight(Activity activity) {
        // True when the night bits of the current configuration say night.
        return (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    @Test
    public void darkThemeSwitchStoresAppliesAndSurvivesRestart() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity mainActivity = main.get();
        assertFalse(isNight(mainActivity));
        shadowOf(mainActivity).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(mainActivity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        // The main activity is paused and stopped as if SettingsActivity covered it.
        main.pause().stop();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        idle();
        SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment)
                settings.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        SwitchPreferenceCompat darkTheme = fragment.findPreference(settings.get().getString(R.string.key_dark_theme));
        // Turning the switch on sets the static mode and stores the same int in the default shared
        // preferences.
        darkTheme.performClick();
        idle();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, MBApplication.dayNightMode);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, PreferenceManager.getDefaultSharedPreferences(mainActivity)
                .getInt("com.pacerblue.app.daynight", 0));
        // The settings activity itself switches to night at once.
        assertTrue(isNight(settings.get()));

        shadowOf(settings.get()).clickMenuItem(android.R.id.home);
        assertTrue(settings.get().isFinishing());
        // On return, the main activity has been recreated as a new instance in night mode.
        main.start().resume();
        idle();
        assertNotSame(mainActivity, main.get());
        assertTrue(isNight(main.get()));

        // A restart of the app reads the stored mode back.
        MBApplication.dayNightMode = AppCompatDelegate.MODE_NIGHT_NO;
        // Both the static field and the delegate's default mode are reset, so night mode in the
        // new activity can only come from the stored preference.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, MBApplication.dayNightMode);
        assertTrue(isNight(restarted));
    }

    @Test
    public void backStopsScanOrNeedsTwoPressesWithinTwoSeconds() {
        BleScanTest.allowScan();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        activity.menu.performIdentifierAction(R.id.action_scan, 0);
        idle();
        assertTrue(activity.pagerAdapter.bleFragment.scanner.scanning);

        // The first press during a scan only stops the scan.
        activity.onBackPressed();
        idle();
        assertFalse(activity.pagerAdapter.bleFragment.scanner.scanning);
        assertFalse(activity.isFinishing());

        // With no scan running, one press only shows the press-again toast.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.backagain), ShadowToast.getTextOfLatestToast());
        // 2001 ms is just past the two-second window, so the next press counts as a first press
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // A second press inside the window finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
