package com.quasavex.picovrlib.hummingbird;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Routes BLE device broadcasts into connection attempts and tracks the global enable switch.
 */
final class HummingBirdBroadcastReceiver
extends BroadcastReceiver {
    private HummingBirdControllerService service;

    HummingBirdBroadcastReceiver(HummingBirdControllerService hummingBirdControllerService) {
        this.service = hummingBirdControllerService;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Checking the action first keeps the string comparisons below from throwing on an intent
        // without one.
        if (intent.getAction() == null) return;
        if (intent.getAction().equals("com.quasavex.picovrlib.ble.broadcast.deviceready")) {
            // Only connects while the service reports state 0; any other state ignores new device
            // announcements.
            if (this.service.mConnectionState != 0) return;
            if (intent == null) return;
            String deviceMac = intent.getStringExtra("DeviceMacAddr");
            Log.d("HummingBirdControllerService", "DeviceMacAddr = " + deviceMac);
            if (deviceMac == null) return;
            // A device-ready broadcast is used only in HummingBird mode, while the wing-device
            // broadcast below is used only outside it, so one announcement never starts two
            // connections.
            if (!this.service.mAppLaunched) return;
            this.service.connect(deviceMac);
            return;
        }
        if (intent.getAction().equals("com.quasavex.picovrlib.ble.wing.device")) {
            if (this.service.mConnectionState != 0) return;
            if (intent == null) return;
            String deviceMac = intent.getStringExtra("DeviceMacAddr");
            Log.d("HummingBirdControllerService", "DeviceMacAddr = " + deviceMac);
            if (deviceMac == null) return;
            if (this.service.mAppLaunched) return;
            this.service.connect(deviceMac);
            return;
        }
        if (!intent.getAction().equals("quasavex.intent.action.hummingbirdState")) return;
        // A missing state extra defaults to 1, so only an explicit 0 disables HummingBird.
        int n = intent.getIntExtra("state", 1);
        Log.d("HummingBirdControllerService", "swichStateBroadcast = " + n);
        if (n == 0) {
            HummingBirdControllerService.sHbSwitchEnabled = false;
            return;
        }
        HummingBirdControllerService.sHbSwitchEnabled = true;
    }
}
