package com.quasavex.picovrlib.hummingbirdclient;

/**
 * Receives BLE OTA progress and OTA error codes.
 */

public interface BleOTACallBack {
    /**
     * Reaches the app only while a callback is set in BleOTAInterface; otherwise the update is
     * dropped.
     */
    void progressCallBack(int progress);

    void erroCallBack(int erroCode);
}
