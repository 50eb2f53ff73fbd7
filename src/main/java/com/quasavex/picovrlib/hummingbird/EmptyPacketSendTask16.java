package com.quasavex.picovrlib.hummingbird;

final class EmptyPacketSendTask16 implements Runnable {
	private HummingBirdGattCallback owner;

	EmptyPacketSendTask16(HummingBirdGattCallback owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		this.owner.service.queueWrite(new byte[] {});
	}
}
