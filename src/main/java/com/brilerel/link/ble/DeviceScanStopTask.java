/*
 * Ends a DeviceScan by clearing the scanning flag, stopping the LE scan, reporting the outcome and
 * broadcasting the collected device list.
 */
package com.brilerel.link.ble;

import android.content.Intent;
import android.util.Log;

import com.brilerel.link.VrLinkActivity;
import com.unity3d.player.UnityPlayer;

final class DeviceScanStopTask implements Runnable {

	private DeviceScan scan;

	DeviceScanStopTask(final DeviceScan deviceScan) {
		this.scan = deviceScan;
	}

	@Override
	public final void run() {
		scan.scanning = false;
		scan.bluetoothAdapter.stopLeScan(scan.leScanCallback);

		// With at least one device a deviceready broadcast is sent; with none, Unity receives
		// status 4, but only if an object name is set. The devicelist broadcast below goes out in
		// every case.
		if (scan.deviceList != null && scan.deviceList.size() > 0) {
			scan.sendDeviceReadyBroadcast();
		} else if (VrLinkActivity.unityObjectName != null
				&& !VrLinkActivity.unityObjectName.equals("")) {
			UnityPlayer.UnitySendMessage(VrLinkActivity.unityObjectName,
					"BLEStatusCallback", Integer.toString(4));
		}

		Intent intent = new Intent(
				"com.quasavex.picovrlib.ble.broadcast.devicelist");
		intent.putExtra("DeviceList", scan.deviceList);
		scan.context.sendBroadcast(intent);
		Log.d("", intent.toURI());
	}

}
