/*
 * Forwards battery broadcasts to a Unity game object. Pvr_StartReceiver stores the object name and
 * registers a single static receiver instance for the battery-changed and battery-low actions.
 * onReceive then sends the charge to that object through UnitySendMessage as "setBattery" or
 * "setBatteryLow". Pvr_StopReceiver clears the name and unregisters, and the registered flag keeps
 * both calls from acting twice.
 */
package com.brilerel.aosoperation;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class BatteryReceiver extends BroadcastReceiver {

    public static final String TAG = "BatteryReceiver";

    private static String unityObjectName = "";
    private static BatteryReceiver receiver = new BatteryReceiver();
    private static boolean registered = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        
        Log.d(TAG, "BatteryReceiver onReceive:" +intent);

        if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
            int level = intent.getIntExtra("level", 0);
            int scale = intent.getIntExtra("scale", 100);
            // Integer percentage with truncation: level 45 and scale 50 give 45 * 100 / 50 = 90. A
            // missing scale extra defaults to 100, so the level is used as is.
            int ret = (level * 100 / scale);
            // When no name is stored (null after Pvr_StopReceiver, or still the initial empty
            // string), "N/A" is sent in place of the percentage, to that same empty or null name.
            if (unityObjectName == null || unityObjectName.equals("")) {
                UnityPlayer.UnitySendMessage(unityObjectName, "setBattery", "N/A");

            }
            else {
                UnityPlayer.UnitySendMessage(unityObjectName, "setBattery", "" + ret);

            }
        } else if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {           
            BatteryManager batteryManager =
                (BatteryManager)context.getSystemService(Context.BATTERY_SERVICE);
            // On low battery the percentage comes from BatteryManager's capacity property rather
            // than from the intent extras.
            int capacity = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            Log.d(TAG, "level " + capacity);
            UnityPlayer.UnitySendMessage(unityObjectName, "setBatteryLow", "" + capacity);
        }
    }

    /**
     * The name is replaced on every call, even when the receiver is already registered, so a
     * second call redirects messages without registering again.
     */
    public static void Pvr_StartReceiver(Activity activity, String objectName) {
        unityObjectName = objectName;
        if (!registered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            intentFilter.addAction(Intent.ACTION_BATTERY_LOW);
            activity.registerReceiver(receiver, intentFilter);
            registered = true;
        }
    }

    public static void Pvr_StopReceiver(Activity activity) {
        if (registered) {
            // Clearing the name here makes any broadcast still being delivered take the "N/A"
            // branch.
            unityObjectName = null;
            activity.unregisterReceiver(receiver);
            registered = false;
        }
    }

    public static native void nativeConsoleCommand(long handle, String command);
}
