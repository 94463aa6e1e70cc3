/*
 * Runs the app's main screen: a toolbar with scan and settings menu items, an ad banner, and a
 * tabbed pager whose page 0 holds a BLE fragment and page 1 a Wi-Fi fragment. Before building the
 * pager, onCreate reads four asset files into lookup maps and publishes them as static fields on
 * LabelTables. setScanning and stopScanAnimation put a pulsing view on the scan item and lock the
 * tabs and the settings item while a scan runs. Both depend on menu, scanMenuItem and
 * settingsMenuItem, which are set only by the options-menu callbacks. A back press first stops an
 * active scan by firing the scan menu action; otherwise it must be repeated within two seconds to
 * exit.
 */
package com.brinotor.mbscanner;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.main.MainPagerAdapter;
import app.ble.HexUtils;
import app.ble.LabelTables;
import app.theme.ThemedActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.brinotor.mbscanner.shared.LockableViewPager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends ThemedActivity {
  public MainPagerAdapter pagerAdapter;
  public LockableViewPager viewPager;
  public TabLayout tabLayout;
  public Menu menu;
  public MenuItem scanMenuItem;
  public MenuItem settingsMenuItem;
  public AdView adView;
  /**
   * Set by the first back press and cleared by a delayed runnable 2000 ms later; a second press
   * inside that window calls super.onBackPressed.
   */
  public boolean exitPressedOnce = false;

  @Override
  public void onBackPressed() {
    // The page decides which scan flag is checked. If a scan is running, back dispatches the same
    // action as tapping the scan item and returns without starting the exit countdown.
    if (viewPager.getCurrentItem() == 0) {
      if (pagerAdapter.bleFragment != null && pagerAdapter.bleFragment.scanner != null &&
              pagerAdapter.bleFragment.scanner.scanning) {
        menu.performIdentifierAction(R.id.action_scan, 0);
        return;
      }
    } else if (viewPager.getCurrentItem() == 1) {
      if (pagerAdapter.wifiFragment != null && pagerAdapter.wifiFragment.scanning) {
        menu.performIdentifierAction(R.id.action_scan, 0);
        return;
      }
    }
    if (exitPressedOnce) {
      super.onBackPressed();
    } else {
      exitPressedOnce = true;
      Toast.makeText(this, getString(R.string.backagain), Toast.LENGTH_SHORT).show();
      // The no-argument Handler posts to the calling thread's looper, so the reset runs on the UI
      // thread that set the flag.
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          exitPressedOnce = false;
        }
      }, 2000);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    // The theme is set before super.onCreate and setContentView so it applies to the inflated
    // views; the toolbar below then serves as the action bar.
    setTheme(R.style.AppTheme_NoActionBar);

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    MobileAds.initialize(activity, getString(R.string.admob_app_id));
    adView = this.findViewById(R.id.adView);
    AdRequest adRequest = new AdRequest.Builder().build();
    adView.loadAd(adRequest);

    // Each line is split on the quote-comma-quote separator, so a line "a","b" becomes "a and b"
    // before stripQuotes is applied. The company map is keyed by the first field, and the entry
    // keyed "1024" is given a fixed label.
    Map<String, String> labels = new HashMap<>();
    try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(getAssets().open("BleCompanyID.txt"),
            StandardCharsets.UTF_8)
    )) {
      String line;
      String[] entry;
      while((line = reader.readLine()) != null) {
        entry = line.split("\",\"");
        entry[0] = LabelTables.stripQuotes(entry[0]);
        entry[1] = LabelTables.stripQuotes(entry[1]);
        if (entry[0].equals("1024")) {
           entry[1] = "NOT FOR SALE";
        }

        labels.put(entry[0], entry[1]);
      }
    }
    catch (IOException ignore) {
    }
    // Whatever was read before any IOException is still published, so a missing asset yields an
    // empty map rather than a crash; the wrapper keeps LabelTables readers from changing it.
    LabelTables.labels = Collections.unmodifiableMap(labels);

    Map<String, String> services = new HashMap<>();
    try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(getAssets().open("GattServices.txt"),
                    StandardCharsets.UTF_8)
    )) {
      String line;
      String[] entry;
      while((line = reader.readLine()) != null) {
        entry = line.split("\",\"");
        entry[0] = LabelTables.stripQuotes(entry[0]);
        entry[1] = LabelTables.stripQuotes(entry[1]);
        // The three GATT maps are keyed the other way round from the company map: second field to
        // first field.
        services.put(entry[1], entry[0]);
      }
    }
    catch (IOException ignore) {
    }
    LabelTables.services = Collections.unmodifiableMap(services);

    Map<String, String> characteristics = new HashMap<>();
    try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(getAssets().open("GattCharacteristics.txt"),
                    StandardCharsets.UTF_8)
    )) {
      String line;
      String[] entry;
      while((line = reader.readLine()) != null) {
        entry = line.split("\",\"");
        entry[0] = LabelTables.stripQuotes(entry[0]);
        entry[1] = LabelTables.stripQuotes(entry[1]);
        characteristics.put(entry[1], entry[0]);
      }
    }
    catch (IOException ignore) {
    }
    LabelTables.characteristics = Collections.unmodifiableMap(characteristics);

    Map<String, String> descriptors = new HashMap<>();
    try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(getAssets().open("GattDescriptors.txt"),
                    StandardCharsets.UTF_8)
    )) {
      String line;
      String[] entry;
      while((line = reader.readLine()) != null) {
        entry = line.split("\",\"");
        entry[0] = LabelTables.stripQuotes(entry[0]);
        entry[1] = LabelTables.stripQuotes(entry[1]);
        descriptors.put(entry[1], entry[0]);
      }
    }
    catch (IOException ignore) {
    }
    LabelTables.descriptors = Collections.unmodifiableMap(descriptors);

    viewPager = findViewById(R.id.viewpager);
    tabLayout = findViewById(R.id.tablayout);

    pagerAdapter = new MainPagerAdapter(activity, getSupportFragmentManager());

    // A limit of 2 keeps both neighbours of any page alive, so with three or fewer pages the
    // fragments and their scanning flags survive tab changes. Swiping is off, so pages change only
    // through the tabs.
    viewPager.setOffscreenPageLimit(2);
    viewPager.setAdapter(pagerAdapter);
    // Disable swipe
    viewPager.setSwipeable(false);
    viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

    tabLayout.setupWithViewPager(viewPager);

    // The instance ID request is asynchronous, and its callback runs after onCreate has returned.
    FirebaseInstanceId.getInstance().getInstanceId()
            .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
              @Override
              public void onComplete(Task<InstanceIdResult> task) {

                String s;
                if (!task.isSuccessful()) {
                  s = "getInstanceId failed\n" + task.getException();
                }
                else {
                  String token = task.getResult().getToken();
                  s = getString(R.string.msg_token_fmt) + ": " + token;
                }
                HexUtils.logTrace();
              }
            });


  }

  @Override
  public boolean onPrepareOptionsPanel(View view, Menu menu) {
    // The item references are refreshed each time the panel is prepared. setScanning skips its
    // enable path while scanMenuItem is null.
    scanMenuItem = menu.findItem(R.id.action_scan);
    settingsMenuItem = menu.findItem(R.id.action_settings);
    return super.onPrepareOptionsPanel(view, menu);
  }

  /**
   * true makes the strip and every tab unclickable, false restores them.
   * Child 0 of the TabLayout must be a LinearLayout.
   */
  public final void setTabsLocked(boolean locked) {

    // Disabling the container alone does not stop taps on its children, so each tab view's
    // clickable flag is set as well.
    LinearLayout linearLayout = (LinearLayout) tabLayout.getChildAt(0);
    linearLayout.setEnabled(!locked);
    // access the tabsStrip by it's index in the linearLayout
    for(int i = 0; i < linearLayout.getChildCount(); i++){
      linearLayout.getChildAt(i).setClickable(!locked);
    }
  }

  public void setScanning(boolean enabled) {
    String msg;
    if (enabled) {
      // An existing action view means the animation is already showing, so a repeated enable call
      // returns early with no toast. A null scanMenuItem also returns early.
      if (scanMenuItem != null && scanMenuItem.getActionView() == null) {
        setTabsLocked(true);
        settingsMenuItem.setEnabled(false);
        ImageView iv = (ImageView) ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.anim_ble, null);
        Animation fade = AnimationUtils.loadAnimation(activity, R.anim.fadeinout);
        iv.startAnimation(fade);
        scanMenuItem.setActionView(iv);
        // An action view replaces the item's own click handling, so the animated view
        // re-dispatches the scan action itself.
        iv.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            menu.performIdentifierAction(R.id.action_scan, 0);
          }
        });
        msg = getString(R.string.scannerstarted);
      }
      else
        return;
    }
    else {
      // The disable path runs even when no scan was active, so it always shows the stopped toast.
      // It needs settingsMenuItem to be set.
      stopScanAnimation();
      settingsMenuItem.setEnabled(true);
      setTabsLocked(false);
      msg = getString(R.string.scannerstopped);
    }
    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_main, menu);
    // Kept for performIdentifierAction calls from onBackPressed and from the animated scan view.
    this.menu = menu;
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    // Only the settings item is handled here; every item, including this one, still goes on to
    // super.
    if (id == R.id.action_settings) {
      Intent intent = new Intent(activity, SettingsActivity.class);
      startActivity(intent);
    }

    return super.onOptionsItemSelected(item);
  }

  public void stopScanAnimation() {
    if (scanMenuItem != null) {
      View iv = scanMenuItem.getActionView();
      if (iv != null) {
        iv.clearAnimation();
      }
      // Removing the action view brings back the item's normal icon and click handling, and it
      // makes the next setScanning(true) pass its null check.
      scanMenuItem.setActionView(null);
    }
  }
}
