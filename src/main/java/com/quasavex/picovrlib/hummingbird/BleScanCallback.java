package com.quasavex.picovrlib.hummingbird;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

/**
 * LE scan results from API 21 on: a device named as one of the three controllers is reported as
 * a device-info broadcast.
 */
final class BleScanCallback extends ScanCallback {
    private HummingBirdControllerService service;

    BleScanCallback(HummingBirdControllerService service) {
        this.service = service;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        BluetoothDevice device = result.getDevice();
        String name = device.getName();
        if (HummingBirdControllerService.sPicoControllerName.equals(name)
                || HummingBirdControllerService.sFinchControllerName.equals(name)
                || HummingBirdControllerService.sPicoController2Name.equals(name)) {
            this.service.sendDeviceInfoBroadcast(name, device.getAddress(), result.getRssi());
        }
    }
}
