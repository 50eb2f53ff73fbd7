package com.quasavex.picovrlib.hummingbird;

final class EmptyPacketSendTask8 implements Runnable {
	private HummingBirdGattCallback owner;

	EmptyPacketSendTask8(HummingBirdGattCallback owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		this.owner.service.queueWrite(new byte[] {});
	}
}
