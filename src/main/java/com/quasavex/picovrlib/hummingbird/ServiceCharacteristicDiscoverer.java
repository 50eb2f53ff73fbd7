/*
 * Walks the GATT services stored in mServiceList and records on the controller service which
 * service and characteristics are used for control and for OAD updates. A service recognised by
 * TIOADProfile supplies the identify and block characteristics, stored in static fields, only when
 * it has exactly two characteristics. The block characteristic then gets notifications and
 * no-response writes. mCharConnReq is taken from index 1 of controlCharacteristics by whichever
 * branch runs once both the control list and OAD support are known, so the two services can appear
 * in either order.
 */
package com.quasavex.picovrlib.hummingbird;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

final class ServiceCharacteristicDiscoverer implements Runnable {
	private HummingBirdGattCallback owner;

	ServiceCharacteristicDiscoverer(HummingBirdGattCallback owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		for (int j = 0; j < this.owner.service.mServiceList.size(); j++) {
			BluetoothGattService service = (BluetoothGattService) this.owner.service.mServiceList
					.get(j);
			if (service.getCharacteristics().size() == 0) {
				Log.e("DeviceActivity",
						"No characteristics found for this service !!!");
				// The loop stops entirely at the first service with no characteristics, so
				// services listed after it are not configured.
				break;
			}

			Log.e("HummingBirdControllerService",
					"Configuring service with uuid : "
							+ service.getUuid().toString());

			if (DeviceInformationServiceProfile.isCorrectService(service)) {
				Log.e("HummingBirdControllerService",
						"Found Device Information Service");
			}
			
			if (service.getUuid().toString()
					.compareTo("") == 0) {
				
				this.owner.service.mGattService = service;
				this.owner.service.controlCharacteristics = this.owner.service.mGattService
						.getCharacteristics();
				if (this.owner.service.oadSupported) {
					this.owner.service.mCharConnReq = (BluetoothGattCharacteristic) this.owner.service.controlCharacteristics
							.get(1);
				}
			}

			if (TIOADProfile.isCorrectService(service)) {
				this.owner.service.mOtaService = service;
				this.owner.service.oadCharacteristics = this.owner.service.mOtaService
						.getCharacteristics();
				// OAD support requires exactly two characteristics. If three are found,
				// oadSupported becomes false and mCharIdentify and mCharBlock are not assigned
				// here.
				this.owner.service.oadSupported = this.owner.service.oadCharacteristics.size() == 2;
				if (this.owner.service.oadSupported) {
					HummingBirdControllerService.mCharIdentify = (BluetoothGattCharacteristic) this.owner.service.oadCharacteristics
							.get(0);
					HummingBirdControllerService.mCharBlock = (BluetoothGattCharacteristic) this.owner.service.oadCharacteristics
							.get(1);
					if (this.owner.service.controlCharacteristics != null) {
						this.owner.service.mCharConnReq = (BluetoothGattCharacteristic) this.owner.service.controlCharacteristics
								.get(1);
					}

					this.owner.service.setCharacteristicNotification(HummingBirdControllerService.mCharBlock, true);
					HummingBirdControllerService.mCharBlock.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
				}

				Log.e("HummingBirdControllerService",
						"Found Beken OAD Service");
			}
		}
	}
}
