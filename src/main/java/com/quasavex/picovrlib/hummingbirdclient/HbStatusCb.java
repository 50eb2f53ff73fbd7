/*
 * Holds the state code constants and a single registered HbStateCallback. Each state report from
 * HbClientReceiver is forwarded to that callback, or dropped when none is registered.
 */
package com.quasavex.picovrlib.hummingbirdclient;

public class HbStatusCb {

    //连接状态：未连接、正在连接、已连接、连接超时
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_CONNECTE_TIMEOUT = 3;

    //Auto connect状态
    public static final int AUTO_CONNECT_NO_DEVICE = 0;
    public static final int AUTO_CONNECT_ONLY_ONE = 1;
    public static final int AUTO_CONNECT_MORE_THAN_ONE = 2;
    public static final int AUTO_CONNECT_LAST_CONNECTED = 3;
    public static final int AUTO_CONNECT_FACTORY_DEFAULT = 4;

    //蜂鸟服务状态
    public static final int HB_NOTRUN_NOTPHONE = 0;
    /**
     * HbClientReceiver reports this value when the controller service is created in
     * platformTypeMode 0.
     */
    public static final int HB_NOTRUN_TRY_START_ON_PHONE = 1;
    public static final int HB_NOT_INSTALLED_ON_PHONE = 2;

    /**
     * Only one listener at a time: registering another replaces it, and registering null stops all
     * forwarding.
     */
    private static HbStateCallback callback = null;

    public static void BleStateCallback(int state) {
        if (callback != null) {
            callback.ConnectState(state);
        }
    }

    public static void DeviceInfoCallback(String mac, int rssi) {
        if (callback != null) {
            callback.DeviceInfo(mac, rssi);
        }
    }

    public static void ServiceStateCallback(int value) {
        if (callback != null) {
            callback.ServiceState(value);
        }
    }

    public static void BleAutoConnectStateCallback(int value) {
        if (callback != null) {
            callback.AutoConnectState(value);
        }
    }

    public static void registerHbStateCallback(HbStateCallback cb) {
        callback = cb;
    }

}
