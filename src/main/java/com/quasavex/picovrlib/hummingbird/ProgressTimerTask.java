package com.quasavex.picovrlib.hummingbird;

import java.util.TimerTask;

/**
 * Runs every second of an update (startProgramming schedules it at a 1000 ms period) and adds that
 * period to the elapsed time.
 */
final class ProgressTimerTask extends TimerTask {
    private HummingBirdControllerService service;

    ProgressTimerTask(HummingBirdControllerService service) {
        this.service = service;
    }

    @Override
    public void run() {
        this.service.mOtaProgress.elapsedMs += 1000;
    }
}
