/*
 * Sends the two callback reports over the wrapped binder as blocking transactions. Code 1 carries
 * one int for connection status; code 2 carries name, mac and rssi in that order, matching the
 * reads in IHBAIDLServiceCallback.Stub.onTransact. Each call recycles its parcels in finally and
 * rethrows remote errors via readException.
 */
package com.quasavex.picovrlib.hummingbird;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Service side of the callback: writes each report as IHBAIDLServiceCallback.Stub reads it.
 */
final class IHBAIDLServiceCallbackProxy implements IHBAIDLServiceCallback {
    private IBinder mRemote;

    IHBAIDLServiceCallbackProxy(IBinder remote) {
        this.mRemote = remote;
    }

    @Override
    public IBinder asBinder() {
        return this.mRemote;
    }

    @Override
    public void feedbackConnectStatus(int status) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.hummingbird.IHBAIDLServiceCallback");
            data.writeInt(status);
            // Code 1 reaches the statement after the stub's switch, which reads this single int.
            this.mRemote.transact(1, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void feedbackDeviceInfo(String name, String mac, int rssi) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.hummingbird.IHBAIDLServiceCallback");
            // Name must come before mac, because the stub passes the first string it reads as
            // name; swapping these would swap the arguments.
            data.writeString(name);
            data.writeString(mac);
            data.writeInt(rssi);
            this.mRemote.transact(2, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
