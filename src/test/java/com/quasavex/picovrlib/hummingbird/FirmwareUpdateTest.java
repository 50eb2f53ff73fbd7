package com.quasavex.picovrlib.hummingbird;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Job 6: the first controller type's update, asked for through the binder as a client app does.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest extends HummingBirdServiceTestBase {
    private static final String PROGRESS = HummingBirdControllerService.ACION_BLE_OTA_UPGRADE_PROGRES;
    private static final String SUCCESS = HummingBirdControllerService.ACION_BLE_OTA_SUCCESS;
    private static final String FAILED = HummingBirdControllerService.ACION_BLE_LARK2_OTA_FAILED;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A first-type controller connects through the binder; the service finds its update
     * characteristics on a thread of its own and turns on the block notifications.
     */
    @Before
    public void setUpController() throws Exception {
        connectFirstType();
        BluetoothGattDescriptor config = block.getDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG);
        await(() -> Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue()));
    }

    /** Broadcasts of the action so far; the update's own threads add to the list meanwhile. */
    private List<Intent> sent(String action) {
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        synchronized (all) {
            return broadcasts(action);
        }
    }

    /** Waits up to 10 s, in real sleeps (Robolectric's clock stands still), for the update's threads. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("condition not reached in 10 s", i < 1000);
            Thread.sleep(10);
        }
    }

    /**
     * An image of version code 3 (type 'b') whose length field counts `units` 4-byte units; the
     * data after the header are the byte offsets.
     */
    private String image(int units) throws Exception {
        byte[] image = new byte[units * 4];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) i;
        }
        byte[] header = {0, 0, 0, 0, 3, 0, (byte) units, (byte) (units >> 8), 'B', 'B', 'B', 'B', 0, 0, 0, 0};
        System.arraycopy(header, 0, image, 0, header.length);
        File file = folder.newFile();
        Files.write(file.toPath(), image);
        return file.getPath();
    }

    @Test
    public void updateSendsIndexedBlocksWithCrcAndFollowsBlockRequests() throws Exception {
        // the controller runs an image of version code 2, type 'a'
        notify(gatt, identify, 0x02, 0x00, 0x08, 0x00);
        hb.setBinPath(image(8), true);
        assertEquals(1L, hb.getFileVersion());
        assertEquals("b", hb.getFileImageType());

        assertTrue(hb.startUpgrade());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // the image header went to the identify characteristic
        assertArrayEquals(new byte[] {3, 0, 8, 0, 'B', 'B', 'B', 'B', 0, 0, 0, 0}, identify.getValue());
        await(() -> sent(SUCCESS).size() == 1);
        assertEquals(50, sent(PROGRESS).get(0).getIntExtra("progress", 0));
        assertEquals(100, sent(SUCCESS).get(0).getIntExtra("progress", 0));
        // last block: index 1, bytes 16..31 of the image, CRC-16 (0xA001, start 0xFFFF) low byte first
        byte[] last = {1, 0, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, (byte) 0x9b, 0x72};
        assertArrayEquals(last, shadowOf(gatt).getLatestWrittenBytes());

        // the device asks for block 1 again: the update goes back and sends the blocks again
        notify(gatt, block, 1, 0);
        notify(gatt, block, 1, 0);
        await(() -> sent(SUCCESS).size() == 2);
        // the device asks for block 2 of 2: done
        notify(gatt, block, 2, 0);
        assertFalse(service.mProgramming);
        assertTrue(sent(FAILED).isEmpty());
    }

    @Test
    public void updateIsRefusedForTheRunningTypeGoesBackOnRepeatedRequestsAndFailsWhenStopped() throws Exception {
        // the controller already runs an image of type 'b'
        notify(gatt, identify, 0x03, 0x00, 0x08, 0x00);
        hb.setBinPath(image(4096), true);
        assertTrue(hb.startUpgrade());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, sent(HummingBirdControllerService.ACION_BLE_OTA_VERSIONORTYPE).size());
        assertFalse(service.mProgramming);

        // type 'a' on the controller: 1024 blocks go out, one at least every 5 ms
        notify(gatt, identify, 0x02, 0x00, 0x08, 0x00);
        hb.setBinPath(image(4096), true);
        assertTrue(hb.startUpgrade());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        await(() -> !sent(PROGRESS).isEmpty());
        // the device asks four times for block 5: the update goes back there, progress 0% again
        for (int i = 0; i < 4; i++) {
            notify(gatt, block, 5, 0);
        }
        await(() -> sent(PROGRESS).stream().anyMatch(progress -> progress.getIntExtra("progress", -1) == 0));
        assertFalse("already running", hb.startUpgrade());
        assertTrue(hb.stopUpgrade());
        assertFalse(sent(FAILED).isEmpty());
        assertTrue(sent(SUCCESS).isEmpty());
    }
}
