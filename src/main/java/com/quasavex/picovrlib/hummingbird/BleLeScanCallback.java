package com.quasavex.picovrlib.hummingbird;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * Legacy LE scan results, below API 21: a device named as one of the three controllers is
 * reported as a device-info broadcast.
 */
@SuppressWarnings ("deprecation")
final class BleLeScanCallback implements BluetoothAdapter.LeScanCallback {
    private HummingBirdControllerService service;

    BleLeScanCallback(HummingBirdControllerService service) {
        this.service = service;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        String name = device.getName();
        if (HummingBirdControllerService.sPicoControllerName.equals(name)
                || HummingBirdControllerService.sFinchControllerName.equals(name)
                || HummingBirdControllerService.sPicoController2Name.equals(name)) {
            this.service.sendDeviceInfoBroadcast(name, device.getAddress(), rssi);
        }
    }
}
