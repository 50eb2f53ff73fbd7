package com.quasavex.picovrlib.hummingbird;

final class EmptyPacketSendTask4 implements Runnable {
	private HummingBirdGattCallback owner;

	EmptyPacketSendTask4(HummingBirdGattCallback owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		this.owner.service.queueWrite(new byte[] {});
	}
}
