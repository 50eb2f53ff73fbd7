package com.quasavex.picovrlib.hummingbird;

/**
 * Background loop that polls the controller roughly every 5 ms while pollingRunning stays true.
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
        while (this.service.pollingRunning) {
            try {
                Thread.sleep(5L);
            }
            catch (InterruptedException interruptedException) {
                interruptedException.printStackTrace();
            }
            // Runs at most one poll per pass, and skips it if polling stopped during the sleep.
            for (int i = 0; i <= 0 & this.service.pollingRunning; ++i) {
                // Polling happens under pollLock so it does not interleave with other holders of
                // the lock.
                this.service.pollLock.lock();
                HummingBirdControllerService.access$5300(this.service);
                this.service.pollLock.unlock();
            }
            // The second action runs only when tickCount is a multiple of 100, for example at
            // ticks 0, 100 and 200.
            if (!(this.service.pollState.tickCount % 100L < 1L)) continue;
            HummingBirdControllerService.access$5400(this.service);
        }
    }
}
