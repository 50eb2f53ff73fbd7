/*
 * Scan callback that adds each LE scan result whose name passes the filter to the DeviceScan's
 * list.
 */
package com.brilerel.link.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

final class DeviceScanCallback implements BluetoothAdapter.LeScanCallback {

	private DeviceScan scan;

	DeviceScanCallback(final DeviceScan deviceScan) {
		this.scan = deviceScan;
	}

	@Override
	public final void onLeScan(final BluetoothDevice device, final int rssi,
			final byte[] scanRecord) {
		// An unnamed device is never added, and no duplicate check is made here before addDevice
		// is called.
		if (device.getName() != null
				&& (device.getName().toUpperCase(java.util.Locale.US)
						.contains("PICO 1S") && !device.getName()
						.toUpperCase(java.util.Locale.US).contains(""))) {

			scan.addDevice(device);
		}
	}
}
