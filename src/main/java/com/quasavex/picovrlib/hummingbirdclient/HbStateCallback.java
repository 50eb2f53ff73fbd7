/*
 * Listener that HbStatusCb forwards the controller connection, device info, service and
 * auto-connect states to.
 */
package com.quasavex.picovrlib.hummingbirdclient;

public interface HbStateCallback {
    //更新设备的蓝牙连接状态
    void ConnectState(int state);
    //更新（正在连接中的）mac地址、强度
    void DeviceInfo(String mac, int rssi);
    //更新服务的一些状态
    void ServiceState(int value);
    //更新自动连接的状态
    void AutoConnectState(int value);
}
