/*
 * Exposes the controller service to remote AIDL clients by reading and writing fields of the
 * HummingBirdControllerService it wraps. Requests that change the connection (scan, connect,
 * disconnect and the delayed OTA start) become Handler messages, so that work runs later on the
 * handler's looper thread. Getters return values directly, either polled fresh or taken from the
 * service's cache. Most operations branch on the static deviceType, taking a type 1 or type 2 path
 * and doing nothing or returning a default otherwise. Sensor and key getters refresh the service's
 * cached arrays only while connected; otherwise they return the last cached array or a default.
 */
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
		return this.service.mConnectionState;
	}

	@Override
	/**
	 * default not connect to any device
	 * 
	 * @return if connect to device return ble mac, else return null
	 */
	public String getConnectDeviceMac() {
		/**check connect status*/
		if (this.service.mConnectionState != HummingBirdControllerService.STATE_CONNECTED) {
			// Returns null in every state other than STATE_CONNECTED, including connecting, even
			// if mConnectedAddress still holds an earlier address.
			return null;
		}
		
		return this.service.mConnectedAddress;
	}

	@Override
	public void scanBleDevice(boolean enable) {
		// The request is dropped unless the service is SERVICE_READY and has a handler; the scan
		// itself runs later in the handler's case 113, which unboxes msg.obj as the enable flag.
		if (this.service.mServiceMode != HummingBirdControllerService.SERVICE_READY ||
				this.service.mHandler == null) {
			return;
		}
		
		Log.d("HummingBirdControllerService", "scanBleDevice remote");
		Message msg = this.service.mHandler.obtainMessage();
		
		msg.what = 113;
		msg.obj = enable;
		this.service.mHandler.sendMessage(msg);
	}

	@Override
	/**
	 * reset hummingbird sensor
	 */
	public void resetHBSensor() {
		/**check connect status*/
		if (this.service.mConnectionState != HummingBirdControllerService.STATE_CONNECTED) {
			return;
		}
		
		// Any deviceType other than 1 or 2 makes this a no-op, even while connected.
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
		HummingBirdControllerService.sDisconnectManually = disconnectManually;
	}

	@Override
	/**
	 * reconnect when neither connected nor connecting
	 */
	public void setBootReconnect() {
		if (this.service.mConnectionState != HummingBirdControllerService.STATE_CONNECTED &&
				this.service.mConnectionState != HummingBirdControllerService.STATE_CONNECTING) {
			// Only the idle states trigger the broadcast, so calling this while connecting or
			// connected does nothing.
			this.service.sendBootReconnectBroadcast();
		}
	}

	@Override
	/**
	 * get image type of the firmware file
	 */
	public String getFileImageType() {
		return this.service.mFwHeader.mType.toString();
	}

	@Override
	/**
	 * get version of the firmware file
	 * 
	 * @return firmware file version
	 */
	public long getFileVersion() {
		// The stored code is shifted right by one bit, dropping its lowest bit; a stored
		// mVersionCode of 10 or 11 both report 5.
		return this.service.mFwHeader.mVersionCode >> 1;
	}
	
	@Override
	/**
	 * get hummingbird image type
	 * 
	 * @return image type
	 */
	public String getBLEImageType() {
		return this.service.mDeviceType;
	}
	
	@Override
	/**
	 * get hummingbird Version Code stored
	 * 
	 * @return hummingbird Version Code
	 */
	public long getBLEVersion() {
		// Stays 0 for every deviceType but 1; only type 1 reports mHardwareVersion.
		long version = 0;
		
		if(HummingBirdControllerService.deviceType == 1) {
			Log.i("HummingBirdControllerService", "mHummingBirdVersion = " + this.service.mHardwareVersion);
		
			version = this.service.mHardwareVersion;
		}
		return version;
	}


	@Override
	public String getControllerVersion() {
		// The result is always two values joined by a comma. Type 1 gives "0.0," plus
		// mHardwareVersion (version 3 yields "0.0,3"). Type 2 gives stackVersion,appVersion only
		// when connected and both are non-null. Every other case keeps this default.
		String version = "0.0,0.0";

		if (HummingBirdControllerService.deviceType == 1) {
			Log.i("HummingBirdControllerService", "mHummingBirdVersion = " + this.service.mHardwareVersion);
			version = "0.0," + this.service.mHardwareVersion;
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

		// Tests the static CONNECT_STATUS against BluetoothProfile.STATE_CONNECTED, not
		// mConnectionState, so 0 is returned whenever that status is anything but connected.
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
			// For type 1 the path is kept in the service and loaded at once; the second argument
			// is the inverse of isCloud, so a local file passes true.
			this.service.mFirmwarePath = file;
		
			this.service.loadFirmware(this.service.mFirmwarePath, !isCloud);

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
			// Type 1 refuses a second run, or a run before discovery has set mCharBlock. Otherwise
			// it only posts message 120, which the handler turns into prepareProgramming after 10
			// seconds, so true means the upgrade was scheduled rather than started.
			if ((this.service.mProgramming) ||
					(HummingBirdControllerService.mCharBlock == null)) {
				success = false;
				Log.e("HummingBirdControllerService", "OTA is running or mCharBlock is null");
			} else {
				this.service.mHandler.sendEmptyMessageDelayed(120, 10000);
			}
		} else if (HummingBirdControllerService.deviceType == 2) {

			// Type 2 starts the OTA immediately, but only while connected and not already
			// programming.
			if(HummingBirdControllerService.CONNECT_STATUS == BluetoothProfile.STATE_CONNECTED && !BleOTA.mProgramming) {
				BleOTA.startOTA();
				Log.i("HummingBirdControllerService", "startUpgrade true");

			}else {
				success = false;
				Log.i("HummingBirdControllerService", "startUpgrade false");
			}
		} else {
			// Any other deviceType cannot upgrade.
			success = false;
		}
		return success;
	}

	@Override
	/**
	 * stop OTA process
	 */
	public boolean stopUpgrade() {
		// Returns true whatever the deviceType, even when no stop was issued.
		if(HummingBirdControllerService.deviceType == 1) {
			this.service.stopProgramming();
		} else if(HummingBirdControllerService.deviceType == 2) {
			BleOTA.stopProgramming();
		}
		return true;
	}

	@Override
	public void registerCallback(IHBAIDLServiceCallback callback) {
		// Null callbacks are ignored rather than passed to mCallbacks.
		if (callback != null) {
			this.service.mCallbacks.register(callback);
		}
	}

	@Override
	public void unregisterCallback(IHBAIDLServiceCallback callback) {
		if (callback != null) {
			this.service.mCallbacks.unregister(callback);
		}
	}

	@Override
	public void setPlatformType(int type) {
	}

	@Override
	public void setPlatformAbility(int type, int ability) {}

	@Override
	public String getHBServiceVersion() {
		return service.mVersion;
	}

	@Override
	public int getHBServiceVersionCode() {
		return service.mVersionCode;
	}

	@Override
	public int[] getHBKeyEvent() {
		// Key states are polled only while connected; otherwise the last cached array is returned
		// unchanged.
		if(this.service.mConnectionState == HummingBirdControllerService.STATE_CONNECTED) {
			if (HummingBirdControllerService.deviceType == 1) {
				this.service.mKeyStates = HummingBirdControllerService.GetHBKeyState();
			} else if (HummingBirdControllerService.deviceType == 2) {
				this.service.mKeyStates = HummingBirdControllerService.GetHBKeyState2();
			}
		}

		if(this.service.mKeyStates != null) {
			if (this.service.mSkipKeyAction) {
				// With mSkipKeyAction set, element 2 is zeroed in the cached array itself, so the
				// cleared value stays in mKeyStates.
				this.service.mKeyStates[2] = 0;
			}
			return this.service.mKeyStates;
		}
		
		// Before any poll succeeds, an eight-element all-zero array is cached and returned, so
		// this method never returns null.
		this.service.mKeyStates =  new int[]{0, 0, 0,
				0, 0, 0,
				0, 0};
		return this.service.mKeyStates;
	}

	@Override
	public float[] getAcceleration() {
		if (this.service.mConnectionState == HummingBirdControllerService.STATE_CONNECTED) {
			if (HummingBirdControllerService.deviceType == 1) {
				this.service.mAcceleration = HummingBirdControllerService.GetAcceleration();
			} else if (HummingBirdControllerService.deviceType == 2) {
				this.service.mAcceleration = HummingBirdControllerService.GetAccCoefficient2();
			}
		}

        if (this.service.mAcceleration != null) {
        	return this.service.mAcceleration;
        }
        
        // Same fallback as the key getter: a three-element zero array is cached when nothing has
        // been read.
        this.service.mAcceleration = new float[] {0.0f, 0.0f, 0.0f};
        return this.service.mAcceleration;
	}

	@Override
	public float[] getAngularVelocity() {
		if(this.service.mConnectionState == HummingBirdControllerService.STATE_CONNECTED) {
			if (HummingBirdControllerService.deviceType == 1) {
				this.service.mAngularVelocity = HummingBirdControllerService.GetAngularVelocity();

			} else if (HummingBirdControllerService.deviceType == 2) {
				this.service.mAngularVelocity = HummingBirdControllerService.GetAngularVelocity2();
			}
		}
        
        if (this.service.mAngularVelocity != null) {
        	return this.service.mAngularVelocity;
        }
        
        // Falls back to a cached three-element zero array, like getAcceleration.
        this.service.mAngularVelocity = new float[] {0.0f, 0.0f, 0.0f};
        return this.service.mAngularVelocity;
	}

	@Override
	public float[] getHBSensorState() {
		if (this.service.mConnectionState == HummingBirdControllerService.STATE_CONNECTED) {
			if(HummingBirdControllerService.deviceType == 1) {
				this.service.mSensorState = HummingBirdControllerService.GetHBSensorState();

			} else if (HummingBirdControllerService.deviceType == 2) {
				this.service.mSensorState = HummingBirdControllerService.GetHBSensorState2();
			}
		}
		
		if (this.service.mSensorState != null) {
			return this.service.mSensorState;
		}
		// The default sensor state has four elements, 1 first and zeros after, unlike the all-zero
		// defaults of the other getters.
		this.service.mSensorState = new float[] {1.0f, 0.0f, 0.0f, 0.0f};
		return this.service.mSensorState;
	}

	@Override
	public int getScanState() {
		return this.service.mScanState;
	}

	@Override
	public int getServicePID() {
		Log.d("HummingBirdControllerService", "getServicePID " + this.service.mPid);
		return this.service.mPid;
	}

	@Override
	public int getTriggerKeyEvent() {
		if(HummingBirdControllerService.deviceType == 2) {
			if(HummingBirdControllerService.CONNECT_STATUS == BluetoothProfile.STATE_CONNECTED) {
				// Refreshed only while connected; otherwise the previously stored triggerKeyState
				// is returned.
				this.service.triggerKeyState = HummingBirdControllerService.GetHBTriggerKeyState2();
			}

			return this.service.triggerKeyState;
		} else {
			// Every deviceType other than 2 reports 0.
			return 0;
		}
	}

	@Override
	public int getTemperature(){
		int temperature = 0;

		if (HummingBirdControllerService.deviceType == 2) {
			if (HummingBirdControllerService.CONNECT_STATUS == BluetoothProfile.STATE_CONNECTED) {
				// Returns 0 unless deviceType is 2 and CONNECT_STATUS is connected.
				temperature = HummingBirdControllerService.GetHBTemperature2();
			}
		}

		return temperature;
	}

	@Override
	public int getHbHandness() {
		// Reads the global setting pvr_handness, yielding -1 when it is unset or not an integer.
		return Settings.Global.getInt(this.service.getContentResolver(), "pvr_handness", -1);
	}

	@Override
	public void connectHummingBird(String mac) {
		// Same guard as scanBleDevice; the handler's case 116 decides whether the mac actually
		// triggers a connect.
		if (this.service.mServiceMode != HummingBirdControllerService.SERVICE_READY ||
				this.service.mHandler == null) {
			return;
		}

		Log.d("HummingBirdControllerService", "connectBleDevice remote");
		Message msg = this.service.mHandler.obtainMessage();

		msg.what = 116;
		msg.obj = mac;
		this.service.mHandler.sendMessage(msg);
	}

	@Override
	public void disconnectHummingBird() {
		// Unlike connect, this needs only a handler, not SERVICE_READY.
		if (this.service.mHandler == null) {
			return;
		}

		Log.d("HummingBirdControllerService", "disconnectBleDevice remote");
		Message msg = this.service.mHandler.obtainMessage();

		msg.what = 117;
		if (this.service.mConnectionState == HummingBirdControllerService.STATE_CONNECTED) {
			// The manual flag is raised only when currently connected, then forced back to false
			// if the adapter or GATT is missing. It therefore ends true only when connected with
			// both present, and the message is sent in every case.
			HummingBirdControllerService.sDisconnectManually = true;
		}

		if (this.service.mBluetoothAdapter == null ||
				this.service.mBluetoothGatt == null) {
			HummingBirdControllerService.sDisconnectManually = false;
		}

		this.service.mHandler.sendMessage(msg);
	}
}
