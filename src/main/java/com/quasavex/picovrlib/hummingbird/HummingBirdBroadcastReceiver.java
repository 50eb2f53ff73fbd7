/*
 * Routes three broadcast actions for the controller service: two start a connection to the MAC
 * address in the DeviceMacAddr extra, and one sets the static flag sHbSwitchEnabled. Connection
 * attempts are made only while the service is in STATE_DISCONNECTED, and mAppLaunched decides
 * which of the two actions may connect.
 */
package com.quasavex.picovrlib.hummingbird;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

final class HummingBirdBroadcastReceiver
extends BroadcastReceiver {
    private HummingBirdControllerService service;

    HummingBirdBroadcastReceiver(HummingBirdControllerService hummingBirdControllerService) {
        this.service = hummingBirdControllerService;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent.getAction() == null) return;
        if (intent.getAction().equals(HummingBirdControllerService.ACTION_BLE_DEVICEREADY)) {
            if (this.service.mConnectionState != HummingBirdControllerService.STATE_DISCONNECTED) return;
            String deviceMac = intent.getStringExtra("DeviceMacAddr");
            Log.d("HummingBirdControllerService", "DeviceMacAddr = " + deviceMac);
            if (deviceMac == null) return;
            // ACTION_BLE_DEVICEREADY connects only after the app has launched, while
            // ACTION_BLE_WING_DEVICE below connects only before it, so each launch state connects
            // on just one of them.
            if (!this.service.mAppLaunched) return;
            this.service.connect(deviceMac);
            return;
        }
        if (intent.getAction().equals(HummingBirdControllerService.ACTION_BLE_WING_DEVICE)) {
            if (this.service.mConnectionState != HummingBirdControllerService.STATE_DISCONNECTED) return;
            String deviceMac = intent.getStringExtra("DeviceMacAddr");
            Log.d("HummingBirdControllerService", "DeviceMacAddr = " + deviceMac);
            if (deviceMac == null) return;
            if (this.service.mAppLaunched) return;
            this.service.connect(deviceMac);
            return;
        }
        if (!intent.getAction().equals(HummingBirdControllerService.ACION_BLE_HUMMINGBIRD_SWICH_STATE)) return;
        // A missing state extra defaults to 1, which enables the switch; only an explicit 0
        // disables it.
        int state = intent.getIntExtra("state", 1);
        Log.d("HummingBirdControllerService", "swichStateBroadcast = " + state);
        if (state == 0) {
            HummingBirdControllerService.sHbSwitchEnabled = false;
            return;
        }
        HummingBirdControllerService.sHbSwitchEnabled = true;
    }
}
