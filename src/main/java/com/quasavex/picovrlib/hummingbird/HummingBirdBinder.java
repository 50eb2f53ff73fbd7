package com.quasavex.picovrlib.hummingbird;

import android.bluetooth.BluetoothProfile;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

final class HummingBirdBinder extends HummingBirdAIDLService.Stub {
	private HummingBirdControllerService service;
	
	HummingBirdBinder(HummingBirdControllerService service) {
		this.service = service;
	}

	@Override
	/**
	 * get connect status
	 */
	public int getConnectionState() {
		return this.service.connectionState;
	}

	@Override
	/**
	 * default not connect to any device
	 * 
	 * @return if connect to device return ble mac, else return null
	 */
	public String getConnectDeviceMac() {
		String bleMac;
		/**check connect status*/
		if (this.service.connectionState != 2) {
			return null;
		}
		
		bleMac = this.service.deviceMac;
		
		return bleMac;
	}

	@Override
	public void scanBleDevice(boolean enable) {
		if (!HummingBirdControllerService.serviceReady ||
				this.service.messageHandler == null) {
			return;
		}
		
		Log.d("HummingBirdControllerService", "scanBleDevice remote");
		Message msg = this.service.messageHandler.obtainMessage();
		
		msg.what = 113;
		msg.obj = enable;
		this.service.messageHandler.sendMessage(msg);
	}

	@Override
	/**
	 * reset hummingbird sensor
	 */
	public void resetHBSensor() {
		/**check connect status*/
		if (this.service.connectionState != 2) {
			return;
		}
		
		if (HummingBirdControllerService.deviceType == 1) {
			HummingBirdControllerService.ResetHBSensor();
		} else if (HummingBirdControllerService.deviceType == 2) {
			HummingBirdControllerService.ResetHBSensor2();
		}
	}

	@Override
	/**
	 * set whether the device was disconnected manually
	 */
	public void setDisconnectManuallyFlag(boolean disconnectManually) {
		HummingBirdControllerService.disconnectManually = disconnectManually;
	}

	@Override
	/**
	 * reconnect when neither connected nor connecting
	 */
	public void setBootReconnect() {
		if (this.service.connectionState != 2 &&
				this.service.connectionState != 1) {
			HummingBirdControllerService.startReconnect(this.service);
		}
	}

	@Override
	/**
	 * get image type of the firmware file
	 */
	public String getFileImageType() {
		return this.service.fileImageHeader.imageType.toString();
	}

	@Override
	/**
	 * get version of the firmware file
	 * 
	 * @return firmware file version
	 */
	public long getFileVersion() {
		long version = this.service.fileImageHeader.version;
        
		return version >> 1;
	}
	
	@Override
	/**
	 * get hummingbird image type
	 * 
	 * @return image type
	 */
	public String getBLEImageType() {
		return this.service.bleImageType;
	}
	
	@Override
	/**
	 * get hummingbird Version Code stored
	 * 
	 * @return hummingbird Version Code
	 */
	public long getBLEVersion() {
		long version = 0;
		
		if(HummingBirdControllerService.deviceType == 1) {
			Log.i("HummingBirdControllerService", "mHummingBirdVersion = " + this.service.hummingBirdVersion);
		
			version = this.service.hummingBirdVersion;
		}
		return version;
	}


	@Override
	public String getControllerVersion() {
		String version = "0.0,0.0";

		if (HummingBirdControllerService.deviceType == 1) {
			Log.i("HummingBirdControllerService", "mHummingBirdVersion = " + this.service.hummingBirdVersion);
			version = "0.0," + this.service.hummingBirdVersion;
		} else if (HummingBirdControllerService.deviceType == 2) {
			if (HummingBirdControllerService.CONNECT_STATUS == BluetoothProfile.STATE_CONNECTED) {
				if (HummingBirdControllerService.stackVersion != null && HummingBirdControllerService.appVersion != null) {
					version = HummingBirdControllerService.stackVersion + "," + HummingBirdControllerService.appVersion;
				}
			}
		}

		return version;
	}

	@Override
	public int getDeviceType() {
		int type = 0;

		if (HummingBirdControllerService.CONNECT_STATUS == BluetoothProfile.STATE_CONNECTED) {
			type = HummingBirdControllerService.deviceType;
		}

		return type;
	}

	@Override
	/**
	 * set OTA firmware path
	 * 
	 * @param file
	 *            firmware path
	 * @param isCloud
	 *            if file from cloud or local
	 */
	public void setBinPath(String file, boolean isCloud) {
		if(HummingBirdControllerService.deviceType == 1) {
			this.service.binPath = file;
			this.service.isCloudFile = isCloud;
		
			HummingBirdControllerService.setBinPath(this.service, this.service.binPath, this.service.isCloudFile);

		} else if(HummingBirdControllerService.deviceType == 2) {
			BleOTA.setFilePath(file);
		}
	}

	@Override
	/**
	 * start OTA progress
	 */
	public boolean startUpgrade() {
		boolean success = true;

		if (HummingBirdControllerService.deviceType == 1) {
			if ((this.service.otaRunning) ||
					(HummingBirdControllerService.mCharBlock == null)) {
				success = false;
				Log.e("HummingBirdControllerService", "OTA is running or mCharBlock is null");
			} else {
				this.service.messageHandler.sendEmptyMessageDelayed(120, 10000);
			}
		} else if (HummingBirdControllerService.deviceType == 2) {

			if(HummingBirdControllerService.CONNECT_STATUS == BluetoothProfile.STATE_CONNECTED && !BleOTA.mProgramming) {
				BleOTA.startOTA();
				Log.i("HummingBirdControllerService", "startUpgrade true");

			}else {
				success = false;
				Log.i("HummingBirdControllerService", "startUpgrade false");
			}
		} else {
			success = false;
		}
		return success;
	}

	@Override
	/**
	 * stop OTA process
	 */
	public boolean stopUpgrade() {
		if(HummingBirdControllerService.deviceType == 1) {
			HummingBirdControllerService.stopProgramming(this.service);
		} else if(HummingBirdControllerService.deviceType == 2) {
			BleOTA.stopProgramming();
		}
		return true;
	}

	@Override
	public void registerCallback(IHBAIDLServiceCallback callback) {
		if (callback != null) {
			this.service.callbacks.register(callback);
		}
	}

	@Override
	public void unregisterCallback(IHBAIDLServiceCallback callback) {
		if (callback != null) {
			this.service.callbacks.unregister(callback);
		}
	}

	@Override
	public void setPlatformType(int type) {
	}

	@Override
	public void setPlatformAbility(int type, int ability) {}

	@Override
	public String getHBServiceVersion() {
		return service.serviceVersion;
	}

	@Override
	public int getHBServiceVersionCode() {
		return service.serviceVersionCode;
	}

	@Override
	public int[] getHBKeyEvent() {
		if(this.service.connectionState == 2) {
			if (HummingBirdControllerService.deviceType == 1) {
				this.service.keyState = HummingBirdControllerService.GetHBKeyState();
			} else if (HummingBirdControllerService.deviceType == 2) {
				this.service.keyState = HummingBirdControllerService.GetHBKeyState2();
			}
		}

		if(this.service.keyState != null) {
			if (!this.service.thirdKeyEnabled) {
				this.service.keyState[2] = 0;
			}
			return this.service.keyState;
		}
		
		this.service.keyState =  new int[]{0, 0, 0,
				0, 0, 0,
				0, 0};
		return this.service.keyState;
	}

	@Override
	public float[] getAcceleration() {
		if (this.service.connectionState == 2) {
			if (HummingBirdControllerService.deviceType == 1) {
				this.service.acceleration = HummingBirdControllerService.GetAcceleration();
			} else if (HummingBirdControllerService.deviceType == 2) {
				this.service.acceleration = HummingBirdControllerService.GetAccCoefficient2();
			}
		}

        if (this.service.acceleration != null) {
        	return this.service.acceleration;
        }
        
        this.service.acceleration = new float[] {0.0f, 0.0f, 0.0f};
        return this.service.acceleration;
	}

	@Override
	public float[] getAngularVelocity() {
		if(this.service.connectionState == 2) {
			if (HummingBirdControllerService.deviceType == 1) {
				this.service.angularVelocity = HummingBirdControllerService.GetAngularVelocity();

			} else if (HummingBirdControllerService.deviceType == 2) {
				this.service.angularVelocity = HummingBirdControllerService.GetAngularVelocity2();
			}
		}
        
        if (this.service.angularVelocity != null) {
        	return this.service.angularVelocity;
        }
        
        this.service.angularVelocity = new float[] {0.0f, 0.0f, 0.0f};
        return this.service.angularVelocity;
	}

	@Override
	public float[] getHBSensorState() {
		if (this.service.connectionState == 2) {
			if(HummingBirdControllerService.deviceType == 1) {
				this.service.sensorState = HummingBirdControllerService.GetHBSensorState();

			} else if (HummingBirdControllerService.deviceType == 2) {
				this.service.sensorState = HummingBirdControllerService.GetHBSensorState2();
			}
		}
		
		if (this.service.sensorState != null) {
			return this.service.sensorState;
		}
		this.service.sensorState = new float[] {1.0f, 0.0f, 0.0f, 0.0f};
		return this.service.sensorState;
	}

	@Override
	public int getScanState() {
		return this.service.scanState;
	}

	@Override
	public int getServicePID() {
		Log.d("HummingBirdControllerService", "getServicePID " + this.service.servicePid);
		return this.service.servicePid;
	}

	@Override
	public int getTriggerKeyEvent() {
		if(HummingBirdControllerService.deviceType == 2) {
			if(HummingBirdControllerService.CONNECT_STATUS == BluetoothProfile.STATE_CONNECTED) {
				this.service.triggerKeyState = HummingBirdControllerService.GetHBTriggerKeyState2();
			}

			return this.service.triggerKeyState;
		} else {
			return 0;
		}
	}

	@Override
	public int getTemperature(){
		int temperature = 0;

		if (HummingBirdControllerService.deviceType == 2) {
			if (HummingBirdControllerService.CONNECT_STATUS == BluetoothProfile.STATE_CONNECTED) {
				temperature = HummingBirdControllerService.GetHBTemperature2();
			}
		}

		return temperature;
	}

	@Override
	public int getHbHandness() {
		return Settings.Global.getInt(this.service.getContentResolver(), "pvr_handness", -1);
	}

	@Override
	public void connectHummingBird(String mac) {
		if (!HummingBirdControllerService.serviceReady ||
				this.service.messageHandler == null) {
			return;
		}

		Log.d("HummingBirdControllerService", "connectBleDevice remote");
		Message msg = this.service.messageHandler.obtainMessage();

		msg.what = 116;
		msg.obj = mac;
		this.service.messageHandler.sendMessage(msg);
	}

	@Override
	public void disconnectHummingBird() {
		if (this.service.messageHandler == null) {
			return;
		}

		Log.d("HummingBirdControllerService", "disconnectBleDevice remote");
		Message msg = this.service.messageHandler.obtainMessage();

		msg.what = 117;
		if (this.service.connectionState == 2) {
			HummingBirdControllerService.disconnectManually = true;
		}

		if (this.service.bluetoothAdapter == null ||
				this.service.bluetoothGatt == null) {
			HummingBirdControllerService.disconnectManually = false;
		}

		this.service.messageHandler.sendMessage(msg);
	}
}
