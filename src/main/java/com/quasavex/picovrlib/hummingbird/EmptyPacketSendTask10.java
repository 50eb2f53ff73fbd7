package com.quasavex.picovrlib.hummingbird;

final class EmptyPacketSendTask10 implements Runnable {
	private HummingBirdGattCallback owner;

	EmptyPacketSendTask10(HummingBirdGattCallback owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		this.owner.service.queueWrite(new byte[] {});
	}
}
