package com.quasavex.picovrlib.hummingbird;

final class SensorPollTask implements Runnable {
	private HummingBirdControllerService service;
	
	SensorPollTask(HummingBirdControllerService service) {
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
