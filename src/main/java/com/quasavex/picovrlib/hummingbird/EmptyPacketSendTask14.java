package com.quasavex.picovrlib.hummingbird;

final class EmptyPacketSendTask14 implements Runnable {
	private HummingBirdGattCallback owner;

	EmptyPacketSendTask14(HummingBirdGattCallback owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		this.owner.service.queueWrite(new byte[] {});
	}
}
