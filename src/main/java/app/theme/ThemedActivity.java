/*
 * The mode is read from default shared preferences, defaulting to 1, and applied before
 * super.onCreate so the first inflation uses it. savedTheme records the mode in effect at
 * creation.
 */
package app.theme;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.brinotor.mbscanner.base.MBApplication;

/**
 * Applies the saved day/night mode and recreates itself when the mode changes.
 */
public abstract class ThemedActivity extends AppCompatActivity {

	public int savedTheme;
	public Context activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		activity = this;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
		MBApplication.setDayNightMode(activity, pref.getInt("com.pacerblue.app.daynight", 1));
		savedTheme = MBApplication.dayNightMode;
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPostResume() {
		super.onPostResume();

		// recreate runs onCreate again, which reapplies the mode and records it anew, so the check
		// then matches and does not loop.
		if (savedTheme != MBApplication.dayNightMode) {
			recreate();
		}
	}
}
