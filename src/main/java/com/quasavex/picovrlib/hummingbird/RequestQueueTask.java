/*
 * While the static QueueThread flag is true, calls executeQueue and then sleeps 500 ms; a failed
 * sleep is printed and the loop goes on.
 */
package com.quasavex.picovrlib.hummingbird;

final class RequestQueueTask implements Runnable {
	private HummingBirdControllerService service;
	
	RequestQueueTask(HummingBirdControllerService service) {
		this.service = service;
	}

	@Override
	public void run() {
		while (HummingBirdControllerService.QueueThread) {
			this.service.executeQueue();
			try {
				Thread.sleep(500);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
