/*
 * Shared fixture for the hummingbird service tests. setUp clears the service's static fields, the
 * PvrManager registry, any running update and the property file, so no connection or flag carries
 * over from an earlier test. create() builds the service as Android would and points hb at its
 * binder. connect() plays a controller over the GATT shadow, and notify() feeds characteristic
 * changes straight into the service's GATT callback. create(), or connectFirstType(), must come
 * before connect() and notify(), since both use service and its adapter.
 */
package com.quasavex.picovrlib.hummingbird;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Looper;

import com.pvr.PvrManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Builds the controller service as Android would and plays the controller over the Bluetooth
 * shadows; the test classes of this package extend it.
 */
public abstract class HummingBirdServiceTestBase {
    /**
     * Address given to every simulated controller by connect().
     */
    static final String MAC = "A4:C1:38:00:00:01";
    /**
     * RX is the characteristic on which the tests deliver the controller's reports and replies. TX
     * is only created beside it.
     */
    static final UUID RX = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    static final UUID TX = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    Application app;
    ServiceController<HummingBirdControllerService> controller;
    HummingBirdControllerService service;
    HummingBirdAIDLService hb;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The service keeps its connection state in static fields. These are put back to their
        // starting values so one test's link leaves no trace in the next.
        HummingBirdControllerService.deviceType = 0;
        HummingBirdControllerService.CONNECT_STATUS = -1;
        HummingBirdControllerService.sDisconnectManually = false;
        HummingBirdControllerService.isBleConnected = false;
        HummingBirdControllerService.mCharIdentify = null;
        HummingBirdControllerService.mCharBlock = null;
        PvrManager.services.clear();
        // Stops any update that an earlier test left running.
        BleOTA.stopProgramming();
        new File(System.getenv("GETPROP_FILE")).delete();
        // The default adapter is enabled so that the service's Bluetooth calls find it on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        // controller stays null when a test never called create(), so there is nothing to destroy.
        if (controller != null) {
            controller.destroy();
        }
        new File(System.getenv("GETPROP_FILE")).delete();
    }

    void create() {
        controller = Robolectric.buildService(HummingBirdControllerService.class).create();
        service = controller.get();
        // asInterface on an in-process binder returns the stub itself, so calls through hb reach
        // the service directly on the calling thread.
        hb = HummingBirdAIDLService.Stub.asInterface(service.onBind(new Intent()));
    }

    /**
     * Runs only the main-looper tasks that are due now, without moving the clock. Delayed work
     * such as timeouts needs idleFor.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns every broadcast sent so far with this action, in the order sent. Broadcasts from
     * earlier in the same test are included.
     */
    List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid) {
        // The characteristic accepts writes and notifications and carries a client-config
        // descriptor, so the service's writes and notification settings on it can succeed.
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
        return c;
    }

    /**
     * Connects through the binder to a controller named name that offers the given services, whose
     * characteristics all take notification settings.
     */
    BluetoothGatt connect(String name, BluetoothGattService... services) throws Exception {
        BluetoothDevice device = service.mBluetoothAdapter.getRemoteDevice(MAC);
        shadowOf(device).setName(name);
        hb.connectHummingBird(MAC);
        idle();
        // connectHummingBird has just created the GATT object, so it is available here before the
        // link is reported.
        BluetoothGatt gatt = service.mBluetoothGatt;
        // Services and their notification permissions are registered before notifyConnection, so
        // they are already in place when the service discovers services after the connection is
        // reported.
        for (BluetoothGattService s : services) {
            shadowOf(gatt).addDiscoverableService(s);
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                shadowOf(gatt).allowCharacteristicNotification(c);
            }
        }
        shadowOf(gatt).notifyConnection(MAC);
        idle();
        return gatt;
    }

    /**
     * These three are set only by connectFirstType(). They stay null in tests that connect by
     * other means.
     */
    BluetoothGatt gatt;
    BluetoothGattCharacteristic identify;
    BluetoothGattCharacteristic block;

    /** Builds the service and connects a first-type controller with its update characteristics. */
    void connectFirstType() throws Exception {
        create();
        BluetoothGattService oad = oadService();
        identify = oad.getCharacteristic(GattInfo.UUID_IDENTFY);
        block = oad.getCharacteristic(GattInfo.UUID_BLOCK);
        // The ffe0 data service together with the OAD service gives the type-1 controller that the
        // update and queue tests need.
        gatt = connect("Pico Controller", dataService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")), oad);
    }

    /** The controller's data service; a type-1 controller also offers the OAD service. */
    static BluetoothGattService dataService(UUID uuid) {
        BluetoothGattService s = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(s, RX);
        characteristic(s, TX);
        return s;
    }

    static BluetoothGattService oadService() {
        BluetoothGattService s = new BluetoothGattService(GattInfo.UUID_OTA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(s, GattInfo.UUID_IDENTFY);
        characteristic(s, GattInfo.UUID_BLOCK);
        return s;
    }

    /**
     * Each int is cast to a byte, so 0xA8 becomes -88. The value is padded with zeros to at least
     * 20 bytes. For example, notify(gatt, rx, 0xA8, 4, 8, 7, 0) sends those five bytes followed by
     * 15 zeros.
     */
    static void notify(BluetoothGatt gatt, BluetoothGattCharacteristic c, int... bytes) {
        byte[] value = new byte[Math.max(20, bytes.length)];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        c.setValue(value);
        // The callback runs synchronously on the calling thread, so any state the service updates
        // directly is ready for the next assertion.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, value);
    }
}
