/*
 * Scans for one BLE device and then drives a GATT connection to it, reporting each step as a
 * ConnectionState in an ACTION_GATT broadcast. scanByAddress or scanByCompanyId picks a filter and
 * calls startScan, whose BleScanner listeners parse the first matching advertisement into
 * advertisementData and rescan on timeout. init must run first: it creates the background
 * ServiceHandler, and the connect, discover, disconnect, close and error calls only post messages
 * to it. gattCallback turns stack results back into state changes, and errors close the
 * connection. state, gatt and gattStatus are plain fields written by the handler, the scan
 * listeners and the callbacks.
 */
package com.brinotor.mbscanner.blau_ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import app.ble.AdvertisementData;
import app.ble.BleScanner;
import app.ble.HexUtils;

public class BlauService extends Service {
	
	public final static String TAG = BlauService.class.getSimpleName();
	
	/**
	 * Message codes are offsets from MSG_BASE, so the handler sees what values 10001 to 10009.
	 */
	private final static int MSG_BASE                = 10000;
	
	private final static int MSG_CONNECT             = MSG_BASE + 1;
	private final static int MSG_DISCOVER_SERVICES   = MSG_BASE + 2;
	private final static int MSG_DISCONNECT          = MSG_BASE + 3;
	private final static int MSG_ENABLE_NOTIFICATION = MSG_BASE + 4;
	private final static int MSG_DISABLE_NOTIFICATION= MSG_BASE + 5;
	private final static int MSG_WRITE_CHARACTERISTIC= MSG_BASE + 6;
	private final static int MSG_WRITE_DESCRIPTOR    = MSG_BASE + 7;
	private final static int MSG_CLOSE               = MSG_BASE + 8;
	private final static int MSG_ERROR               = MSG_BASE + 9;
	
	public BluetoothAdapter bluetoothAdapter;
	public BluetoothDevice device;
	public BluetoothGatt gatt;
	public Context context;
		
	// Scan
	
	public BleScanner scanner;
	
	public AdvertisementData advertisementData;
	/**
	 * Cleared when a device is accepted, so later scan results are dropped until startScan sets it
	 * again.
	 */
	public boolean searchActive = true;
	public boolean deviceFound;
	public String address;
	/**
	 * Copied into the scanner in startScan, so a change takes effect on the next scan.
	 */
	public int minRssi = -100;
	/**
	 * Decremented on every scan timeout; with the starting value 2, the first timeout leaves 1 and
	 * scans again, and the second leaves 0 and ends the search.
	 */
	public int retryCount = 2;
	public int companyId;
	
	/**
	 * dmAll accepts the first device seen; the scan methods pick it for a null or empty address or
	 * a company ID of 0.
	 */
	public enum DataMode {
		dmAll,
		dmByAddress,
		dmByCompanyID
	}
	public DataMode filterMode;
	
	// State
	
	public enum ConnectionState {
		istNone,		// 0
		istPermissions,	// 1
		istAirplaneMode,// 2
		istSearching,	// 3
		istFound,		// 4
		istNotFound,	// 5
		istFoundBut,	// 6
		istConnecting,	// 7
		istConnected,	// 8
		istDiscovering,	// 9
		istDiscovered,	// 10
		istNotifying,	// 11
		istNotified,	// 12
		istUnNotifying,	// 13
		istUnNotified,	// 14
		istWritingCharacteristic,	// 15
		istCharWritten,	// 16
		istCharRead,	// 17
		istWritingDescriptor,		// 18
		istDescriptorWritten,		// 19
		istDisconnecting,// 20
		istDisconnected,// 21
		istClosed,		// 22
		istError		// 23
	}
	
	/**
	 * Null until the first change; updateState, setState and the connection callback skip the
	 * broadcast when the new state equals it.
	 */
	public ConnectionState state;
	/**
	 * Reset to GATT_SUCCESS by init and by each connect, and set to 0x1000 when connectGatt
	 * returns null.
	 */
	public int gattStatus;
	
	/**
	 * Only builds a label; istAirplaneMode has no case and gets the default label.
	 */
	public static String describeState(ConnectionState state) {
		String stateName;

		switch (state) {
			case istNone: 					stateName = "STATE: istNone"; break;
			case istPermissions: 			stateName = "STATE: istPermissions"; break;
			case istSearching: 				stateName = "STATE: istSearching"; break;
			case istFound: 					stateName = "STATE: istFound"; break;
			case istNotFound: 				stateName = "STATE: istNotFound"; break;
			case istFoundBut: 				stateName = "STATE: istFoundBut"; break;
			case istConnecting: 			stateName = "STATE: istConnecting"; break;
			case istConnected: 				stateName = "STATE: istConnected"; break;
			case istDiscovering: 			stateName = "STATE: istDiscovering"; break;
			case istDiscovered: 			stateName = "STATE: istDiscovered"; break;
			case istNotifying: 				stateName = "STATE: istNotifying"; break;
			case istNotified: 				stateName = "STATE: istNotified"; break;
			case istUnNotifying: 			stateName = "STATE: istUnNotifying"; break;
			case istUnNotified: 			stateName = "STATE: istUnNotified"; break;
			case istWritingCharacteristic: 	stateName = "STATE: istWritingCharacteristic"; break;
			case istCharWritten: 			stateName = "STATE: istCharWritten"; break;
			case istCharRead: 				stateName = "istCharRead"; break;
			case istWritingDescriptor: 		stateName = "STATE: istWritingDescriptor"; break;
			case istDescriptorWritten: 		stateName = "STATE: istDescriptorWritten"; break;
			case istDisconnecting: 			stateName = "STATE: istDisconnecting"; break;
			case istDisconnected: 			stateName = "STATE: istDisconnected"; break;
			case istClosed: 				stateName = "STATE: istClosed"; break;
			case istError: 					stateName = "STATE: istError"; break;
			default: stateName = "STATE: ?????";
		}
		
		return stateName;
	}
	
	// Broadcasts
	
	public final static String ACTION_GATT                     = "com.idibaix.pacerblue.blue.ACTION_GATT";
	public final static String ACTION_DATA_AVAILABLE           = "com.idibaix.pacerblue.blue.ACTION_DATA_AVAILABLE";

	public final static String GATT_STATUS                     = "com.idibaix.pacerblue.blue.GATT_STATUS";
	public final static String GATT_STATE                      = "com.idibaix.pacerblue.blue.GATT_STATE";
	public final static String EXTRA_DATA                      = "com.idibaix.pacerblue.blue.EXTRA_DATA";

	/**
	 * Enum constants are Serializable, so GATT_STATE goes in as a Serializable extra and receivers
	 * read it back with getSerializableExtra.
	 */
	public final void broadcastGattState() {
		Intent intent = new Intent(ACTION_GATT);

		intent.putExtra(BlauService.GATT_STATUS, gattStatus);
        intent.putExtra(GATT_STATE, state);

        sendBroadcast(intent);
	}

	/**
	 * EXTRA_DATA is added only for a non-empty value, so receivers must treat a missing extra as
	 * no data; the status is always included.
	 */
	public final void broadcastData(final String action, final BluetoothGattCharacteristic characteristic) {
		final Intent intent = new Intent(action);
		final byte[] data = characteristic.getValue();

		if ((data != null) && (data.length > 0)) {
			intent.putExtra(EXTRA_DATA, data);
		}

		intent.putExtra(GATT_STATUS, gattStatus);

		sendBroadcast(intent);
	}

	public final IBinder binder = new LocalBinder();

	/**
	 * Lets clients in the same process, once bound, call the service's methods directly.
	 */
	public class LocalBinder extends Binder {
		public BlauService getService() {
			return BlauService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		// The handler is null when init never ran or failed before creating it; quitSafely lets
		// messages already due run before the thread ends.
		if (handler != null) {
			handler.getLooper().quitSafely();
		}
		super.onDestroy();
	}
	
	// API
	
	public BlauService() {
	}
	
	/**
	 * Returns false without creating the handler when there is no Bluetooth adapter, so the GATT
	 * methods must not be called after a false result. Calling it again stops the old handler
	 * thread and starts a new one.
	 */
	public boolean init(Context context) {
		this.context = context;

		gattStatus = BluetoothGatt.GATT_SUCCESS;
		
		BluetoothManager bm = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);

		bluetoothAdapter = bm.getAdapter();
		if (bluetoothAdapter == null) {
			HexUtils.logError();
			return false;
		}
		
		// Background messages handler
		
		if (handler != null) {
			handler.getLooper().quitSafely();
		}
		HandlerThread thread = new HandlerThread("PacerBlue_Service_Handler", android.os.Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		handler = new ServiceHandler(thread.getLooper());

		return true;
	}
	
	public void scanByAddress(AdvertisementData advertisementData, String address) {
		
		this.advertisementData = advertisementData;

		this.address = address;
		
		// A null or empty address turns off address filtering, so the first device seen is taken.
		if ((address == null) || (address.equals(""))) {
			filterMode = DataMode.dmAll;
		} else {
			filterMode = DataMode.dmByAddress;
		}

		startScan();
	}
	
	public void scanByCompanyId(AdvertisementData advertisementData, int companyId) {
		this.advertisementData = advertisementData;

		this.companyId = companyId;
		
		if (companyId == 0) {
			filterMode = DataMode.dmAll;
		} else {
			filterMode = DataMode.dmByCompanyID;
		}

		startScan();
	}
	
	public final void startScan() {
		// Resets the search flags and drops any earlier scanner before building a new one, so a
		// repeat call starts a fresh search.
		searchActive = true;
		deviceFound = false;

		stopScanner();

		scanner = new BleScanner(this.context);
		
		// Scan start
		
		BleScanner.StartListener startListener =
				new BleScanner.StartListener() {
					@Override
					public void onStart() {
						updateState(BlauService.this, ConnectionState.istSearching);
						// Each scan pass is started with the argument 11000, and the timeout
						// listener reuses it for the retry pass.
						scanner.startScan(11000);
					}
				};
		scanner.ensureListeners().startListener = startListener;
		
		// Scan state
		
		BleScanner.ScanStateListener scanStateListener =
			new BleScanner.ScanStateListener() {};
		
		scanner.ensureListeners().stateListener = scanStateListener;
		
		// Device found
		
		BleScanner.ScanResultListener deviceListener =
				new BleScanner.ScanResultListener() {
					@Override
					public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
						
						// Match device mode
						
						switch (filterMode) {
							case dmAll:
								if (!searchActive) {
									return;
								}

								// Any device is accepted; the state is broadcast even if unchanged
								searchActive = false;
								deviceFound = true;

								advertisementData.rssi = rssi;
								advertisementData.parse(scanRecord);

								setStateWithStatus(ConnectionState.istFound, gattStatus);
								return;
							case dmByAddress:
								if (!searchActive) {
									return;
								}
								// Compared as an exact, case-sensitive string, so the address must
								// be in the form device.getAddress() returns.
								if ((address == null) || (!device.getAddress().equals(address))) {
									return;
								}
								break;
							case dmByCompanyID:
								if (!searchActive) {
									return;
								}
								int foundCompanyId = 0;
								// Walks the record as length-prefixed structures: a length byte,
								// then a type byte and length-1 data bytes. For 02 01 06 the
								// length is 2, i moves to the type at index 1, i += 1 reaches
								// index 2, and the loop's i++ lands on the next length byte at
								// index 3.
								for (int i=0; scanRecord != null && i<scanRecord.length; i++)	{
									int len = 0xFF & scanRecord[i++];
									if (len == 0) continue;
									if (i >= scanRecord.length) break;
									
									int type = 0xFF & scanRecord[i];
									
									// Type 0xFF is manufacturer-specific data, whose first two
									// data bytes hold the company ID low byte first: 05 FF 34 12
									// gives 0x12 * 256 + 0x34 = 0x1234. Only the first such
									// structure is checked.
									if (type == 0xFF) {
										if (i + 2 < scanRecord.length) {
											foundCompanyId = (0xFF & scanRecord[i + 2]) * 256 + (0xFF & scanRecord[i + 1]);
										}
										break;
									}
									
									i += len - 1;
								}
								
								// When there is no manufacturer data, foundCompanyId stays 0. It can
								// never equal companyId here, because 0 selects dmAll.
								if (companyId != foundCompanyId) {
									return;
								}
								break;
						}
						
						// Process
						
						searchActive = false;
						deviceFound = true;
						
						advertisementData.rssi = rssi;
						advertisementData.parse(scanRecord);

						updateState(BlauService.this, ConnectionState.istFound);
					}
				};
		
		scanner.ensureListeners().deviceListener = deviceListener;
		
		// ScanTimeoutListener
		
		BleScanner.ScanTimeoutListener scanTimeoutListener =
				new BleScanner.ScanTimeoutListener() {
					@Override
					public void onTimeout() {
						
						// Stops the finished pass before deciding whether to start another.
						scanner.stop();
						
						if (--retryCount > 0) {
							scanner.startScan(11000);
						} else {
							// istFoundBut when a device was accepted during this search, otherwise
							// istNotFound.
							setState(deviceFound ? ConnectionState.istFoundBut : ConnectionState.istNotFound);
						}
					}
				};
		
		scanner.ensureListeners().timeoutListener = scanTimeoutListener;
		
		scanner.minRssi = minRssi;

		// The first pass is started by calling the start listener by hand, which moves the
		// state to istSearching.
		updateState(BlauService.this, ConnectionState.istPermissions);
		
		// ensureListeners filled this object above, so startListener is the one set in this
		// method.
		BleScanner.ScanListeners listeners = scanner.listeners;
		if (listeners != null) {
			listeners.startListener.onStart();
		}
	}

	public BluetoothGatt getGatt() {
		return gatt;
	}

	// Gatt operations

	public ServiceHandler handler;

	/**
	 * Needs device to be set first, which connect does; the connection itself starts on the
	 * handler thread.
	 */
	public void connectGatt() {
		handler.obtainMessage(MSG_CONNECT, null).sendToTarget();
	}

	public void connect(String address) {
		
		this.address = address;
		
    	// getRemoteDevice throws IllegalArgumentException for a malformed address, before any
    	// message is posted.
    	device = bluetoothAdapter.getRemoteDevice(address);

		connectGatt();
	}
	
	public void discoverServices() {
		handler.obtainMessage(MSG_DISCOVER_SERVICES, null).sendToTarget();
	}
	
	public void disconnect() {
		handler.obtainMessage(MSG_DISCONNECT, null).sendToTarget();
	}
	
	public void close() {
		handler.obtainMessage(MSG_CLOSE, null).sendToTarget();
	}
	
	public void disableNotification(BluetoothGattCharacteristic characteristic) {
		handler.obtainMessage(MSG_DISABLE_NOTIFICATION, characteristic).sendToTarget();
	}
	
	public void handleError() {
		handler.obtainMessage(MSG_ERROR, null).sendToTarget();
	}
	
	public class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {			
			super.handleMessage(msg);
			
			switch (msg.what) {
				case MSG_CONNECT:
					updateState(BlauService.this, ConnectionState.istConnecting);

					gattStatus = BluetoothGatt.GATT_SUCCESS;
					// After broadcasting istConnecting, the state is reset to istNone without a
					// broadcast, so the callback's istConnected or istDisconnected always differs
					// from it and is broadcast.
					state = ConnectionState.istNone;
					// Cleared first so that a failed connectGatt leaves gatt null rather than
					// holding the previous connection.
					gatt = null;

					// The transport overload exists from API 23, and TRANSPORT_LE forces a BLE
					// link; autoConnect is false in both, so one direct attempt is made.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
						gatt = device.connectGatt(context, false, gattCallback);
					} else {
						gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
					}

					if (gatt == null) {
						HexUtils.logError();
						// setStateWithStatus broadcasts even if the state is already istError,
						// carrying 0x1000 as the status.
						setStateWithStatus(ConnectionState.istError, 0x1000);
					}
					
					break;

				case MSG_DISCONNECT:
					updateState(BlauService.this, ConnectionState.istDisconnecting);
					// The result arrives later in onConnectionStateChange as istDisconnected.
					gatt.disconnect();
					break;
				case MSG_CLOSE:
					// After close the stack delivers no more callbacks for this gatt, so istClosed
					// is set here instead of waiting for one.
					gatt.close();
					setState(ConnectionState.istClosed);
					break;

				case MSG_DISCOVER_SERVICES:
					updateState(BlauService.this, ConnectionState.istDiscovering);
					gatt.discoverServices();
					break;

				case MSG_ENABLE_NOTIFICATION: {
					updateState(BlauService.this, ConnectionState.istNotifying);

					BluetoothGattCharacteristic notifyCharacteristic = (BluetoothGattCharacteristic)msg.obj;

					// Only registers locally for change callbacks and returns at once, so
					// istNotified is set without any reply from the device.
					if (gatt.setCharacteristicNotification(notifyCharacteristic, true)) {
						setState(ConnectionState.istNotified);
					} else {
						// Posts MSG_ERROR to this same queue, so it runs after the current message
						// returns.
						handleError();
					}
					break;
				}
				case MSG_DISABLE_NOTIFICATION: {
					updateState(BlauService.this, ConnectionState.istUnNotifying);

					BluetoothGattCharacteristic unNotifyCharacteristic = (BluetoothGattCharacteristic)msg.obj;

					if (gatt.setCharacteristicNotification(unNotifyCharacteristic, false)) {
						setState(ConnectionState.istUnNotified);
					} else {
						handleError();
					}
					break;
				}
				
				case MSG_WRITE_DESCRIPTOR:
					updateState(BlauService.this, ConnectionState.istWritingDescriptor);

					BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor)msg.obj;

					// A true result only means the write was started; completion arrives in
					// onDescriptorWrite.
					if (!gatt.writeDescriptor(descriptor)) {
						handleError();
					}
					break;
				case MSG_WRITE_CHARACTERISTIC:
					updateState(BlauService.this, ConnectionState.istWritingCharacteristic);

					BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic)msg.obj;

					// Likewise, completion arrives in onCharacteristicWrite.
					if (!gatt.writeCharacteristic(characteristic)) {
						handleError();
					}
					break;
				
				case MSG_ERROR:
					// Every failure path ends here: the connection is closed and istError is
					// broadcast through setState.
					gatt.close();
					setState(ConnectionState.istError);
					break;

				default:
					;
			}
		}
	}
	
	/**
	 * Works like updateState; setStateWithStatus differs by storing the status and by broadcasting
	 * even when the state is unchanged.
	 */
	public final void setState(ConnectionState newState) {
		if (state == newState) return;
		
		state = newState;
		
		describeState(newState);

		HexUtils.logTrace();

		broadcastGattState();
	}

	public final void setStateWithStatus(ConnectionState newState, int status) {
		gattStatus = status;
		state = newState;

		describeState(newState);

		HexUtils.logTrace();

		broadcastGattState();
	}
	
	public void stopScanner() {
		if (scanner != null) {
			scanner.stop();
			scanner = null;
		}
	}

	// Gatt Callbacks

	public BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
	    @Override
	    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        	// Callbacks from an earlier connection are dropped, since each MSG_CONNECT replaces
        	// the gatt field.
        	if (!gatt.equals(BlauService.this.gatt)) {
        		HexUtils.logError();
        		return;
        	}
        	
        	// Any failed status, even one that comes with a disconnect, goes to handleError, which
        	// closes the connection and sets istError.
        	if (status != BluetoothGatt.GATT_SUCCESS) {
        		StringBuilder gattErrorMessage = new StringBuilder("*************** ");
        		String errorName;

				switch (status) {
					case 0x0001: errorName = "GATT_STATUS_CODE_UNKNOWN_BTLE_COMMAND"; break;
					case 0x0002: errorName = "GATT_STATUS_CODE_UNKNOWN_CONNECTION_IDENTIFIER"; break;
					case 0x0003: errorName = "GATT_WRITE_NOT_PERMITTED"; break;

					case 0x0005: errorName = "GATT_AUTHENTICATION_FAILURE"; break;
					case 0x0006: errorName = "GATT_STATUS_CODE_PIN_OR_KEY_MISSING"; break;

					case 0x0007: errorName = "GATT_MEMORY_CAPACITY_EXCEEDED"; break;

					case 0x0008: errorName = "GATT_CONNECTION_TIMEOUT"; break;
					case 0x000C: errorName = "GATT_STATUS_CODE_COMMAND_DISALLOWED"; break;

					case 0x000D: errorName = "GATT_WRITE_EXCEEDS_LENGTH"; break;

					case 0x0012: errorName = "GATT_STATUS_CODE_INVALID_BTLE_COMMAND_PARAMETERS"; break;
					case 0x0013: errorName = "GATT_REMOTE_USER_TERMINATED_CONNECTION"; break;
					case 0x0014: errorName = "GATT_REMOTE_DEV_TERMINATION_DUE_TO_LOW_RESOURCES"; break;
					case 0x0015: errorName = "GATT_REMOTE_DEV_TERMINATION_DUE_TO_POWER_OFF"; break;
					case 0x0016: errorName = "GATT_LOCAL_HOST_TERMINATED_CONNECTION"; break;

					case 0x001A: errorName = "GATT_UNSUPPORTED_REMOTE_FEATURE"; break;
					case 0x001E: errorName = "GATT_STATUS_CODE_INVALID_LMP_PARAMETERS"; break;
					case 0x001F: errorName = "GATT_STATUS_CODE_UNSPECIFIED_ERROR"; break;

					case 0x0022: errorName = "GATT_STATUS_CODE_LMP_RESPONSE_TIMEOUT"; break;

					case 0x0024: errorName = "GATT_STATUS_CODE_LMP_PDU_NOT_ALLOWED"; break;

					case 0x0028: errorName = "GATT_INSTANT_PASSED"; break;
					case 0x0029: errorName = "GATT_PAIRING_WITH_UNIT_KEY_UNSUPPORTED"; break;
					case 0x002A: errorName = "GATT_DIFFERENT_TRANSACTION_COLLISION"; break;

					case 0x003A: errorName = "GATT_CONTROLLER_BUSY"; break;
					case 0x003B: errorName = "GATT_CONN_INTERVAL_UNACCEPTABLE"; break;
					case 0x003C: errorName = "GATT_DIRECTED_ADVERTISER_TIMEOUT"; break;
					case 0x003D: errorName = "GATT_CONN_TERMINATED_DUE_TO_MIC_FAILURE"; break;
					case 0x003E: errorName = "GATT_CONN_FAILED_TO_BE_ESTABLISHED"; break;

					case 0x0081: errorName = "GATT_INTERNAL_ERROR"; break;		// 129
					case 0x0085: errorName = "GATT_ERROR"; break;		// 133

					case 0x0100: errorName = "GATT_INTERNAL_TIMEOUT_ERROR"; break;	// 256

					default: errorName = "GATT_ERROR " + status; break;
				}

        		// Adds the status name and its decimal code, e.g. GATT_ERROR (133) for 0x0085.
        		gattErrorMessage.append(errorName + " (" + (status) + ")").append(" ***************");
        		HexUtils.logError();

	    		handleError();
	    		
	    		return;
        	}
	    	
	    	// Always GATT_SUCCESS here, since failures returned above.
	    	gattStatus = status;
	    	
	    	ConnectionState connectionState;
	    	
	    	switch (newState) {
	    		case BluetoothProfile.STATE_CONNECTED:
	    			connectionState = ConnectionState.istConnected;
	    			
	    			break;
	    		case BluetoothProfile.STATE_DISCONNECTED:
	    			connectionState = ConnectionState.istDisconnected;
	    			
	    			break;
	    		// Connecting and disconnecting transitions are ignored; only the settled states
	    		// are reported.
	    		default:
	    			return;
	    	}

	    	// Inline form of updateState, broadcasting only on a change.
	    	if (BlauService.this.state != connectionState) {
		    	BlauService.this.state = connectionState;

				describeState(connectionState);

				HexUtils.logTrace();

		    	broadcastGattState();
	    	}
	    }
	    
	    @Override
	    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
	    	// On success the discovered services can be read through getGatt().
	    	if (status == BluetoothGatt.GATT_SUCCESS) {
                updateState(BlauService.this, ConnectionState.istDiscovered);
	    	} else {
	    		handleError();
	    	}
    	}
	    
	    @Override
	    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastData(ACTION_DATA_AVAILABLE, characteristic);
	    }
	    
	    @Override
	    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
	    	// Because updateState skips equal states, a second successful read in a row sends no
	    	// new broadcast.
	    	if (status == BluetoothGatt.GATT_SUCCESS) {
                updateState(BlauService.this, ConnectionState.istCharRead);
	    	} else {
	    		handleError();
	    	}
	    }
	    
		@Override
	    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
	    	if (status == BluetoothGatt.GATT_SUCCESS) {
                updateState(BlauService.this, ConnectionState.istCharWritten);
	    	} else {
	    		handleError();
	    	}
	    }

	    @Override
	    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
	    	if (status == BluetoothGatt.GATT_SUCCESS) {
                updateState(BlauService.this, ConnectionState.istDescriptorWritten);
	    	} else {
	    		handleError();
	    	}
	    }

	    @Override
	    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
	    	super.onReliableWriteCompleted(gatt, status);
	    }

	    @Override
	    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
	    	super.onReadRemoteRssi(gatt, rssi, status);
	    }

	    @Override
	    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
	    	super.onMtuChanged(gatt, mtu, status);
	    }
	};

	/**
	 * Static form of setState that takes the service explicitly; the scan listeners, the handler
	 * and the callbacks all use it.
	 */
	public static void updateState(BlauService service, ConnectionState newState) {
		if (service.state == newState) {
			return;
		}

		service.state = newState;
		describeState(newState);
		HexUtils.logTrace();

		service.broadcastGattState();
	}
}
