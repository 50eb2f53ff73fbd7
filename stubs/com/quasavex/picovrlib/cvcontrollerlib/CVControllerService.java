// Stand-in for the controller service of another app (package com.quasavex.picovrlib.cvcontroller),
// which drives the controllers and which ControllerClient binds; that app is not part of this
// project. Its binder is a plain CVControllerAIDLService.Stub: it keeps what it is told (main
// controller, unbound controllers, started threads, pair mode), answers the controllers' state from
// its fields (the host fills them as a simulated controller) in arrays of the length the client
// expects, and answers the request calls through the registered callbacks.
package com.quasavex.picovrlib.cvcontrollerlib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public class CVControllerService extends Service {
    public final List<ICVAIDLServiceCallback> callbacks = new ArrayList<>();
    public final int[] connectionStates = new int[2];
    public final int[] dofAbilities = new int[2];
    public final float[][] sensorStates = new float[2][7];
    public final float[][] accelerations = new float[2][3];
    public final float[][] angularVelocities = new float[2][3];
    public final int[][] keyEvents = new int[2][9];
    public final String[] versions = {"", ""};
    public final String[] serialNumbers = {"", ""};
    public final boolean[] unbound = new boolean[2];
    public final int[] vibrations = new int[2];
    public String uniqueIdentifier = "";
    public String connectedMac = "";
    public int stationOtaProgress = 0;
    public int controllerOtaProgress = 0;
    public int mainController = 0;
    public int pairState = 0;
    public int threadCode = -1;
    public int threadQty = 0;

    private final CVControllerAIDLService.Stub binder = new CVControllerAIDLService.Stub() {
        @Override
        public float[] getControllerSensorState(int controllerNum) {
            return sensorStates[controllerNum].clone();
        }

        @Override
        public int[] getControllerKeyEvent(int controllerNum) {
            return keyEvents[controllerNum].clone();
        }

        @Override
        public int getControllerConnectionState(int controllerNum) {
            return connectionStates[controllerNum];
        }

        @Override
        public void resetControllerSensor(int controllerNum) {
            sensorStates[controllerNum] = new float[] {0, 0, 0, 1, 0, 0, 0};
        }

        @Override
        public String getConnectDeviceMac() {
            return connectedMac;
        }

        @Override
        public int getServicePID() {
            return Process.myPid();
        }

        @Override
        public void startCVControllerThread(int code, int qty) throws RemoteException {
            threadCode = code;
            threadQty = qty;
            for (ICVAIDLServiceCallback callback : new ArrayList<>(callbacks)) {
                callback.feedbackControllerThreadStarted();
            }
        }

        @Override
        public void stopCVControllerThread(int code, int qty) {
            threadCode = -1;
            threadQty = 0;
        }

        @Override
        public float[] getControllerAngularVelocity(int controllerNum) {
            return angularVelocities[controllerNum].clone();
        }

        @Override
        public float[] getControllerAcceleration(int controllerNum) {
            return accelerations[controllerNum].clone();
        }

        @Override
        public void vibrateControllerStrength(int vibratorIndex, int vibratorNum) {
            vibrations[vibratorIndex] = vibratorNum;
        }

        @Override
        public void registerCallback(ICVAIDLServiceCallback callback) {
            callbacks.add(callback);
        }

        @Override
        public void unregisterCallback(ICVAIDLServiceCallback callback) {
            callbacks.remove(callback);
        }

        @Override
        public void setMainControllerSerialNum(int serialNum) throws RemoteException {
            mainController = serialNum;
            for (ICVAIDLServiceCallback callback : new ArrayList<>(callbacks)) {
                callback.feedbackMainControllerSerialNumChanged(serialNum);
            }
        }

        @Override
        public int getMainControllerSerialNum() {
            return mainController;
        }

        @Override
        public void resetHeadSensorForController() {
            for (int i = 0; i < sensorStates.length; i++) {
                resetControllerSensor(i);
            }
        }

        @Override
        public void getDeviceVersion(int controller) throws RemoteException {
            for (ICVAIDLServiceCallback callback : new ArrayList<>(callbacks)) {
                callback.feedbackControllerDeviceVersion(controller, versions[controller]);
            }
        }

        @Override
        public void getControllerSn(int controller) throws RemoteException {
            for (ICVAIDLServiceCallback callback : new ArrayList<>(callbacks)) {
                callback.feedbackControllerControllerSn(controller, serialNumbers[controller]);
            }
        }

        @Override
        public void setControllerUnbind(int controller) throws RemoteException {
            unbound[controller] = true;
            connectionStates[controller] = 0;
            for (ICVAIDLServiceCallback callback : new ArrayList<>(callbacks)) {
                callback.feedbackControllerUnbind(controller);
            }
        }

        @Override
        public void setStationRestart() {
            pairState = 0;
        }

        @Override
        public void startStationOtaUpdate() {
            stationOtaProgress = 0;
        }

        @Override
        public void startControllerOtaUpdate(int controllerIndex, int mode) {
            controllerOtaProgress = 0;
        }

        @Override
        public void enterPairMode(int controller) {
            pairState = 1;
            unbound[controller] = false;
        }

        @Override
        public void setControllerShutdown(int controller) throws RemoteException {
            connectionStates[controller] = 0;
            for (ICVAIDLServiceCallback callback : new ArrayList<>(callbacks)) {
                callback.feedbackConnectStatus(controller, 0);
            }
        }

        @Override
        public int getStationPairState() {
            return pairState;
        }

        @Override
        public int getStationOtaUpdateProgress() {
            return stationOtaProgress;
        }

        @Override
        public int getControllerOtaUpdateProgress() {
            return controllerOtaProgress;
        }

        @Override
        public void interruptPairMode() {
            pairState = 0;
        }

        @Override
        public void queryControllerVersionSN(int controller) throws RemoteException {
            for (ICVAIDLServiceCallback callback : new ArrayList<>(callbacks)) {
                callback.feedbackControllerDeviceVersionSN(controller,
                        versions[controller] + "," + serialNumbers[controller]);
            }
        }

        @Override
        public void queryUniqueIdentifier() throws RemoteException {
            for (ICVAIDLServiceCallback callback : new ArrayList<>(callbacks)) {
                callback.feedbackControllerUniqueIdentifier(uniqueIdentifier);
            }
        }

        @Override
        public float[] getControllerSensorData(int controllerNum, float[] vectors) {
            return sensorStates[controllerNum].clone();
        }

        @Override
        public int GetControllerDofAbilityState(int controllerNum) {
            return dofAbilities[controllerNum];
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
