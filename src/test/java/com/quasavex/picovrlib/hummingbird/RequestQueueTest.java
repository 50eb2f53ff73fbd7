package com.quasavex.picovrlib.hummingbird;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import org.junit.After;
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
public class RequestQueueTest {
    private SimulatedController controller;

    @Before
    public void setUp() throws Exception {
        controller = new SimulatedController();
        controller.connect();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    @Test
    public void queuedWriteAndNotifySettingEndWithZeroWhenTheCallbackReports() {
        HummingBirdControllerService service = controller.service;

        assertEquals(0, service.writeCharacteristic(controller.identify, (byte) 0x5a));
        assertArrayEquals(new byte[] {0x5a}, shadowOf(controller.gatt).getLatestWrittenBytes());

        assertEquals(0, service.setCharacteristicNotification(controller.block, true));
        BluetoothGattDescriptor config = controller.block.getDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());
    }

    @Test
    public void requestsWithoutCallbackTimeOutAndFreeTheQueue() {
        HummingBirdControllerService service = controller.service;
        // characteristics outside any service of the link: the stack takes no write, so no callback
        BluetoothGattCharacteristic lost = SimulatedController.characteristic(null,
                UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_WRITE);
        BluetoothGattCharacteristic silent = SimulatedController.characteristic(null,
                UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        shadowOf(controller.gatt).allowCharacteristicNotification(silent);

        assertEquals(-3, service.writeCharacteristic(lost, (byte) 1));
        assertEquals(-3, service.setCharacteristicNotification(silent, true));
        // the next request is served as usual
        assertEquals(0, service.writeCharacteristic(controller.identify, (byte) 2));
    }
}
