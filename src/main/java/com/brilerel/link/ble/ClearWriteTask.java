/*
 * Runnable that writes an empty command to the service reached through a GATT callback object.
 */
package com.brilerel.link.ble;

final class ClearWriteTask implements Runnable {

	private LeGattCallback callback;

	ClearWriteTask(final LeGattCallback callback) {
		this.callback = callback;
	}

	@Override
	public final void run() {
		callback.service.writeCommand(new byte[] {});
	}

}
