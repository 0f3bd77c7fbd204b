/*
 * Connects to a BLE device through BluetoothLeService. onCreate reads the device address from the
 * fragment arguments and binds to the service. The connection callback keeps the service reference
 * and asks it to connect, and onDestroy unbinds. onResume adds the GATT connected and
 * services-discovered actions to the intent filter before the superclass resumes.
 */
package com.lanrador.rightweigh.wireless;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

/**
 * BLE Bluetooth loading fragment.
 */
public class BleLoadingFragment extends LoadingFragment {

	protected BluetoothLeService mBluetoothLeService;
	public final String TAG = "BleLoadingFragment";
	protected String mDeviceAddress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment must be created with an arguments bundle, or this line throws; a missing
		// key leaves the address null.
		mDeviceAddress = getArguments().getString("DEVICE_ADDRESS");

		// Prepare to receive messages from the BluetoothLEService
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				intent.getAction();
			}
		};

		// Bind to the BluetoothLEService, which connects to the device once bound
		Intent gattServiceIntent = new Intent(getActivity(), BluetoothLeService.class);
		// Binding is asynchronous, so connect is called from onServiceConnected once the service
		// reference arrives, not here.
		getActivity().bindService(gattServiceIntent, mBluetoothLeConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onResume() {
		mIntentFilter.addAction("right.weigh.ACTION_GATT_CONNECTED");
		mIntentFilter.addAction("right.weigh.ACTION_GATT_SERVICES_DISCOVERED");
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mBluetoothLeConnection != null) {
			this.getActivity().unbindService(mBluetoothLeConnection);
		}
	}

	/**
	 * Bluetooth LE service connection
	 */
	private final ServiceConnection mBluetoothLeConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName unused, IBinder binder) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) binder).getService();
			Log.i(TAG, "connecting to " + mDeviceAddress);

			mBluetoothLeService.connect(mDeviceAddress);

			Log.i(TAG, "Bluetooth connections state: " + mBluetoothLeService.getConnectionState(mDeviceAddress));
		}

		@Override
		public void onServiceDisconnected(ComponentName unused) {
			// The field is cleared so later code can tell the binding was lost.
			mBluetoothLeService = null;
		}
	};
}
