package com.quasavex.picovrlib.hummingbird;

/**
 * Background loop that polls the controller roughly every 5 ms while mProgramming stays true.
 */
final class HummingBirdPollingRunnable
implements Runnable {
    private HummingBirdControllerService service;

    private HummingBirdPollingRunnable(HummingBirdControllerService hummingBirdControllerService) {
        this.service = hummingBirdControllerService;
    }

    HummingBirdPollingRunnable(HummingBirdControllerService hummingBirdControllerService, byte ignored) {
        this(hummingBirdControllerService);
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
            // Runs at most one poll per pass, and skips it if polling stopped during the sleep.
            for (int i = 0; i <= 0 & this.service.mProgramming; ++i) {
                // Polling happens under mProgramLock so it does not interleave with other holders of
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
