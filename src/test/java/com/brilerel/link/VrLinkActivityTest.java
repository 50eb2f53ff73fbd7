/*
 * Robolectric tests for VrLinkActivity's static entry points: which connect service starts for the
 * device type that the installed com.quasavex.wing package stored, and the BLE device search that
 * reads a config file from external storage, scans, and reports when nothing is found. setUp
 * clears the recorded messages and the shared unityObjectName so no test inherits a target from
 * another.
 */
package com.brilerel.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;

import com.brilerel.link.ble.BluetoothLeService;
import com.brilerel.link.spp.LarkConnectService;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VrLinkActivityTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        UnityPlayer.messages.clear();
        VrLinkActivity.unityObjectName = "";
    }

    /** The wing app, installed, stores the type of the last connected device as it would. */
    void wingStores(int type) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.quasavex.wing";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // The data directory sits beside this app's own, so createPackageContext can open the
        // other package's shared preferences in the test file system.
        info.applicationInfo.dataDir = new File(app.getDataDir().getParentFile(), info.packageName).getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
        // commit writes synchronously, so the type is stored before the test starts the service
        // that reads it.
        app.createPackageContext(info.packageName, 0).getSharedPreferences("bluetooth", Context.MODE_PRIVATE)
                .edit().putInt("last_connect_device_type", type).commit();
    }

    @Test
    public void deviceTypeOfWingPicksService() throws Exception {
        // Type 2 selects the SPP LarkConnectService, and stop then stops that same class.
        wingStores(2);
        VrLinkActivity.Pvr_StartLarkConnectService(app, "Game");
        assertEquals("Game", VrLinkActivity.unityObjectName);
        assertEquals(LarkConnectService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        VrLinkActivity.Pvr_StopLarkConnectService(app);
        assertEquals(LarkConnectService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Type 1 selects BluetoothLeService, started with the app extra set to false.
        wingStores(1);
        VrLinkActivity.Pvr_StartLarkConnectService(app, "Game");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BluetoothLeService.class.getName(), started.getComponent().getClassName());
        assertFalse(started.getBooleanExtra("app", true));
        VrLinkActivity.Pvr_StopLarkConnectService(app);
        assertEquals(BluetoothLeService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void missingWingAppReadsAsZeroAndPicksBle() {
        // With no such package installed the read yields 0, and 0 leads to the BLE service just as
        // type 1 does.
        assertEquals(0, VrLinkActivity.Pvr_ReadDeviceTypeFromWing(app));
        VrLinkActivity.Pvr_StartLarkConnectService(app, "Game");
        assertEquals(BluetoothLeService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void deviceSearchReadsConfigScansAndReportsNoDevice() throws Exception {
        // The device_name line of this file is copied into the BleDeviceConfig shared preferences
        // during the search call; the file is deleted right after that call, so the later check
        // reads only the copy.
        File config = new File(Environment.getExternalStorageDirectory(), "BleDeviceConfig.prop");
        config.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(config)) {
            w.write("device_name=Pico Headset\n");
        }
        VrLinkActivity.unityObjectName = "Game";
        VrLinkActivity.Pvr_StartBleDeviceSearch(app);
        config.delete();

        assertEquals("Pico Headset", app.getSharedPreferences("BleDeviceConfig", Context.MODE_PRIVATE)
                .getString("device_name", null));
        android.bluetooth.BluetoothAdapter adapter =
                ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The search registers exactly one LE scan callback.
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());

        // Advancing ten seconds ends the scan: the callback is removed, status 4 goes to the
        // object, and a device-list broadcast with an empty list is sent.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertEquals("[Game.BLEStatusCallback(4)]", UnityPlayer.messages.toString());
        Intent list = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.quasavex.picovrlib.ble.broadcast.devicelist", list.getAction());
        assertEquals(new ArrayList<String>(), list.getSerializableExtra("DeviceList"));
    }
}
