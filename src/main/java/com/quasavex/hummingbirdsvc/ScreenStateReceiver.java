/*
 * Receives screen on/off broadcasts and drives the sleep timer through the service's handler.
 * Screen off queues a delayed GO_TO_SLEEP message, and screen on cancels it and calls wakeUp.
 */
package com.quasavex.hummingbirdsvc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

final class ScreenStateReceiver extends BroadcastReceiver {
	
	private AutoConnectService service;
	
	ScreenStateReceiver(AutoConnectService service) {
		this.service = service;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		// Screen-on cancels any pending GO_TO_SLEEP message, so a go-to-sleep queued at the last
		// screen-off never fires after the user returns.
		if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			Log.d("AutoConnectService", "SCREEN_ON");
			if (service.handler != null) service.handler.removeMessages(AutoConnectService.GO_TO_SLEEP);
			service.wakeUp();
		} 
		else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			// The default delay is 300000 ms, which is five minutes.
			long timeout = 300000L;
			int psensorDelay = service.getPsensorSleepDelay();
			// A value of -1 means no custom delay is set. Otherwise the value is in seconds, so 30
			// becomes 30000 ms.
			if (psensorDelay != -1) timeout = psensorDelay * 1000;
			Log.d("AutoConnectService", "SCREEN_OFF, Timeout=" + timeout);
			
			// sendEmptyMessageDelayed returns false when the message could not be queued. With a
			// null handler, nothing is scheduled and nothing is logged.
			if ((service.handler != null) && (!service.handler.sendEmptyMessageDelayed(AutoConnectService.GO_TO_SLEEP, timeout))) {
				Log.w("AutoConnectService", "    Failed to send GO_TO_SLEEP msg to handler.");
			}
		}
	}
}
