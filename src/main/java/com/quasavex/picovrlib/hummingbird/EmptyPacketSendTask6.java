package com.quasavex.picovrlib.hummingbird;

final class EmptyPacketSendTask6 implements Runnable {
	private HummingBirdGattCallback owner;

	EmptyPacketSendTask6(HummingBirdGattCallback owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		this.owner.service.queueWrite(new byte[] {});
	}
}
