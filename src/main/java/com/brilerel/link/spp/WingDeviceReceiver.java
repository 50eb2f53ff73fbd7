/*
 * Passes the DeviceMacAddr extra of each wing-device broadcast to LarkConnectService.connect. A
 * null or malformed address is ignored and the current socket kept; a valid one replaces it.
 */
package com.brilerel.link.spp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

final class WingDeviceReceiver extends BroadcastReceiver {

	private LarkConnectService service;

	WingDeviceReceiver(final LarkConnectService s) {
		this.service = s;
	}

	@Override
	public final void onReceive(final Context context, final Intent intent) {
		String deviceAddress = intent.getStringExtra("DeviceMacAddr");
		Log.d("LarkConnectService", "DeviceMacAddr = " + deviceAddress);
		service.connect(deviceAddress);
	}
}
