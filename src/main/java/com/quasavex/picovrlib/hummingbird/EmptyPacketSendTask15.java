package com.quasavex.picovrlib.hummingbird;

final class EmptyPacketSendTask15 implements Runnable {
	private HummingBirdGattCallback owner;

	EmptyPacketSendTask15(HummingBirdGattCallback owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		this.owner.service.queueWrite(new byte[] {});
	}
}
