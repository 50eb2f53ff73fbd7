package com.quasavex.hummingbirdsvc;

import android.util.Log;

import java.util.TimerTask;

/**
 * Clears the MAC of the last boot reconnect, so a later scan result of the same controller can
 * reconnect.
 */
final class BootReconnectTask extends TimerTask {
	
	BootReconnectTask(OnBootReceiver receiver) {
	}
	
	@Override
	public final void run() {
		Log.d("HbServiceReceiver", "Clear last reconnect MAC " + OnBootReceiver.lastReconnectMac);
		OnBootReceiver.lastReconnectMac = "";
	}
}
