package com.brilerel.link;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.brilerel.link.ble.BluetoothLeService;
import com.brilerel.link.ble.DeviceScan;
import com.brilerel.link.ble.SPUtils;
import com.brilerel.link.spp.LarkConnectService;

/**
 * Static entry points that pick and control the link service from the device type stored by the
 * wing package.
 */
public class VrLinkActivity {
  public final static String TAG = "VrLinkActivity";
  public static String unityObjectName = "";

  private static DeviceScan deviceScan = null;

  /** get connect status from BluetoothLeService
   * @param context  your activity's context
   * @return  Lark connect successfully or not
   * */
  public static boolean Pvr_IsBLEConnected(Context context) {
    // The context is unused; this reads the static flag kept by BluetoothLeService.
    return BluetoothLeService.isBleConnected;
  }

  /** read the BLE device config file and start a device search
   *
   * @param context  your activity's context
   * */
  public static void Pvr_StartBleDeviceSearch(Context context) {
    Log.i(TAG, "startBleDeviceSearch");
    // The config file is read into preferences, then the scan starts; its end broadcasts the
    // device list and the chosen device, or tells Unity that none was found.
    SPUtils.context = context.getApplicationContext();
    SPUtils.readFromConfigFile();
    if (deviceScan == null) {
      deviceScan = new DeviceScan(context.getApplicationContext());
    }
    deviceScan.startScan();
  }

  /** read last connect device type from wing config */
  public static int Pvr_ReadDeviceTypeFromWing(Context context) {
    Context wing;
    // Stays 0 when the package or the key is missing, which selects the BLE path.
    int deviceType = 0;
    try {
      // The package context is needed to read another app's shared preferences.
      wing = context.createPackageContext(
          "com.quasavex.wing", Context.CONTEXT_IGNORE_SECURITY);
      deviceType = wing.getSharedPreferences("bluetooth",
          Context.MODE_WORLD_READABLE | Context.MODE_MULTI_PROCESS)
          .getInt("last_connect_device_type", 0);
    } catch (PackageManager.NameNotFoundException e) {
      Log.e(TAG, e.getMessage());
    }
    return deviceType;
  }

  /** start the connect service. you should execute this method when your Activity's onCreate() <br>
   * device type 2 starts LarkConnectService, any other type starts BluetoothLeService.
   * @param context  your activity's context
   * @param unityObjectName  set Unity Engine's GameObject
   *                    which can receive the messages from the connect service
   * */
  public static void Pvr_StartLarkConnectService(Context context, String unityObjectName) {
    Log.i(TAG, "startLarkConnectService");
    int deviceType = Pvr_ReadDeviceTypeFromWing(context);
    // Stored before the service starts, so that service can read the target object name.
    VrLinkActivity.unityObjectName = unityObjectName;
    Log.d(TAG, "screenTypeString = " + deviceType);
    // Only type 2 uses SPP; every other value, including the default 0, uses BLE.
    if (deviceType == 2) {
      Log.i(TAG, "startSPPConnectService");
      Intent serviceIntent = new Intent(context, LarkConnectService.class);
      context.startService(serviceIntent);

    } else {
      Log.i(TAG, "startBluetoothLeService");
      Intent bleIntent = new Intent(context, BluetoothLeService.class);
      bleIntent.putExtra("app", false);
      context.startService(bleIntent);
    }
  }

  /** stop the connect service.you should execute this method when your Activity's onDestroy()
   * @param context  your activity's context
   * */
  public static void Pvr_StopLarkConnectService(Context context) {
    Log.i(TAG, "stopLarkConnectService");
    // The type is read again, so this stops the service matching the current stored type.
    int deviceType = Pvr_ReadDeviceTypeFromWing(context);
    Log.d(TAG, "screenTypeString = " + deviceType);
    if (deviceType == 2) {
      Log.i(TAG, "stopSPPConnectService");
      Intent serviceIntent = new Intent(context, LarkConnectService.class);
      context.stopService(serviceIntent);
    } else {
      Log.i(TAG, "stopBluetoothLeService");
      Intent bleIntent = new Intent(context, BluetoothLeService.class);
      context.stopService(bleIntent);
    }
  }

}
