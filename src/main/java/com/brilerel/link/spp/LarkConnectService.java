/*
 * The SPP twin of BluetoothLeService: connects over RFCOMM to the headset the wing app names in its
 * wing-device broadcast, and closes the socket when the service is destroyed.
 */
package com.brilerel.link.spp;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class LarkConnectService extends Service {

	/** The Serial Port Profile's service UUID. */
	static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

	BluetoothAdapter bluetoothAdapter;
	BluetoothSocket socket;
	private BroadcastReceiver wingReceiver = new WingDeviceReceiver(this);

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("LarkConnectService", "onCreate");
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (manager != null) {
			bluetoothAdapter = manager.getAdapter();
		}
		registerReceiver(wingReceiver, new IntentFilter("com.quasavex.picovrlib.ble.wing.device"));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(wingReceiver);
		close();
	}

	/** Opens the socket; SocketConnectTask connects it off the main thread. */
	void connect(String address) {
		if (bluetoothAdapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
			return;
		}
		close();
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		try {
			socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
		} catch (IOException e) {
			Log.e("LarkConnectService", "createRfcommSocket failed", e);
			return;
		}
		new Thread(new SocketConnectTask(socket)).start();
	}

	void close() {
		if (socket == null) {
			return;
		}
		try {
			socket.close();
		} catch (IOException e) {
			Log.e("LarkConnectService", "close failed", e);
		}
		socket = null;
	}
}
