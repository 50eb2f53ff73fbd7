/*
 * Checks the service's binder queries and the two proxies that carry calls across a binder. The
 * first test reads every query before any controller exists, which pins the fallback answers. It
 * then connects a controller, feeds a version reply on the data characteristic and reads the
 * answers again. The second test wraps the service's binder in HummingBirdAIDLServiceProxy so that
 * each call is marshalled. It also wraps a callback stub in IHBAIDLServiceCallbackProxy to check
 * calls going back toward a client. Both tests rely on the base class's setUp having reset the
 * service's static state first.
 */
package com.quasavex.picovrlib.hummingbird;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Job 5, the binder's queries, and job 9, the two proxies that carry calls across a binder.
 */
@RunWith(RobolectricTestRunner.class)
public class HummingBirdBinderTest extends HummingBirdServiceTestBase {
    /**
     * Data service UUID under which a connected controller reads as device type 1 in these tests.
     */
    private static final UUID DATA = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final int PID = 4321;

    @Test
    public void queriesAnswerFallbacksUntilAControllerReports() throws Exception {
        ShadowProcess.setPid(PID); // not 0, the value of a PID never recorded
        create();
        assertNull(hb.getConnectDeviceMac());
        assertEquals(0, hb.getDeviceType());
        assertEquals("0.0,0.0", hb.getControllerVersion());
        assertArrayEquals(new float[] {0f, 0f, 0f}, hb.getAcceleration(), 0f);
        assertArrayEquals(new float[] {0f, 0f, 0f}, hb.getAngularVelocity(), 0f);
        assertArrayEquals(new float[] {1f, 0f, 0f, 0f}, hb.getHBSensorState(), 0f);
        assertEquals("2.2.2.0", hb.getHBServiceVersion());
        assertEquals(2220, hb.getHBServiceVersionCode());
        assertEquals(PID, hb.getServicePID());
        assertEquals(HummingBirdControllerService.STATE_SCAN_STOPED, hb.getScanState());
        assertEquals(-1, hb.getHbHandness());
        // Before this write the query answered -1. Afterwards it answers the stored value, so the
        // hand is read from the global setting at call time.
        Settings.Global.putInt(app.getContentResolver(), "pvr_handness", 1);
        assertEquals(1, hb.getHbHandness());
        // no key config on this host, so the key action is skipped: key 2 reads released
        service.mKeyStates = new int[] {1, 1, 1, 1, 1, 1, 1, 1}; // as the decoder last left them
        assertArrayEquals(new int[] {1, 1, 0, 1, 1, 1, 1, 1}, hb.getHBKeyEvent());

        BluetoothGattService data = dataService(DATA);
        BluetoothGatt gatt = connect("Pico Controller", data, oadService());
        // The service finds the OAD characteristics on a thread of its own. The shared await
        // therefore polls this static field with real sleeps, for up to 10 s, before the version
        // reply is sent.
        FirmwareUpdateTest.await(() -> HummingBirdControllerService.mCharIdentify != null);
        // the controller answers the version command: code 0x0103, version 129 of type 'b'
        notify(gatt, data.getCharacteristic(RX), 0xA8, 4, 8, 0x03, 0x01);
        assertEquals(1, hb.getDeviceType());
        assertEquals("0.0,129", hb.getControllerVersion());
        assertEquals(129L, hb.getBLEVersion());
        assertEquals("b", hb.getBLEImageType());
        assertEquals("only the second type reports a temperature", 0, hb.getTemperature());
        // the native decoder gives nothing on this host: the fallbacks again
        assertArrayEquals(new int[8], hb.getHBKeyEvent());
        assertArrayEquals(new float[] {1f, 0f, 0f, 0f}, hb.getHBSensorState(), 0f);
    }

    @Test
    public void proxiesCarryCallsAndAnswersAcrossTheBinder() throws Exception {
        ShadowProcess.setPid(PID);
        create();
        // An in-process Stub.asInterface hands back the stub itself. This explicit proxy over the
        // same binder makes every call below go through a Parcel round trip instead.
        hb = new HummingBirdAIDLServiceProxy(service.onBind(new Intent()));
        List<String> heard = new ArrayList<>();
        // The callback records each call as a string, so both the order and the arguments can be
        // compared in one list at the end.
        IHBAIDLServiceCallback.Stub callback = new IHBAIDLServiceCallback.Stub() {
            @Override
            public void feedbackConnectStatus(int status) {
                heard.add("status " + status);
            }

            @Override
            public void feedbackDeviceInfo(String name, String mac, int rssi) {
                heard.add(name + " " + mac + " " + rssi);
            }
        };
        hb.registerCallback(callback);
        // Registration lands in the service's callback list. The count is checked again after
        // unregistering, at the end of the test.
        assertEquals(1, service.mCallbacks.getRegisteredCallbackCount());
        assertEquals(PID, hb.getServicePID());
        assertEquals("2.2.2.0", hb.getHBServiceVersion());
        assertEquals(2220, hb.getHBServiceVersionCode());
        assertArrayEquals(new float[] {1f, 0f, 0f, 0f}, hb.getHBSensorState(), 0f);
        assertArrayEquals(new float[] {0f, 0f, 0f}, hb.getAcceleration(), 0f);
        assertArrayEquals(new int[8], hb.getHBKeyEvent());
        assertNull(hb.getConnectDeviceMac());
        assertFalse("no controller to update", hb.startUpgrade());
        hb.setBootReconnect();
        // setBootReconnect answers with exactly one boot-reconnect broadcast from the service.
        assertEquals(1, broadcasts(HummingBirdControllerService.ACION_BLE_BOOT_RECONNECT).size());
        hb.scanBleDevice(true);
        // The scan state changes only after the main looper has run the queued scan start.
        idle();
        assertEquals(HummingBirdControllerService.STATE_SCANING, hb.getScanState());

        // connectHummingBird goes through the proxy too
        connect("Pico Controller", dataService(DATA));
        assertEquals(HummingBirdControllerService.STATE_CONNECTED, hb.getConnectionState());
        assertEquals(MAC, hb.getConnectDeviceMac());
        assertEquals(1, hb.getDeviceType());
        hb.setDisconnectManuallyFlag(true);
        assertTrue(HummingBirdControllerService.sDisconnectManually);

        // what the service tells a client crosses back through the callback's proxy
        IHBAIDLServiceCallback client = new IHBAIDLServiceCallbackProxy(callback.asBinder());
        client.feedbackDeviceInfo("Pico Controller", MAC, -40);
        client.feedbackConnectStatus(0);
        // "status 2" was already recorded when the controller connected above. The registered
        // callback got it from the service, and the two direct calls then appended their entries
        // after it.
        assertEquals(Arrays.asList("status 2", "Pico Controller " + MAC + " -40", "status 0"), heard);
        hb.unregisterCallback(callback);
        // After unregistering, the service's list is empty again, so no later event reaches this
        // stub.
        assertEquals(0, service.mCallbacks.getRegisteredCallbackCount());
    }
}
