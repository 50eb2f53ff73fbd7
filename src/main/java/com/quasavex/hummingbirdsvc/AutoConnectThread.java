/*
 * Runs one automatic connection attempt to a HummingBird controller on a background thread. It
 * scans BLE for a set time through the bound service, reads the last connected MAC from shared
 * preferences and prunes the scanned list. It then picks a target: the last connected device
 * first, then the factory default MAC, then a lone device in range. Each outcome is written to the
 * static AutoConnectService.hbState and broadcast to the Unity object named at construction. It
 * reads and writes fields of the owning service directly, so the service must have its list,
 * thresholds and binder set up first.
 */
package com.quasavex.hummingbirdsvc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

final class AutoConnectThread extends Thread {
	
	private AutoConnectService service;
	private int scanDuration;
	private String unityObjName;
	
	AutoConnectThread(AutoConnectService service, int scanDuration, String unityObjName) {
		this.service = service;
		this.scanDuration = scanDuration;
		this.unityObjName = unityObjName;
	}
	
	@Override
	public final void run() {
		String validMacForConnect = null;
		String factoryMac = null;
    	if (service.hbService != null) {
    		// Scan BLE devices for the given duration
    		try {service.hbService.scanBleDevice(true);} catch (RemoteException e) {e.printStackTrace();}
    		// This blocks for scanDuration milliseconds, which is why the work runs on its own
    		// thread and not the caller's. Scanning is switched off only after the wait ends.
    		SystemClock.sleep(scanDuration);
    		try {service.hbService.scanBleDevice(false);} catch (RemoteException e) {e.printStackTrace();}
    		
    		// Get last connected MAC
    		SharedPreferences pref = service.getSharedPreferences("HbServiceData", Context.MODE_PRIVATE);
	    	// Falls back to "NA" when no address was ever saved under this key.
	    	service.connectedMac = pref.getString("ConnectedMacAddress", "NA");
    		
    		// Pruning runs before any check, so every size test and match below sees only what
    		// removeInvalidDevice leaves in the list.
    		service.removeInvalidDevice(service.mScannedHbDeviceList, service.strongRssiThreshold);
    		
    		Log.d("AutoConnectService", "ScannedHbDeviceList Size=" + service.mScannedHbDeviceList.size());
    		for (int i = 0; i < service.mScannedHbDeviceList.size(); i++) {
    			Log.d("AutoConnectService", "Scanned Device #" + i + ": Name=" + service.mScannedHbDeviceList.get(i).getDeviceName() 
    					+ ",MAC=" + service.mScannedHbDeviceList.get(i).getDeviceMacAddress() + ",RSSI=" + service.mScannedHbDeviceList.get(i).getDeviceRssi());
    			// Because of the else-if, a device matching the stored MAC is never also tested
    			// against the factory MAC. If several entries match, the last one in the list
    			// wins.
    			if (service.mScannedHbDeviceList.get(i).getDeviceMacAddress().equals(service.connectedMac)) {
    				validMacForConnect = service.mScannedHbDeviceList.get(i).getDeviceMacAddress();
    			}
    			else if (service.mScannedHbDeviceList.get(i).getDeviceMacAddress().equals(service.factoryDefaultMac)) {
    				factoryMac = service.mScannedHbDeviceList.get(i).getDeviceMacAddress();
    			}
    		}

    		// The last connected device takes priority over the factory default even when both
    		// were scanned, because this check comes first.
    		if (validMacForConnect != null) {
    			try {service.hbService.connectHummingBird(validMacForConnect);} catch (RemoteException e) {e.printStackTrace();}
    			Log.d("AutoConnectService", "Connect the last connected device.");
    			AutoConnectService.hbState = AutoConnectService.STATE_CONNECTED_LAST_DEVICE;
    			service.sendAutoConnectStateBroadcast(this.unityObjName, AutoConnectService.hbState);
    		}
    		else if (factoryMac != null) {
    			try {service.hbService.connectHummingBird(factoryMac);} catch (RemoteException e) {e.printStackTrace();}
    			Log.d("AutoConnectService", "Connect the factory default device.");
    			AutoConnectService.hbState = AutoConnectService.STATE_CONNECTED_FACTORY_MAC;
    			service.sendAutoConnectStateBroadcast(this.unityObjName, AutoConnectService.hbState);
    		}
    		else {
	    		// The fallback needs exactly one device with RSSI strictly between minConnectRssi
	    		// and zero. For example, with a threshold of -70, a reading of -60 connects, while
	    		// -80 or 0 does not.
	    		if ((service.mScannedHbDeviceList.size() == 1) && (service.mScannedHbDeviceList.get(0).getDeviceRssi() > service.minConnectRssi && service.mScannedHbDeviceList.get(0).getDeviceRssi() < 0)) {
	    			try {service.hbService.connectHummingBird(service.mScannedHbDeviceList.get(0).getDeviceMacAddress());} catch (RemoteException e) {e.printStackTrace();}
	    			Log.d("AutoConnectService", "Only one device available, connect it.");
	    			AutoConnectService.hbState = AutoConnectService.STATE_CONNECTED_ONE_AVAILABLE_DEV;
	    			service.sendAutoConnectStateBroadcast(this.unityObjName, AutoConnectService.hbState);
	    		}
	    		else {
	    	    	// If exactly one device is left but its RSSI is out of range, neither branch
	    	    	// runs. The broadcast below then carries whatever hbState already held.
	    	    	if (service.mScannedHbDeviceList.size() == 0) {
	    	    		Log.d("AutoConnectService", "No device scanned.");
	    	    		AutoConnectService.hbState = AutoConnectService.STATE_NO_DEV_SCANNED;
	    	    	}
	    	    	else if (service.mScannedHbDeviceList.size() > 1) {
	    	    		Log.d("AutoConnectService", "More than one device scanned.");
	    	    		AutoConnectService.hbState = AutoConnectService.STATE_MULTIPLE_DEV_SCANNED;
	    	    	}
					Log.d("AutoConnectService", "No device was connected automaticly.");
	    			service.sendAutoConnectStateBroadcast(this.unityObjName, AutoConnectService.hbState);
	    		}
    		}
    	}
    	else {
    		Log.d("AutoConnectService", "autoConnectThread, HbService is null");
			// No scan runs without the binder. The broadcast reports the existing hbState
			// unchanged.
			service.sendAutoConnectStateBroadcast(this.unityObjName, AutoConnectService.hbState);
    	}
	}
}
