/*
 * Runnable that, when run, calls stopProgramming on the controller service given at construction.
 */
package com.quasavex.picovrlib.hummingbird;

final class StopProgrammingTask implements Runnable {
	private HummingBirdControllerService service;
	
	StopProgrammingTask(HummingBirdControllerService service) {
		this.service = service;
	}

	@Override
	public void run() {
		this.service.stopProgramming();
	}
}
