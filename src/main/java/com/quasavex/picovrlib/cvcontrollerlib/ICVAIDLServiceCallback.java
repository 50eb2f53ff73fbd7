package com.quasavex.picovrlib.cvcontrollerlib;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Reports from the controller service to a registered client; ICVAIDLServiceCallback$Stub
 * dispatches each by its transaction code.
 */
public interface ICVAIDLServiceCallback extends IInterface {
    void feedbackConnectStatus(int controller, int status) throws RemoteException;

    void feedbackDeviceInfo(String device, String dns, int pairState) throws RemoteException;

    void feedbackMainControllerSerialNumChanged(int serialNum) throws RemoteException;

    void feedbackControllerThreadStarted() throws RemoteException;

    void feedbackControllerDeviceVersion(int pairState, String version) throws RemoteException;

    void feedbackControllerControllerSn(int pairState, String sn) throws RemoteException;

    void feedbackControllerUnbind(int statusCode) throws RemoteException;

    void feedbackControllerStatus(int statusCode) throws RemoteException;

    void feedbackControllerBusyStatus(int statusCode) throws RemoteException;

    void feedbackControllerOTAStatusCode(int pairState, int statusCode) throws RemoteException;

    void feedbackControllerDeviceVersionSN(int statusCode, String sn) throws RemoteException;

    void feedbackControllerUniqueIdentifier(String key) throws RemoteException;

    void feedbackControllerCombinedKeyUnbind(int statusCode) throws RemoteException;
}
