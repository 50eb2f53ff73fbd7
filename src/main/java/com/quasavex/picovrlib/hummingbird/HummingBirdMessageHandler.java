/*
 * Runs on the given looper and dispatches message codes posted by the binder and the service to
 * HummingBirdControllerService methods, so scan, connect, disconnect and OTA work execute on that
 * one thread in posting order. Codes not listed fall through the switch and are ignored.
 */
package com.quasavex.picovrlib.hummingbird;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

final class HummingBirdMessageHandler extends Handler {
	private HummingBirdControllerService service;
	
	HummingBirdMessageHandler(HummingBirdControllerService service, Looper looper) {
		super(looper);
		this.service = service;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		// scan request
		case 113: {
			boolean enable = (boolean) msg.obj;
			Log.d("HummingBirdControllerService", "Scan enable = " + enable);
			this.service.scanBleDevice(enable);
			break;
		}
		
		// connect request
		case 116: {
			Log.d("HummingBirdControllerService", " MSG connect ble device");
			String mac = (String) msg.obj;
			boolean addressChanged, reconnectSameAddress;
			
			addressChanged = false;
			// A connect is made when mac is non-null and differs from mConnectedAddress, or equals
			// it while disconnected. For example, the current address while connected or
			// connecting does nothing, and a null mac never connects.
			if (mac != null && !mac.equals(this.service.mConnectedAddress)) {
				addressChanged = true;
			}
			
			reconnectSameAddress = false;
			if (mac != null && mac.equals(this.service.mConnectedAddress) &&
					this.service.mConnectionState == HummingBirdControllerService.STATE_DISCONNECTED) {
				reconnectSameAddress = true;
			}
			
			if (addressChanged || reconnectSameAddress) {
				this.service.connect(mac);
			}
			break;
		}
		
		// disconnect request
		case 117: {
			Log.d("HummingBirdControllerService", "MSG disconnect ble device");
			this.service.disconnect();
			break;
		}
		
		// device version notification
		case 119: {
			service.sendStateBroadcast(HummingBirdControllerService.ACION_BLE_HUMMINGBIRD_VERSION_TYPE);
			// Without OAD support only a log line follows the broadcast.
			if (!service.oadSupported) {
				Log.i("HummingBirdControllerService", "do not write setting========");
			}
			break;
		}
		
		// start OTA programming
		case 120: {
			Log.i("HummingBirdControllerService", "upgrade progress MSG_BLE_TEST");
			this.service.prepareProgramming();
			break;
		}
		
		case 121: {
			service.setMTU(43);
			break;
		}

		case 122: {
			Log.i("hbDebug", "getBLEVersion writeOTAIdentfy " + service.writeOTAIdentfy(new byte[] { 0 }));
			break;
		}
		
		// connection timeout
		case 1024: {
			// The state is forced to disconnected before the timeout broadcast, so anything
			// reading it during the broadcast already sees disconnected; disconnect() then runs
			// regardless.
			if(service.mConnectionState != HummingBirdControllerService.STATE_DISCONNECTED){
				service.mConnectionState = HummingBirdControllerService.STATE_DISCONNECTED;
				HummingBirdControllerService.isBleConnected = false;
			}

			service.sendStateBroadcast(HummingBirdControllerService.ACTION_BLE_TIMEOUT);
			service.disconnect();
			break;
		}
		}
	}
}
