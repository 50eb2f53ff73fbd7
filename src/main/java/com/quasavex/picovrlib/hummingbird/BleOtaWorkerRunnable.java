/*
 * Runs the BLE OTA send loop: while BleOTA.mProgramming holds, it waits 10 ms, then sends up to
 * four blocks in a burst as long as canSend stays true, each under programLock.
 */
package com.quasavex.picovrlib.hummingbird;

final class BleOtaWorkerRunnable
implements Runnable {
    @Override
    public final void run() {
        while (BleOTA.mProgramming) {
            try {
                Thread.sleep(10L);
            }
            catch (InterruptedException interruptedException) {
                interruptedException.printStackTrace();
            }
            int n = 0;
            while (n < 4 & BleOTA.mProgramming && BleOTA.canSend) {
                BleOTA.programLock.lock();
                BleOTA.programBlock();
                BleOTA.programLock.unlock();
                ++n;
                // shorten the delay between sends down to the minimum
                if (BleOTA.sendInterval > BleOTA.minSendInterval) {
                    --BleOTA.sendInterval;
                }
                try {
                    // Sleeps for the interval just lowered, so with sendInterval 8 and
                    // minSendInterval 5 the four sends of a burst wait 7, 6, 5 and 5 ms.
                    Thread.sleep(BleOTA.sendInterval);
                    continue;
                }
                catch (InterruptedException interruptedException) {
                    interruptedException.printStackTrace();
                }
            }
        }
    }
}
