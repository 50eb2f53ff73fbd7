/*
 * Scan callback that hands results from a Bluetooth LE scan to the service as a device-info
 * broadcast with name, address and signal strength.
 */
package com.brilerel.link.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

final class BleScanCallback implements BluetoothAdapter.LeScanCallback {

	private BluetoothLeService service;

	BleScanCallback(final BluetoothLeService bleService) {
		this.service = bleService;
	}

	@Override
	public final void onLeScan(final BluetoothDevice device, final int rssi,
			byte[] scanRecord) {
		// A device with no advertised name is never forwarded; the name is upper-cased with the US
		// locale so the test does not vary with the phone's language.
		if (device.getName() != null
				&& (device.getName().toUpperCase(java.util.Locale.US)
						.contains("PICO 1S") && !device.getName()
						.toUpperCase(java.util.Locale.US).contains(""))) {
			Log.d("", "deviceName = " + device.getName());
			service.sendDeviceInfoBroadcast(device.getName(),
					device.getAddress(), rssi);
		}
	}
}
