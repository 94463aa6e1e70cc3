/*
 * Pager adapter for two tabs: position 0 is the BLE scan fragment and position 1 is the Wi-Fi scan
 * fragment. Tab titles come from string resources.
 */
package app.main;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.ble.scan.BleScanFragment;
import app.wifi.WifiScanFragment;

import com.brinotor.mbscanner.R;

/**
 * This constructor leaves both page fragments null; instantiateItem keeps each page, whether
 * getItem creates it or the fragment manager restores it.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

	public WifiScanFragment wifiFragment;
	public BleScanFragment bleFragment;

	public MainPagerAdapter(Context mContext, FragmentManager fm) {
		super(fm);
		// Used by getPageTitle, so it must stay valid for as long as the adapter does.
		context = mContext;
	}
	public Context context;

	// Number of pages.
	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public Fragment getItem(int position) {
		// Any position other than 0 gives the Wi-Fi fragment.
		return position == 0 ? new BleScanFragment() : new WifiScanFragment();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The base class returns a fragment the manager already holds when there is one, and only
		// otherwise calls getItem, so the stored field points at the page actually shown.
		Object page = super.instantiateItem(container, position);
		if (position == 0) {
			bleFragment = (BleScanFragment) page;
		} else {
			wifiFragment = (WifiScanFragment) page;
		}
		return page;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return context.getString(position == 0 ? R.string.tab_ble : R.string.tab_wifi);
	}
}
