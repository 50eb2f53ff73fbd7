/*
 * Bridges the Android service binding to AutoConnectService. On connect, it stores the AIDL
 * interface and hands Bluetooth startup to a new thread, passing along the factory test status. On
 * disconnect, it clears hbService, which is the null check AutoConnectThread relies on.
 */
package com.quasavex.hummingbirdsvc;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService;

final class HbServiceConnection implements ServiceConnection {
	
	final AutoConnectService service;
	
	HbServiceConnection(AutoConnectService service) {
		this.service = service;
	}
	
	@Override
	public final void onServiceConnected(ComponentName className, IBinder binder) {
		service.hbService = HummingBirdAIDLService.Stub.asInterface(binder);
        
		String factoryTestRunning = service.getFactoryTestStatus();
		if (factoryTestRunning != null) {
			Log.d("AutoConnectService", "pvr.factorytest.running = " + factoryTestRunning);
		}
		else {
			Log.d("AutoConnectService", "pvr.factorytest.running is null.");
		}
		
		// The startup work runs on its own thread, not in this binding callback.
		new BluetoothStartupThread(this, factoryTestRunning).start();
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName className) {
		service.hbService = null;
	}
}
