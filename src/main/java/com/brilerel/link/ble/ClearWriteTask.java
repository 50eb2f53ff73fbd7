package com.brilerel.link.ble;

final class ClearWriteTask implements Runnable {

	private LeServiceHolder holder;

	ClearWriteTask(final LeServiceHolder holder) {
		this.holder = holder;
	}

	@Override
	public final void run() {
		holder.service.writeCommand(new byte[] {});
	}

}
