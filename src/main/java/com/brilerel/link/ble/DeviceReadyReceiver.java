/*
 * Starts a connection from one of two custom broadcasts that carry a DeviceMacAddr extra, chosen
 * by the service's connectOnDeviceReady flag. The deviceready broadcast acts only when the flag is
 * set, and the wing device broadcast only when it is clear.
 */
package com.brilerel.link.ble;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

final class DeviceReadyReceiver extends BroadcastReceiver {

	private BluetoothLeService service;

	DeviceReadyReceiver(final BluetoothLeService s) {
		this.service = s;
	}

	@Override
	public final void onReceive(final Context context, final Intent intent) {
		String deviceAddress;

		// An intent with no action is ignored, so the equals checks below never dereference null.
		if (intent.getAction() == null) {
			return;
		}

		if (intent.getAction().equals(
				"com.quasavex.picovrlib.ble.broadcast.deviceready")) {
			// Nothing happens unless the service is fully disconnected and the extra holds an
			// address.
			if (service.connectionState == BluetoothProfile.STATE_DISCONNECTED
					&& intent != null) {
				deviceAddress = intent.getStringExtra("DeviceMacAddr");
				Log.d("", "DeviceMacAddr = " + deviceAddress);
				if (deviceAddress != null && service.connectOnDeviceReady) {
					service.connect(deviceAddress);
				}
			}
		} else if (intent.getAction().equals("com.quasavex.picovrlib.ble.wing.device")) {
			if (service.connectionState == BluetoothProfile.STATE_DISCONNECTED
					&& intent != null) {
				deviceAddress = intent.getStringExtra("DeviceMacAddr");
				Log.d("", "DeviceMacAddr = " + deviceAddress);
				if (deviceAddress != null  && service.connectOnDeviceReady == false) {
					service.connect(deviceAddress);
				}
			}
		}
	}

}
