/*
 * Robolectric tests for ControllerClient, which binds to CVControllerService and turns its AIDL
 * answers and callbacks into UnityPlayer messages and BindControllerCallback events. Each test
 * seeds the service's public arrays, binds through bindTo, then checks what ControllerClient
 * returns or reports. ControllerClient keeps its binding in static fields and UnityPlayer.messages
 * is a static list, so setUp resets both before every test. RemoteBinder makes the same calls go
 * through marshalled Parcels, and its dead flag makes them fail. The last test checks that the
 * service counts as running only under its own package name.
 */
package com.quasavex.picovrlib.cvcontrollerclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.quasavex.picovrlib.cvcontrollerlib.CVControllerService;
import com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ControllerClientTest {
    private Application app;
    /**
     * Built and created by Robolectric in setUp; the tests read and write its public fields
     * directly to seed answers and check effects.
     */
    private CVControllerService service;
    /**
     * Names of BindControllerCallback calls in the order they arrive, so one string comparison
     * checks both content and order.
     */
    private final List<String> events = new ArrayList<>();

    /** Another process's binder: no local interface, each transaction goes through a Parcel. */
    static class RemoteBinder extends Binder {
        /**
         * Binder that really handles the transaction, such as the service's local stub.
         */
        final IBinder target;
        /**
         * While true, every transaction throws RemoteException, so ControllerClient's failure
         * fallbacks can be reached after a successful bind.
         */
        boolean dead;

        RemoteBinder(IBinder target) {
            this.target = target;
        }

        /**
         * Because attachInterface is never called, asInterface on this binder yields a proxy
         * rather than the local object, so arguments and replies are written to and read back from
         * Parcels.
         */
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (dead) {
                throw new RemoteException("process died");
            }
            // The target's stub unmarshals data and fills reply, so the caller sees the same
            // result a real cross-process call would give.
            return target.transact(code, data, reply, flags);
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(CVControllerService.class).create().get();
        // Both static fields survive between tests; without clearing them, a binding from an
        // earlier test would answer calls made here.
        ControllerClient.msIsBinded = false;
        ControllerClient.msCVService = null;
        // Every Unity message below is addressed to this name, which is why expected strings begin
        // with Ctl.
        ControllerClient.setGameObjectCallback("Ctl");
        ControllerClient.registerBindCallback(new BindControllerCallback() {
            public void bindSuccess() { events.add("bind"); }
            public void unbindSuccess() { events.add("unbind"); }
            public void controllerConnectStateChanged(int state, int type) { events.add("state " + state + "," + type); }
        });
        UnityPlayer.messages.clear();
    }

    /**
     * Tells the shadow application which binder to hand out for an intent with this action and
     * package, so bindControllerService connects to it.
     */
    private void bindTo(IBinder binder) {
        Intent intent = new Intent(ControllerClient.ACTION_CONTROLLER_SERVICE)
                .setPackage(ControllerClient.CONTROLLER_SERVICE_PACKAGE_NAME);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(
                ControllerClient.CONTROLLER_SERVICE_PACKAGE_NAME, CVControllerService.class.getName()), binder);
        ControllerClient.bindControllerService(app);
        // Robolectric delivers onServiceConnected through the main looper; without idling, the
        // bind callback and Unity message would not have run yet.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bindReachesServiceAndCallbacksReachUnity() throws RemoteException {
        service.connectionStates[1] = 1;
        service.dofAbilities[0] = 6;
        service.accelerations[0] = new float[] {1, 2, 3};
        service.angularVelocities[0] = new float[] {4, 5, 6};
        service.keyEvents[0][2] = 1;
        service.sensorStates[1] = new float[] {0, 0, 0, 1, 7, 8, 9};
        service.serialNumbers[1] = "SN1";
        service.versions[0] = "1.2";
        service.uniqueIdentifier = "UID";
        // onBind returns the service's local stub, so these calls skip Parcel marshalling.
        bindTo(service.onBind(null));
        // Binding registers exactly one callback with the service; it is taken later to simulate
        // service feedback.
        assertEquals(1, service.callbacks.size());
        assertEquals("[bind]", events.toString());
        assertEquals("[Ctl.setControllerServiceBindState(1)]", UnityPlayer.messages.toString());

        assertEquals(1, ControllerClient.getControllerConnectionState(1));
        assertEquals(6, ControllerClient.getControllerAbility(0));
        assertArrayEquals(new float[] {1, 2, 3}, ControllerClient.getControllerAcceleration(0), 0f);
        assertArrayEquals(new float[] {4, 5, 6}, ControllerClient.getControllerAngularVelocity(0), 0f);
        // The key array has nine slots; keyEvents[0][2] = 1 shows up only at index 2.
        assertArrayEquals(new int[] {0, 0, 1, 0, 0, 0, 0, 0, 0}, ControllerClient.getControllerKeyEvent(0));
        assertArrayEquals(service.sensorStates[1], ControllerClient.getControllerSensorState(1), 0f);
        // A three-element buffer still gets all seven sensor values, so the result is not limited
        // by the buffer passed in.
        assertArrayEquals(service.sensorStates[1], ControllerClient.getControllerSensorState(1, new float[3]), 0f);
        ControllerClient.enterPairMode(0);
        assertEquals(1, ControllerClient.getStationPairState());
        ControllerClient.interruptStationPairMode();
        assertEquals(0, ControllerClient.getStationPairState());
        ControllerClient.startStationOtaUpdate();
        assertEquals(0, ControllerClient.getStationOtaUpdateProgress());
        ControllerClient.startControllerOtaUpdate(0, 1);
        assertEquals(0, ControllerClient.getControllerOtaUpdateProgress());
        ControllerClient.vibrateControllerStrength(1, 40);
        assertEquals(40, service.vibrations[1]);
        ControllerClient.resetControllerSensorState(1);
        // Reset leaves three zeros, a one, then three zeros, whatever the seeded values were.
        assertArrayEquals(new float[] {0, 0, 0, 1, 0, 0, 0}, service.sensorStates[1], 0f);

        UnityPlayer.messages.clear();
        ControllerClient.setMainController(1);
        assertEquals(1, ControllerClient.getMainControllerIndex());
        ControllerClient.startControllerThread(2, 3);
        assertEquals(3, service.threadQty);
        ControllerClient.getControllerSnCode(1);
        ControllerClient.getDeviceVersion(0);
        ControllerClient.getControllerVersionAndSN(1);
        ControllerClient.getControllerUniqueID();
        ControllerClient.setControllerUnbind(1);
        ControllerClient.setControllerShutdown(0);
        ICVAIDLServiceCallback callback = service.callbacks.get(0);
        callback.feedbackControllerStatus(5);
        callback.feedbackControllerBusyStatus(6);
        callback.feedbackControllerOTAStatusCode(1, 7);
        callback.feedbackControllerCombinedKeyUnbind(8);
        // setControllerShutdown(0) yields both a state change to 0 and an ability message carrying
        // dofAbilities[0] = 6; the version-and-SN message has an empty field before SN1 because
        // versions[1] was never seeded.
        assertEquals("[Ctl.changeMainControllerCallback(1), Ctl.controllerThreadStartedCallback(), "
                + "Ctl.controllerSnCodeCallback(1,SN1), Ctl.controllerDeviceVersionCallback(0,1.2), "
                + "Ctl.controllerDeviceVersionAndSNCallback(1,,SN1), Ctl.controllerUniqueIDCallback(UID), "
                + "Ctl.controllerUnbindCallback(1), Ctl.setControllerStateChanged(0,0), "
                + "Ctl.setControllerAbility(0,6,0), Ctl.controllerStationStatusCallback(5), "
                + "Ctl.controllerStationBusyCallback(6), Ctl.controllerOTAStartCodeCallback(1,7), "
                + "Ctl.controllerCombinedKeyUnbindCallback(8)]", UnityPlayer.messages.toString());

        // With an empty object name, callbacks send nothing to Unity, yet connection-state changes
        // still reach the BindControllerCallback, as the last event shows.
        ControllerClient.setGameObjectCallback("");
        UnityPlayer.messages.clear();
        callback.feedbackConnectStatus(1, 2);
        callback.feedbackControllerUnbind(1);
        assertTrue(UnityPlayer.messages.isEmpty());
        assertEquals("[bind, state 0,0, state 1,2]", events.toString());
    }

    @Test
    public void unbindEndsCallsWithFallbacks() {
        // Before any bind, the connection state falls back to -1.
        assertEquals(-1, ControllerClient.getControllerConnectionState(0));
        bindTo(service.onBind(null));
        service.connectionStates[0] = 1;
        assertEquals(1, ControllerClient.getControllerConnectionState(0));

        ControllerClient.unbindControllerService(app);
        // A second unbind does nothing more: the shadow records only one unbound connection.
        ControllerClient.unbindControllerService(app);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(-1, ControllerClient.getControllerConnectionState(0));
        assertEquals(-1, ControllerClient.getMainControllerIndex());
        assertEquals(-1, ControllerClient.getStationPairState());
        assertEquals(0, ControllerClient.getControllerAbility(0));
        assertArrayEquals(new float[3], ControllerClient.getControllerAcceleration(0), 0f);
        assertArrayEquals(new int[9], ControllerClient.getControllerKeyEvent(0));
        // Even with a three-element buffer, the unbound fallback is seven zeros.
        assertArrayEquals(new float[7], ControllerClient.getControllerSensorState(0, new float[3]), 0f);
        ControllerClient.setMainController(1);
        // Once unbound, setMainController does not reach the service, whose mainController keeps
        // its default 0.
        assertEquals(0, service.mainController);
    }

    @Test
    public void proxiesCarryCallsAnswersAndCallbacksAcrossProcesses() throws RemoteException {
        RemoteBinder remote = new RemoteBinder(service.onBind(null));
        service.connectionStates[1] = 1;
        service.sensorStates[0] = new float[] {1, 2, 3, 4, 5, 6, 7};
        bindTo(remote);

        assertEquals(1, ControllerClient.getControllerConnectionState(1));
        // A one-element buffer holding 9 is passed and the full seven seeded values come back over
        // the Parcel.
        assertArrayEquals(service.sensorStates[0], ControllerClient.getControllerSensorState(0, new float[] {9}), 0f);
        ControllerClient.startControllerThread(4, 2);
        assertEquals(4, service.threadCode);
        assertEquals(2, service.threadQty);
        // Wrapping the registered callback's binder forces a proxy, so the string arguments below
        // are marshalled too.
        ICVAIDLServiceCallback callback =
                ICVAIDLServiceCallback.Stub.asInterface(new RemoteBinder(service.callbacks.get(0).asBinder()));
        UnityPlayer.messages.clear();
        callback.feedbackControllerDeviceVersionSN(1, "v,sn");
        callback.feedbackControllerControllerSn(0, null);
        // The comma inside "v,sn" passes through unchanged, and a null serial is rendered as the
        // text null.
        assertEquals("[Ctl.controllerDeviceVersionAndSNCallback(1,v,sn), Ctl.controllerSnCodeCallback(0,null)]",
                UnityPlayer.messages.toString());

        // From here each transaction throws RemoteException, and ControllerClient answers with the
        // same -1 and zero-array fallbacks as when unbound.
        remote.dead = true;
        assertEquals(-1, ControllerClient.getControllerConnectionState(1));
        assertArrayEquals(new float[3], ControllerClient.getControllerAcceleration(0), 0f);
    }

    @Test
    public void controllerServiceIsFoundOnlyWhenRunningUnderItsPackage() {
        assertFalse(ControllerClient.isControllerServiceExisted(app));
        ActivityManager.RunningServiceInfo other = new ActivityManager.RunningServiceInfo();
        ActivityManager.RunningServiceInfo cv = new ActivityManager.RunningServiceInfo();
        // Same class name under another package must not count.
        other.service = new ComponentName("other.app", CVControllerService.class.getName());
        cv.service = new ComponentName(ControllerClient.CONTROLLER_SERVICE_PACKAGE_NAME, CVControllerService.class.getName());
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(Collections.singletonList(other));
        assertFalse(ControllerClient.isControllerServiceExisted(app));
        shadowOf(am).setServices(Arrays.asList(other, cv));
        assertTrue(ControllerClient.isControllerServiceExisted(app));
    }
}
