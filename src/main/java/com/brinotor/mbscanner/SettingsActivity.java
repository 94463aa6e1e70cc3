/*
 * Shows the app's preferences from R.xml.preferences in a fragment that fills the activity's
 * content area, with an up arrow that behaves like back. The change listener is attached only to
 * the dark-theme preference. Toggling that preference sets the app-wide night mode through
 * MBApplication and recreates the activity so the theme takes effect. For list and other
 * preferences the listener would also refresh the summary.
 */
package com.brinotor.mbscanner;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import app.theme.ThemedActivity;

import com.brinotor.mbscanner.base.MBApplication;

public class SettingsActivity extends ThemedActivity
{
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The up arrow reports android.R.id.home, which onOptionsItemSelected maps to onBackPressed.
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    // Replacing android.R.id.content puts the fragment in the window's root container, so no
    // layout resource is needed.
    transaction.replace(android.R.id.content, new SettingsFragment());
    transaction.commit();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home: {
        onBackPressed();
        break;
      }
    }

    return super.onOptionsItemSelected(item);
  }

  public static class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
      setPreferencesFromResource(R.xml.preferences, rootKey);
      findPreference(getString(R.string.key_dark_theme))
              .setOnPreferenceChangeListener(preferenceChangeListener);
    }

    public Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference pref, Object newValue) {
        int index;
        // For a ListPreference the summary becomes the label matching the new value. If the value
        // is at entry index 2, entries[2] is shown; an unknown value gives index -1 and a null
        // summary.
        String stringValue = newValue.toString();
        CharSequence newSummary = stringValue;
        if (pref instanceof ListPreference) {
          index = ((ListPreference)pref).findIndexOfValue(stringValue);
          newSummary = index >= 0 ?
                  ((ListPreference) pref).getEntries()[index] : null;
        }
        else if (pref instanceof EditTextPreference) {
          // NOP
        }
        else if (pref instanceof SwitchPreferenceCompat) {
          if (pref.getKey().equals(
                  pref.getContext().getString(R.string.key_dark_theme))
          ) {
            PreferenceManager.getDefaultSharedPreferences(pref.getContext());
            // The switch reports its new state as a Boolean, so its string form is "true" or
            // "false". The activity is recreated so the new mode is applied at once.
            if (stringValue.equals("true")) {
              MBApplication.setDayNightMode(getActivity(),
                      AppCompatDelegate.MODE_NIGHT_YES);
            }
            else {
              MBApplication.setDayNightMode(getActivity(),
                      AppCompatDelegate.MODE_NIGHT_NO);
            }

            getActivity().recreate();
          }
          // Switch preferences return here, before setSummary, so their summary is never replaced
          // with "true" or "false".
          return true;
        }
        pref.setSummary(newSummary);
        return true;
      }
    };
  }
}
