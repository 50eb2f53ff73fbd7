package com.quasavex.picovrlib.hummingbird;

final class EmptyPacketSendTask3 implements Runnable {
	private HummingBirdGattCallback owner;

	EmptyPacketSendTask3(HummingBirdGattCallback owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		this.owner.service.queueWrite(new byte[] {});
	}
}
