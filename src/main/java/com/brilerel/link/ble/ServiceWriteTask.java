/*
 * Runnable that has the service write an empty command, the same action ClearWriteTask takes
 * through its callback.
 */
package com.brilerel.link.ble;

final class ServiceWriteTask implements Runnable {

	private BluetoothLeService service;

	ServiceWriteTask(final BluetoothLeService s) {
		this.service = s;
	}

	@Override
	public final void run() {
		service.writeCommand(new byte[] {});
	}

}
