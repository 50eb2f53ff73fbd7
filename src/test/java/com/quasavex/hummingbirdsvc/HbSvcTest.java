/*
 * Robolectric tests for the controller services: OnBootReceiver turns boot, Bluetooth, screen and
 * wing broadcasts into AutoConnectService starts, and AutoConnectService binds
 * HummingBirdControllerService, switches Bluetooth on, scans, picks a controller, and lets it
 * sleep on screen off. nextStart takes recorded service starts one at a time and checks that each
 * targets AutoConnectService; deliverStarts replays them into a running service. Work on
 * BluetoothStartupThread and AutoConnectThread is awaited by finding those threads and joining
 * them. setUp enables the adapter, deletes the property file and resets OnBootReceiver's static
 * reconnect state so that no test depends on another.
 */
package com.quasavex.hummingbirdsvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.quasavex.picovrlib.hummingbird.HummingBirdControllerService;
import com.quasavex.picovrlib.hummingbirdclient.HbClientReceiver;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HbSvcTest {
    static final String MAC = "A0:B1:C2:D3:E4:F5";
    static final String MAC2 = "A0:B1:C2:D3:E4:01";
    /**
     * Common prefix of the wing broadcast actions used in these tests.
     */
    static final String WING = "com.quasavex.wing.ble.";
    private Application app;
    private BluetoothAdapter adapter;
    /**
     * The HbServiceData preferences, whose ConnectedMacAddress key holds the stored controller
     * address that reconnect and auto-connect compare against.
     */
    private SharedPreferences prefs;
    /**
     * Binder from the last serveController call, compared with the one AutoConnectService ends up
     * holding.
     */
    private IBinder hbBinder;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        prefs = app.getSharedPreferences("HbServiceData", Context.MODE_PRIVATE);
        // Deleting the property file leaves every property unset at the start of a test.
        new File(System.getenv("GETPROP_FILE")).delete();
        UnityPlayer.messages.clear();
        OnBootReceiver.needReconnect = false;
        OnBootReceiver.lastReconnectMac = "";
        OnBootReceiver.connectSharedDevice = false;
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Builds the device-info broadcast with the controller name, address and RSSI that the
     * receivers read.
     */
    private static Intent deviceInfo(String mac, int rssi) {
        return new Intent(WING + "lark2.broadcast.device.info").putExtra("DeviceName", "Pico Controller")
                .putExtra("DeviceMac", mac).putExtra("DeviceRssi", rssi);
    }

    /**
     * Replaces the whole property file with the given lines, so properties from an earlier call
     * are dropped.
     */
    private static void setProps(String... lines) throws Exception {
        Files.write(new File(System.getenv("GETPROP_FILE")).toPath(), Arrays.asList(lines));
    }

    /**
     * Runs the controller service as the host does, its binder served for bindIntent, and returns
     * the AutoConnectService start that its created broadcast brings.
     */
    private Intent serveController(Intent bindIntent) {
        HummingBirdControllerService hb = Robolectric.buildService(HummingBirdControllerService.class).create().get();
        hbBinder = hb.onBind(bindIntent);
        // Registers the binder so that a bindService with this exact intent gets it back.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent,
                new ComponentName(app, HummingBirdControllerService.class), hbBinder);
        ShadowLooper.idleMainLooper();
        return nextStart();
    }

    /**
     * Starts AutoConnectService with the intent, waits for BluetoothStartupThread, then idles
     * again so that anything it posted to the main thread is handled before returning.
     */
    private ServiceController<AutoConnectService> create(Intent start) throws Exception {
        ServiceController<AutoConnectService> c = Robolectric.buildService(AutoConnectService.class, start)
                .create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        join(BluetoothStartupThread.class);
        ShadowLooper.idleMainLooper();
        return c;
    }

    /** AutoConnectService started by the controller's created broadcast, bound to the internal service. */
    private ServiceController<AutoConnectService> startAutoConnect() throws Exception {
        ServiceController<AutoConnectService> c = create(serveController(
                new Intent(app, HummingBirdControllerService.class)));
        // Android records the bind's auto-create as a start of the internal service
        assertEquals(HummingBirdControllerService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        return c;
    }

    /** Hands the AutoConnectService starts that Android recorded to the running service. */
    private int deliverStarts(ServiceController<AutoConnectService> c) {
        int n = 0;
        // Request ids start at 2, after the 1 used by the first startCommand.
        for (Intent i; (i = nextStart()) != null; n++) {
            c.withIntent(i).startCommand(0, n + 2);
        }
        return n;
    }

    /**
     * Joins every live thread of the given type for up to five seconds each, so a thread that does
     * not finish lets the later assertions fail instead of blocking the test.
     */
    private static void join(Class<?> type) throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (type.isInstance(t)) {
                t.join(5000);
            }
        }
    }

    /**
     * Gives the remote device the controller name used throughout these tests.
     */
    private BluetoothDevice controller(String mac) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName("Pico Controller");
        return device;
    }

    private void scanResult(String mac, int rssi) {
        // Queues a scan result for the LE scanner, with no scan record and timestamp 0.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(controller(mac), null, rssi, 0L));
    }

    /**
     * Runs an AutoConnect request. Robolectric's SystemClock.sleep returns at once, so the scan
     * time is given by holding ContextImpl's lock: AutoConnectThread waits at its preference read,
     * right after the scan, while the host delivers the scan results.
     */
    private void autoConnect(ServiceController<AutoConnectService> c) throws Exception {
        synchronized (Class.forName("android.app.ContextImpl")) {
            c.withIntent(new Intent().putExtra("AutoConnect", true).putExtra("ScanTimeMs", 3000)
                    .putExtra("UnityObjName", "Game")).startCommand(0, 9);
            // Polls up to 500 times at 10 ms intervals until AutoConnectThread shows as BLOCKED on
            // the held lock.
            for (int i = 0; i < 500 && !blocked(AutoConnectThread.class); i++) {
                Thread.sleep(10);
            }
            // While the thread is held, the looper delivers the scan broadcasts and the AddDevice
            // starts they produce are replayed into the service.
            ShadowLooper.idleMainLooper();
            deliverStarts(c);
        }
        // Leaving the synchronized block lets the thread go on; it is then joined and its posted
        // results are run.
        join(AutoConnectThread.class);
        ShadowLooper.idleMainLooper();
    }

    private static boolean blocked(Class<?> type) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (type.isInstance(t) && t.getState() == Thread.State.BLOCKED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the next recorded service start, or null when none remain.
     */
    private Intent nextStart() {
        Intent i = shadowOf(app).getNextStartedService();
        if (i != null) {
            assertEquals(AutoConnectService.class.getName(), i.getComponent().getClassName());
        }
        return i;
    }

    @Test
    public void bootReceiverStartsServicesAndReconnectsStoredController() throws Exception {
        // A stored address is what the reconnect steps below compare device info against.
        prefs.edit().putString("ConnectedMacAddress", MAC).commit();
        // Boot starts the controller service first; AutoConnectService follows only once that
        // service is created.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(HummingBirdControllerService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Creating the controller service brings an AutoConnectService start with AutoStart.
        Robolectric.buildService(HummingBirdControllerService.class).create();
        ShadowLooper.idleMainLooper();
        assertTrue(nextStart().getBooleanExtra("AutoStart", false));

        // Device info becomes an AddDevice start that carries its address and RSSI.
        broadcast(deviceInfo(MAC2, -40));
        Intent add = nextStart();
        assertTrue(add.hasExtra("AddDevice"));
        assertEquals(MAC2, add.getStringExtra("DeviceMac"));
        assertEquals(-40, add.getIntExtra("DeviceRssi", 0));

        // Boot reconnect asks for a scan.
        broadcast(new Intent(WING + "lark2.broadcast.boot.reconnect"));
        assertTrue(nextStart().getBooleanExtra("StartScan", false));

        // A disconnect that was not manual also asks for a scan.
        broadcast(new Intent(WING + "picobroadcast.disconnected").putExtra("isDisconnectManually", false));
        assertTrue(nextStart().getBooleanExtra("StartScan", false));
        // The stored address seen in device info triggers a Connect to it; the same broadcast
        // right after gives no second start.
        broadcast(deviceInfo(MAC, -60));
        Intent connect = nextStart();
        assertTrue(connect.getBooleanExtra("Connect", false));
        assertEquals(MAC, connect.getStringExtra("ConnectedMac"));
        broadcast(deviceInfo(MAC, -60));
        assertNull(nextStart());
        // Polls for up to three seconds until lastReconnectMac is cleared, after which the same
        // address leads to a Connect again.
        for (int i = 0; i < 300 && !OnBootReceiver.lastReconnectMac.isEmpty(); i++) {
            Thread.sleep(10);
        }
        broadcast(deviceInfo(MAC, -60));
        assertEquals(MAC, nextStart().getStringExtra("ConnectedMac"));

        // Bluetooth turning on gives a BluetoothEnabled start, and the wing timeout action then
        // gives a scan start.
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE,
                BluetoothAdapter.STATE_ON));
        assertTrue(nextStart().getBooleanExtra("BluetoothEnabled", false));
        broadcast(new Intent("com.quasavex.wing.bluetooth.ble.broadcast.timeout"));
        assertTrue(nextStart().getBooleanExtra("StartScan", false));

        // A connected broadcast stores its address as ConnectedMacAddress, and after that boot
        // reconnect starts nothing.
        broadcast(new Intent(WING + "picobroadcast.connected").putExtra("connected_device_mac", MAC2));
        assertEquals(MAC2, prefs.getString("ConnectedMacAddress", null));
        broadcast(new Intent(WING + "lark2.broadcast.boot.reconnect"));
        assertNull(nextStart());
    }

    @Test
    public void sharedMacIsConnectedAfterBootReconnectAndManualDisconnectStartsNoScan() throws Exception {
        prefs.edit().putString("ConnectedMacAddress", MAC).commit();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        broadcast(new Intent(WING + "lark2.broadcast.boot.reconnect"));
        // Drains every start recorded so far, so the next assertions see only new ones.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        // Device info for an address other than the stored one starts nothing, while the stored
        // address gets a Connect.
        broadcast(deviceInfo(MAC2, -40));
        assertNull(nextStart());
        broadcast(deviceInfo(MAC, -40));
        assertEquals(MAC, nextStart().getStringExtra("ConnectedMac"));

        // A manual disconnect starts no scan and clears needReconnect.
        broadcast(new Intent(WING + "picobroadcast.disconnected").putExtra("isDisconnectManually", true));
        assertNull(nextStart());
        assertFalse(OnBootReceiver.needReconnect);
    }

    @Test
    public void autoStartBindsInternalServiceAndSwitchesBluetoothOn() throws Exception {
        shadowOf(adapter).setEnabled(false);
        AutoConnectService svc = startAutoConnect().get();
        // The service holds exactly the binder registered in serveController.
        assertSame(hbBinder, svc.hbService);
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void autoStartBindsRunningExternalServiceAndAutoConnectsOnBoot() throws Exception {
        // Listing the external service as running makes AutoConnectService bind it by action and
        // package instead of the internal class.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(AutoConnectService.HB_SERVICE_PACKAGE_NAME,
                AutoConnectService.HB_SERVICE_CLASS_NAME);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(info));
        Intent autoStart = serveController(new Intent(AutoConnectService.ACTION_HB_SERVICE)
                .setPackage(AutoConnectService.HB_SERVICE_PACKAGE_NAME));
        // The scan result is queued before the start so the auto-connect run on boot finds MAC.
        scanResult(MAC, -40);
        AutoConnectService svc = create(autoStart).get();
        assertSame(hbBinder, svc.hbService);
        // The bind appears as a recorded start carrying the action and package.
        Intent bind = shadowOf(app).getNextStartedService();
        assertEquals(AutoConnectService.ACTION_HB_SERVICE, bind.getAction());
        assertEquals(AutoConnectService.HB_SERVICE_PACKAGE_NAME, bind.getPackage());
        // the auto-connect on boot scanned: the controller was reported and handed on as AddDevice
        Intent add = nextStart();
        assertEquals(MAC, add.getStringExtra("DeviceMac"));
        // getScanState reads 0 once the boot scan is over.
        assertEquals(0, svc.hbService.getScanState());
    }

    @Test
    public void bluetoothStaysOffWhenSwitchIsOffOrFactoryTestRuns() throws Exception {
        shadowOf(adapter).setEnabled(false);
        // With this property at 0 the adapter stays off.
        setProps("persist.pvrcon.config.status=0");
        startAutoConnect();
        assertFalse(adapter.isEnabled());
        // setProps replaces the file, so only the factory-test property is set for the second
        // start.
        setProps("pvr.factorytest.running=1");
        startAutoConnect();
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void autoConnectDropsWeakDevicesAndConnectsLastConnectedMac() throws Exception {
        ServiceController<AutoConnectService> c = startAutoConnect();
        // HbClientReceiver passes the auto-connect state on to the object named in the request,
        // Game.
        HbClientReceiver.startReceiverForJava(app);
        prefs.edit().putString("ConnectedMacAddress", MAC).commit();
        // MAC at -45 is kept and MAC2 at -70 is dropped, leaving one scanned device; as MAC is the
        // stored address it is connected and state 3 is reported.
        scanResult(MAC, -45);
        scanResult(MAC2, -70);
        autoConnect(c);
        HbClientReceiver.stopReceiverForJava(app);
        assertTrue(UnityPlayer.messages.toString(), UnityPlayer.messages.contains("Game.setHbAutoConnectState(3)"));
        assertEquals(1, c.get().mScannedHbDeviceList.size());
        assertEquals(1, c.get().hbService.getConnectionState());
    }

    @Test
    public void autoConnectChoosesSingleStrongDeviceElseReportsCount() throws Exception {
        ServiceController<AutoConnectService> c = startAutoConnect();
        HbClientReceiver.startReceiverForJava(app);
        // One device at -48 yields state 1; with MAC at -30 added there are two candidates and
        // state 2 is reported.
        scanResult(MAC2, -48);
        autoConnect(c);
        assertTrue(UnityPlayer.messages.toString(), UnityPlayer.messages.contains("Game.setHbAutoConnectState(1)"));
        scanResult(MAC, -30);
        autoConnect(c);
        assertTrue(UnityPlayer.messages.toString(), UnityPlayer.messages.contains("Game.setHbAutoConnectState(2)"));
        HbClientReceiver.stopReceiverForJava(app);
    }

    @Test
    public void addDeviceAveragesRssiPerMac() throws Exception {
        ServiceController<AutoConnectService> c = startAutoConnect();
        // MAC's readings -40 and -61 sum to -101, which averages to -50 with scan count 2; MAC2's
        // reading of 0 is not counted, so MAC2 keeps a count of 1.
        broadcast(deviceInfo(MAC, -40));
        broadcast(deviceInfo(MAC, -61));
        broadcast(deviceInfo(MAC2, -50));
        broadcast(deviceInfo(MAC2, 0));
        // All four broadcasts became starts, replayed here in order.
        assertEquals(4, deliverStarts(c));
        assertEquals(2, c.get().mScannedHbDeviceList.size());
        assertEquals(-50, c.get().mScannedHbDeviceList.get(0).getDeviceRssi());
        assertEquals(2, c.get().mScannedHbDeviceList.get(0).getScanCount());
        assertEquals(1, c.get().mScannedHbDeviceList.get(1).getScanCount());
    }

    @Test
    public void startScanAndConnectRequests() throws Exception {
        ServiceController<AutoConnectService> c = startAutoConnect();
        // StartScan sets scan state 1; a later Connect to MAC brings scan state to 0 and
        // connection state to 1.
        c.withIntent(new Intent().putExtra("StartScan", true)).startCommand(0, 2);
        ShadowLooper.idleMainLooper();
        assertEquals(1, c.get().hbService.getScanState());
        c.withIntent(new Intent().putExtra("StartScan", false).putExtra("Connect", true)
                .putExtra("ConnectedMac", MAC)).startCommand(0, 3);
        ShadowLooper.idleMainLooper();
        assertEquals(0, c.get().hbService.getScanState());
        assertEquals(1, c.get().hbService.getConnectionState());
    }

    @Test
    public void screenOffSleepsAfterPsensorDelayAndScreenOnReconnects() throws Exception {
        // Delay property 2 means two seconds: at 1999 ms scan and connection are still up, and one
        // more millisecond sets both states to 0.
        setProps("persist.psensor.sleep.delay=2");
        ServiceController<AutoConnectService> c = startAutoConnect();
        BluetoothDevice device = controller(MAC);
        c.withIntent(new Intent().putExtra("StartScan", false).putExtra("Connect", true)
                .putExtra("ConnectedMac", MAC)).startCommand(0, 2);
        ShadowLooper.idleMainLooper();
        shadowOf(shadowOf(device).getBluetoothGatts().get(0)).notifyConnection(MAC);
        c.withIntent(new Intent().putExtra("StartScan", true)).startCommand(0, 3);
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper(1999, TimeUnit.MILLISECONDS);
        assertEquals(1, c.get().hbService.getScanState());
        assertEquals(2, c.get().hbService.getConnectionState());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        ShadowLooper.idleMainLooper();
        assertEquals(0, c.get().hbService.getScanState());
        assertEquals(0, c.get().hbService.getConnectionState());

        // Screen on after the sleep sets needReconnect and starts a scan again.
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(OnBootReceiver.needReconnect);
        assertEquals(1, c.get().hbService.getScanState());
    }

    @Test
    public void screenOnBeforeDefaultDelayCancelsSleep() throws Exception {
        ServiceController<AutoConnectService> c = startAutoConnect();
        c.withIntent(new Intent().putExtra("StartScan", true)).startCommand(0, 2);
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // With no property set, 299 seconds pass without a sleep; screen on at that point cancels
        // it, so ten more minutes leave the scan running and needReconnect false.
        ShadowLooper.idleMainLooper(299, TimeUnit.SECONDS);
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper(600, TimeUnit.SECONDS);
        assertEquals(1, c.get().hbService.getScanState());
        assertFalse(OnBootReceiver.needReconnect);
    }
}
