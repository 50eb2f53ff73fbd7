/*
 * Checks one discovered GATT service by comparing its full 128-bit UUID with equals; a service
 * whose UUID is null simply fails the check.
 */
package com.quasavex.picovrlib.hummingbird;

import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * Recognises the standard Device Information service (0x180A).
 */
final class DeviceInformationServiceProfile {
    static final UUID UUID_DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");

    static boolean isCorrectService(BluetoothGattService service) {
        return UUID_DEVICE_INFORMATION.equals(service.getUuid());
    }
}
