package com.quasavex.picovrlib.hummingbird;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * One GATT operation waiting in the service's request queue; timeout and curTimeout count
 * executeQueue ticks.
 */
final class HummingBirdControllerService$bleRequest {
    int id;
    BluetoothGattCharacteristic characteristic;
    HummingBirdControllerService$bleRequestStatus status;
    HummingBirdControllerService$bleRequestOperation operation;
    int timeout;
    int curTimeout;
    boolean notifyenable;

    HummingBirdControllerService$bleRequest(HummingBirdControllerService service) {
    }
}
