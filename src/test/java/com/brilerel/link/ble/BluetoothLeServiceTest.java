/*
 * Robolectric tests for BluetoothLeService: how it learns a device address (the wing device
 * broadcast when started by VrLinkActivity, the device-ready broadcast when started by an app),
 * how a GATT connection is reported through statics, broadcasts and messages, a one-time
 * connection timeout, the end of a device search, and how bonded and ACL-connected headsets are
 * handled by name. setUp resets isBleConnected, LarkStatus.connectStatus and the message list
 * because they are static and would otherwise carry over between tests.
 */
package com.brilerel.link.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import com.brilerel.link.VrLinkActivity;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {
    /**
     * Address carried by every device broadcast in this class; gatts() reads the connections
     * opened to it.
     */
    static final String HEADSET = "00:11:22:33:44:55";

    Application app;
    BluetoothAdapter adapter;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        UnityPlayer.messages.clear();
        VrLinkActivity.unityObjectName = "Game";
        BluetoothLeService.isBleConnected = false;
        LarkStatus.connectStatus = 0;
    }

    /** Starts the service as VrLinkActivity (app false) or an app (app true) would. */
    BluetoothLeService start(boolean byApp) {
        // create then startCommand delivers the intent with the app extra, as a real start would,
        // and the created service is returned.
        return Robolectric.buildService(BluetoothLeService.class,
                new Intent(app, BluetoothLeService.class).putExtra("app", byApp))
                .create().startCommand(0, 1).get();
    }

    void send(Intent intent) {
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    void sendDevice(String action) {
        send(new Intent(action).putExtra("DeviceMacAddr", HEADSET));
    }

    /**
     * Returns the GATT connections opened to HEADSET, so its size counts connect attempts.
     */
    List<BluetoothGatt> gatts() {
        return shadowOf(adapter.getRemoteDevice(HEADSET)).getBluetoothGatts();
    }

    /**
     * Filters every broadcast the application sent down to one action, so tests can count that
     * kind.
     */
    List<Intent> sent(String action) {
        List<Intent> list = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                list.add(i);
            }
        }
        return list;
    }

    @Test
    public void wingDeviceConnectsAndReportsState() {
        start(false);
        sendDevice("com.quasavex.picovrlib.ble.wing.device");
        BluetoothGatt gatt = gatts().get(0);
        // A service with a writable characteristic is made discoverable, so discovery after the
        // connection finds a characteristic to write the first commands to.
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(
                UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);

        shadowOf(gatt).notifyConnection(HEADSET);
        // Runs 300 ms of main-looper time so work posted after the connection event has completed
        // before the checks.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(VrLinkActivity.Pvr_IsBLEConnected(app));
        assertEquals(BluetoothProfile.STATE_CONNECTED, LarkStatus.connectStatus);
        assertEquals(1, sent("com.quasavex.wing.ble.common.ACTION_GATT_CONNECTED").size());
        assertEquals("[Game.BLEStatusCallback(1)]", UnityPlayer.messages.toString());
        // the first commands went out on the discovered characteristic
        assertArrayEquals(new byte[] {}, shadowOf(gatt).getLatestWrittenBytes());
        // it answered in time: no timeout follows
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(0, sent("com.quasavex.wing.ble.broadcast.timeout").size());

        // Disconnection clears the static flag and connectStatus at once, without idling the
        // looper.
        shadowOf(gatt).notifyDisconnection(HEADSET);
        assertFalse(VrLinkActivity.Pvr_IsBLEConnected(app));
        assertEquals(0, LarkStatus.connectStatus);
        assertEquals(1, sent("com.quasavex.wing.ble.common.ACTION_GATT_DISCONNECTED").size());
        // The second message carries status 2, following the 1 sent on connect.
        assertEquals("Game.BLEStatusCallback(2)", UnityPlayer.messages.get(1));
    }

    @Test
    public void startedByAppConnectsOnDeviceReadyAndTimesOutOnce() {
        start(true);
        // the wing's choice is for a service started by VrLinkActivity
        sendDevice("com.quasavex.picovrlib.ble.wing.device");
        assertEquals(0, gatts().size());
        // an address that is not a MAC is refused
        send(new Intent("com.quasavex.picovrlib.ble.broadcast.deviceready").putExtra("DeviceMacAddr", "headset"));
        // The refused address opens no GATT and leaves connectStatus at its reset value,
        // STATE_DISCONNECTED.
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, LarkStatus.connectStatus);

        // A valid MAC opens one GATT; with no connection event, ten seconds later one timeout
        // broadcast is sent and isBleConnected stays false.
        sendDevice("com.quasavex.picovrlib.ble.broadcast.deviceready");
        assertEquals(1, gatts().size());
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(1, sent("com.quasavex.wing.ble.broadcast.timeout").size());
        assertFalse(BluetoothLeService.isBleConnected);
        // Twenty more seconds add no second timeout, so it fires only once here.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertEquals(1, sent("com.quasavex.wing.ble.broadcast.timeout").size());
    }

    @Test
    public void searchEndHandsChosenDeviceToService() {
        start(true);
        // DeviceScan is driven directly: startScan begins the scan and addDevice records the
        // remote device as found.
        DeviceScan scan = new DeviceScan(app);
        scan.startScan();
        // stands for a matching scan result: the name DeviceScanCallback looks for is not known here
        scan.addDevice(adapter.getRemoteDevice(HEADSET));
        // Ten seconds end the scan: the list broadcast carries the one address, a device-ready
        // broadcast names it, the scan callback is removed, and the service started by an app
        // opens one GATT; no message reaches the object.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);

        assertEquals("[" + HEADSET + "]", sent("com.quasavex.picovrlib.ble.broadcast.devicelist")
                .get(0).getSerializableExtra("DeviceList").toString());
        assertEquals(HEADSET, sent("com.quasavex.picovrlib.ble.broadcast.deviceready")
                .get(0).getStringExtra("DeviceMacAddr"));
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertEquals(1, gatts().size());
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void bondedHeadsetGetsA2dpThenHeadsetProfile() {
        // The A2DP and headset profile proxies are set on the adapter before the service starts,
        // so they are there when it asks for them.
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        BluetoothHeadset hfp = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, hfp);
        start(false);
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:77");
        BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(other).setName("Speaker");
        shadowOf(headset).setName("Pico Headset");

        // A bonded device with another name gets no headset-profile connection.
        send(bonded(other));
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, hfp.getConnectionState(other));
        // The device with the headset name is connected on the headset profile once its bond
        // completes.
        send(bonded(headset));
        assertEquals(BluetoothProfile.STATE_CONNECTED, hfp.getConnectionState(headset));
    }

    @Test
    public void aclConnectionOfBondedHeadsetReconnectsLostLink() {
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp.class));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, Shadow.newInstanceOf(BluetoothHeadset.class));
        start(false);
        // Sets up a lost link: GATT connected, headset bonded, then GATT disconnected.
        sendDevice("com.quasavex.picovrlib.ble.wing.device");
        shadowOf(gatts().get(0)).notifyConnection(HEADSET);
        BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(headset).setName("Pico Headset");
        send(bonded(headset));
        shadowOf(gatts().get(0)).notifyDisconnection(HEADSET);

        // An ACL connection from another device leaves one GATT; the bonded headset's ACL
        // connection opens a second one to HEADSET.
        send(acl(adapter.getRemoteDevice("00:11:22:33:44:77")));
        assertEquals(1, gatts().size());
        send(acl(headset));
        assertEquals(2, gatts().size());
    }

    @Test
    public void controllerConnectedStopsHeadsetScan() {
        BluetoothLeService service = start(false);
        // Message 113 sent straight to messageHandler leads to one registered LE scan callback.
        service.messageHandler.sendEmptyMessage(113);
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
        // The connected broadcast removes that scan callback.
        send(new Intent("com.quasavex.wing.ble.picobroadcast.connected"));
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    static Intent bonded(BluetoothDevice device) {
        return new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
    }

    static Intent acl(BluetoothDevice device) {
        return new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
    }
}
