/*
 * Defines a binder contract for a controller service with 32 calls that read sensor data, key
 * events, connection state, pairing state and update progress, and that send commands such as
 * vibration, restart, unbinding and updates. A caller turns an IBinder into this interface through
 * Stub.asInterface, which gives back the local object when the binder lives in the same process
 * and a CVControllerAIDLServiceProxy otherwise. On the serving side, Stub.onTransact picks a
 * method by transaction code, checks the descriptor string at the head of the Parcel, reads the
 * arguments in parameter order, calls the method and writes the reply. Codes 1 to 32 follow the
 * order in which the methods are declared, so the sending side must use the same numbering, the
 * same descriptor and the same argument order.
 */
package com.quasavex.picovrlib.cvcontrollerlib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the other app's controller service; CVControllerAIDLService.Stub dispatches
 * each call by its transaction code.
 */
public interface CVControllerAIDLService extends IInterface {
    /**
     * Code 1. The stub reads one int and replies with the float array, which may be null because
     * Parcel.writeFloatArray encodes null as a length of -1.
     */
    float[] getControllerSensorState(int controllerNum) throws RemoteException;

    int[] getControllerKeyEvent(int controllerNum) throws RemoteException;

    /**
     * Code 3, whose answer goes back as a single int after the no-exception marker.
     */
    int getControllerConnectionState(int controllerNum) throws RemoteException;

    void resetControllerSensor(int controllerNum) throws RemoteException;

    String getConnectDeviceMac() throws RemoteException;

    int getServicePID() throws RemoteException;

    /**
     * Code 7. Arguments are read in parameter order, so the sender must write code first and
     * threadQty second.
     */
    void startCVControllerThread(int code, int threadQty) throws RemoteException;

    void stopCVControllerThread(int code, int threadQty) throws RemoteException;

    float[] getControllerAngularVelocity(int controllerNum) throws RemoteException;

    float[] getControllerAcceleration(int controllerNum) throws RemoteException;

    /**
     * Code 11. The first int read is vibratorIndex and the second is vibratorNum, because Java
     * evaluates the two readInt calls from left to right.
     */
    void vibrateControllerStrength(int vibratorIndex, int vibratorNum) throws RemoteException;

    /**
     * Codes 12 and 13 carry the callback as a strong binder, which the stub turns back into an
     * ICVAIDLServiceCallback before passing it on.
     */
    void registerCallback(ICVAIDLServiceCallback callback) throws RemoteException;

    void unregisterCallback(ICVAIDLServiceCallback callback) throws RemoteException;

    void setMainControllerSerialNum(int serialNum) throws RemoteException;

    int getMainControllerSerialNum() throws RemoteException;

    void resetHeadSensorForController() throws RemoteException;

    /**
     * Codes 17 to 19 return nothing, whatever their names suggest. Their reply holds only the
     * no-exception marker, so any result has to reach the caller by another path.
     */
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

    /**
     * Code 31. Across the binder the method gets a new array built by createFloatArray from the
     * Parcel, so only the returned array carries data back to a remote caller.
     */
    float[] getControllerSensorData(int controllerNum, float[] vectors) throws RemoteException;

    /**
     * Code 32, the last one. Its name keeps its upper-case first letter, and the stub calls it by
     * that name.
     */
    int GetControllerDofAbilityState(int controllerNum) throws RemoteException;

    /**
     * Serving side. A subclass implements the 32 methods, and onTransact turns incoming
     * transactions into calls on them.
     */
    public static abstract class Stub extends Binder implements CVControllerAIDLService {

        public Stub() {
            // Registering this object under the descriptor lets queryLocalInterface in the same
            // process return it, which is how asInterface avoids a proxy for local calls.
            this.attachInterface(this, "com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
        }

        public static CVControllerAIDLService asInterface(IBinder binder) {
            CVControllerAIDLService service;
            // A null binder, as when no service is bound, gives a null interface rather than an
            // exception.
            if (binder == null) {
                service = null;
            } else {
                IInterface localInterface =
                        binder.queryLocalInterface(
                                "com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
                // A local interface is used only if it really implements this interface. Otherwise
                // the cast would fail, so that case falls through to the proxy.
                if (localInterface != null && localInterface instanceof CVControllerAIDLService) {
                    service = (CVControllerAIDLService) localInterface;
                } else {
                    // The binder belongs to another process, or does not match this interface. In
                    // that case each call is marshalled into a Parcel and sent with its
                    // transaction code.
                    service = new CVControllerAIDLServiceProxy(binder);
                }
            }
            return service;
        }

        @Override
        public IBinder asBinder() {
            // A Stub is its own binder, so the object passed to the system is this instance.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Shared by codes 1, 9 and 10, which all reply with a float array.
            float[] controllerSensorState;
            switch (code) {
                // The interface query carries no enforceInterface check, because callers use it to
                // learn the descriptor.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
                    return true;
                case 1:
                    // enforceInterface throws a SecurityException when the Parcel does not start
                    // with this descriptor, so a caller built against a different interface fails
                    // before any method runs.
                    data.enforceInterface(
                            "com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
                    controllerSensorState = this.getControllerSensorState(data.readInt());
                    // The no-exception marker must be written before the result, since the reading
                    // side checks the exception header first and only then reads the value.
                    reply.writeNoException();
                    reply.writeFloatArray(controllerSensorState);
                    return true;
                case 2:
                    data.enforceInterface(
                            "com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
                    int[] controllerKeyEvent = this.getControllerKeyEvent(data.readInt());
                    reply.writeNoException();
                    reply.writeIntArray(controllerKeyEvent);
                    return true;
                case 3:
                    data.enforceInterface(
                            "com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
                    // Code 3 reads the controller number and replies with one int.
                    int state = this.getControllerConnectionState(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(state);
                    return true;
                case 4:
                    data.enforceInterface(
                            "com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
                    // Methods with no result still write the no-exception marker, so the caller
                    // can tell that the call completed.
                    this.resetControllerSensor(data.readInt());
                    reply.writeNoException();
                    return true;
                case 5:
                    data.enforceInterface(
                            "com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
                    // The address string may be null, and writeString encodes null so that the
                    // reading side gets null back.
                    String connectDeviceMac = this.getConnectDeviceMac();
                    reply.writeNoException();
                    reply.writeString(connectDeviceMac);
                    return true;
                case 6:
                    data.enforceInterface(
                            "com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
                    int servicePID = this.getServicePID();
                    reply.writeNoException();
                    reply.writeInt(servicePID);
                    return true;
                case 7:
                    data.enforceInterface(
                            "com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
                    // The first readInt becomes code and the second becomes threadQty. Swapping
                    // the two on the sending side would silently swap their meaning.
                    this.startCVControllerThread(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case 8:
                    data.enforceInterface(
                            "com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
                    this.stopCVControllerThread(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case 9:
                    data.enforceInterface(
                            "com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
                    // Codes 9 and 10 reuse the same local variable as code 1 and the same reply
                    // layout: a marker followed by a float array.
                    controllerSensorState = this.getControllerAngularVelocity(data.readInt());
                    reply.writeNoException();
                    reply.writeFloatArray(controllerSensorState);
                    return true;
                case 10:
                    data.enforceInterface(
                            "com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
                    controllerSensorState = this.getControllerAcceleration(data.readInt());
                    reply.writeNoException();
                    reply.writeFloatArray(controllerSensorState);
                    return true;
                case 11:
                    data.enforceInterface(
                            "com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
                    this.vibrateControllerStrength(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case 12:
                    data.enforceInterface(
                            "com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
                    // A null strong binder is passed to ICVAIDLServiceCallback.Stub.asInterface
                    // unchanged, and the result is handed to registerCallback as is.
                    this.registerCallback(
                            com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback.Stub
                                    .asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 13:
                    data.enforceInterface(
                            "com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
                    this.unregisterCallback(
                            com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback.Stub
                                    .asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 14:
                    data.enforceInterface(
                            "com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
                    // Code 14 sets the value and code 15 reads it back.
                    this.setMainControllerSerialNum(data.readInt());
                    reply.writeNoException();
                    return true;
                case 15:
                    data.enforceInterface(
                            "com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
                    int mainControllerSerialNum = this.getMainControllerSerialNum();
                    reply.writeNoException();
                    reply.writeInt(mainControllerSerialNum);
                    return true;
                case 16:
                    data.enforceInterface(
                            "com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
                    // Code 16 takes no arguments, so nothing is read after the descriptor check.
                    this.resetHeadSensorForController();
                    reply.writeNoException();
                    return true;
                case 17:
                    data.enforceInterface(
                            "com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
                    this.getDeviceVersion(data.readInt());
                    reply.writeNoException();
                    return true;
                case 18:
                    data.enforceInterface(
                            "com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
                    this.getControllerSn(data.readInt());
                    reply.writeNoException();
                    return true;
                case 19:
                    data.enforceInterface(
                            "com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
                    this.setControllerUnbind(data.readInt());
                    reply.writeNoException();
                    return true;
                case 20:
                    data.enforceInterface(
                            "com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
                    this.setStationRestart();
                    reply.writeNoException();
                    return true;
                case 21:
                    data.enforceInterface(
                            "com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
                    this.startStationOtaUpdate();
                    reply.writeNoException();
                    return true;
                case 22:
                    data.enforceInterface(
                            "com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
                    // Code 22. The first int is controllerIndex and the second is mode.
                    this.startControllerOtaUpdate(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case 23:
                    data.enforceInterface(
                            "com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
                    this.enterPairMode(data.readInt());
                    reply.writeNoException();
                    return true;
                case 24:
                    data.enforceInterface(
                            "com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
                    this.setControllerShutdown(data.readInt());
                    reply.writeNoException();
                    return true;
                case 25:
                    data.enforceInterface(
                            "com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
                    // Codes 25 to 27 each reply with one int read from the service.
                    int stationPairState = this.getStationPairState();
                    reply.writeNoException();
                    reply.writeInt(stationPairState);
                    return true;
                case 26:
                    data.enforceInterface(
                            "com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
                    int stationOtaUpdateProgress = this.getStationOtaUpdateProgress();
                    reply.writeNoException();
                    reply.writeInt(stationOtaUpdateProgress);
                    return true;
                case 27:
                    data.enforceInterface(
                            "com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
                    int controllerOtaUpdateProgress = this.getControllerOtaUpdateProgress();
                    reply.writeNoException();
                    reply.writeInt(controllerOtaUpdateProgress);
                    return true;
                case 28:
                    data.enforceInterface(
                            "com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
                    // Code 28 takes no arguments and writes no result.
                    this.interruptPairMode();
                    reply.writeNoException();
                    return true;
                case 29:
                    data.enforceInterface(
                            "com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
                    this.queryControllerVersionSN(data.readInt());
                    reply.writeNoException();
                    return true;
                case 30:
                    data.enforceInterface(
                            "com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
                    this.queryUniqueIdentifier();
                    reply.writeNoException();
                    return true;
                case 31:
                    data.enforceInterface(
                            "com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
                    // The int is read before the array, so the sender must write controllerNum
                    // first and the float array second.
                    float[] controllerSensorData =
                            this.getControllerSensorData(data.readInt(), data.createFloatArray());
                    reply.writeNoException();
                    reply.writeFloatArray(controllerSensorData);
                    return true;

                case 32:
                    data.enforceInterface(
                            "com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService");
                    // The answer is sent back as one int, as with code 3.
                    int dofState = this.GetControllerDofAbilityState(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(dofState);
                    return true;
                default:
                    // Codes outside 1 to 32 and INTERFACE_TRANSACTION go to Binder.onTransact. It
                    // handles the system's own codes and returns false for any code it does not
                    // know.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
