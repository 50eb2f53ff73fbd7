/*
 * Routes three broadcasts to the service. A finished bond with a device whose name contains "pico"
 * starts an A2DP connection, and an ACL link from the remembered device triggers a reconnect when
 * auto-connect is on. The custom connected broadcast stops the LE scan, while other bond states
 * are only logged or ignored.
 */
package com.brilerel.link.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brilerel.link.spp.MacFormat;

import java.util.Locale;

final class BluetoothEventReceiver extends BroadcastReceiver {

	private BluetoothLeService service;

	BluetoothEventReceiver(final BluetoothLeService bleService) {
		this.service = bleService;
	}

	@Override
	public final void onReceive(final Context context, final Intent intent) {
		BluetoothDevice device;
		int state;
		String deviceName;

		if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
			device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			deviceName = device.getName();

			// Matching is case-insensitive because the name is lower-cased before the "pico" test,
			// and a device without a name is skipped.
			if (deviceName != null
					&& deviceName.toLowerCase(Locale.CHINA).contains("pico")) {
				state = intent
						.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);

				switch (state) {
				case BluetoothDevice.BOND_BONDING:
					break;
				case BluetoothDevice.BOND_BONDED:
					Log.d("", deviceName + " BONDED");
					service.connectA2dp(device);
					break;
				case BluetoothDevice.BOND_NONE:
					Log.d("", deviceName + " UNBONDED");
					break;
				default:
					break;
				}
			}
		} else if (intent.getAction().equals(
				BluetoothDevice.ACTION_ACL_CONNECTED)) {
			Log.d("", "ACTION_ACL_CONNECTED");
			BluetoothDevice aclDevice = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			// The ACL address is compared with service.macBytes formatted through MacFormat, so
			// the remembered address must be held in byte form. The reconnect itself uses
			// deviceAddress and is skipped when the service is already connected.
			if (aclDevice != null
					&& aclDevice.getAddress().equals(
							MacFormat.byte2String(service.macBytes))
					&& service.autoConnect) {

				if (service.connectionState != BluetoothProfile.STATE_CONNECTED
						&& service.deviceAddress != null) {
					Log.d("", "");
					service.connect(service.deviceAddress);
				}
			}
		} else if (intent.getAction().equals(
				"com.quasavex.wing.ble.picobroadcast.connected")) {
			Log.d("", "Lark2 connected");
			service.scanBleDevice(false);
		}
	}
}
