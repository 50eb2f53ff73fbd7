package com.quasavex.picovrlib.hummingbird;

final class EmptyPacketSendTask9 implements Runnable {
	private HummingBirdGattCallback owner;

	EmptyPacketSendTask9(HummingBirdGattCallback owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		this.owner.service.queueWrite(new byte[] {});
	}
}
