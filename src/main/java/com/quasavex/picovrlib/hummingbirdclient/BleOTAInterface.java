/*
 * Relays BLE OTA progress and error codes to one static BleOTACallBack. setCallBack stores a
 * single listener for the whole process and replaces any earlier one. The two setters forward
 * their value to it, and the ERRO_OTA_ constants (0 to 11) are the codes meant for setOTAErroCode.
 */
package com.quasavex.picovrlib.hummingbirdclient;

public class BleOTAInterface {

    public final static int ERRO_OTA_DEFAULT = 0;
    public final static int ERRO_OTA_WIRTE_IDENTFY = 1;
    public final static int ERRO_OTA_TIMEOUT = 2;
    public final static int ERRO_OTA_DISCENNECT = 3;
    public final static int ERRO_OTA_HBSERVICE_NULL = 4;
    public final static int ERRO_OTA_NULL_POINTER = 5;
    public final static int ERRO_OTA_DEVICE_VERSION_NULL = 6;
    public final static int ERRO_OTA_FILE_VERSION_NULL = 7;
    public final static int ERRO_OTA_FILE_NOT_TYPE = 8;
    public final static int ERRO_OTA_FULL_STACK_VERSION_SAME = 9;
    public final static int ERRO_OTA_HALF_APP_VERSION_SAME = 10;
    public final static int ERRO_OTA_HALF_STACK_VERSION_NOT_SAME = 11;


    /**
     * Stays null until setCallBack is called; while null, progress and error reports are dropped
     * silently.
     */
    private static BleOTACallBack callBack = null;

    public static void setCallBack(BleOTACallBack cb) {
        callBack = cb;
    }

    public static void setOTAProgress(int progress) {
        if (callBack != null) {
            callBack.progressCallBack(progress);
        }
    }

    public static void setOTAErroCode(int code) {
        if (callBack != null) {
            callBack.erroCallBack(code);
        }
    }
}
