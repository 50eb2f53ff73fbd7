/*
 * Keeps the Bluetooth LE link to the headset, the twin of HummingBirdControllerService: it connects
 * to the address a device-ready or wing-device broadcast names, gives up after 10 s without an
 * answer, and reports each connection state to LarkStatus, a broadcast and the Unity object. A
 * bonded headset gets its A2DP and then its headset profile connected.
 */
package com.brilerel.link.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.brilerel.link.VrLinkActivity;
import com.unity3d.player.UnityPlayer;

public class BluetoothLeService extends Service {

	public static boolean isBleConnected = false;

	/** BluetoothProfile.STATE_DISCONNECTED, STATE_CONNECTING or STATE_CONNECTED. */
	int connectionState = BluetoothProfile.STATE_DISCONNECTED;
	String deviceAddress = null;
	/** Address of the bonded headset, the device whose ACL connection brings the link back. */
	byte[] macBytes = null;
	/** Raised when the link comes up and lowered by disconnect(), so only a lost link reconnects. */
	boolean autoConnect = false;
	/** From the start intent's app extra: true connects on device-ready, false on wing-device. */
	boolean connectOnDeviceReady = false;
	BleMessageHandler messageHandler;
	int otaDataLength = 0;

	BluetoothAdapter bluetoothAdapter;
	BluetoothGatt bluetoothGatt;
	/** The characteristic commands are written to, found by LeGattCallback after discovery. */
	BluetoothGattCharacteristic txCharacteristic;
	private boolean scanning = false;
	private final LeGattCallback gattCallback = new LeGattCallback(this);
	private final BluetoothAdapter.LeScanCallback leScanCallback = new BleScanCallback(this);
	private BroadcastReceiver eventReceiver = new BluetoothEventReceiver(this);
	private BroadcastReceiver deviceReadyReceiver = new DeviceReadyReceiver(this);

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("BluetoothLeService", "onCreate");
		messageHandler = new BleMessageHandler(this, getMainLooper());
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (manager != null) {
			bluetoothAdapter = manager.getAdapter();
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction("com.quasavex.wing.ble.picobroadcast.connected");
		registerReceiver(eventReceiver, filter);

		IntentFilter filter2 = new IntentFilter();
		filter2.addAction("com.quasavex.picovrlib.ble.broadcast.deviceready");
		filter2.addAction("com.quasavex.picovrlib.ble.wing.device");
		registerReceiver(deviceReadyReceiver, filter2);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A restart by the system brings a null intent and keeps the earlier choice.
		if (intent != null) {
			connectOnDeviceReady = intent.getBooleanExtra("app", false);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(eventReceiver);
		unregisterReceiver(deviceReadyReceiver);
		messageHandler.removeCallbacksAndMessages(null);
		scanBleDevice(false);
		disconnect();
		// close() drops the callback, so a disconnect that has not been reported yet is reported here.
		if (connectionState != BluetoothProfile.STATE_DISCONNECTED) {
			updateConnectionState(BluetoothProfile.STATE_DISCONNECTED);
		}
		if (bluetoothGatt != null) {
			bluetoothGatt.close();
			bluetoothGatt = null;
		}
	}

	/**
	 * Starts a GATT connection; the outcome arrives at LeGattCallback, and message 1024 ends the
	 * attempt after 10 s. An address that is not a MAC, which getRemoteDevice would throw on, is
	 * refused.
	 */
	public boolean connect(final String address) {
		if (bluetoothAdapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
			Log.w("BluetoothLeService", "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		messageHandler.sendEmptyMessageDelayed(1024, 10000);
		scanBleDevice(false);
		if (bluetoothGatt != null) {
			bluetoothGatt.close();
		}
		bluetoothGatt = device.connectGatt(this, false, gattCallback);
		deviceAddress = address;
		connectionState = BluetoothProfile.STATE_CONNECTING;
		LarkStatus.connectStatus = connectionState;
		return true;
	}

	/** Asks for the link to go down; the callback reports it. No auto-connect follows. */
	public void disconnect() {
		autoConnect = false;
		if (bluetoothGatt == null) {
			return;
		}
		bluetoothGatt.disconnect();
	}

	/** Reports a connection state to isBleConnected, LarkStatus, a broadcast and Unity. */
	void updateConnectionState(int state) {
		connectionState = state;
		isBleConnected = state == BluetoothProfile.STATE_CONNECTED;
		LarkStatus.connectStatus = state;
		broadcastAction(isBleConnected ? "com.quasavex.wing.ble.common.ACTION_GATT_CONNECTED"
				: "com.quasavex.wing.ble.common.ACTION_GATT_DISCONNECTED");
		if (VrLinkActivity.unityObjectName != null
				&& !VrLinkActivity.unityObjectName.equals("")) {
			// 1 connected, 2 disconnected, as 4 means no device found.
			UnityPlayer.UnitySendMessage(VrLinkActivity.unityObjectName,
					"BLEStatusCallback", isBleConnected ? "1" : "2");
		}
	}

	public void scanBleDevice(final boolean enable) {
		if (bluetoothAdapter == null) {
			return;
		}
		if (enable) {
			scanning = bluetoothAdapter.startLeScan(leScanCallback);
		} else if (scanning) {
			bluetoothAdapter.stopLeScan(leScanCallback);
			scanning = false;
		}
	}

	void sendDeviceInfoBroadcast(String name, String address, int rssi) {
		Intent intent = new Intent("com.quasavex.wing.ble.broadcast.device.info");
		intent.putExtra("DeviceName", name);
		intent.putExtra("DeviceMac", address);
		intent.putExtra("DeviceRssi", rssi);
		sendBroadcast(intent);
	}

	public void broadcastAction(String action) {
		sendBroadcast(new Intent(action));
	}

	public void broadcastOtaProgress(int progress) {
		Intent intent = new Intent("com.quasavex.wing.ble.broadcast.otaupgrade.progress");
		intent.putExtra("progress", progress);
		sendBroadcast(intent);
	}

	/** Writes a command to the headset; nothing is sent before discovery found the characteristic. */
	void writeCommand(byte[] data) {
		if (bluetoothGatt == null || txCharacteristic == null) {
			Log.d("BluetoothLeService", "writeCommand: link not ready");
			return;
		}
		txCharacteristic.setValue(data);
		bluetoothGatt.writeCharacteristic(txCharacteristic);
	}

	public void sendOtaPacket(byte[] data) {
		writeCommand(data);
	}

	/** Drops the queued packets and the no-response timeout of an update. */
	public void stopOTAProcess() {
		messageHandler.removeMessages(111);
		messageHandler.removeMessages(112);
		otaDataLength = 0;
	}

	/** Once bonded, the headset's audio is connected: A2DP first, then the headset profile. */
	void connectA2dp(BluetoothDevice device) {
		String[] parts = device.getAddress().split(":");
		macBytes = new byte[parts.length];
		for (int i = 0; i < parts.length; i++) {
			macBytes[i] = (byte) Integer.parseInt(parts[i], 16);
		}
		bluetoothAdapter.getProfileProxy(this, new A2dpServiceListener(this, device),
				BluetoothProfile.A2DP);
	}

	void connectHeadsetProfile(BluetoothDevice device) {
		bluetoothAdapter.getProfileProxy(this, new HeadsetServiceListener(this, device),
				BluetoothProfile.HEADSET);
		messageHandler.postDelayed(new ServiceWriteTask(this), 500L);
	}
}
