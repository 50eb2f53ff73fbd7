package com.quasavex.picovrlib.hummingbird;

final class EmptyPacketSendTask11 implements Runnable {
	private HummingBirdGattCallback owner;

	EmptyPacketSendTask11(HummingBirdGattCallback owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		this.owner.service.queueWrite(new byte[] {});
	}
}
