/*
 * A Runnable that, when run, queues a zero-length byte array as a write through the owner
 * callback's service.
 */
package com.quasavex.picovrlib.hummingbird;

final class EmptyPacketSendTask implements Runnable {
	private HummingBirdGattCallback owner;
	
	EmptyPacketSendTask(HummingBirdGattCallback owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		this.owner.service.queueWrite(new byte[] {});
	}
}
