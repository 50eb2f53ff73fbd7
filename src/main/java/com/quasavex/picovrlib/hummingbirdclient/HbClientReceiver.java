/*
 * Relays controller Bluetooth and service broadcasts to two listeners: the Java callback held by
 * HbStatusCb, and a Unity game object named by unityObjectName, which is reached through
 * UnitySendMessage. One shared static instance is registered either by startReceiver, from an
 * Activity that also sets the Unity object name, or by startReceiverForJava. The registered flag
 * keeps the instance registered at most once, and the matching stop method must get the same
 * context. A separate OnBootReceiver is registered on the application context by
 * startOnBootReceiver and removed by stopOnBootReceiver. onReceive picks its handling by the
 * intent action.
 */
package com.quasavex.picovrlib.hummingbirdclient;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.quasavex.hummingbirdsvc.OnBootReceiver;
import com.unity3d.player.UnityPlayer;

public class HbClientReceiver extends BroadcastReceiver {
    /**
     * These action strings must match what the sending side broadcasts; HbServiceConnection itself
     * sends the bound and unbound ones.
     */
    public static final String ACION_BLE_OTA_UPGRADE_PROGRES = "com.quasavex.wing.ble.broadcast.otaupgrade.progress";
    public static final String ACION_BLE_OTA_SUCCESS = "com.quasavex.wing.ble.broadcast.ota.success";
    public static final String ACION_BLE_OTA_FAILED = "com.quasavex.wing.ble.updatefailed";
    public static final String ACION_BLE_DEVICE_INFO = "com.quasavex.wing.ble.lark2.broadcast.device.info";
    public static final String ACION_BLE_HBSERVICE_BINDED = "com.quasavex.wing.ble.broadcast.hbservice.binded";
    public static final String ACION_BLE_HBSERVICE_UNBINDED = "com.quasavex.wing.ble.broadcast.hbservice.unbinded";
    public static final String ACTION_BLEPICO_CONNECTED = "com.quasavex.wing.ble.picobroadcast.connected";
    public static final String ACTION_BLEPICO_DISCONNECTED = "com.quasavex.wing.ble.picobroadcast.disconnected";
    public static final String ACTION_BLE_TIMEOUT = "com.quasavex.wing.bluetooth.ble.broadcast.timeout";
    public static final String ACTION_HB_NOTIFY_AUTO_CONNECT_STATE =
            "com.quasavex.hummingbird.notifyAutoConnectState";
    public static final String ACTION_HUMMINGBIRD_CONTROLLER_SERVICE_CREATED =
            "com.quasavex.hummingbird.service.picobroadcast.created";
    /**
     * Unlike the others this action uses the android.intent prefix; on receipt it only makes
     * HbClientActivity disconnect the controller.
     */
    public static final String ACTION_HUMMINGBIRD_CONTROLLER_DEVICE_DISCONNECT ="android.intent.pvrcon.disconnect";

	/**
	 * A single receiver is shared by both register paths, so every register and unregister call
	 * refers to this same object.
	 */
	private static HbClientReceiver instance = new HbClientReceiver();

    /**
     * Set and cleared by both start and both stop methods, so a receiver registered through one
     * path blocks registering through the other.
     */
    private static boolean registered = false;
    /**
     * Updated only when startReceiver gets a non-null name; a null name leaves the previous
     * activity in place.
     */
    private static Activity activity = null;
    /**
     * Target object for UnitySendMessage; it is package-private so HbServiceConnection can read
     * it. When it is null or empty, Unity is not messaged, and stopReceiver sets it to null.
     */
    static String unityObjectName = "";
    private static OnBootReceiver bootReceiver = new OnBootReceiver();
    private static boolean bootRegistered = false;

    /**
     * Registers on the application context, so the registration is not tied to one Activity;
     * stopOnBootReceiver unregisters from that same application context.
     */
    public static void startOnBootReceiver(Context ctx) {
        if (bootRegistered == false) {
            Log.d("HbClientReceiver", "startOnBootReceiver " + ctx.getApplicationContext());

            IntentFilter bootFilter= new IntentFilter();
            bootFilter.addAction(ACION_BLE_DEVICE_INFO);
            bootFilter.addAction(ACTION_BLEPICO_CONNECTED);
            bootFilter.addAction(ACTION_BLEPICO_DISCONNECTED);
            bootFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            bootFilter.addAction(ACION_BLE_DEVICE_INFO);
            ctx.getApplicationContext().registerReceiver(bootReceiver, bootFilter);
            bootRegistered = true;
        }
    }

    /**
     * The name is always replaced, but registration happens only once, so a repeat call only
     * redirects messages. For example, startReceiver(a, "X") then startReceiver(a, "Y") sends
     * later Unity messages to "Y" without registering again.
     */
    public static void startReceiver(Activity act, String name) {
        if(name == null) {
            Log.i("berton", "startReceivernull");
        } else {
            activity = act;
        }

        // This is assigned even when null, which turns off all Unity messages until a later call
        // supplies a name.
        unityObjectName = name;

		if (registered == false) {
			IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_BLE_TIMEOUT);
            filter.addAction(ACION_BLE_DEVICE_INFO);
			filter.addAction(ACTION_BLEPICO_CONNECTED);
			filter.addAction(ACTION_BLEPICO_DISCONNECTED);
            filter.addAction(ACION_BLE_HBSERVICE_BINDED);
            filter.addAction(ACION_BLE_HBSERVICE_UNBINDED);
            filter.addAction(ACION_BLE_OTA_UPGRADE_PROGRES);
            filter.addAction(ACION_BLE_OTA_FAILED);
            filter.addAction(ACION_BLE_OTA_SUCCESS);
            filter.addAction(ACTION_HB_NOTIFY_AUTO_CONNECT_STATE);
            filter.addAction(ACTION_HUMMINGBIRD_CONTROLLER_SERVICE_CREATED);
            filter.addAction(ACTION_HUMMINGBIRD_CONTROLLER_DEVICE_DISCONNECT);

			// Registered on the Activity context, so stopReceiver must be given this same Activity
			// to unregister.
			act.registerReceiver(instance, filter);
			registered = true;
		}
	}

    /**
     * Uses the same filter as startReceiver but leaves unityObjectName unchanged, so only
     * HbStatusCb callbacks fire unless a name was set earlier. If startReceiver already
     * registered, this does nothing.
     */
    public static void startReceiverForJava(Context ctx) {
        if (registered == false) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_BLE_TIMEOUT);
            filter.addAction(ACION_BLE_DEVICE_INFO);
            filter.addAction(ACTION_BLEPICO_CONNECTED);
            filter.addAction(ACTION_BLEPICO_DISCONNECTED);
            filter.addAction(ACION_BLE_HBSERVICE_BINDED);
            filter.addAction(ACION_BLE_HBSERVICE_UNBINDED);
            filter.addAction(ACION_BLE_OTA_UPGRADE_PROGRES);
            filter.addAction(ACION_BLE_OTA_FAILED);
            filter.addAction(ACION_BLE_OTA_SUCCESS);
            filter.addAction(ACTION_HB_NOTIFY_AUTO_CONNECT_STATE);
            filter.addAction(ACTION_HUMMINGBIRD_CONTROLLER_SERVICE_CREATED);
            filter.addAction(ACTION_HUMMINGBIRD_CONTROLLER_DEVICE_DISCONNECT);

            ctx.registerReceiver(instance, filter);
            registered = true;
        }
    }

    /**
     * Does nothing unless the boot receiver is registered; it calls
     * HbClientActivity.scanHbDevice(false) before unregistering.
     */
    public static void stopOnBootReceiver(Activity act) {
        if (bootRegistered == true) {
            Log.d("HbClientReceiver", "stopOnBootReceiver " + act.getApplicationContext());
            HbClientActivity.scanHbDevice(false);
            act.getApplicationContext().unregisterReceiver(bootReceiver);
            bootRegistered = false;
        }
    }

    /**
     * The Unity name is cleared first, so a later startReceiverForJava registration sends nothing
     * to Unity.
     */
    public static void stopReceiver(Activity act) {
        if (registered == true) {
            unityObjectName = null;
            act.unregisterReceiver(instance);
            registered = false;
        }
    }
    
    /**
     * Leaves unityObjectName untouched, unlike stopReceiver.
     */
    public static void stopReceiverForJava(Context ctx) {
        if (registered == true) {
            ctx.unregisterReceiver(instance);
            registered = false;
        }
    }

    /**
     * The name mPrivateUnityObjectName, which HbServiceConnection passes when only a Java
     * bindCallback exists, routes the state to HbStatusCb instead of Unity. Any other non-empty
     * name receives it through setHbAutoConnectState as decimal text, so state 3 becomes "3".
     */
    public void notifyUnityConnectState(String uObjName, int state) {
        if (uObjName != null && !uObjName.equals("")) {
            if (uObjName.equals("mPrivateUnityObjectName")) {
                HbStatusCb.BleAutoConnectStateCallback(state);
            } else {
                Log.w("HbClientReceiver", "AutoConnectState = " + state);
                UnityPlayer.UnitySendMessage(uObjName, "setHbAutoConnectState", Integer.toString(state));
            }
        } else {
            Log.w("HbClientReceiver", "Invalid Unity object name.");
        }
    }

    /**
     * Each branch reports to HbStatusCb first, and then to Unity only when unityObjectName is
     * non-empty, so Java callbacks still fire without a Unity object. The numbering differs
     * between them: Unity gets "1" connected, "0" disconnected and "2" timeout, while HbStatusCb
     * gets STATE_CONNECTED (2), STATE_DISCONNECTED (0) and STATE_CONNECTE_TIMEOUT (3).
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ACTION_BLEPICO_CONNECTED)) {
            HbStatusCb.BleStateCallback(HbStatusCb.STATE_CONNECTED);
            if (unityObjectName != null && !unityObjectName.equals("")) {
                UnityPlayer.UnitySendMessage(unityObjectName, "setHbControllerConnectState", "1");
            } else {
                Log.d("HbClientReceiver", "connect unityObjectName == null");
            }
        } else if (intent.getAction().equals(ACTION_BLEPICO_DISCONNECTED)) {
            HbStatusCb.BleStateCallback(HbStatusCb.STATE_DISCONNECTED);
            if (unityObjectName != null && !unityObjectName.equals("")) {
                UnityPlayer.UnitySendMessage(unityObjectName, "setHbControllerConnectState", "0");
            } else {
                Log.d("HbClientReceiver", "disconnect unityObjectName == null");
            }
        } else if (intent.getAction().equals(ACION_BLE_DEVICE_INFO)) {
            // mac is null when the extra is absent, and rssi defaults to 0. Unity gets both joined
            // by a colon, so mac 11:22:33:44:55:66 with rssi -60 gives "11:22:33:44:55:66:-60";
            // the rssi is the text after the last colon.
            String mac = intent.getStringExtra("DeviceMac");
            int rssi = intent.getIntExtra("DeviceRssi",0);
            HbStatusCb.DeviceInfoCallback(mac, rssi);
            if (unityObjectName != null && !unityObjectName.equals("")) {
                UnityPlayer.UnitySendMessage(unityObjectName, "setHbControllerMac", mac + ":" + rssi);
            } else {
                Log.d("HbClientReceiver", "DeviceMac unityObjectName == null");
            }
        } else if (intent.getAction().equals(ACION_BLE_HBSERVICE_BINDED)) {
            // The bind state goes only to Unity; HbStatusCb is not told.
            if (unityObjectName != null && !unityObjectName.equals("")) {
                UnityPlayer.UnitySendMessage(unityObjectName, "setHbServiceBindState", "1");
            } else {
                Log.d("HbClientReceiver", "bindHB unityObjectName == null");
            }
        } else if (intent.getAction().equals(ACION_BLE_HBSERVICE_UNBINDED)) {
            if (unityObjectName != null && !unityObjectName.equals("")) {
                UnityPlayer.UnitySendMessage(unityObjectName, "setHbServiceBindState", "0");
            } else {
                Log.d("HbClientReceiver", "unbindHB unityObjectName == null");
            }
        } else if (intent.getAction().equals(ACION_BLE_OTA_UPGRADE_PROGRES)) {
            // A missing progress extra reports 0.
            int progress = intent.getIntExtra("progress", 0);
            BleOTAInterface.setOTAProgress(progress);
            if (unityObjectName != null && !unityObjectName.equals("")) {
                UnityPlayer.UnitySendMessage(unityObjectName, "setupdateProgress", "" + progress);
            }
        } else if (intent.getAction().equals(ACION_BLE_OTA_SUCCESS)) {
            // Success sets the stored progress to 100, and Unity gets an empty argument.
            BleOTAInterface.setOTAProgress(100);
            if (unityObjectName != null && !unityObjectName.equals("")) {
                UnityPlayer.UnitySendMessage(unityObjectName, "setupdateSuccess", "");
            }
        } else if (intent.getAction().equals(ACION_BLE_OTA_FAILED)) {
            // A missing erroCode extra stores 0.
            BleOTAInterface.setOTAErroCode(intent.getIntExtra("erroCode", 0));
            if (unityObjectName != null && !unityObjectName.equals("")) {
                UnityPlayer.UnitySendMessage(unityObjectName, "setupdateFailed", "");
            }
        } else if (intent.getAction().equals(ACTION_HB_NOTIFY_AUTO_CONNECT_STATE)) {
            // Uses the object name carried in the intent rather than unityObjectName. A missing
            // AutoConnectState extra yields -1, and a missing name is only logged by
            // notifyUnityConnectState.
            String uObjName = intent.getStringExtra("UnityObjName");
            int acState = intent.getIntExtra("AutoConnectState", -1);
            Log.d("HbClientReceiver", "Notify the autoConnectState to Unity : " + acState);
            notifyUnityConnectState(uObjName, acState);
        } else if (intent.getAction().equals(ACTION_BLE_TIMEOUT)) {
            HbStatusCb.BleStateCallback(HbStatusCb.STATE_CONNECTE_TIMEOUT);
            if (unityObjectName != null && !unityObjectName.equals("")) {
                UnityPlayer.UnitySendMessage(unityObjectName, "setHbControllerConnectState", "2");
            }
        } else if (intent.getAction().equals(ACTION_HUMMINGBIRD_CONTROLLER_SERVICE_CREATED)) {
            // Ignored unless platformTypeMode is 0. HbStatusCb then gets
            // HB_NOTRUN_TRY_START_ON_PHONE (1) and Unity gets "1".
            if (HbClientActivity.platformTypeMode == 0){
                HbStatusCb.ServiceStateCallback(HbStatusCb.HB_NOTRUN_TRY_START_ON_PHONE);
                if (unityObjectName != null && !unityObjectName.equals("")) {
                    UnityPlayer.UnitySendMessage(unityObjectName, "callbackControllerServiceState","1");
                } 
            }
        } else if (intent.getAction().equals(ACTION_HUMMINGBIRD_CONTROLLER_DEVICE_DISCONNECT)){
                // Nothing is relayed to either listener here.
                Log.d("HbClientReceiver", "android.intent.pvrcon.disconnect");
                HbClientActivity.disconnectHbController();
        }
    }
}
