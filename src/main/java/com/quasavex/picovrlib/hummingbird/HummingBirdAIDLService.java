/*
 * Declares the controller service's binder API: sensor and key readings, connection and scan
 * control, firmware upgrade, callback registration and platform settings. The nested Stub maps
 * transaction codes 1 to 32 onto these methods in the order they are declared. Each case checks
 * the token, reads the arguments in the order they were written, calls the implementation, and
 * then writes the no-exception header followed by any result. asInterface hands back the local
 * object when one is attached in this process, and a proxy wrapping the binder otherwise. The
 * descriptor string must be identical at both ends.
 */
package com.quasavex.picovrlib.hummingbird;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the controller service; HummingBirdAIDLService.Stub dispatches each call by its transaction code.
 */
public interface HummingBirdAIDLService extends IInterface {
    /**
     * Transaction 1. Each method's code is its position in this list, and Stub's switch follows
     * that order, so inserting or reordering methods here changes the wire codes.
     */
    float[] getHBSensorState() throws RemoteException;

    int[] getHBKeyEvent() throws RemoteException;

    /**
     * Transaction 3; the state comes back as a plain int.
     */
    int getConnectionState() throws RemoteException;

    void resetHBSensor() throws RemoteException;

    String getConnectDeviceMac() throws RemoteException;

    /**
     * Transaction 6; the flag travels as an int.
     */
    void scanBleDevice(boolean enable) throws RemoteException;

    int getServicePID() throws RemoteException;

    /**
     * Transaction 8; the address crosses as a string and may be null.
     */
    void connectHummingBird(String mac) throws RemoteException;

    void disconnectHummingBird() throws RemoteException;

    float[] getAngularVelocity() throws RemoteException;

    float[] getAcceleration() throws RemoteException;

    void setDisconnectManuallyFlag(boolean disconnectManually) throws RemoteException;

    /**
     * Transaction 13; the path is written first and the flag after it, as an int.
     */
    void setBinPath(String file, boolean isCloud) throws RemoteException;

    /**
     * Transactions 14 and 15 return their boolean encoded as an int.
     */
    boolean startUpgrade() throws RemoteException;

    boolean stopUpgrade() throws RemoteException;

    String getBLEImageType() throws RemoteException;

    /**
     * Transactions 17 and 19 return 64-bit values, written with writeLong.
     */
    long getBLEVersion() throws RemoteException;

    String getFileImageType() throws RemoteException;

    long getFileVersion() throws RemoteException;

    int getScanState() throws RemoteException;

    /**
     * Transactions 21 and 22 carry the callback as a binder object rather than as plain data.
     */
    void registerCallback(IHBAIDLServiceCallback callback) throws RemoteException;

    void unregisterCallback(IHBAIDLServiceCallback callback) throws RemoteException;

    int getHbHandness() throws RemoteException;

    String getHBServiceVersion() throws RemoteException;

    int getHBServiceVersionCode() throws RemoteException;

    void setPlatformType(int type) throws RemoteException;

    /**
     * Transaction 27; type is written before ability.
     */
    void setPlatformAbility(int type, int ability) throws RemoteException;

    int getTriggerKeyEvent() throws RemoteException;

    int getTemperature() throws RemoteException;

    int getDeviceType() throws RemoteException;

    void setBootReconnect() throws RemoteException;

    /**
     * Transaction 32, the highest code handled in Stub's switch.
     */
    String getControllerVersion() throws RemoteException;

    /**
     * Server-side half of the HummingBird binder interface; subclasses implement the methods and this
     * class unpacks each incoming transaction into a call on them.
     */
    public static abstract class Stub extends Binder implements HummingBirdAIDLService {
        public Stub() {
            // Registering under the descriptor lets queryLocalInterface return this object directly
            // when client and service share a process.
            this.attachInterface(this, "com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
        }

        /**
         * Returns null for a null binder, the local object when it lives in this process, and
         * otherwise a proxy that marshals calls across the binder.
         */
        public static HummingBirdAIDLService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // In the same process this finds the object attached in the constructor; for a binder
            // from another process it returns null.
            IInterface iInterface = iBinder.queryLocalInterface("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
            // The type check stops an unrelated object registered under the same descriptor from
            // being cast to this interface.
            if (iInterface != null && iInterface instanceof HummingBirdAIDLService) {
                return (HummingBirdAIDLService)iInterface;
            }
            // A new proxy is built on each call; it holds the binder and does the marshalling for
            // every method.
            return new HummingBirdAIDLServiceProxy(iBinder);
        }

        /**
         * The Stub is itself the Binder, so it returns itself.
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * Calls from other processes arrive on binder pool threads, so several implementation
         * methods can run at once. parcel holds the arguments in the order they were written, and
         * reply starts empty.
         */
        @Override
        public boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
            // Case order in a switch has no effect; the default branch, though listed first, runs
            // only for codes that match no case.
            switch (code) {
                default: {
                    // Unknown codes go to Binder's default handling, which answers false for anything
                    // it does not recognise.
                    return super.onTransact(code, parcel, reply, flags);
                }
                // This is the interface-descriptor query; the reply
                // carries only the descriptor string, with no exception header.
                case IBinder.INTERFACE_TRANSACTION: {
                    reply.writeString("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
                    return true;
                }
                case 32: {
                    // Rejects a parcel written for a different interface token before any argument is
                    // read.
                    parcel.enforceInterface("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
                    String controllerVersion = this.getControllerVersion();
                    // The exception header must precede the return value, because the proxy reads it
                    // first.
                    reply.writeNoException();
                    reply.writeString(controllerVersion);
                    return true;
                }
                // A void call still writes the no-exception header, because the caller reads it to
                // learn that the call finished without error.
                case 31: {
                    parcel.enforceInterface("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
                    this.setBootReconnect();
                    reply.writeNoException();
                    return true;
                }
                // Transactions 30, 29 and 28 each return a single int after the header.
                case 30: {
                    parcel.enforceInterface("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
                    int deviceType = this.getDeviceType();
                    reply.writeNoException();
                    reply.writeInt(deviceType);
                    return true;
                }
                case 29: {
                    parcel.enforceInterface("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
                    int temperature = this.getTemperature();
                    reply.writeNoException();
                    reply.writeInt(temperature);
                    return true;
                }
                case 28: {
                    parcel.enforceInterface("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
                    int triggerKeyEvent = this.getTriggerKeyEvent();
                    reply.writeNoException();
                    reply.writeInt(triggerKeyEvent);
                    return true;
                }
                case 27: {
                    parcel.enforceInterface("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
                    // Java evaluates arguments left to right, so the first int in the parcel becomes
                    // the first parameter.
                    this.setPlatformAbility(parcel.readInt(), parcel.readInt());
                    reply.writeNoException();
                    return true;
                }
                // Transaction 26 reads exactly one int argument.
                case 26: {
                    parcel.enforceInterface("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
                    this.setPlatformType(parcel.readInt());
                    reply.writeNoException();
                    return true;
                }
                // Reads and writes in each case must stay in step with the caller's parcel layout;
                // one extra or missing int shifts every value after it.
                case 25: {
                    parcel.enforceInterface("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
                    int serviceVersionCode = this.getHBServiceVersionCode();
                    reply.writeNoException();
                    reply.writeInt(serviceVersionCode);
                    return true;
                }
                case 24: {
                    parcel.enforceInterface("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
                    String serviceVersion = this.getHBServiceVersion();
                    reply.writeNoException();
                    reply.writeString(serviceVersion);
                    return true;
                }
                // Transaction 23 passes the implementation's int through unchanged.
                case 23: {
                    parcel.enforceInterface("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
                    int handedness = this.getHbHandness();
                    reply.writeNoException();
                    reply.writeInt(handedness);
                    return true;
                }
                case 22: {
                    parcel.enforceInterface("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
                    // The callback binder is wrapped again on arrival, so a remote caller's callback
                    // arrives here as a proxy; a null binder yields a null callback.
                    this.unregisterCallback(IHBAIDLServiceCallback.Stub.asInterface(parcel.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                // Registering follows the same path as unregistering: token check, binder read,
                // wrap, then call.
                case 21: {
                    parcel.enforceInterface("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
                    this.registerCallback(IHBAIDLServiceCallback.Stub.asInterface(parcel.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 20: {
                    parcel.enforceInterface("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
                    int scanState = this.getScanState();
                    reply.writeNoException();
                    reply.writeInt(scanState);
                    return true;
                }
                // Transaction 19 writes eight bytes, so the reader must use readLong and not
                // readInt.
                case 19: {
                    parcel.enforceInterface("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
                    long version = this.getFileVersion();
                    reply.writeNoException();
                    reply.writeLong(version);
                    return true;
                }
                case 18: {
                    parcel.enforceInterface("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
                    String fileImageType = this.getFileImageType();
                    reply.writeNoException();
                    reply.writeString(fileImageType);
                    return true;
                }
                case 17: {
                    parcel.enforceInterface("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
                    long version = this.getBLEVersion();
                    reply.writeNoException();
                    reply.writeLong(version);
                    return true;
                }
                // Transaction 16 returns the image type string; a null value is allowed.
                case 16: {
                    parcel.enforceInterface("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
                    String bleImageType = this.getBLEImageType();
                    reply.writeNoException();
                    reply.writeString(bleImageType);
                    return true;
                }
                case 15: {
                    parcel.enforceInterface("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
                    boolean result = this.stopUpgrade();
                    reply.writeNoException();
                    // Booleans cross the binder as ints, 1 for true and 0 for false.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case 14: {
                    parcel.enforceInterface("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
                    boolean result = this.startUpgrade();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                // Transaction 13 is the only case that reads two different types, a string
                // followed by an int.
                case 13: {
                    parcel.enforceInterface("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
                    String binPath = parcel.readString();
                    // Any nonzero int reads as true, matching the proxy's 1/0 encoding; the string
                    // must be read before the int because that is the write order.
                    boolean isCloud = parcel.readInt() != 0;
                    this.setBinPath(binPath, isCloud);
                    reply.writeNoException();
                    return true;
                }
                case 12: {
                    parcel.enforceInterface("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
                    boolean disconnectManually = parcel.readInt() != 0;
                    this.setDisconnectManuallyFlag(disconnectManually);
                    reply.writeNoException();
                    return true;
                }
                // Transactions 11 and 10 write the array returned by the implementation as it is.
                case 11: {
                    parcel.enforceInterface("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
                    float[] acceleration = this.getAcceleration();
                    reply.writeNoException();
                    // Array replies carry their length ahead of the elements, so a null array is also
                    // representable.
                    reply.writeFloatArray(acceleration);
                    return true;
                }
                case 10: {
                    parcel.enforceInterface("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
                    float[] angularVelocity = this.getAngularVelocity();
                    reply.writeNoException();
                    reply.writeFloatArray(angularVelocity);
                    return true;
                }
                // Transaction 9 takes no arguments; the token check is the only read.
                case 9: {
                    parcel.enforceInterface("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
                    this.disconnectHummingBird();
                    reply.writeNoException();
                    return true;
                }
                // readString returns null when the caller wrote a null string, and that null is
                // passed on to connectHummingBird.
                case 8: {
                    parcel.enforceInterface("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
                    String mac = parcel.readString();
                    this.connectHummingBird(mac);
                    reply.writeNoException();
                    return true;
                }
                // Transaction 7 sends back whatever getServicePID returns.
                case 7: {
                    parcel.enforceInterface("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
                    int servicePID = this.getServicePID();
                    reply.writeNoException();
                    reply.writeInt(servicePID);
                    return true;
                }
                case 6: {
                    parcel.enforceInterface("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
                    boolean enable = parcel.readInt() != 0;
                    this.scanBleDevice(enable);
                    reply.writeNoException();
                    return true;
                }
                case 5: {
                    parcel.enforceInterface("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
                    String deviceMac = this.getConnectDeviceMac();
                    reply.writeNoException();
                    reply.writeString(deviceMac);
                    return true;
                }
                // Transaction 4 has neither arguments nor a result, only the header.
                case 4: {
                    parcel.enforceInterface("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
                    this.resetHBSensor();
                    reply.writeNoException();
                    return true;
                }
                // Transaction 3 returns the state int after the header.
                case 3: {
                    parcel.enforceInterface("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
                    int connectionState = this.getConnectionState();
                    reply.writeNoException();
                    reply.writeInt(connectionState);
                    return true;
                }
                // writeIntArray writes -1 for a null array, and otherwise the length followed by
                // each element.
                case 2: {
                    parcel.enforceInterface("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
                    int[] keyEvent = this.getHBKeyEvent();
                    reply.writeNoException();
                    reply.writeIntArray(keyEvent);
                    return true;
                }
                // Transaction 1, the lowest code. The receiver learns the number of sensor values
                // from the length written ahead of them.
                case 1: {
                    parcel.enforceInterface("com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService");
                    float[] sensorState = this.getHBSensorState();
                    reply.writeNoException();
                    reply.writeFloatArray(sensorState);
                    return true;
                }
            }
        }
    }
}
