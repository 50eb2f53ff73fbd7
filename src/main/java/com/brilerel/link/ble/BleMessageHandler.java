/*
 * Dispatches integer message codes on the given looper to the BluetoothLeService it holds, reading
 * and updating that service's connection state and OTA fields. Code 1024 disconnects and
 * broadcasts a timeout, 113 starts a scan, 111 sends an OTA packet and reports progress, and 112
 * stops OTA after no response.
 */
package com.brilerel.link.ble;

import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

final class BleMessageHandler extends Handler {
  private BluetoothLeService bleService;

  BleMessageHandler(BluetoothLeService service, Looper looper) {
    super(looper);
    bleService = service;
  }

  @Override
  public final void handleMessage(Message message) {
    switch (message.what) {
      case 1024:
        bleService.disconnect();
        if (bleService.connectionState != BluetoothProfile.STATE_DISCONNECTED) {
          bleService.connectionState = BluetoothProfile.STATE_DISCONNECTED;
          BluetoothLeService.isBleConnected = false;
          bleService.broadcastAction("com.quasavex.wing.ble.broadcast.timeout");
        }
        break;

      case 113:
        bleService.scanBleDevice(true);
        break;

      case 111:
        byte[] dataBytes = (byte[]) message.obj;
        bleService.sendOtaPacket(dataBytes);
        int num = message.arg1;
        Log.d("BLE", "num " + num);
        // progress in percent, counting 16 bytes per packet
        if (num > 0) {
          // With otaDataLength 160 there are 10 packets, so num 5 gives 500 / 10.0 = 50.
          int progress = (int) (num * 100 / Math.ceil(bleService.otaDataLength / 16.0));
          bleService.broadcastOtaProgress(progress);
        }

        // restart the no-response timeout
        if (message.arg1 == -100) {
          bleService.messageHandler.removeMessages(112);
          // Each -100 message pushes the pending 112 abort another 5 seconds out.
          bleService.messageHandler.sendEmptyMessageDelayed(112, 5000);
        }
        break;

      case 112:
        bleService.stopOTAProcess();
        bleService.broadcastAction("com.quasavex.wing.ble.broadcast.ota.notresponse");
        break;

      default:
        break;
    }
  }
}
