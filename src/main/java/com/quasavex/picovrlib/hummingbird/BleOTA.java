package com.quasavex.picovrlib.hummingbird;

import android.content.Intent;
import android.util.Log;

import com.quasavex.picovrlib.hummingbirdclient.BleOTAInterface;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Firmware update of the second controller type, all static. startOTA reads the image named by
 * setFilePath and writes its header (version, length, signature and reserved bytes, 12 bytes from
 * offset 4) to the identify characteristic. The device's reply there, its own version
 * (getDeviceVersion), starts BleOtaWorkerRunnable, which sends the image through programBlock as
 * 18-byte blocks: the block index, low byte first, and 16 image bytes. A write the stack took
 * (setBlockIndex(1)) moves on to the next block, a failed one (2) sends the same block again, and
 * the device asking for one block three times in a row on the block characteristic
 * (getOTANotifyData) moves the index back to it. Progress and success go out as the broadcasts
 * HbClientReceiver listens to; a failure goes out as ACION_BLE_LARK2_OTA_FAILED with the
 * BleOTAInterface code under erroCode.
 */
final class BleOTA {
    private static HummingBirdControllerService service;
    private static String filePath;
    private static byte[] fileBuffer;
    private static int blockCount;
    private static int blockIndex;
    private static int lastProgress;
    private static int lastBlockReq = -1;
    private static int blockRepeatCount;
    // Set while the identify write waits for the device's version
    private static boolean waitDeviceVersion = false;

    static volatile boolean mProgramming = false;
    static volatile boolean canSend = false;
    static final Lock programLock = new ReentrantLock();
    static volatile long sendInterval = 20;
    static long minSendInterval = 5;

    static void setService(HummingBirdControllerService hbService) {
        service = hbService;
    }

    static void setFilePath(String path) {
        filePath = path;
    }

    /**
     * Reads the image and sends its header to the identify characteristic. A missing or unreadable
     * file, or one shorter than the 16-byte header, has no version (7); a header whose length, in
     * 4-byte units, is 0 or runs past the file is not an image (8).
     */
    static void startOTA() {
        fileBuffer = null;
        if (filePath != null) {
            File file = new File(filePath);
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                fileBuffer = new byte[(int) file.length()];
                in.readFully(fileBuffer);
            } catch (IOException e) {
                Log.e("BleOTA", "read file failed " + filePath);
                fileBuffer = null;
            }
        }
        if (fileBuffer == null || fileBuffer.length < 16) {
            broadcastOTAErrocode(BleOTAInterface.ERRO_OTA_FILE_VERSION_NULL);
            return;
        }
        int length = Conversion.buildUint16(fileBuffer[7], fileBuffer[6]);
        if (length == 0 || length * 4 > fileBuffer.length) {
            broadcastOTAErrocode(BleOTAInterface.ERRO_OTA_FILE_NOT_TYPE);
            return;
        }
        blockCount = length / 4;
        blockIndex = 0;
        lastProgress = 0;
        lastBlockReq = -1;
        blockRepeatCount = 0;
        byte[] ident = new byte[12];
        System.arraycopy(fileBuffer, 4, ident, 0, 12);
        waitDeviceVersion = true;
        if (!service.writeOTAIdentfy(ident)) {
            waitDeviceVersion = false;
            broadcastOTAErrocode(BleOTAInterface.ERRO_OTA_WIRTE_IDENTFY);
        }
    }

    /**
     * The device's reply on the identify characteristic: its version, low byte first. After an
     * identify write it starts the block transfer; an empty reply means the device has no version
     * (6).
     */
    static void getDeviceVersion(byte[] value) {
        if (!waitDeviceVersion || mProgramming) {
            return;
        }
        waitDeviceVersion = false;
        if (value == null || value.length < 2) {
            broadcastOTAErrocode(BleOTAInterface.ERRO_OTA_DEVICE_VERSION_NULL);
            return;
        }
        Log.i("BleOTA", "device version " + Conversion.buildUint16(value[1], value[0]) + ", blocks " + blockCount);
        sendInterval = 20;
        canSend = true;
        mProgramming = true;
        new Thread(new BleOtaWorkerRunnable()).start();
    }

    /**
     * Sends the block at blockIndex; sending waits until the write's result arrives through
     * setBlockIndex, and a write the stack refuses at once is tried again. A worker left from a
     * stopped update finds canSend cleared, so one block at a time stays in flight.
     */
    static void programBlock() {
        if (!mProgramming || !canSend || blockIndex >= blockCount) {
            return;
        }
        byte[] block = new byte[18];
        block[0] = Conversion.loUint16(blockIndex);
        block[1] = Conversion.hiUint16(blockIndex);
        System.arraycopy(fileBuffer, blockIndex * 16, block, 2, 16);
        canSend = false;
        if (!service.writeOTABlock(block)) {
            Log.e("BleOTA", "writeOTABlock failed " + blockIndex);
            canSend = true;
        }
    }

    /**
     * Result of a block write: 1 when it went out, so the next block follows and progress is
     * broadcast (success after the last block), 2 when it failed, so the same block goes again.
     */
    static void setBlockIndex(int result) {
        programLock.lock();
        if (mProgramming) {
            if (result == 1) {
                blockIndex++;
                int progress = blockIndex * 100 / blockCount;
                if (blockIndex >= blockCount) {
                    mProgramming = false;
                    canSend = false;
                    Intent intent = new Intent(HummingBirdControllerService.ACION_BLE_OTA_SUCCESS);
                    intent.putExtra("progress", 100);
                    service.sendBroadcast(intent);
                } else {
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        Intent intent = new Intent(HummingBirdControllerService.ACION_BLE_OTA_UPGRADE_PROGRES);
                        intent.putExtra("progress", progress);
                        service.sendBroadcast(intent);
                    }
                    canSend = true;
                }
            } else {
                canSend = true;
            }
        }
        programLock.unlock();
    }

    /**
     * The device's block request on the block characteristic, index low byte first: asked for
     * three times in a row, that block is sent again and the transfer goes on from it.
     */
    static void getOTANotifyData(byte[] value) {
        if (!mProgramming || value == null || value.length < 2) {
            return;
        }
        int blockReq = Conversion.buildUint16(value[1], value[0]);
        programLock.lock();
        if (blockReq == lastBlockReq) {
            blockRepeatCount++;
            if (blockRepeatCount >= 3 && blockReq < blockCount) {
                Log.i("BleOTA", "resend from block " + blockReq);
                blockIndex = blockReq;
                blockRepeatCount = 0;
                canSend = true;
            }
        } else {
            lastBlockReq = blockReq;
            blockRepeatCount = 1;
        }
        programLock.unlock();
    }

    /**
     * Ends the transfer and any wait for the device's version; the worker stops on its next pass.
     */
    static void stopProgramming() {
        mProgramming = false;
        canSend = false;
        waitDeviceVersion = false;
    }

    static void broadcastOTAErrocode(int code) {
        Log.e("BleOTA", "ota failed, erroCode " + code);
        Intent intent = new Intent(HummingBirdControllerService.ACION_BLE_LARK2_OTA_FAILED);
        intent.putExtra("erroCode", code);
        service.sendBroadcast(intent);
    }
}
