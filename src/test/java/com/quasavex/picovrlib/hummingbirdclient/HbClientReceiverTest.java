package com.quasavex.picovrlib.hummingbirdclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;

import com.quasavex.picovrlib.hummingbird.HummingBirdControllerService;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HbClientReceiverTest {
    static final String MAC = "A0:B1:C2:D3:E4:F5";
    private Activity activity;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        HbClientActivity.platformTypeMode = -1;
        HbClientActivity.hbServiceBound = false;
        HbClientActivity.msHbService = null;
        HbStatusCb.registerHbStateCallback(new HbStateCallback() {
            public void ConnectState(int state) { events.add("connect " + state); }
            public void DeviceInfo(String mac, int rssi) { events.add("info " + mac + " " + rssi); }
            public void ServiceState(int value) { events.add("service " + value); }
            public void AutoConnectState(int value) { events.add("auto " + value); }
        });
        BleOTAInterface.setCallBack(new BleOTACallBack() {
            public void progressCallBack(int progress) { events.add("progress " + progress); }
            public void erroCallBack(int erroCode) { events.add("error " + erroCode); }
        });
        UnityPlayer.messages.clear();
    }

    @After
    public void tearDown() {
        HbClientReceiver.stopReceiver(activity);
        HbClientReceiver.stopOnBootReceiver(activity);
    }

    private void send(String action, Object... extras) {
        Intent intent = new Intent(action);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Integer) {
                intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
            } else {
                intent.putExtra((String) extras[i], (String) extras[i + 1]);
            }
        }
        activity.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void broadcastsReachStatusOtaAndUnityUntilStopped() {
        HbClientReceiver.startReceiver(activity, "Hb");
        HbClientActivity.setPlatformType(0);
        send(HbClientReceiver.ACTION_BLEPICO_CONNECTED, "connected_device_mac", MAC);
        send(HbClientReceiver.ACTION_BLEPICO_DISCONNECTED);
        send(HbClientReceiver.ACTION_BLE_TIMEOUT);
        send(HbClientReceiver.ACION_BLE_DEVICE_INFO, "DeviceMac", MAC, "DeviceRssi", -50);
        send(HbClientReceiver.ACION_BLE_HBSERVICE_BINDED);
        send(HbClientReceiver.ACION_BLE_HBSERVICE_UNBINDED);
        send(HbClientReceiver.ACION_BLE_OTA_UPGRADE_PROGRES, "progress", 40);
        send(HbClientReceiver.ACION_BLE_OTA_SUCCESS);
        send(HbClientReceiver.ACION_BLE_OTA_FAILED, "erroCode", 3);
        send(HbClientReceiver.ACTION_HB_NOTIFY_AUTO_CONNECT_STATE, "UnityObjName", "Hb", "AutoConnectState", 1);
        send(HbClientReceiver.ACTION_HB_NOTIFY_AUTO_CONNECT_STATE, "UnityObjName", "mPrivateUnityObjectName",
                "AutoConnectState", 4);
        send(HbClientReceiver.ACTION_HUMMINGBIRD_CONTROLLER_SERVICE_CREATED);
        HbClientActivity.setPlatformType(1);
        send(HbClientReceiver.ACTION_HUMMINGBIRD_CONTROLLER_SERVICE_CREATED);

        assertEquals(Arrays.asList("connect 2", "connect 0", "connect 3", "info " + MAC + " -50", "progress 40",
                "progress 100", "error 3", "auto 4", "service 1"), events);
        assertEquals(Arrays.asList("Hb.setHbControllerConnectState(1)", "Hb.setHbControllerConnectState(0)",
                "Hb.setHbControllerConnectState(2)", "Hb.setHbControllerMac(" + MAC + ":-50)",
                "Hb.setHbServiceBindState(1)", "Hb.setHbServiceBindState(0)", "Hb.setupdateProgress(40)",
                "Hb.setupdateSuccess()", "Hb.setupdateFailed()", "Hb.setHbAutoConnectState(1)",
                "Hb.callbackControllerServiceState(1)"), UnityPlayer.messages);

        HbClientReceiver.stopReceiver(activity);
        assertNull(HbClientReceiver.unityObjectName);
        send(HbClientReceiver.ACTION_BLEPICO_CONNECTED, "connected_device_mac", MAC);
        send(HbClientReceiver.ACTION_HB_NOTIFY_AUTO_CONNECT_STATE, "UnityObjName", "Hb", "AutoConnectState", 2);
        assertEquals(9, events.size());
        assertEquals(11, UnityPlayer.messages.size());
    }

    @Test
    public void deviceDisconnectBroadcastDisconnectsBoundController() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        HummingBirdControllerService hbService =
                Robolectric.buildService(HummingBirdControllerService.class).create().get();
        Intent hbIntent = new Intent(HbClientActivity.ACTION_HB_SERVICE).setPackage(HbClientActivity.HB_SERVICE_PACKAGE_NAME);
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(hbIntent, new ComponentName(
                HbClientActivity.HB_SERVICE_PACKAGE_NAME, HbClientActivity.HB_SERVICE_CLASS_NAME), hbService.onBind(hbIntent));
        HbClientReceiver.startReceiver(activity, "Hb");
        HbClientActivity.bindHbService(activity.getApplicationContext());
        ShadowLooper.idleMainLooper();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(device).setName("Finch Controller");
        HbClientActivity.connectHbController(MAC);
        ShadowLooper.idleMainLooper();
        shadowOf(device).getBluetoothGatts().get(0).connect();
        ShadowLooper.idleMainLooper();
        assertEquals(2, HbClientActivity.getHbConnectionState());

        send(HbClientReceiver.ACTION_HUMMINGBIRD_CONTROLLER_DEVICE_DISCONNECT);
        assertEquals(0, HbClientActivity.getHbConnectionState());
        assertEquals(Arrays.asList("connect 2", "connect 0"), events);
        assertEquals(Arrays.asList("Hb.setHbServiceBindState(1)", "Hb.setHbControllerConnectState(1)",
                "Hb.setHbControllerConnectState(0)"), UnityPlayer.messages);
        HbClientActivity.unbindHbService(activity.getApplicationContext());
    }

    @Test
    public void onBootReceiverGetsControllerBroadcastsWhileStarted() {
        HbClientReceiver.startReceiver(activity, "Hb");
        send(HbClientReceiver.ACTION_BLEPICO_CONNECTED, "connected_device_mac", MAC);
        assertEquals(1, addDeviceRequests());
        HbClientReceiver.startOnBootReceiver(activity);
        assertEquals(2, addDeviceRequests());
        HbClientReceiver.stopOnBootReceiver(activity);
        assertEquals(1, addDeviceRequests());
    }

    /** Sends a scanned controller and counts the AutoConnectService requests that add it. */
    private int addDeviceRequests() {
        while (shadowOf(activity.getApplication()).getNextStartedService() != null) {
        }
        send(HbClientReceiver.ACION_BLE_DEVICE_INFO, "DeviceMac", MAC, "DeviceName", "Finch Controller",
                "DeviceRssi", -40);
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            assertTrue(intent.getBooleanExtra("AddDevice", false));
            count++;
        }
        return count;
    }
}
