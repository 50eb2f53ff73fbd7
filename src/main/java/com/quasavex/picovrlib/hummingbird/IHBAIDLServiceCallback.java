/*
 * Binder callback carrying the service's connection status and the info of a found device. The
 * Stub's onTransact maps code 1 to feedbackConnectStatus and code 2 to feedbackDeviceInfo,
 * checking the interface token before reading arguments. asInterface returns the local object in
 * the same process or wraps a remote binder in IHBAIDLServiceCallbackProxy.
 */
package com.quasavex.picovrlib.hummingbird;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback interface through which the controller service reports connection status and device info.
 */
public interface IHBAIDLServiceCallback extends IInterface {
    void feedbackConnectStatus(int status) throws RemoteException;

    void feedbackDeviceInfo(String name, String mac, int rssi) throws RemoteException;

    public static abstract class Stub extends Binder implements IHBAIDLServiceCallback {
        public Stub() {
            this.attachInterface(this, "com.quasavex.picovrlib.hummingbird.IHBAIDLServiceCallback");
        }

        public static IHBAIDLServiceCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface("com.quasavex.picovrlib.hummingbird.IHBAIDLServiceCallback");
            if (iInterface != null && iInterface instanceof IHBAIDLServiceCallback) {
                return (IHBAIDLServiceCallback)iInterface;
            }
            return new IHBAIDLServiceCallbackProxy(iBinder);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Unknown codes go to Binder's own handling and return from there, so they never
                // reach the code after the switch.
                default: {
                    return super.onTransact(code, parcel, reply, flags);
                }
                case IBinder.INTERFACE_TRANSACTION: {
                    reply.writeString("com.quasavex.picovrlib.hummingbird.IHBAIDLServiceCallback");
                    return true;
                }
                case 2: {
                    parcel.enforceInterface("com.quasavex.picovrlib.hummingbird.IHBAIDLServiceCallback");
                    // Read order is name, mac, then rssi, matching the parameter order.
                    this.feedbackDeviceInfo(parcel.readString(), parcel.readString(), parcel.readInt());
                    reply.writeNoException();
                    return true;
                }
                // Code 1 has no body and leaves the switch, so it alone reaches the connect-status
                // handling after the switch; every other case returns inside.
                case 1: 
            }
            parcel.enforceInterface("com.quasavex.picovrlib.hummingbird.IHBAIDLServiceCallback");
            this.feedbackConnectStatus(parcel.readInt());
            reply.writeNoException();
            return true;
        }
    }
}
