package com.brinotor.mbscanner;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import app.theme.ThemedActivity;

import b.m.a.s;
import b.s.f_2;
import b.s.j_2;

import com.brinotor.mbscanner.base.MBApplication;

public class SettingsActivity extends ThemedActivity
{
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Settings screen, shown as a single preference fragment filling the content area.
    m().c(true);
    s transaction = g().a();
    transaction.a(android.R.id.content, new SettingsFragment(), null,
            2);
    transaction.a();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The Up arrow behaves like Back.
      case android.R.id.home: {
        onBackPressed();
        break;
      }
    }

    return super.onOptionsItemSelected(item);
  }

  public static class SettingsFragment extends f_2 {

    public Preference.d_2 preferenceChangeListener = new Preference.d_2() {
      @Override
      public boolean a(Preference pref, Object newValue) {
        int index;
        String stringValue = newValue.toString();
        CharSequence newSummary = stringValue;
        if (pref instanceof ListPreference) {
          index = ((ListPreference)pref).d(stringValue);
          // The summary shows the entry label for the chosen value, or nothing if the value is not
          // in the list.
          newSummary = index >= 0 ?
                  ((ListPreference) pref).X()[index] : null;
        }
        else if (pref instanceof EditTextPreference) {
          // NOP
        }
        else if (pref instanceof SwitchPreferenceCompat) {
          // Only the dark-theme switch changes the night mode. It recreates the host so the theme
          // applies. Switch summaries are never updated.
          if (pref.r().equals(
                  pref.l().getString(R.string.key_dark_theme))
          ) {
            j_2.a(pref.l());
            if (stringValue.equals("true")) {
              MBApplication.setDayNightMode(g(),
                      AppCompatDelegate.MODE_NIGHT_YES);
            }
            else {
              MBApplication.setDayNightMode(g(),
                      AppCompatDelegate.MODE_NIGHT_NO);
            }

            g().recreate();
          }
          return true;
        }
        pref.a(newSummary);
        return true;
      }
    };
  }
}
