package com.quasavex.picovrlib.hummingbird;

final class EmptyPacketSendTask7 implements Runnable {
	private HummingBirdGattCallback owner;

	EmptyPacketSendTask7(HummingBirdGattCallback owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		this.owner.service.queueWrite(new byte[] {});
	}
}
