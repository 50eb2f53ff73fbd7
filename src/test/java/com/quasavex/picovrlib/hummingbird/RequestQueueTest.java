package com.quasavex.picovrlib.hummingbird;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

/**
 * Job 8: blocking GATT requests go through the queue that the link's thread pumps once a
 * first-type controller is connected.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestQueueTest extends HummingBirdServiceTestBase {

    @Before
    public void setUpController() throws Exception {
        connectFirstType();
    }

    @Test
    public void queuedWriteAndNotifySettingEndWithZeroWhenTheCallbackReports() {
        assertEquals(0, service.writeCharacteristic(identify, (byte) 0x5a));
        assertArrayEquals(new byte[] {0x5a}, shadowOf(gatt).getLatestWrittenBytes());

        assertEquals(0, service.setCharacteristicNotification(block, true));
        BluetoothGattDescriptor config = block.getDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());
    }

    @Test
    public void requestsWithoutCallbackTimeOutAndFreeTheQueue() {
        // characteristics outside the link's services: the stack takes no write, so no callback comes
        BluetoothGattCharacteristic lost = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic silent = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        silent.addDescriptor(new BluetoothGattDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        shadowOf(gatt).allowCharacteristicNotification(silent);

        assertEquals(-3, service.writeCharacteristic(lost, (byte) 1));
        assertEquals(-3, service.setCharacteristicNotification(silent, true));
        // the next request is served as usual
        assertEquals(0, service.writeCharacteristic(identify, (byte) 2));
    }

    @Test
    public void refusedRequestEndsInTimeoutForItsCaller() throws Exception {
        // no notification is allowed on it: the stack refuses the setting at once
        BluetoothGattCharacteristic refused = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        refused.addDescriptor(new BluetoothGattDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        int[] result = {1};
        Thread caller = new Thread(() -> result[0] = service.setCharacteristicNotification(refused, true));
        caller.setDaemon(true);
        caller.start();
        // ticks of the queue's pump, for 10 s at most: each one waits 10 ms while a request is current
        for (long end = System.currentTimeMillis() + 10000; caller.isAlive() && System.currentTimeMillis() < end; ) {
            service.executeQueue();
        }
        assertEquals(-3, result[0]);
    }
}
