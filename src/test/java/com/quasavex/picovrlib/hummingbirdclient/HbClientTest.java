/*
 * Tests the client library, HbClientActivity, HbClientReceiver and UnityClient, against real
 * service objects in one process. setUp creates HummingBirdControllerService and
 * CVControllerService and registers their binders with the shadow application, under the intents
 * the client binds with. It then resets the client's static state and installs a state callback
 * and an update callback, both of which append to events. Tests call the static client methods,
 * send broadcasts through send(), and compare events and UnityPlayer.messages with the expected
 * order. Properties come from the file named by GETPROP_FILE, which setTrackingMode writes and
 * tearDown deletes.
 */
package com.quasavex.picovrlib.hummingbirdclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;

import com.quasavex.hummingbirdsvc.AutoConnectService;
import com.quasavex.picovrlib.cvcontrollerclient.ControllerClient;
import com.quasavex.picovrlib.cvcontrollerlib.CVControllerService;
import com.quasavex.picovrlib.hummingbird.HummingBirdControllerService;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HbClientTest {
    static final String MAC = "A0:B1:C2:D3:E4:F5";
    static final String PKG = HbClientActivity.HB_SERVICE_PACKAGE_NAME;
    private Application app;
    private Activity activity;
    private HummingBirdControllerService hbService;
    private CVControllerService cvService;
    /**
     * Every callback appends one string here, so a whole sequence of notifications can be checked
     * with one list comparison.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        HummingBirdControllerService.CONNECT_STATUS = -1;
        hbService = Robolectric.buildService(HummingBirdControllerService.class).create().get();
        cvService = Robolectric.buildService(CVControllerService.class).create().get();
        // The shadow hands out a binder only for a bind intent equal to this one, with the same
        // action and package. This pairing is how the client's bindService reaches hbService.
        Intent hbIntent = new Intent(HbClientActivity.ACTION_HB_SERVICE).setPackage(PKG);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(hbIntent, new ComponentName(
                PKG, HbClientActivity.HB_SERVICE_CLASS_NAME), hbService.onBind(hbIntent));
        Intent cvIntent = new Intent(ControllerClient.ACTION_CONTROLLER_SERVICE)
                .setPackage(ControllerClient.CONTROLLER_SERVICE_PACKAGE_NAME);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cvIntent, new ComponentName(
                ControllerClient.CONTROLLER_SERVICE_PACKAGE_NAME, ControllerClient.CONTROLLER_SERVICE_CLASS_NAME),
                cvService.onBind(cvIntent));
        // Drains whatever the two services posted to the main looper while they were created,
        // before the client state is reset.
        ShadowLooper.idleMainLooper();

        // The client classes keep their binding state in static fields, so each field is put back
        // here. Otherwise a binding from one test would be seen by the next.
        HbClientActivity.hbServiceBound = false;
        HbClientActivity.msHbService = null;
        HbClientActivity.bindFinished = true;
        HbClientActivity.platformTypeMode = -1;
        HbClientActivity.mContext = null;
        HbClientActivity.registerBindCallback(null);
        // An empty name is the starting value. The auto-connect test shows that, with this value,
        // the private object name is sent instead.
        HbClientReceiver.unityObjectName = "";
        ControllerClient.msIsBinded = false;
        ControllerClient.msCVService = null;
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
        // UnityPlayer.messages collects every message sent to Unity, so it is cleared to compare
        // whole lists per test.
        UnityPlayer.messages.clear();
    }

    @After
    public void tearDown() {
        new File(System.getenv("GETPROP_FILE")).delete();
        // Unregistering both receivers keeps a later test's broadcasts away from receivers left
        // over from this one.
        HbClientReceiver.stopReceiver(activity);
        HbClientReceiver.stopOnBootReceiver(activity);
    }

    /**
     * Overwrites the whole property file with one tracking-mode line, so any property written
     * before in the same test is dropped.
     */
    private static void setTrackingMode(int mode) throws Exception {
        Files.write(new File(System.getenv("GETPROP_FILE")).toPath(),
                ("persist.pvr.sdk.trackingmode=" + mode + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Replaces the list of running services that ActivityManager reports. Called with no names, it
     * leaves none running.
     */
    private void setRunning(ComponentName... names) {
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        for (ComponentName name : names) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = name;
            list.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
    }

    /**
     * Takes started-service intents off the shadow's queue until one carries the extra, and
     * returns null if none does. Intents skipped on the way are consumed too.
     */
    private Intent nextStartedServiceWith(String extra) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.hasExtra(extra)) {
                return intent;
            }
        }
        return null;
    }

    /** Connects the bound service to a simulated controller of the second type. */
    private BluetoothDevice connectController() {
        // The device gets a name that makes it a second-type controller. connectHbController
        // leaves the state at 1 until the shadow GATT is told to connect, and after that the
        // service reports the link.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(device).setName("Finch Controller");
        HbClientActivity.connectHbController(MAC);
        ShadowLooper.idleMainLooper();
        assertEquals(1, HbClientActivity.getHbConnectionState());
        shadowOf(device).getBluetoothGatts().get(0).connect();
        ShadowLooper.idleMainLooper();
        return device;
    }

    /**
     * extras alternate key and value. Integer values go in as int extras and every other value as
     * a String. An odd count would fail on the missing value.
     */
    private void send(String action, Object... extras) {
        Intent intent = new Intent(action);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Integer) {
                intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
            } else {
                intent.putExtra((String) extras[i], (String) extras[i + 1]);
            }
        }
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    private int scans() {
        // The number of scan callbacks registered with the shadow scanner, which is 1 while a scan
        // runs and 0 otherwise.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size();
    }

    private void registerBindCallback() {
        HbClientActivity.registerBindCallback(new BindCallback() {
            public void bindSuccess() { events.add("bind"); }
            public void unbindSuccess() { events.add("unbind"); }
        });
    }

    @Test
    public void unityClientPicksHbServiceForConfigs0And1And3InTrackingMode1() throws Exception {
        setRunning(new ComponentName(PKG, HbClientActivity.HB_SERVICE_CLASS_NAME));
        // Each row is {config, tracking mode, HB expected}. For example, {3, 1, 1} binds the HB
        // service, while {3, 0, 0} binds the controller service instead. Configs 0 and 1 pick HB
        // in either mode, and config 2 never does.
        for (int[] c : new int[][] {{0, 0, 1}, {1, 0, 1}, {3, 1, 1}, {3, 0, 0}, {2, 1, 0}}) {
            setTrackingMode(c[1]);
            boolean hb = c[2] == 1;
            UnityClient.bindService(app, c[0]);
            ShadowLooper.idleMainLooper();
            assertEquals("config " + c[0], hb, HbClientActivity.hbServiceBound);
            assertEquals("config " + c[0], !hb, ControllerClient.msIsBinded);
            // Only the HB service component is on the running list. Existence is therefore true
            // exactly in the rows that pick it.
            assertEquals("config " + c[0], hb, UnityClient.isServiceExisted(app, c[0]));
            UnityClient.unbindService(app, c[0]);
            // After each unbind neither client is bound, so the next row starts clean.
            assertFalse(HbClientActivity.hbServiceBound || ControllerClient.msIsBinded);
        }
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void bindConnectsReportsAndAsksAutoConnectOnceThenUnbindsOnce() {
        // The auto-connect component is on the running list, and platform 0 is set before binding.
        // Together these make the bind send an auto-connect start request.
        setRunning(new ComponentName(PKG, AutoConnectService.class.getName()));
        registerBindCallback();
        HbClientReceiver.unityObjectName = "Hb";
        HbClientActivity.setPlatformType(0);
        HbClientActivity.bindHbService(app);
        ShadowLooper.idleMainLooper();

        assertTrue(HbClientActivity.hbServiceBound);
        assertNotNull(HbClientActivity.msHbService);
        assertTrue(HbClientActivity.bindFinished);
        // The bind callback fired once. No controller or service events came with the binding.
        assertEquals(Arrays.asList("bind"), events);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The newest broadcast announces the binding, with bindState given as the string "1".
        Intent bound = sent.get(sent.size() - 1);
        assertEquals(HbClientReceiver.ACION_BLE_HBSERVICE_BINDED, bound.getAction());
        assertEquals("1", bound.getStringExtra("bindState"));
        Intent auto = nextStartedServiceWith("AutoConnect");
        assertEquals(PKG, auto.getPackage());
        // The auto-connect request asks for a 5000 ms scan, addressed to the Unity object name set
        // above.
        assertEquals(5000, auto.getIntExtra("ScanTimeMs", 0));
        assertEquals("Hb", auto.getStringExtra("UnityObjName"));

        // The second unbind finds nothing bound. The shadow records only one unbound connection,
        // and the state query falls back to -1.
        HbClientActivity.unbindHbService(app);
        HbClientActivity.unbindHbService(app);
        assertFalse(HbClientActivity.hbServiceBound);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(-1, HbClientActivity.getHbConnectionState());
    }

    @Test
    public void autoConnectOnlyOnPlatformZeroAndForJavaUnderPrivateName() {
        setRunning(new ComponentName(PKG, AutoConnectService.class.getName()));
        registerBindCallback();
        HbClientActivity.setPlatformType(1);
        HbClientActivity.bindHbService(app);
        ShadowLooper.idleMainLooper();
        // With platform 1, binding sends no auto-connect request.
        assertNull(nextStartedServiceWith("AutoConnect"));
        HbClientActivity.unbindHbService(app);

        HbClientActivity.setPlatformType(0);
        HbClientActivity.bindHbService(app);
        ShadowLooper.idleMainLooper();
        // setUp left the Unity object name empty, and in that case the request carries the name
        // "mPrivateUnityObjectName".
        assertEquals("mPrivateUnityObjectName", nextStartedServiceWith("AutoConnect").getStringExtra("UnityObjName"));
        HbClientActivity.unbindHbService(app);
    }

    @Test
    public void callsReachServiceAndReturnItsAnswers() {
        HbClientActivity.bindHbService(app);
        ShadowLooper.idleMainLooper();

        HbClientActivity.setPlatformType(0);
        // While bound with no controller, the state reads 0. Unbound, it reads -1 instead.
        assertEquals(0, HbClientActivity.getHbConnectionState());
        assertNull(HbClientActivity.getConnectedDeviceMac());
        // The sensor state and key queries come back as bracketed, comma-separated strings. These
        // are the service's fallbacks {1,0,0,0} and eight zeros.
        assertEquals("[1,0,0,0]", HbClientActivity.getHBSensorState());
        assertEquals("[0,0,0,0,0,0,0,0]", HbClientActivity.getHBKeyEvent());
        assertArrayEquals(new float[3], HbClientActivity.getHbAcceleration(), 0f);
        assertArrayEquals(new float[3], HbClientActivity.getHbAngularVelocity(), 0f);
        assertEquals("2.2.2.0", HbClientActivity.getHBServiceVersion());
        assertEquals(2220, HbClientActivity.getHBServiceVersionCode());
        assertEquals("0.0,0.0", HbClientActivity.getControllerVersion());
        assertEquals(0, HbClientActivity.getBLEVersion());
        assertEquals(0, HbClientActivity.getFileVersion());
        assertNull(HbClientActivity.getBLEImageType());

        HbClientActivity.scanHbDevice(true);
        ShadowLooper.idleMainLooper();
        assertEquals(1, scans());

        connectController();
        assertEquals(2, HbClientActivity.getHbConnectionState());
        assertEquals(MAC, HbClientActivity.getConnectedDeviceMac());
        // Connecting stops the scan that was started above, so no scan callback is left.
        assertEquals(0, scans());
        // Through the client, this second-type controller reads as device type 3. After the
        // disconnect it reads 0.
        assertEquals(3, HbClientActivity.getDeviceType());
        assertEquals(0, HbClientActivity.getTemperature());
        assertEquals(0, HbClientActivity.getTriggerKeyEvent());
        HbClientActivity.resetHbSensorState();

        HbClientActivity.disconnectHbController();
        ShadowLooper.idleMainLooper();
        assertEquals(0, HbClientActivity.getHbConnectionState());
        assertEquals(0, HbClientActivity.getDeviceType());
        // No controller is connected, so the update refuses to start.
        assertFalse(HbClientActivity.startUpgrade());
        HbClientActivity.setBootReconnect();
        ShadowLooper.idleMainLooper();
        // setBootReconnect makes the service send its boot-reconnect broadcast, which is the
        // newest one after the looper runs.
        assertEquals("com.quasavex.wing.ble.lark2.broadcast.boot.reconnect",
                shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
    }

    @Test
    public void callsReturnFallbacksWhileUnboundAndDeviceTypeTwoFromControllerService() {
        // While unbound, scanning starts nothing, and each query returns the client's own fallback
        // rather than the service's.
        HbClientActivity.scanHbDevice(true);
        assertEquals(0, scans());
        assertEquals(-1, HbClientActivity.getHbConnectionState());
        assertArrayEquals(new float[3], HbClientActivity.getHbAcceleration(), 0f);
        assertNull(HbClientActivity.getHBSensorState());
        assertNull(HbClientActivity.getHBKeyEvent());
        assertEquals("N/A", HbClientActivity.getConnectedDeviceMac());
        assertEquals("0.0,0.0", HbClientActivity.getControllerVersion());
        assertFalse(HbClientActivity.startUpgrade());
        assertNull(HbClientActivity.getBLEImageType());
        assertEquals("no", HbClientActivity.getFileImageType());
        assertNull(HbClientActivity.getHBServiceVersion());
        assertEquals(0, HbClientActivity.getDeviceType());

        // With the HB service unbound, the device type comes from the bound controller service.
        // Index 1 of its connectionStates at 1 gives 2, and at 0 gives 0. The value is read on
        // each call.
        cvService.connectionStates[1] = 1;
        ControllerClient.bindControllerService(app);
        ShadowLooper.idleMainLooper();
        assertEquals(2, HbClientActivity.getDeviceType());
        cvService.connectionStates[1] = 0;
        assertEquals(0, HbClientActivity.getDeviceType());
    }

    @Test
    public void serviceExistenceStartsInstalledAppOrReportsWhyNot() {
        setRunning(new ComponentName(PKG, HbClientActivity.HB_SERVICE_CLASS_NAME));
        HbClientActivity.setPlatformType(0);
        // The HB component is running, so existence is true with no side effects.
        assertTrue(HbClientActivity.isHbServiceExisted(app));
        setRunning();
        HbClientReceiver.unityObjectName = "Hb";
        // The service is neither running nor installed. The result is false, and state 2 goes to
        // both the callback and the Unity object "Hb".
        assertFalse(HbClientActivity.isHbServiceExisted(app));
        assertEquals(Arrays.asList("service 2"), events);
        assertEquals(Arrays.asList("Hb.callbackControllerServiceState(2)"), UnityPlayer.messages);

        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        shadowOf(app.getPackageManager()).installPackage(info);
        // Once the package is installed, the check starts TranslucentActivity and still returns
        // false. No further state event is sent.
        assertFalse(HbClientActivity.isHbServiceExisted(app));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.quasavex.hummingbirdsvc.TranslucentActivity", started.getComponent().getClassName());
        assertEquals(1, events.size());

        HbClientActivity.setPlatformType(1);
        // On platform 1 the same situation reports state 0 and starts no activity.
        assertFalse(HbClientActivity.isHbServiceExisted(app));
        assertEquals(Arrays.asList("service 2", "service 0"), events);
        assertEquals("Hb.callbackControllerServiceState(0)", UnityPlayer.messages.get(1));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void launcherOpensHomeAndVolumeMovesMusicStream() {
        // startLauncher uses the static context, so it is set here by hand.
        HbClientActivity.mContext = app;
        HbClientActivity.startLauncher();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(home.getBooleanExtra(HbClientActivity.EXTRA_FROM_HOME_KEY, false));

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // From volume 5, one step up gives 6, and two steps down give 4, on the music stream.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        int volume = 5;
        HbClientActivity.turnUpVolume(app);
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        HbClientActivity.turnDownVolume(app);
        HbClientActivity.turnDownVolume(app);
        assertEquals(volume - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void broadcastsReachStatusOtaAndUnityUntilStopped() {
        // Registers the broadcast receiver, which forwards to the state and update callbacks and
        // sends Unity messages to the object "Hb".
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

        // Each broadcast maps to callback events and Unity messages. Connected gives "connect 2"
        // and Unity 1, disconnected gives 0 and 0, and timeout gives 3 and 2. Bind broadcasts only
        // reach Unity, and success is reported as progress 100. An auto-connect state for "Hb"
        // goes only to Unity, while one for the private name goes only to the callback.
        // Service-created reports 1 on platform 0 and nothing on platform 1. That adds up to 9
        // events and 11 messages.
        assertEquals(Arrays.asList("connect 2", "connect 0", "connect 3", "info " + MAC + " -50", "progress 40",
                "progress 100", "error 3", "auto 4", "service 1"), events);
        assertEquals(Arrays.asList("Hb.setHbControllerConnectState(1)", "Hb.setHbControllerConnectState(0)",
                "Hb.setHbControllerConnectState(2)", "Hb.setHbControllerMac(" + MAC + ":-50)",
                "Hb.setHbServiceBindState(1)", "Hb.setHbServiceBindState(0)", "Hb.setupdateProgress(40)",
                "Hb.setupdateSuccess()", "Hb.setupdateFailed()", "Hb.setHbAutoConnectState(1)",
                "Hb.callbackControllerServiceState(1)"), UnityPlayer.messages);

        // Stopping the receiver also clears the Unity object name to null. Broadcasts sent
        // afterwards add neither events nor messages.
        HbClientReceiver.stopReceiver(activity);
        assertNull(HbClientReceiver.unityObjectName);
        send(HbClientReceiver.ACTION_BLEPICO_CONNECTED, "connected_device_mac", MAC);
        send(HbClientReceiver.ACTION_HB_NOTIFY_AUTO_CONNECT_STATE, "UnityObjName", "Hb", "AutoConnectState", 2);
        assertEquals(9, events.size());
        assertEquals(11, UnityPlayer.messages.size());
    }

    @Test
    public void deviceDisconnectBroadcastDisconnectsBoundController() {
        HbClientReceiver.startReceiver(activity, "Hb");
        HbClientActivity.bindHbService(app);
        ShadowLooper.idleMainLooper();
        connectController();
        assertEquals(2, HbClientActivity.getHbConnectionState());

        // The device-disconnect broadcast makes the receiver disconnect the bound controller. The
        // state then falls back to 0 and the usual disconnect events follow.
        send(HbClientReceiver.ACTION_HUMMINGBIRD_CONTROLLER_DEVICE_DISCONNECT);
        assertEquals(0, HbClientActivity.getHbConnectionState());
        assertEquals(Arrays.asList("connect 2", "connect 0"), events);
        assertEquals(Arrays.asList("Hb.setHbServiceBindState(1)", "Hb.setHbControllerConnectState(1)",
                "Hb.setHbControllerConnectState(0)"), UnityPlayer.messages);
        HbClientActivity.unbindHbService(app);
    }

    @Test
    public void onBootReceiverGetsControllerBroadcastsWhileStarted() {
        // startReceiver alone already turns one scanned-controller broadcast into one AddDevice
        // request. The on-boot receiver adds a second, and stopping it takes the count back to 1.
        HbClientReceiver.startReceiver(activity, "Hb");
        send(HbClientReceiver.ACTION_BLEPICO_CONNECTED, "connected_device_mac", MAC);
        assertEquals(1, addDeviceRequests());
        HbClientReceiver.startOnBootReceiver(activity);
        assertEquals(2, addDeviceRequests());
        HbClientReceiver.stopOnBootReceiver(activity);
        assertEquals(1, addDeviceRequests());

        // in a process where startReceiver has not run yet, the given context registers it
        ReflectionHelpers.setStaticField(HbClientReceiver.class, "activity", null);
        HbClientReceiver.startOnBootReceiver(app);
        assertEquals(2, addDeviceRequests());
    }

    /** Sends a scanned controller and counts the AutoConnectService requests that add it. */
    private int addDeviceRequests() {
        // Drains earlier start requests so that only those caused by the broadcast below are
        // counted.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        send(HbClientReceiver.ACION_BLE_DEVICE_INFO, "DeviceMac", MAC, "DeviceName", "Finch Controller",
                "DeviceRssi", -40);
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Every service started in answer to the scanned controller must be an AddDevice
            // request.
            assertTrue(intent.getBooleanExtra("AddDevice", false));
            count++;
        }
        return count;
    }
}
