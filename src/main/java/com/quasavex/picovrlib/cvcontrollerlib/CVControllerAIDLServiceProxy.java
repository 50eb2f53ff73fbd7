/*
 * Forwards every controller-service call to another process over Binder. Each method takes a data
 * and a reply Parcel from the pool and writes the interface descriptor and then its arguments. It
 * sends them through the stored IBinder under a fixed transaction code from 1 to 32, blocks until
 * the reply arrives, checks the reply for a remote exception and then reads any result. The only
 * state the methods share is the remote binder handed to the constructor.
 */
package com.quasavex.picovrlib.cvcontrollerlib;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of CVControllerAIDLService: writes each call as CVControllerAIDLService.Stub reads it,
 * under the same transaction code, and reads the answer back.
 */
final class CVControllerAIDLServiceProxy implements CVControllerAIDLService {
    /**
     * The single binder that every transaction goes through. It is set once in the constructor and
     * never replaced, so a proxy stays tied to one service connection for its whole life.
     */
    private IBinder mRemote;

    /**
     * Stores the binder without checking it; a null remote only shows up later, as a
     * NullPointerException on the first method call.
     */
    CVControllerAIDLServiceProxy(IBinder remote) {
        this.mRemote = remote;
    }

    @Override
    public IBinder asBinder() {
        // Returns the remote binder rather than this proxy, so the proxy can be written into a
        // Parcel or compared with other binders as the service object itself.
        return this.mRemote;
    }

    @Override
    public float[] getControllerSensorState(int controllerNum) throws RemoteException {
        // Both parcels come from Parcel's shared pool and are handed back in the finally block
        // even when transact or readException throws; without the recycle calls every call would
        // leak pooled parcels.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The descriptor must be written first, because the receiving side checks it with
            // enforceInterface before it reads any argument; a mismatch makes the call fail there
            // instead of misreading data.
            data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
            data.writeInt(controllerNum);
            // Flags of 0 make this a two-way synchronous call: the calling thread blocks until the
            // service has filled reply. Code 1 selects this method, and codes are positional, so
            // renumbering any of them would route calls to the wrong remote method.
            this.mRemote.transact(1, data, reply, 0);
            // Reads the reply header first. If the service threw, a matching exception is rethrown
            // here and the result below is never read.
            reply.readException();
            // createFloatArray reads a length and then that many floats into a new array; a length
            // of -1 yields null, so callers must cope with a null result.
            return reply.createFloatArray();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public int[] getControllerKeyEvent(int controllerNum) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
            data.writeInt(controllerNum);
            // Same sequence as the sensor-state call, but under code 2 and with an int array in
            // the reply, which is likewise null when the service wrote a null array.
            this.mRemote.transact(2, data, reply, 0);
            reply.readException();
            return reply.createIntArray();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public int getControllerConnectionState(int controllerNum) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
            data.writeInt(controllerNum);
            this.mRemote.transact(3, data, reply, 0);
            reply.readException();
            // The int comes straight after the exception header, so it is only reached when the
            // call succeeded.
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void resetControllerSensor(int controllerNum) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
            data.writeInt(controllerNum);
            // A void call still reads the reply header, so that an exception raised in the service
            // reaches the caller rather than being lost.
            this.mRemote.transact(4, data, reply, 0);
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
            data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
            // Only the descriptor is sent; this transaction carries no arguments.
            this.mRemote.transact(5, data, reply, 0);
            reply.readException();
            // readString may give null if the service wrote a null string.
            return reply.readString();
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
            data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
            // A second argument-free query; the reply holds just the header and one int.
            this.mRemote.transact(6, data, reply, 0);
            reply.readException();
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void startCVControllerThread(int code, int threadQty) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
            // The two ints go in parameter order, code and then threadQty; the receiver has to
            // read them in that same order or the values swap.
            data.writeInt(code);
            data.writeInt(threadQty);
            this.mRemote.transact(7, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void stopCVControllerThread(int code, int threadQty) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
            data.writeInt(code);
            data.writeInt(threadQty);
            // Uses the same two-int layout as startCVControllerThread and differs only in
            // transaction code 8.
            this.mRemote.transact(8, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public float[] getControllerAngularVelocity(int controllerNum) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
            data.writeInt(controllerNum);
            this.mRemote.transact(9, data, reply, 0);
            reply.readException();
            // As with the sensor state, the result is a fresh array decoded from the reply and can
            // be null.
            return reply.createFloatArray();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public float[] getControllerAcceleration(int controllerNum) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
            data.writeInt(controllerNum);
            this.mRemote.transact(10, data, reply, 0);
            reply.readException();
            // Code 10 returns a float array in the same format as codes 1 and 9.
            return reply.createFloatArray();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void vibrateControllerStrength(int vibratorIndex, int vibratorNum) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
            // vibratorIndex is written before vibratorNum; the two are plain ints, so a reversed
            // read on the other side would go unnoticed.
            data.writeInt(vibratorIndex);
            data.writeInt(vibratorNum);
            this.mRemote.transact(11, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void registerCallback(ICVAIDLServiceCallback callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
            // Sends the callback's binder rather than the object, so the service can call back
            // into this process through ICVAIDLServiceCallback.Stub.onTransact. A null callback
            // goes across as a null binder instead of failing here.
            data.writeStrongBinder(callback != null ? callback.asBinder() : null);
            this.mRemote.transact(12, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void unregisterCallback(ICVAIDLServiceCallback callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
            // The callback is identified by its binder, so only the same object that was passed to
            // registerCallback produces the same binder here; a new Stub instance would send a
            // different one.
            data.writeStrongBinder(callback != null ? callback.asBinder() : null);
            this.mRemote.transact(13, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void setMainControllerSerialNum(int serialNum) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
            // Writes the serial number that getMainControllerSerialNum, under code 15, reads back
            // as an int.
            data.writeInt(serialNum);
            this.mRemote.transact(14, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public int getMainControllerSerialNum() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
            this.mRemote.transact(15, data, reply, 0);
            reply.readException();
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void resetHeadSensorForController() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
            // Takes no arguments and returns nothing, so the reply carries only the exception
            // header.
            this.mRemote.transact(16, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void getDeviceVersion(int pairState) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
            data.writeInt(pairState);
            // The method is named like a getter but returns void: the reply holds only the header
            // and no version value is read from it.
            this.mRemote.transact(17, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void getControllerSn(int pairState) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
            data.writeInt(pairState);
            // Like getDeviceVersion, this sends only pairState under its own code, 18, and reads
            // back nothing beyond the exception header.
            this.mRemote.transact(18, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void setControllerUnbind(int pairState) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
            data.writeInt(pairState);
            // Sends pairState alone under code 19; any failure in the service surfaces as an
            // exception from readException.
            this.mRemote.transact(19, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void setStationRestart() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
            // Codes 20 and 21 both send only the descriptor and read only the reply header.
            this.mRemote.transact(20, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void startStationOtaUpdate() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
            this.mRemote.transact(21, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void startControllerOtaUpdate(int controllerIndex, int mode) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
            // controllerIndex is written before mode, and the receiver must read them in that
            // order.
            data.writeInt(controllerIndex);
            data.writeInt(mode);
            this.mRemote.transact(22, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void enterPairMode(int pairState) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
            data.writeInt(pairState);
            // Codes 23 and 24 share this one-int layout, differing only in the method the code
            // selects.
            this.mRemote.transact(23, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void setControllerShutdown(int pairState) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
            data.writeInt(pairState);
            this.mRemote.transact(24, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public int getStationPairState() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
            this.mRemote.transact(25, data, reply, 0);
            reply.readException();
            // Returns the single int the service wrote after the header; no range check is applied
            // on this side.
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public int getStationOtaUpdateProgress() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
            this.mRemote.transact(26, data, reply, 0);
            reply.readException();
            // Codes 26 and 27 each return one int and send no arguments.
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public int getControllerOtaUpdateProgress() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
            this.mRemote.transact(27, data, reply, 0);
            reply.readException();
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void interruptPairMode() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
            // Takes no arguments; after a successful call the reply contains just the header.
            this.mRemote.transact(28, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void queryControllerVersionSN(int pairState) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
            data.writeInt(pairState);
            // Sends only pairState under code 29; the reply yields no value here.
            this.mRemote.transact(29, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void queryUniqueIdentifier() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
            // Sends only the descriptor under code 30 and reads nothing back but the header.
            this.mRemote.transact(30, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public float[] getControllerSensorData(int controllerNum, float[] vectors) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
            data.writeInt(controllerNum);
            // writeFloatArray writes the length and then the elements, and a null vectors is sent
            // as length -1. The array returned below is a new one decoded from the reply, not the
            // vectors array that was passed in.
            data.writeFloatArray(vectors);
            this.mRemote.transact(31, data, reply, 0);
            reply.readException();
            return reply.createFloatArray();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public int GetControllerDofAbilityState(int controllerNum) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
            data.writeInt(controllerNum);
            // Code 32 is the highest code used here; it sends one int and reads one int back.
            this.mRemote.transact(32, data, reply, 0);
            reply.readException();
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
