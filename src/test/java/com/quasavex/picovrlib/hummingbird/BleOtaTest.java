/*
 * Robolectric tests of the BLE over-the-air update run by BleOTA through the
 * HummingBirdControllerService instance hb on a connected "Finch Controller" that offers a data
 * service and an OAD service. startUpgrade reads the file set by setBinPath and writes part of its
 * header, then waits for the device's reply on the identify characteristic. After the reply,
 * 16-byte blocks, each prefixed with a two-byte index, are written while the static
 * BleOTA.mProgramming flag is true, so the tests poll that flag. Progress, success and failure are
 * observed as broadcasts, with failures carrying a numeric erroCode extra.
 */
package com.quasavex.picovrlib.hummingbird;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleOtaTest extends HummingBirdServiceTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by connectFinch and read by the helpers and assertions below.
     */
    BluetoothGattService oad;
    BluetoothGatt gatt;

    /** A second-type controller with its data and OAD services, connected. */
    void connectFinch() throws Exception {
        create();
        oad = oadService();
        gatt = connect("Finch Controller", dataService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")), oad);
    }

    /** A 64-byte image whose header gives its length in 4-byte units (16: four blocks). */
    File image(int length) throws Exception {
        byte[] data = new byte[64];
        for (int i = 0; i < data.length; i++) {
            // Bytes 1 to 64 are all distinct, so a written slice can be matched to its position in
            // the file.
            data[i] = (byte) (i + 1);
        }
        // Bytes 6 and 7 hold the length low byte first: 16 gives 16 * 4 = 64 bytes; 17 gives 68,
        // more than the 64-byte file, and 0 gives nothing, and both fail with code 8.
        data[6] = (byte) length;
        data[7] = 0;
        File file = folder.newFile();
        Files.write(file.toPath(), data);
        return file;
    }

    void deviceReplies(int... version) {
        // Sends the given values as a notification on the identify characteristic, which is how
        // the device answers the header.
        notify(gatt, oad.getCharacteristic(GattInfo.UUID_IDENTFY), version);
    }

    static void waitWhileProgramming() throws InterruptedException {
        // Blocks are written on another thread, so this polls for up to 500 * 10 ms before
        // asserting the update finished.
        for (int i = 0; i < 500 && BleOTA.mProgramming; i++) {
            Thread.sleep(10);
        }
        assertFalse("update ended", BleOTA.mProgramming);
    }

    List<Integer> progress() {
        List<Integer> values = new ArrayList<>();
        for (Intent intent : broadcasts(HummingBirdControllerService.ACION_BLE_OTA_UPGRADE_PROGRES)) {
            // -1 marks a broadcast without a progress extra.
            values.add(intent.getIntExtra("progress", -1));
        }
        return values;
    }

    List<Integer> errorCodes() {
        List<Integer> codes = new ArrayList<>();
        for (Intent intent : broadcasts(HummingBirdControllerService.ACION_BLE_LARK2_OTA_FAILED)) {
            codes.add(intent.getIntExtra("erroCode", -1));
        }
        return codes;
    }

    // Job 7
    @Test
    public void updateSendsHeaderThenIndexedBlocksWithProgressAndSuccess() throws Exception {
        connectFinch();
        File file = image(16);
        byte[] data = Files.readAllBytes(file.toPath());
        hb.setBinPath(file.getPath(), true);
        assertTrue(hb.startUpgrade());
        // The first write is the header slice from byte 4 up to byte 16, twelve bytes.
        assertArrayEquals(Arrays.copyOfRange(data, 4, 16), shadowOf(gatt).getLatestWrittenBytes());
        assertFalse("waits for the device", BleOTA.mProgramming);

        deviceReplies(0x03, 0x00);
        waitWhileProgramming();
        byte[] last = shadowOf(gatt).getLatestWrittenBytes();
        // 18 bytes: index 3 as two little-endian bytes, then the last 16 file bytes, 48 to 64.
        assertEquals(18, last.length);
        assertEquals(3, last[0]);
        assertEquals(0, last[1]);
        assertArrayEquals(Arrays.copyOfRange(data, 48, 64), Arrays.copyOfRange(last, 2, 18));
        // Progress follows blocks 0 to 2 as 25, 50 and 75; the fourth block ends with the success
        // broadcast at 100 instead of a 75-style progress step.
        assertEquals(Arrays.asList(25, 50, 75), progress());
        List<Intent> success = broadcasts(HummingBirdControllerService.ACION_BLE_OTA_SUCCESS);
        assertEquals(1, success.size());
        assertEquals(100, success.get(0).getIntExtra("progress", 0));
        assertTrue(errorCodes().isEmpty());
    }

    @Test
    public void blockRequestedThreeTimesIsSentAgainFromThere() throws Exception {
        connectFinch();
        hb.setBinPath(image(16).getPath(), true);
        assertTrue(hb.startUpgrade());
        shadowOf(gatt).setWriteCharacteristicResult(1); // the stack refuses blocks: block 0 waits
        deviceReplies(0x03, 0x00);
        assertTrue(BleOTA.mProgramming);
        BluetoothGattCharacteristic block = oad.getCharacteristic(GattInfo.UUID_BLOCK);
        // Each notification asks for block index 2 (bytes 2, 0); after the third request the
        // writes resume from block 2.
        notify(gatt, block, 2, 0);
        notify(gatt, block, 2, 0);
        notify(gatt, block, 2, 0);
        shadowOf(gatt).setWriteCharacteristicResult(0);
        waitWhileProgramming();
        // Only block 2 reports progress (3 of 4 blocks, 75) before the success broadcast.
        assertEquals(Arrays.asList(75), progress());
        assertEquals(1, broadcasts(HummingBirdControllerService.ACION_BLE_OTA_SUCCESS).size());
    }

    @Test
    public void stopUpgradeStopsItAndADisconnectReportsCodeThree() throws Exception {
        connectFinch();
        hb.setBinPath(image(16).getPath(), true);
        assertTrue(hb.startUpgrade());
        shadowOf(gatt).setWriteCharacteristicResult(1);
        deviceReplies(0x03, 0x00);
        assertTrue(BleOTA.mProgramming);
        // stopUpgrade clears the flag at once, and a later startUpgrade begins again.
        assertTrue(hb.stopUpgrade());
        assertFalse(BleOTA.mProgramming);

        shadowOf(gatt).setWriteCharacteristicResult(0);
        assertTrue(hb.startUpgrade());
        shadowOf(gatt).setWriteCharacteristicResult(1);
        deviceReplies(0x03, 0x00);
        assertTrue(BleOTA.mProgramming);
        shadowOf(gatt).notifyDisconnection(MAC);
        idle();
        assertFalse(BleOTA.mProgramming);
        // A disconnect during programming ends it with error code 3 and no progress broadcasts.
        assertEquals(Arrays.asList(3), errorCodes());
        assertTrue(progress().isEmpty());
    }

    @Test
    public void missingFileNonImageAndEmptyDeviceReplyFailWithTheirCodes() throws Exception {
        connectFinch();
        hb.setBinPath(new File(folder.getRoot(), "missing.bin").getPath(), true);
        hb.startUpgrade();
        hb.setBinPath(image(0).getPath(), true);
        hb.startUpgrade();
        hb.setBinPath(image(17).getPath(), true);
        hb.startUpgrade();
        hb.setBinPath(image(16).getPath(), true);
        hb.startUpgrade();
        BluetoothGattCharacteristic identify = oad.getCharacteristic(GattInfo.UUID_IDENTFY);
        identify.setValue(new byte[0]);
        // An empty identify value is delivered straight to the GATT callback and fails with code
        // 6.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, identify, new byte[0]);
        assertFalse(BleOTA.mProgramming);
        // Missing file gives 7, lengths 0 and 17 give 8 each, and the empty device reply gives 6.
        assertEquals(Arrays.asList(7, 8, 8, 6), errorCodes());
    }
}
