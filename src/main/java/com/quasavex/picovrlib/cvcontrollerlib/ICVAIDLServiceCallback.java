/*
 * Receives the controller service's reports on the client side of a binder link. The Stub is what
 * a client registers: onTransact takes each incoming parcel, checks its interface token, reads the
 * arguments in the order the sender wrote them, calls the matching feedback method and writes an
 * empty no-exception reply. Transaction codes 1 to 13 follow the order in which the methods are
 * declared. asInterface gives whoever holds the binder either this object directly, when it lives
 * in the same process, or a proxy around the binder.
 */
package com.quasavex.picovrlib.cvcontrollerlib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Reports from the controller service to a registered client; ICVAIDLServiceCallback.Stub
 * dispatches each by its transaction code.
 */
public interface ICVAIDLServiceCallback extends IInterface {
    /**
     * Code 1: two ints, controller first and then status; the Stub reads them in exactly this
     * order, so the writer must match it.
     */
    void feedbackConnectStatus(int controller, int status) throws RemoteException;

    /**
     * Code 2: two strings then an int; a string written as null is read back as null, so device or
     * dns can arrive as null.
     */
    void feedbackDeviceInfo(String device, String dns, int pairState) throws RemoteException;

    void feedbackMainControllerSerialNumChanged(int serialNum) throws RemoteException;

    /**
     * Code 4 carries no arguments; the parcel holds only the interface token.
     */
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

    public static abstract class Stub extends Binder implements ICVAIDLServiceCallback {
        public Stub() {
            // Registering the descriptor lets queryLocalInterface in asInterface find this object,
            // so callers in the same process skip parceling.
            this.attachInterface(this, "com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
        }

        /**
         * A null binder gives null; otherwise a local ICVAIDLServiceCallback registered under the
         * descriptor is returned as is, and anything else is wrapped.
         */
        public static ICVAIDLServiceCallback asInterface(IBinder binder) {
            ICVAIDLServiceCallback callback;
            if(binder == null) {
                callback = null;
            } else {
                IInterface localInterface = binder.queryLocalInterface("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
                if(localInterface != null && localInterface instanceof ICVAIDLServiceCallback) {
                    callback = (ICVAIDLServiceCallback)localInterface;
                } else {
                    // A binder from another process has no local interface here, so its calls go
                    // through ICVAIDLServiceCallbackProxy.
                    callback = new ICVAIDLServiceCallbackProxy(binder);
                }
            }

            return callback;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each numbered case first runs enforceInterface, which throws SecurityException when
            // the parcel's token is not this descriptor, so a mismatched caller never reaches a
            // feedback method.
            switch(code) {
                case 1:
                    data.enforceInterface("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
                    // Java evaluates arguments left to right, so the first readInt becomes
                    // controller and the second status; swapping the reads would swap the values.
                    this.feedbackConnectStatus(data.readInt(), data.readInt());
                    // The reply carries only the no-exception marker, since none of these methods
                    // returns a value.
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
                    this.feedbackDeviceInfo(data.readString(), data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
                    this.feedbackMainControllerSerialNumChanged(data.readInt());
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
                    this.feedbackControllerThreadStarted();
                    reply.writeNoException();
                    return true;
                case 5:
                    data.enforceInterface("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
                    this.feedbackControllerDeviceVersion(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                case 6:
                    data.enforceInterface("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
                    this.feedbackControllerControllerSn(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                case 7:
                    data.enforceInterface("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
                    this.feedbackControllerUnbind(data.readInt());
                    reply.writeNoException();
                    return true;
                case 8:
                    data.enforceInterface("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
                    this.feedbackControllerStatus(data.readInt());
                    reply.writeNoException();
                    return true;
                case 9:
                    data.enforceInterface("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
                    this.feedbackControllerBusyStatus(data.readInt());
                    reply.writeNoException();
                    return true;
                case 10:
                    data.enforceInterface("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
                    // pairState is read before statusCode, in the declared parameter order.
                    this.feedbackControllerOTAStatusCode(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case 11:
                    data.enforceInterface("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
                    // Here the int is statusCode and the string sn, unlike code 6, whose int is
                    // pairState.
                    this.feedbackControllerDeviceVersionSN(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                case 12:
                    data.enforceInterface("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
                    this.feedbackControllerUniqueIdentifier(data.readString());
                    reply.writeNoException();
                    return true;
                case 13:
                    data.enforceInterface("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
                    this.feedbackControllerCombinedKeyUnbind(data.readInt());
                    reply.writeNoException();
                    return true;
                // Answered without enforceInterface so any caller can read the descriptor.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback");
                    return true;
                default:
                    // Codes outside 1 to 13 and the descriptor query fall to Binder's own
                    // handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
