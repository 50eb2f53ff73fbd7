/*
 * Reacts to the A2DP profile proxy becoming available by connecting one stored device over A2DP,
 * then asks the service to connect its headset profile too. The service and device are fixed when
 * the listener is built, and proxy disconnection is only logged.
 */
package com.brilerel.link.ble;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;

final class A2dpServiceListener implements BluetoothProfile.ServiceListener {

	private BluetoothLeService service;
	private BluetoothDevice device;

	A2dpServiceListener(BluetoothLeService ble, BluetoothDevice btDevice) {
		this.service = ble;
		this.device = btDevice;
	}

	@Override
	public final void onServiceConnected(final int profile,
			final BluetoothProfile proxy) {
		BluetoothA2dp a2dp;

		try {
			Log.d("", "a2dp onServiceConnected");
			a2dp = (BluetoothA2dp) proxy;
			// Only a device the proxy reports as fully disconnected is connected. Connect is
			// reached by reflection, and the headset step runs only if that call returns without
			// throwing; reflective failures are printed and otherwise ignored.
			if (a2dp.getConnectionState(device) == BluetoothProfile.STATE_DISCONNECTED) {
				BluetoothA2dp.class.getDeclaredMethod("connect",
						new Class[] { BluetoothDevice.class }).invoke(a2dp,
						new Object[] { device });
				service.connectHeadsetProfile(device);
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		return;
	}

	@Override
	public final void onServiceDisconnected(final int profile) {
		Log.d("", "a2dp onServiceDisconnected");
		return;
	}

}
