package com.quasavex.picovrlib.hummingbird;

import android.bluetooth.BluetoothGattService;

/**
 * Recognises the over-the-air update (OAD) service.
 */
final class TIOADProfile {
    static boolean isCorrectService(BluetoothGattService service) {
        return GattInfo.UUID_OTA_SERVICE.equals(service.getUuid());
    }
}
