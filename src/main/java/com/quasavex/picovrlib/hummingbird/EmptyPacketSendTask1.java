package com.quasavex.picovrlib.hummingbird;

final class EmptyPacketSendTask1 implements Runnable {
	private HummingBirdGattCallback owner;
	
	EmptyPacketSendTask1(HummingBirdGattCallback owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		byte[] cmd = new byte[] {};
		this.owner.service.queueWrite(cmd);
	}
}
