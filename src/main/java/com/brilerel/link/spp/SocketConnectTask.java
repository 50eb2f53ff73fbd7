package com.brilerel.link.spp;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;

/** Connects an RFCOMM socket; connect() blocks, so this runs on its own thread. */
final class SocketConnectTask implements Runnable {

	private BluetoothSocket socket;

	SocketConnectTask(final BluetoothSocket s) {
		this.socket = s;
	}

	@Override
	public final void run() {
		try {
			socket.connect();
			Log.d("LarkConnectService", "SPP connected");
		} catch (IOException e) {
			Log.e("LarkConnectService", "SPP connect failed", e);
		}
	}
}
