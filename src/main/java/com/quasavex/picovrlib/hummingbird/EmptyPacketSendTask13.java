package com.quasavex.picovrlib.hummingbird;

final class EmptyPacketSendTask13 implements Runnable {
	private HummingBirdGattCallback owner;

	EmptyPacketSendTask13(HummingBirdGattCallback owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		this.owner.service.queueWrite(new byte[] {});
	}
}
