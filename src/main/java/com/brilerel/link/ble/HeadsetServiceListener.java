/*
 * Connects one stored device through the headset profile as soon as that profile's proxy becomes
 * available; proxy disconnection is only logged.
 */
package com.brilerel.link.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;

final class HeadsetServiceListener implements BluetoothProfile.ServiceListener {
	private BluetoothDevice device;

	/**
	 * The service argument is accepted but not kept; only the device is stored.
	 */
	HeadsetServiceListener(BluetoothLeService ble, BluetoothDevice btDevice) {
		this.device = btDevice;
	}

	@Override
	public final void onServiceConnected(final int profile,
			final BluetoothProfile proxy) {
		BluetoothHeadset hfp;

		try {
			Log.d("", "hfp onServiceConnected");
			hfp = (BluetoothHeadset) proxy;
			// Unlike the A2DP listener, no connection-state check comes first. Connect is reached
			// by reflection, and reflective failures are printed and otherwise ignored.
			BluetoothHeadset.class.getDeclaredMethod("connect",
					new Class[] { BluetoothDevice.class }).invoke(hfp,
					new Object[] { device });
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
		Log.d("", "hfp onServiceDisconnected");
		return;
	}

}
