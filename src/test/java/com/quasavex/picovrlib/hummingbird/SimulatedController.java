package com.quasavex.picovrlib.hummingbird;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The service built as Android builds it, and a first-type controller ("Pico Controller") on
 * Robolectric's Bluetooth shadows: a data service (fff1 reports, fff2 commands) and the update
 * service (identify, block). The shadow gatt answers writes to a writable characteristic of a
 * service at once with success; changes are delivered to the service's gatt callback.
 */
final class SimulatedController {
    static final String MAC = "A4:C1:38:12:34:56";

    final ServiceController<HummingBirdControllerService> controller;
    final HummingBirdControllerService service;
    final HummingBirdAIDLService binder;
    final BluetoothGattService data = new BluetoothGattService(
            UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    final BluetoothGattService ota = new BluetoothGattService(
            GattInfo.UUID_OTA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    final BluetoothGattCharacteristic rx = characteristic(data,
            UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    final BluetoothGattCharacteristic tx = characteristic(data,
            UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_WRITE);
    final BluetoothGattCharacteristic identify = characteristic(ota, GattInfo.UUID_IDENTFY,
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    final BluetoothGattCharacteristic block = characteristic(ota, GattInfo.UUID_BLOCK,
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    BluetoothGatt gatt;

    SimulatedController() {
        resetStatics();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        controller = Robolectric.buildService(HummingBirdControllerService.class).create();
        service = controller.get();
        binder = HummingBirdAIDLService$Stub.asInterface(service.onBind(new Intent()));
        shadowOf(service.mBluetoothAdapter).setEnabled(true);
    }

    /** A characteristic of the given service with the client configuration descriptor. */
    static BluetoothGattCharacteristic characteristic(BluetoothGattService owner, UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        if (owner != null) {
            owner.addCharacteristic(c);
        }
        return c;
    }

    /**
     * A client asks for the controller (binder, message 116), the controller accepts: the link's
     * request queue then runs, and the service has found the update characteristics.
     */
    void connect() throws Exception {
        BluetoothDevice device = service.mBluetoothAdapter.getRemoteDevice(MAC);
        shadowOf(device).setName("Pico Controller");
        binder.connectHummingBird(MAC);
        shadowOf(Looper.getMainLooper()).idle();
        gatt = service.mBluetoothGatt;
        shadowOf(gatt).addDiscoverableService(data);
        shadowOf(gatt).addDiscoverableService(ota);
        shadowOf(gatt).allowCharacteristicNotification(block);
        shadowOf(gatt).notifyConnection(MAC);
        await(() -> HummingBirdControllerService.mCharBlock != null);
        // the staggered first commands go out before the test goes on
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /** The controller notifies a new value of one of its characteristics. */
    void notify(BluetoothGattCharacteristic c, int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        c.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
    }

    void destroy() {
        controller.destroy();
        resetStatics();
    }

    static void resetStatics() {
        HummingBirdControllerService.QueueThread = false;
        HummingBirdControllerService.deviceType = 0;
        HummingBirdControllerService.CONNECT_STATUS = -1;
        HummingBirdControllerService.mCharIdentify = null;
        HummingBirdControllerService.mCharBlock = null;
        HummingBirdControllerService.sDisconnectManually = false;
        HummingBirdControllerService.stackVersion = null;
        HummingBirdControllerService.appVersion = null;
    }

    /** Broadcasts sent so far with this action. */
    static List<Intent> sent(String action) {
        List<Intent> all = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        List<Intent> found = new ArrayList<>();
        synchronized (all) {
            for (Intent intent : all) {
                if (action.equals(intent.getAction())) {
                    found.add(intent);
                }
            }
        }
        return found;
    }

    /** Waits up to 10 s for the service's own threads to reach a state. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // counted in real sleeps: Robolectric's clock stands still while the test waits
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 1000) {
                fail("condition not reached in 10 s");
            }
            Thread.sleep(10);
        }
    }
}
