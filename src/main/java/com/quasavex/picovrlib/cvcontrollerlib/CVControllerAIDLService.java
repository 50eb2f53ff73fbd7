package com.quasavex.picovrlib.cvcontrollerlib;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of the other app's controller service; CVControllerAIDLService$Stub dispatches
 * each call by its transaction code.
 */
public interface CVControllerAIDLService extends IInterface {
    float[] getControllerSensorState(int controllerNum) throws RemoteException;

    int[] getControllerKeyEvent(int controllerNum) throws RemoteException;

    int getControllerConnectionState(int controllerNum) throws RemoteException;

    void resetControllerSensor(int controllerNum) throws RemoteException;

    String getConnectDeviceMac() throws RemoteException;

    int getServicePID() throws RemoteException;

    void startCVControllerThread(int code, int threadQty) throws RemoteException;

    void stopCVControllerThread(int code, int threadQty) throws RemoteException;

    float[] getControllerAngularVelocity(int controllerNum) throws RemoteException;

    float[] getControllerAcceleration(int controllerNum) throws RemoteException;

    void vibrateControllerStrength(int vibratorIndex, int vibratorNum) throws RemoteException;

    void registerCallback(ICVAIDLServiceCallback callback) throws RemoteException;

    void unregisterCallback(ICVAIDLServiceCallback callback) throws RemoteException;

    void setMainControllerSerialNum(int serialNum) throws RemoteException;

    int getMainControllerSerialNum() throws RemoteException;

    void resetHeadSensorForController() throws RemoteException;

    void getDeviceVersion(int pairState) throws RemoteException;

    void getControllerSn(int pairState) throws RemoteException;

    void setControllerUnbind(int pairState) throws RemoteException;

    void setStationRestart() throws RemoteException;

    void startStationOtaUpdate() throws RemoteException;

    void startControllerOtaUpdate(int controllerIndex, int mode) throws RemoteException;

    void enterPairMode(int pairState) throws RemoteException;

    void setControllerShutdown(int pairState) throws RemoteException;

    int getStationPairState() throws RemoteException;

    int getStationOtaUpdateProgress() throws RemoteException;

    int getControllerOtaUpdateProgress() throws RemoteException;

    void interruptPairMode() throws RemoteException;

    void queryControllerVersionSN(int pairState) throws RemoteException;

    void queryUniqueIdentifier() throws RemoteException;

    float[] getControllerSensorData(int controllerNum, float[] vectors) throws RemoteException;

    int GetControllerDofAbilityState(int controllerNum) throws RemoteException;
}
