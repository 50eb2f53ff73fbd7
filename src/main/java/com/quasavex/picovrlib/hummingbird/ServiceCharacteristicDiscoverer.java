package com.quasavex.picovrlib.hummingbird;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.util.Log;

import java.util.List;

final class ServiceCharacteristicDiscoverer implements Runnable {
	private HummingBirdGattCallback owner;

	ServiceCharacteristicDiscoverer(HummingBirdGattCallback owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		for (BluetoothGattService service : (List<BluetoothGattService>) this.owner.service.mServiceList) {
			service.getCharacteristics().size();
		}

		int i = Build.VERSION.SDK_INT;
		
		for (int j = 0; j < this.owner.service.mServiceList.size(); j++) {
			BluetoothGattService service = (BluetoothGattService) this.owner.service.mServiceList
					.get(j);
			if (service.getCharacteristics().size() == 0) {
				Log.e("DeviceActivity",
						"No characteristics found for this service !!!");
				break;
			}

			this.owner.service.mServiceList.size();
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
				this.owner.service.oadSupported = (this.owner.service.oadCharacteristics.size() == 2) ? true
						: false;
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
					HummingBirdControllerService.mCharBlock.setWriteType(1);
				}

				Log.e("HummingBirdControllerService",
						"Found Beken OAD Service");
			}
		}
	}
}
