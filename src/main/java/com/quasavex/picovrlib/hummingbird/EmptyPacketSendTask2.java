package com.quasavex.picovrlib.hummingbird;

final class EmptyPacketSendTask2 implements Runnable {
	private HummingBirdGattCallback owner;

	EmptyPacketSendTask2(HummingBirdGattCallback owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		this.owner.service.queueWrite(new byte[] {});
	}
}
