/*
 * Turns each call on the controller service interface into a blocking Binder transaction on the
 * wrapped IBinder, then turns the reply back into a Java value. Every method follows the same
 * steps. It obtains a request and a reply Parcel, writes the interface token and then the
 * arguments in order, and transacts under its own fixed code from 1 to 32. readException rethrows
 * any error the remote side reported, the result is read, and both parcels are recycled in
 * finally. The only state is mRemote, set once by the constructor, so calls from several threads
 * share nothing else here.
 */
package com.quasavex.picovrlib.hummingbird;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of HummingBirdAIDLService: writes each call as HummingBirdAIDLService.Stub reads it,
 * under the same transaction code, and reads the answer back.
 */
final class HummingBirdAIDLServiceProxy implements HummingBirdAIDLService {
    /**
     * The binder that every transaction in this class goes to; it is never reassigned after
     * construction.
     */
    private IBinder mRemote;

    /**
     * The remote is stored as given; if it is null, the first method call fails with a
     * NullPointerException at transact.
     */
    HummingBirdAIDLServiceProxy(IBinder remote) {
        this.mRemote = remote;
    }

    /**
     * Returns the wrapped remote binder, not this proxy, so writing the proxy into a Parcel passes
     * the original remote object.
     */
    @Override
    public IBinder asBinder() {
        return this.mRemote;
    }

    @Override
    public float[] getHBSensorState() throws RemoteException {
        // Parcels come from a shared pool, so the pair obtained here must be recycled exactly
        // once, which the finally block does.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The token must equal the descriptor the receiving stub checks with enforceInterface;
            // with any other string the receiver throws SecurityException instead of running the
            // method.
            data.writeInterfaceToken("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
            // Flags 0 make this a two-way call: the calling thread blocks until the remote side
            // has filled reply. Code 1 selects this method on the receiving side.
            this.mRemote.transact(1, data, reply, 0);
            // Reads the status header the receiver writes before any result; if it reports an
            // exception, that exception is rethrown here and the result below is never read.
            reply.readException();
            // createFloatArray reads a length and then that many floats; a length of -1 yields
            // null, so the caller may get null as well as an empty array.
            return reply.createFloatArray();
        } finally {
            // Runs on success and on exceptions alike; the returned array is a new object built
            // from the parcel, so nothing still refers to the parcels after they go back to the
            // pool.
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public int[] getHBKeyEvent() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
            // Code 2 must match the key-event entry on the receiving side; reusing or shifting a
            // code would run a different remote method.
            this.mRemote.transact(2, data, reply, 0);
            reply.readException();
            // Same length-prefixed format as the float arrays, so a null int array on the remote
            // side arrives here as null.
            return reply.createIntArray();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public int getConnectionState() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
            this.mRemote.transact(3, data, reply, 0);
            reply.readException();
            // A single int follows the status header; nothing else is read, so any extra data the
            // receiver wrote would be ignored.
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void resetHBSensor() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
            this.mRemote.transact(4, data, reply, 0);
            // There is no return value, but readException is still needed so that a failure on the
            // remote side reaches the caller instead of being lost.
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public String getConnectDeviceMac() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
            this.mRemote.transact(5, data, reply, 0);
            reply.readException();
            // readString returns null when the remote side wrote a null string, for example when
            // no device is connected, if the receiver reports it that way.
            return reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void scanBleDevice(boolean enable) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
            // Booleans are sent as ints: true becomes 1 and false becomes 0, and the reading side
            // treats any nonzero value as true.
            data.writeInt(enable ? 1 : 0);
            this.mRemote.transact(6, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public int getServicePID() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
            this.mRemote.transact(7, data, reply, 0);
            reply.readException();
            // The id is returned exactly as the remote side wrote it; this proxy does not check it
            // against anything.
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void connectHummingBird(String mac) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
            // A null mac is allowed by writeString, which writes a null marker that reads back as
            // null on the other side.
            data.writeString(mac);
            this.mRemote.transact(8, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void disconnectHummingBird() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
            this.mRemote.transact(9, data, reply, 0);
            // No arguments are written; the interface token alone is enough for the receiver to
            // dispatch code 9.
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public float[] getAngularVelocity() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
            this.mRemote.transact(10, data, reply, 0);
            reply.readException();
            // Same reply format as getHBSensorState, only under code 10; the length of the
            // returned array is whatever the remote side wrote.
            return reply.createFloatArray();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public float[] getAcceleration() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
            this.mRemote.transact(11, data, reply, 0);
            reply.readException();
            // Returns a fresh array on each call, so the caller may keep or change it without
            // affecting later readings.
            return reply.createFloatArray();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void setDisconnectManuallyFlag(boolean disconnectManually) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
            // Encoded as 1 or 0, like the flag in scanBleDevice.
            data.writeInt(disconnectManually ? 1 : 0);
            this.mRemote.transact(12, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void setBinPath(String file, boolean isCloud) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
            // The order is the wire format: file first, then isCloud as 1 or 0. The receiver reads
            // in this order, so swapping the two writes would misread both values.
            data.writeString(file);
            data.writeInt(isCloud ? 1 : 0);
            this.mRemote.transact(13, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public boolean startUpgrade() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
            this.mRemote.transact(14, data, reply, 0);
            reply.readException();
            // The result travels as an int; for example, a reply of 1 gives true and 0 gives
            // false, and any other nonzero value also gives true.
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public boolean stopUpgrade() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
            this.mRemote.transact(15, data, reply, 0);
            reply.readException();
            // Decoded the same way as startUpgrade: any nonzero int means true.
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public String getBLEImageType() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
            this.mRemote.transact(16, data, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public long getBLEVersion() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
            this.mRemote.transact(17, data, reply, 0);
            reply.readException();
            // readLong takes eight bytes, so the receiver must have written a long here; writing
            // an int would shift the read and give a wrong value.
            return reply.readLong();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public String getFileImageType() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
            this.mRemote.transact(18, data, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public long getFileVersion() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
            this.mRemote.transact(19, data, reply, 0);
            reply.readException();
            // Same long encoding as getBLEVersion, read under code 19.
            return reply.readLong();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public int getScanState() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
            this.mRemote.transact(20, data, reply, 0);
            reply.readException();
            // Returned as the raw int the remote side sent; this proxy gives the values no
            // meaning.
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void registerCallback(IHBAIDLServiceCallback callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
            // The callback travels as its binder, and null is written as a null binder. On a
            // receiver in another process, IHBAIDLServiceCallback.Stub.asInterface wraps that
            // binder in an IHBAIDLServiceCallbackProxy so the service can call back.
            data.writeStrongBinder(callback != null ? callback.asBinder() : null);
            this.mRemote.transact(21, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void unregisterCallback(IHBAIDLServiceCallback callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
            // For a Stub, asBinder returns the object itself. Passing the same callback instance
            // given to registerCallback therefore sends the same binder identity, which is what a
            // receiver can match against.
            data.writeStrongBinder(callback != null ? callback.asBinder() : null);
            this.mRemote.transact(22, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public int getHbHandness() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
            this.mRemote.transact(23, data, reply, 0);
            reply.readException();
            // Code 23 returns one int with no arguments, the same pattern as the other int
            // getters.
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public String getHBServiceVersion() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
            this.mRemote.transact(24, data, reply, 0);
            reply.readException();
            // The version string may be null if the remote side wrote null.
            return reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public int getHBServiceVersionCode() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
            this.mRemote.transact(25, data, reply, 0);
            reply.readException();
            // Read under code 25, separately from the string version under code 24; the two come
            // from separate transactions and can change between the calls.
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void setPlatformType(int type) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
            // The int is passed through unchanged; no range check is made on this side.
            data.writeInt(type);
            this.mRemote.transact(26, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void setPlatformAbility(int type, int ability) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
            // type is written before ability; the receiver reads them in this order, so both must
            // stay in this sequence.
            data.writeInt(type);
            data.writeInt(ability);
            this.mRemote.transact(27, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public int getTriggerKeyEvent() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
            this.mRemote.transact(28, data, reply, 0);
            reply.readException();
            // Only one int comes back per call; repeated calls each make a new blocking round
            // trip.
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public int getTemperature() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
            this.mRemote.transact(29, data, reply, 0);
            reply.readException();
            // The raw int from the remote side is returned without any unit conversion.
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public int getDeviceType() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
            this.mRemote.transact(30, data, reply, 0);
            reply.readException();
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void setBootReconnect() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
            // A fire-and-forget request in meaning only: it is still a blocking two-way call, and
            // remote errors are rethrown by readException.
            this.mRemote.transact(31, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public String getControllerVersion() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
            this.mRemote.transact(32, data, reply, 0);
            reply.readException();
            // Code 32 is the highest code this proxy uses; a new method would need a code that
            // neither side already uses.
            return reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
