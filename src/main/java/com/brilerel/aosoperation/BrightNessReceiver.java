/*
 * Watches the system brightness-mode setting and reports it to a Unity object by name.
 * Pvr_StartReceiver stores the object name and the context, then registers the one shared
 * observer. The registered flag keeps repeated starts from registering it twice and keeps a stop
 * without a start from unregistering it. isAutoBrightness reads the mode and passes it to Unity
 * with UnitySendMessage.
 */
package com.brilerel.aosoperation;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class BrightNessReceiver {

    public static final String TAG = "BrightNessReceiver";

    /**
     * Set by Pvr_StartReceiver; BrightnessObserver reads the content resolver from it.
     */
    static Context context = null;
    /**
     * Stays empty until Pvr_StartReceiver runs, so an earlier isAutoBrightness addresses an empty
     * object name.
     */
    private static String unityObjectName = "";
    /**
     * The observer is built on a main-looper Handler, so its change callbacks run on the main
     * thread.
     */
    private static BrightnessObserver observer = new BrightnessObserver(new Handler(Looper.getMainLooper()));
    private static boolean registered = false;

    /**
     * Sends SCREEN_BRIGHTNESS_MODE (1 automatic, 0 manual) to the Unity object and returns it; 0
     * when the setting is missing.
     */
    public static int isAutoBrightness(ContentResolver resolver) {
        int mode = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
        Log.d(TAG, "brightness mode " + mode);
        UnityPlayer.UnitySendMessage(unityObjectName, "setAutoBrightness", "" + mode);
        return mode;
    }

    public static void Pvr_StartReceiver(Activity activity, String objectName) {
        unityObjectName = objectName;
        // These are replaced on every call, even when the observer is already registered, so the
        // latest caller's object gets the messages.
        context = activity;
        if (!registered) {
            activity.getContentResolver().registerContentObserver(
                    Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE), true, observer);
            registered = true;
        }
    }

    public static void Pvr_StopReceiver(Activity activity) {
        if (registered) {
            // The same observer instance is kept, so a later Pvr_StartReceiver can register it
            // again.
            activity.getContentResolver().unregisterContentObserver(observer);
            registered = false;
        }
    }
}
