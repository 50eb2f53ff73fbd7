package com.brilerel.link.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;

/**
 * A timed search for headsets: DeviceScanCallback collects the devices, and DeviceScanStopTask ends
 * the scan after SCAN_PERIOD and broadcasts the result.
 */
public class DeviceScan {

	private static final long SCAN_PERIOD = 10000;

	Context context;
	BluetoothAdapter bluetoothAdapter;
	BluetoothAdapter.LeScanCallback leScanCallback = new DeviceScanCallback(this);
	/** MAC addresses of the devices found, in the order they were found. */
	ArrayList<String> deviceList = new ArrayList<String>();
	boolean scanning = false;
	private Handler handler = new Handler(Looper.getMainLooper());

	public DeviceScan(Context context) {
		this.context = context;
		BluetoothManager manager = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		if (manager != null) {
			bluetoothAdapter = manager.getAdapter();
		}
	}

	/** Starts a new search unless one is running; without an adapter nothing happens. */
	public void startScan() {
		if (bluetoothAdapter == null || scanning) {
			return;
		}
		deviceList.clear();
		scanning = true;
		handler.postDelayed(new DeviceScanStopTask(this), SCAN_PERIOD);
		bluetoothAdapter.startLeScan(leScanCallback);
	}

	void addDevice(BluetoothDevice device) {
		if (!deviceList.contains(device.getAddress())) {
			deviceList.add(device.getAddress());
		}
	}

	/** Sends the first device found as the device to connect to. */
	void sendDeviceReadyBroadcast() {
		Intent intent = new Intent("com.quasavex.picovrlib.ble.broadcast.deviceready");
		intent.putExtra("DeviceMacAddr", deviceList.get(0));
		context.sendBroadcast(intent);
		Log.d("DeviceScan", "DeviceMacAddr = " + deviceList.get(0));
	}
}
