package com.brilerel.link.ble;

final class ClearWriteTask implements Runnable {

	private LeServiceHolder holder;

	ClearWriteTask(final LeServiceHolder holder) {
		this.holder = holder;
	}

	@Override
	public final void run() {
		BluetoothLeService.access$800(holder.service, new byte[] {});
	}

}
