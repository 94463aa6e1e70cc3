package app.main;

import android.content.Context;

import b.m.a.j_2;
import b.m.a.r;

import app.ble.scan.BleScanFragment;
import app.wifi.WifiScanFragment;

/**
 * This constructor leaves both page fragments null; they must be assigned from outside.
 */
public class MainPagerAdapter extends r {

	public WifiScanFragment helper;
	public BleScanFragment bleScanner;

	public MainPagerAdapter(Context mContext, j_2 fm) {
		super(fm);
		context = mContext;
	}
	public Context context;

	// Number of pages.
	@Override
	public int a() {
		return 2;
	}
}
