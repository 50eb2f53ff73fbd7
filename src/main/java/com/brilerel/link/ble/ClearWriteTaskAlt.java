package com.brilerel.link.ble;

final class ClearWriteTaskAlt implements Runnable {

	private LeServiceHolder holder;

	ClearWriteTaskAlt(final LeServiceHolder holder) {
		this.holder = holder;
	}

	@Override
	public final void run() {
		holder.service.writeCommand(new byte[] {});
	}

}
