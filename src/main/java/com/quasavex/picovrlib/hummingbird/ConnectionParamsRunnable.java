package com.quasavex.picovrlib.hummingbird;

/**
 * Ends the pending connection-parameter request once the link has had time to apply it.
 */
final class ConnectionParamsRunnable implements Runnable {
    private HummingBirdControllerService service;

    ConnectionParamsRunnable(HummingBirdControllerService service) {
        this.service = service;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        this.service.mConnParamsPending = false;
    }
}
