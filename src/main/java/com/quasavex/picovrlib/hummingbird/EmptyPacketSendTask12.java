package com.quasavex.picovrlib.hummingbird;

final class EmptyPacketSendTask12 implements Runnable {
	private HummingBirdGattCallback owner;

	EmptyPacketSendTask12(HummingBirdGattCallback owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		byte[] cmd = new byte[] {};
		this.owner.service.queueWrite(cmd);
	}
}
