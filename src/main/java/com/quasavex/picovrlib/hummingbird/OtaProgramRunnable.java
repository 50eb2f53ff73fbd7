package com.quasavex.picovrlib.hummingbird;

/**
 * OTA send loop of the first controller type: roughly every 5 ms while mProgramming stays true,
 * it sends the next block.
 */
final class OtaProgramRunnable
implements Runnable {
    private HummingBirdControllerService service;

    OtaProgramRunnable(HummingBirdControllerService hummingBirdControllerService) {
        this.service = hummingBirdControllerService;
    }

    @Override
    public final void run() {
        while (this.service.mProgramming) {
            try {
                Thread.sleep(5L);
            }
            catch (InterruptedException interruptedException) {
                interruptedException.printStackTrace();
            }
            // Sends at most one block per pass, and skips it if programming stopped during the sleep.
            for (int i = 0; i <= 0 & this.service.mProgramming; ++i) {
                // Sending happens under mProgramLock so it does not interleave with other holders of
                // the lock.
                this.service.mProgramLock.lock();
                this.service.programBlock();
                this.service.mProgramLock.unlock();
            }
            // The progress text is updated only when blockIndex is a multiple of 100, for example at
            // blocks 0, 100 and 200.
            if (!(this.service.mOtaProgress.blockIndex % 100L < 1L)) continue;
            this.service.updateProgressText();
        }
    }
}
