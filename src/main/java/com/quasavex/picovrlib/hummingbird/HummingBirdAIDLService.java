package com.quasavex.picovrlib.hummingbird;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of the controller service; HummingBirdAIDLService$Stub dispatches each call by its transaction code.
 * The stub is the top-level class HummingBirdAIDLService$Stub: a nested Stub would take the same binary
 * name, so callers name HummingBirdAIDLService$Stub.
 */
public interface HummingBirdAIDLService extends IInterface {
    float[] getHBSensorState() throws RemoteException;

    int[] getHBKeyEvent() throws RemoteException;

    int getConnectionState() throws RemoteException;

    void resetHBSensor() throws RemoteException;

    String getConnectDeviceMac() throws RemoteException;

    void scanBleDevice(boolean enable) throws RemoteException;

    int getServicePID() throws RemoteException;

    void connectHummingBird(String mac) throws RemoteException;

    void disconnectHummingBird() throws RemoteException;

    float[] getAngularVelocity() throws RemoteException;

    float[] getAcceleration() throws RemoteException;

    void setDisconnectManuallyFlag(boolean disconnectManually) throws RemoteException;

    void setBinPath(String file, boolean isCloud) throws RemoteException;

    boolean startUpgrade() throws RemoteException;

    boolean stopUpgrade() throws RemoteException;

    String getBLEImageType() throws RemoteException;

    long getBLEVersion() throws RemoteException;

    String getFileImageType() throws RemoteException;

    long getFileVersion() throws RemoteException;

    int getScanState() throws RemoteException;

    void registerCallback(IHBAIDLServiceCallback callback) throws RemoteException;

    void unregisterCallback(IHBAIDLServiceCallback callback) throws RemoteException;

    int getHbHandness() throws RemoteException;

    String getHBServiceVersion() throws RemoteException;

    int getHBServiceVersionCode() throws RemoteException;

    void setPlatformType(int type) throws RemoteException;

    void setPlatformAbility(int type, int ability) throws RemoteException;

    int getTriggerKeyEvent() throws RemoteException;

    int getTemperature() throws RemoteException;

    int getDeviceType() throws RemoteException;

    void setBootReconnect() throws RemoteException;

    String getControllerVersion() throws RemoteException;
}
