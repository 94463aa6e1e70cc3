/*
 * Resolves the launch intent through the package manager and builds whatever activity it names, so
 * the manifest's launcher entry is tested rather than a fixed class; the cast shows that the
 * launcher is MainActivity. The title, tabs, menu titles and table sizes are printed and then
 * asserted.
 */
package com.brinotor.mbscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;

import app.ble.LabelTables;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android would: the launcher activity that the manifest names, then prints
 * what the main screen shows. README's start command runs this test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsMainScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        MainActivity activity = (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Menu menu = activity.menu;
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        for (int i = 0; i < activity.tabLayout.getTabCount(); i++) {
            System.out.println("Tab " + i + ": " + activity.tabLayout.getTabAt(i).getText());
        }
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu: " + menu.getItem(i).getTitle());
        }
        // Table sizes are only printed; the asserts below check single entries and that the last
        // two tables are not empty.
        System.out.println("Label tables: " + LabelTables.labels.size() + " companies, "
                + LabelTables.services.size() + " services, " + LabelTables.characteristics.size()
                + " characteristics, " + LabelTables.descriptors.size() + " descriptors");

        assertEquals("MB Scanner", activity.getSupportActionBar().getTitle());
        assertEquals("BLE", activity.tabLayout.getTabAt(0).getText());
        assertEquals("WiFi", activity.tabLayout.getTabAt(1).getText());
        assertEquals("Scan", menu.findItem(R.id.action_scan).getTitle());
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle());
        // Company names are keyed by the decimal id as a string (76 is 0x004C), while services are
        // keyed by a 0x-prefixed hex string.
        assertEquals("Apple, Inc.", LabelTables.labels.get("76"));
        assertEquals("Battery Service", LabelTables.services.get("0x180F"));
        assertFalse(LabelTables.characteristics.isEmpty() || LabelTables.descriptors.isEmpty());
    }
}
