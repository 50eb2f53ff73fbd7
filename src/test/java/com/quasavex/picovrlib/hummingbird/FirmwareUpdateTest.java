package com.quasavex.picovrlib.hummingbird;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Job 6: the first controller type's update, asked for through the binder as a client app does.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    private static final String PROGRESS = HummingBirdControllerService.ACION_BLE_OTA_UPGRADE_PROGRES;
    private static final String SUCCESS = HummingBirdControllerService.ACION_BLE_OTA_SUCCESS;
    private static final String FAILED = HummingBirdControllerService.ACION_BLE_LARK2_OTA_FAILED;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private SimulatedController controller;

    @Before
    public void setUp() throws Exception {
        controller = new SimulatedController();
    }

    @After
    public void tearDown() {
        controller.destroy();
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

    /** The controller reports the image it runs: version code 2, type 'a'. */
    private void connectControllerRunningTypeA() throws Exception {
        controller.connect();
        controller.notify(controller.identify, 0x02, 0x00, 0x08, 0x00);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void updateSendsIndexedBlocksWithCrcAndFollowsBlockRequests() throws Exception {
        connectControllerRunningTypeA();
        HummingBirdAIDLService binder = controller.binder;
        binder.setBinPath(image(8), true);
        assertEquals(1L, binder.getFileVersion());
        assertEquals("b", binder.getFileImageType());

        assertTrue(binder.startUpgrade());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // the image header went to the identify characteristic
        assertArrayEquals(new byte[] {3, 0, 8, 0, 'B', 'B', 'B', 'B', 0, 0, 0, 0}, controller.identify.getValue());
        SimulatedController.await(() -> SimulatedController.sent(SUCCESS).size() == 1);
        assertEquals(50, SimulatedController.sent(PROGRESS).get(0).getIntExtra("progress", 0));
        assertEquals(100, SimulatedController.sent(SUCCESS).get(0).getIntExtra("progress", 0));
        // last block: index 1, bytes 16..31 of the image, CRC-16 (0xA001, start 0xFFFF) low byte first
        byte[] last = {1, 0, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, (byte) 0x9b, 0x72};
        assertArrayEquals(last, shadowOf(controller.gatt).getLatestWrittenBytes());

        // the device asks for block 1 again: the update goes back and sends the blocks again
        controller.notify(controller.block, 1, 0);
        controller.notify(controller.block, 1, 0);
        SimulatedController.await(() -> SimulatedController.sent(SUCCESS).size() == 2);
        // the device asks for block 2 of 2: done
        controller.notify(controller.block, 2, 0);
        assertFalse(controller.service.mProgramming);
        assertTrue(SimulatedController.sent(FAILED).isEmpty());
    }

    @Test
    public void updateIsRefusedForTheRunningImageTypeAndFailsWhenStoppedPartWay() throws Exception {
        HummingBirdAIDLService binder = controller.binder;
        assertFalse("no controller", binder.startUpgrade());

        controller.connect();
        // the controller already runs an image of type 'b'
        controller.notify(controller.identify, 0x03, 0x00, 0x08, 0x00);
        binder.setBinPath(image(4096), true);
        assertTrue(binder.startUpgrade());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, SimulatedController.sent(HummingBirdControllerService.ACION_BLE_OTA_VERSIONORTYPE).size());
        assertFalse(controller.service.mProgramming);

        // type 'a' on the controller: 1024 blocks go out, one at least every 5 ms
        controller.notify(controller.identify, 0x02, 0x00, 0x08, 0x00);
        binder.setBinPath(image(4096), true);
        assertTrue(binder.startUpgrade());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        SimulatedController.await(() -> !SimulatedController.sent(PROGRESS).isEmpty());
        assertFalse("already running", binder.startUpgrade());
        assertTrue(binder.stopUpgrade());
        assertFalse(SimulatedController.sent(FAILED).isEmpty());
        assertTrue(SimulatedController.sent(SUCCESS).isEmpty());
    }
}
