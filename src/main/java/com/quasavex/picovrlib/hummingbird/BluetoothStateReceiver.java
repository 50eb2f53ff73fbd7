package com.quasavex.picovrlib.hummingbird;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Follows the adapter: when it goes off the scan counts as stopped and the link is closed as
 * disconnected; when it comes on the service initializes Bluetooth again.
 */
final class BluetoothStateReceiver extends BroadcastReceiver {
    private HummingBirdControllerService service;

    BluetoothStateReceiver(HummingBirdControllerService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        Log.d("HummingBirdControllerService", "BluetoothAdapter state = " + state);
        if (state == BluetoothAdapter.STATE_OFF) {
            this.service.mScanState = HummingBirdControllerService.STATE_SCAN_STOPED;
            if (this.service.mConnectionState != HummingBirdControllerService.STATE_DISCONNECTED) {
                this.service.mConnectionState = HummingBirdControllerService.STATE_DISCONNECTED;
                HummingBirdControllerService.isBleConnected = false;
                this.service.sendStateBroadcast(HummingBirdControllerService.ACTION_BLEPICO_DISCONNECTED);
            }
            this.service.close();
        } else if (state == BluetoothAdapter.STATE_ON) {
            this.service.initialize();
        }
    }
}
