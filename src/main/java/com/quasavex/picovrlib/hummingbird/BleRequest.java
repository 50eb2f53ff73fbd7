package com.quasavex.picovrlib.hummingbird;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * One GATT operation waiting in the service's request queue; timeout and curTimeout count
 * executeQueue ticks.
 */
final class BleRequest {
    int id;
    BluetoothGattCharacteristic characteristic;
    BleRequestStatus status;
    BleRequestOperation operation;
    int timeout;
    int curTimeout;
    boolean notifyenable;
}
