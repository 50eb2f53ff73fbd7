/*
 * Sends each callback report to a binder, for example one held by another process. The report
 * travels as a Parcel: the interface token, then the arguments in parameter order, then a blocking
 * transact with a fixed code from 1 to 13, one per feedback method. The reply is checked for an
 * exception, and both parcels go back to the pool in finally. Each method uses only its own
 * parcels, and the one shared piece is the binder passed to the constructor.
 */
package com.quasavex.picovrlib.cvcontrollerlib;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Service side of the callback: writes each report as ICVAIDLServiceCallback.Stub reads it.
 */
final class ICVAIDLServiceCallbackProxy implements ICVAIDLServiceCallback {
    /**
     * Every transact goes to this binder; it is set once, in the constructor, and never replaced.
     */
    private IBinder mRemote;

    ICVAIDLServiceCallbackProxy(IBinder remote) {
        this.mRemote = remote;
    }

    @Override
    public IBinder asBinder() {
        // It returns the wrapped binder, not this object, so passing this proxy into another
        // parcel hands over the receiver's binder.
        return this.mRemote;
    }

    @Override
    public void feedbackConnectStatus(int controller, int status) throws RemoteException {
        // Parcels come from a shared pool and must go back to it; the finally block returns them
        // even when transact or readException throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The token must come first: a receiver that checks it rejects the parcel before
            // reading any argument.
            data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
            data.writeInt(controller);
            data.writeInt(status);
            // Code 1 selects feedbackConnectStatus on the receiving side. Flags 0 make this a
            // two-way call, so the thread waits until the receiver returns and fills the reply.
            // The codes must match the receiver's table, or one report is read as another.
            this.mRemote.transact(1, data, reply, 0);
            // If the receiver wrote an exception header, it is thrown again here in this thread.
            // With no header, the call returns normally, since these methods read no result.
            reply.readException();
        } finally {
            // The reply is recycled before the data parcel; both go back to the pool whatever
            // happened inside the try.
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void feedbackDeviceInfo(String device, String dns, int pairState) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
            // writeString accepts null. The two strings must be read back in this same order,
            // device and then dns, before pairState.
            data.writeString(device);
            data.writeString(dns);
            data.writeInt(pairState);
            this.mRemote.transact(2, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void feedbackMainControllerSerialNumChanged(int serialNum) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
            data.writeInt(serialNum);
            // Code 3 carries a single int after the token.
            this.mRemote.transact(3, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void feedbackControllerThreadStarted() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
            // No arguments: the parcel holds only the token, and the code alone says which report
            // this is.
            this.mRemote.transact(4, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void feedbackControllerDeviceVersion(int pairState, String version) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
            data.writeInt(pairState);
            data.writeString(version);
            // Code 5 writes the int before the string; the receiver must read them in that order.
            this.mRemote.transact(5, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void feedbackControllerControllerSn(int pairState, String sn) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
            data.writeInt(pairState);
            data.writeString(sn);
            this.mRemote.transact(6, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void feedbackControllerUnbind(int statusCode) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
            data.writeInt(statusCode);
            this.mRemote.transact(7, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void feedbackControllerStatus(int statusCode) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
            data.writeInt(statusCode);
            // Codes 7, 8, 9 and 13 all send a single int, so only the code tells them apart.
            this.mRemote.transact(8, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void feedbackControllerBusyStatus(int statusCode) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
            data.writeInt(statusCode);
            this.mRemote.transact(9, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void feedbackControllerOTAStatusCode(int pairState, int statusCode) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
            data.writeInt(pairState);
            data.writeInt(statusCode);
            this.mRemote.transact(10, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void feedbackControllerDeviceVersionSN(int statusCode, String sn) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
            data.writeInt(statusCode);
            data.writeString(sn);
            this.mRemote.transact(11, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void feedbackControllerUniqueIdentifier(String key) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
            data.writeString(key);
            // Code 12 sends just the key string, which may be null.
            this.mRemote.transact(12, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void feedbackControllerCombinedKeyUnbind(int statusCode) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
            data.writeInt(statusCode);
            // Code 13 is the highest code this proxy sends.
            this.mRemote.transact(13, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
