/*
 * Decides at startup whether to turn Bluetooth on or begin auto-connect. If the adapter is off, it
 * enables it unless the HB switch status is "0" or the factory test is running. If the adapter is
 * already on and the on-boot flag is set, it asks the service to auto-connect.
 */
package com.quasavex.hummingbirdsvc;

import android.bluetooth.BluetoothAdapter;
import android.util.Log;

final class BluetoothStartupThread extends Thread {
	
	private HbServiceConnection connection;
	private String factoryTestStatus;
	
	BluetoothStartupThread(HbServiceConnection connection, String factoryTestStatus) {
		this.connection = connection;
		this.factoryTestStatus = factoryTestStatus;
	}
	
	@Override
	public final void run() {
    	BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    	if (bluetoothAdapter == null) {
    		Log.d("AutoConnectService", "Bluetooth is not supported.");
    		return;
    	}
    	// Auto-connect is not started in this branch. Here the thread only requests that the
    	// adapter turn on, and enable() returns before the radio is actually up.
    	if (!bluetoothAdapter.isEnabled()) {
    		String switchStatusCreat = connection.service.getHBSwitchStatus();
    		Log.d("AutoConnectService", "swithStatusCreat = " + switchStatusCreat);
    		if ((switchStatusCreat != null) && "0".equalsIgnoreCase(switchStatusCreat)) {
    			return;
    		}
    		// A null status counts as "not running", so Bluetooth is enabled when the property is
    		// missing.
    		if ((factoryTestStatus == null) || !factoryTestStatus.equals(AutoConnectService.FACTORY_TEST_RUNNING)) {
    			Log.d("AutoConnectService", "Factory Test NOT Running.");
    			boolean startupState = bluetoothAdapter.enable();
    			if (startupState) {
    				Log.d("AutoConnectService", "BluetoothAdapter startup begin.");
    			}
    			else {
    				Log.d("AutoConnectService", "Turn on bluetooth failed.");
    			}
    		}
    	}
    	else if (AutoConnectService.autoConnectOnBootFlag) {
    		Log.d("AutoConnectService", "AutoConnectOnBoot is " + AutoConnectService.autoConnectOnBootFlag);
    		connection.service.autoConnectHbController();
    	}
	}
}
