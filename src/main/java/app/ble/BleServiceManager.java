/*
 * Binds an Activity to BlauService and passes the service's GATT broadcasts on to listeners.
 * connect binds with BIND_AUTO_CREATE and registers gattReceiver for two actions. disconnect
 * undoes both, and the bound flag makes repeated calls to either method do nothing. Once the
 * binding completes, serviceConnection replaces service with the bound instance, initialises it
 * with the activity and calls serviceListener only if init succeeds. All three listeners are read
 * from the BleCallbacks holder that ensureCallbacks creates on first use.
 */
package app.ble;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.brinotor.mbscanner.blau_ble.BlauService;

public class BleServiceManager {

	public Activity activity;
	public BlauService service;
	public int state;
	public boolean bound;
	public String deviceAddress;

	public BleServiceManager(Context context, String address) {
		// The context must be an Activity, or this cast throws ClassCastException.
		this.activity = (Activity) context;
		this.deviceAddress = address;
		this.state = 0;
	}

	public void connect() {
		if (bound) {
			return;
		}
		HexUtils.logTrace();
		service = null;
		bound = true;

		// This instance is held only until onServiceConnected replaces it with the one from the
		// binder.
		service = new BlauService();
		Intent bleIntent = new Intent(activity, BlauService.class);
		activity.bindService(bleIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.idibaix.pacerblue.blue.ACTION_GATT");
		filter.addAction("com.idibaix.pacerblue.blue.ACTION_DATA_AVAILABLE");
		activity.registerReceiver(gattReceiver, filter);
	}

	public void disconnect() {
		if (bound) {
			// Guarded by bound, because unregistering a receiver that is not registered throws
			// IllegalArgumentException.
			activity.unregisterReceiver(gattReceiver);
			bound = false;
			activity.unbindService(serviceConnection);

			HexUtils.logTrace();
			if (service != null) {
				service = null;
			}
		}
	}

	public final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			// The binder must be a BlauService.LocalBinder, meaning the service runs in this
			// process.
			service = ((BlauService.LocalBinder) binder).getService();
			// When init fails, only an error is logged and serviceListener is not called.
			if (!service.init(activity)) {
				HexUtils.logError();
			} else if (ensureCallbacks().serviceListener != null) {
				ensureCallbacks().serviceListener.onServiceConnected();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// bound stays true here, so disconnect still unbinds and unregisters later.
			service = null;
		}
	};

	public final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// GATT_FAILURE is used when the intent carries no status extra.
			final int status = intent.getIntExtra("com.idibaix.pacerblue.blue.GATT_STATUS",
					BluetoothGatt.GATT_FAILURE);
			// state is null when the intent has no such extra, and it is passed to the listener
			// unchanged.
			final BlauService.ConnectionState state = (BlauService.ConnectionState) intent.getSerializableExtra("com.idibaix.pacerblue.blue.GATT_STATE");

			// Any other action is ignored.
			if ("com.idibaix.pacerblue.blue.ACTION_GATT".equals(action)) {
				if (ensureCallbacks().gattListener != null) {
					ensureCallbacks().gattListener.onGattUpdate(state, status);
				}
			} else if ("com.idibaix.pacerblue.blue.ACTION_DATA_AVAILABLE".equals(action)) {
				if (ensureCallbacks().characteristicListener != null) {
					ensureCallbacks().characteristicListener.onDataAvailable();
				}
			}
		}
	};

	public BleCallbacks callbacks;

	public final BleCallbacks ensureCallbacks() {
		if (callbacks != null) {
			return callbacks;
		}

		callbacks = new BleCallbacks();
		return callbacks;
	}

	public interface ServiceListener {
		void onServiceConnected();
	}
	public interface GattListener {
		void onGattUpdate(BlauService.ConnectionState state, int status);
	}
	public interface CharacteristicListener {
		void onDataAvailable();
	}

	/**
	 * Each listener may be left null. Every use checks it first.
	 */
	public static class BleCallbacks {
		public ServiceListener serviceListener;
		public GattListener gattListener;
		public CharacteristicListener characteristicListener;
	}
}
