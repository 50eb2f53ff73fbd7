package com.quasavex.picovrlib.hummingbird;

final class EmptyPacketSendTask5 implements Runnable {
	private HummingBirdGattCallback owner;

	EmptyPacketSendTask5(HummingBirdGattCallback owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		this.owner.service.queueWrite(new byte[] {});
	}
}
