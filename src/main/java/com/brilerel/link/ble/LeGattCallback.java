/*
 * Drives the link after connectGatt. A connected report cancels the 10 s timeout message 1024,
 * arms autoConnect, publishes the state once and starts discovery. A disconnected report drops
 * txCharacteristic and publishes the state once. Discovery then looks up the fff0 service and its
 * fff2 characteristic and, if both exist, posts three ClearWriteTask runs on the service's
 * handler.
 */
package com.brilerel.link.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.util.UUID;

/**
 * The GATT callback of BluetoothLeService: reports the connection state, discovers the services
 * and then sends the first commands to the headset.
 */
final class LeGattCallback extends BluetoothGattCallback {

	BluetoothLeService service;

	LeGattCallback(final BluetoothLeService bleService) {
		this.service = bleService;
	}

	@Override
	public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		Log.d("BluetoothLeService", "onConnectionStateChange " + status + " " + newState);
		if (newState == BluetoothProfile.STATE_CONNECTED) {
			service.messageHandler.removeMessages(1024);
			service.autoConnect = true;
			// Checking connectionState keeps a repeated connected report from broadcasting twice
			// or starting discovery again.
			if (service.connectionState != BluetoothProfile.STATE_CONNECTED) {
				service.updateConnectionState(BluetoothProfile.STATE_CONNECTED);
				gatt.discoverServices();
			}
		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			// This is cleared before the state check, so writeCommand stops sending even if the
			// state already read disconnected.
			service.txCharacteristic = null;
			if (service.connectionState != BluetoothProfile.STATE_DISCONNECTED) {
				service.messageHandler.removeMessages(1024);
				service.updateConnectionState(BluetoothProfile.STATE_DISCONNECTED);
			}
		}
	}

	@Override
	public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
		if (status != BluetoothGatt.GATT_SUCCESS) {
			Log.w("BluetoothLeService", "onServicesDiscovered received: " + status);
			// A failed discovery leaves txCharacteristic null, so writeCommand sends nothing over
			// this link.
			return;
		}
		BluetoothGattService gattService = gatt.getService(UUID
				.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));
		if (gattService == null) {
			return;
		}
		service.txCharacteristic = gattService.getCharacteristic(UUID
				.fromString("0000fff2-0000-1000-8000-00805f9b34fb"));
		if (service.txCharacteristic != null) {
			// staggered first requests to the headset
			service.messageHandler.postDelayed(new ClearWriteTask(this), 100L);
			service.messageHandler.postDelayed(new ClearWriteTask(this), 200L);
			service.messageHandler.postDelayed(new ClearWriteTask(this), 300L);
		}
	}
}
