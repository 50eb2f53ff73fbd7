package com.brilerel.link.ble;

final class ClearWriteTaskSecond implements Runnable {

	private LeServiceHolder holder;

	ClearWriteTaskSecond(final LeServiceHolder holder) {
		this.holder = holder;
	}

	@Override
	public final void run() {
		holder.service.writeCommand(new byte[] {});
	}

}
