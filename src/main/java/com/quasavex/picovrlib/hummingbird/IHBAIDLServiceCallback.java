package com.quasavex.picovrlib.hummingbird;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Callback interface through which the controller service reports connection status and device info.
 * The stub is the top-level class IHBAIDLServiceCallback$Stub: a nested Stub would take the same binary
 * name, so callers name IHBAIDLServiceCallback$Stub.
 */
public interface IHBAIDLServiceCallback extends IInterface {
    void feedbackConnectStatus(int status) throws RemoteException;

    void feedbackDeviceInfo(String name, String mac, int rssi) throws RemoteException;
}
