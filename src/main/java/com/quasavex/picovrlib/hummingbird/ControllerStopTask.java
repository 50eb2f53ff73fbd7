package com.quasavex.picovrlib.hummingbird;

final class ControllerStopTask implements Runnable {
	private HummingBirdControllerService service;
	
	ControllerStopTask(HummingBirdControllerService service) {
		this.service = service;
	}

	@Override
	public void run() {
		this.service.stopProgramming();
	}
}
