/*
 * Static client for a Hummingbird controller service reached through the HummingBirdAIDLService
 * interface, plus helpers that check for, start and auto-connect that service and adjust music
 * volume. bindHbService or startPico2Service stores the caller's context in mContext and binds
 * through one shared connection object. The wrappers forward calls to msHbService only while it is
 * non-null and hbServiceBound is true; otherwise they log and return a fixed fallback value. A
 * RemoteException is printed and also yields the fallback. All state is static, so every caller in
 * the process shares one binding, one context and one platform mode.
 */
package com.quasavex.picovrlib.hummingbirdclient;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.quasavex.picovrlib.cvcontrollerclient.ControllerClient;
import com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService;
import com.quasavex.picovrlib.hummingbird.HummingBirdControllerService;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class HbClientActivity extends Activity {
    public static final String TAG = "HbClientActivity";

    public static final String ACION_BLE_HBSERVICE_BINDED = "com.quasavex.wing.ble.broadcast.hbservice.binded";
    public static final String ACION_BLE_HBSERVICE_UNBINDED = "com.quasavex.wing.ble.broadcast.hbservice.unbinded";
    public static final String HB_SERVICE_PACKAGE_NAME = "com.quasavex.hummingbirdsvc";
    public static final String HB_SERVICE_CLASS_NAME = "com.quasavex.picovrlib.hummingbird.HummingBirdControllerService";
    public static final String ACTION_AUTO_CONNECT_SERVICE = "com.quasavex.hummingbirdsvc.AutoConnectService";


    public static final String AUTO_CONNECT_SERVICE_CLASS_NAME = "com.quasavex.hummingbirdsvc.AutoConnectService";

    /**
     * Service-state codes passed to HbStatusCb and Unity by isHbServiceExisted; code 0 is also
     * compared against platformTypeMode there.
     */
    public static final int HB_NOTRUN_NOTPHONE = 0;
    public static final int HB_NOTRUN_TRY_START_ON_PHONE = 1;
    public static final int HB_NOT_INSTALLED_ON_PHONE = 2;
    /**
     * Stays -1 until setPlatformType is called. Any value other than 0, including this default,
     * makes isHbServiceExisted report code 0 instead of trying to start the service.
     */
    public static int platformTypeMode = -1;

    /**
     * Checked together with msHbService by every wrapper; unbindHbService clears it so a second
     * unbind is skipped.
     */
    static boolean hbServiceBound = false;
    /**
     * Starts true, is set false by bindHbService, and is changed back through notifyBindState.
     */
    static boolean bindFinished = true;
    static BindCallback bindCallback = null;
    public static HummingBirdAIDLService msHbService;
    /**
     * Set by bindHbService and startPico2Service. autoConnectHbController does nothing while it is
     * null, and startLauncher needs it to be set.
     */
    public static Context mContext = null;
    /**
     * Set only in onCreate, so it stays null unless this activity has been created.
     */
    public static Context msAppContext = null;

    public static final String ACTION_HB_SERVICE = "com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService";

    public static final String EXTRA_FROM_HOME_KEY = "android.intent.extra.FROM_HOME_KEY";
    private static AudioManager audioManager = null;


    public static boolean isAutoConnectServiceExisted(Context context) {
        Log.d(TAG, "isAutoConnectServiceExisted");
        return isServiceExisted(context, AUTO_CONNECT_SERVICE_CLASS_NAME, HB_SERVICE_PACKAGE_NAME);
    }

    /**
     * Same as autoConnectHbController, but sends the literal name "mPrivateUnityObjectName" as the
     * Unity object name.
     */
    public static void autoConnectHbControllerForJava(int autoConnectScanTime) {
        autoConnectHbController(autoConnectScanTime, "mPrivateUnityObjectName");
    }

    /**
     * Starts the auto-connect service only when a context has been stored and that service already
     * shows up as running; in any other case the call does nothing. The scan time and Unity object
     * name travel as the "ScanTimeMs" and "UnityObjName" extras, alongside "AutoConnect" set to
     * true.
     */
    public static void autoConnectHbController(int autoConnectScanTime, String unityObjName) {

        Log.d(TAG, "Auto connect Hb controller begin");

        if (mContext != null) {
            Log.d(TAG, "mContext is not null.");
            Intent autoConnectControllerIntent = new Intent(ACTION_AUTO_CONNECT_SERVICE);
            // Limiting the intent to the service package lets startService resolve the action to a
            // component in that package.
            autoConnectControllerIntent
                    .setPackage(HbClientActivity.HB_SERVICE_PACKAGE_NAME);
            autoConnectControllerIntent.putExtra("AutoConnect", true);
            autoConnectControllerIntent.putExtra("ScanTimeMs", autoConnectScanTime);
            autoConnectControllerIntent.putExtra("UnityObjName", unityObjName);

            if (HbClientActivity
                    .isAutoConnectServiceExisted(mContext)) {
                Log.d(TAG, "AutoConnectService exists, invoke onStartCommand");
                mContext.startService(autoConnectControllerIntent);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context outlives this activity, so it is kept rather than the activity
        // itself.
        msAppContext = getApplicationContext();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }//onConfigurationChanged

    /**
     * Marks the bind as unfinished and binds through the shared serviceConnection.
     * BIND_AUTO_CREATE creates the service if it is not already running. bindService returns
     * before the connection callbacks arrive, so msHbService is not usable right after this call.
     */
    public static void bindHbService(Context context) {
        //Bind to the service
        bindFinished = false;
        mContext = context;
        Intent intent = new Intent(ACTION_HB_SERVICE);
        // Android 5.0 and later reject bindService with an implicit intent; naming the package
        // meets that requirement.
        intent.setPackage(HB_SERVICE_PACKAGE_NAME);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "Bind HummingBirdAIDLService.");
    }

    /**
     * Binds to the HummingBirdControllerService class by explicit component and uses the same
     * connection as bindHbService. Unlike bindHbService, it leaves bindFinished unchanged.
     */
    public static void startPico2Service(final Context context) {
        mContext = context;

        final Intent pico2Intent = new Intent(context, HummingBirdControllerService.class);
        context.bindService(pico2Intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }


    /**
     * Android requires the same ServiceConnection object for unbindService that was passed to
     * bindService, which is why the shared instance is used. Unbinding a connection that is not
     * bound throws IllegalArgumentException, so the hbServiceBound guard avoids that. msHbService
     * is not cleared here, but the wrappers still stop because they also check hbServiceBound.
     */
    public static void unbindHbService(Context context) {
        if (hbServiceBound) {
            context.unbindService(serviceConnection);
            hbServiceBound = false;
            Log.d(TAG, "Unbind HummingBirdAIDLService.");
        } else {
            Log.d(TAG, "HummingBirdAIDLService already unbinded.");
        }
    }

    /**
     * One instance is shared by both bind methods and by unbindHbService, so all of them refer to
     * the same binding.
     */
    private static ServiceConnection serviceConnection = new HbServiceConnection();

    /**
     * Records the bind begun by bindHbService as finished, so a later reconnect of the connection
     * hands the platform ability to the service.
     */
    static void notifyBindState(boolean finished) {
        Log.d(TAG, "bindFinished = " + finished);
        bindFinished = finished;
    }

    /**
     * Replaces any earlier callback; only one is held at a time.
     */
    public static void registerBindCallback(BindCallback callback) {
        bindCallback = callback;
        Log.i(TAG, "register bind callback");
    }

    /**
     * The start flag is passed through as given; this method does nothing with it beyond
     * forwarding it.
     */
    public static void scanHbDevice(boolean start) {
        if (msHbService != null && hbServiceBound) {
            try {
                Log.i(TAG, "Scanning Hummingbird devices.");
                msHbService.scanBleDevice(start);
            } catch (RemoteException re) {
                re.printStackTrace();
            }
        } else {
            Log.i(TAG, "Can not scan cause HbService not binded.");
        }
    }

    public static void connectHbController(String macAddress) {
        if (msHbService != null && hbServiceBound) {
            try {
                Log.i(TAG, "Connecting Hummingbird Controller.");
                msHbService.connectHummingBird(macAddress);
            } catch (RemoteException re) {
                re.printStackTrace();
            }
        } else {
            Log.i(TAG, "Can not connect cause HbService not binded.");
        }
    }

    public static void disconnectHbController() {
        if (msHbService != null && hbServiceBound) {
            try {
                Log.i(TAG, "Disconnecting Hummingbird Controller.");
                msHbService.disconnectHummingBird();
            } catch (RemoteException re) {
                re.printStackTrace();
            }
        } else {
            Log.i(TAG, "Can not disconnect cause HbService not binded.");
        }
    }

    /**
     * Returns -1 both when the service is unbound and when the remote call fails, so callers
     * cannot tell these two cases apart.
     */
    public static int getHbConnectionState() {
        if (msHbService != null && hbServiceBound) {
            try {
                return msHbService.getConnectionState();
            } catch (RemoteException re) {
                re.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not get connectstate cause HbService not binded.");
        }
        return -1;
    }

    /**
     * The fallback is a new three-element zero array on each call, so a caller can change it
     * without affecting later results.
     */
    public static float[] getHbAcceleration() {
        if (msHbService != null && hbServiceBound) {
            try {
                return msHbService.getAcceleration();
            } catch (RemoteException re) {
                re.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not get acc cause HbService not binded.");
        }
        return new float[]{0f, 0f, 0f};
    }

    public static float[] getHbAngularVelocity() {
        if (msHbService != null && hbServiceBound) {
            try {
                return msHbService.getAngularVelocity();
            } catch (RemoteException re) {
                re.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not get gyro cause HbService not binded.");
        }
        return new float[]{0f, 0f, 0f};
    }

    /**
     * Copies the remote float array into a JSON array string in element order.
     * JSONArray.put(double) throws JSONException for NaN or infinite values, and that case returns
     * null, as do an unbound service and a RemoteException. Unlike most wrappers, this one logs
     * nothing when the service is unbound.
     */
    public static String getHBSensorState() {
        if (msHbService != null && hbServiceBound) {
            try {
                float[] result = msHbService.getHBSensorState();
                JSONArray jsonArray = new JSONArray();
                for (float aResult : result) {
                    jsonArray.put(aResult);
                }
                return jsonArray.toString();
            } catch (RemoteException re) {
                re.printStackTrace();
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        return null;
    }

    public static void resetHbSensorState() {
        if (msHbService != null && hbServiceBound) {
            try {
                msHbService.resetHBSensor();
            } catch (RemoteException re) {
                re.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not reset cause HbService not binded.");
        }
    }

    public static String getConnectedDeviceMac() {
        if (msHbService != null && hbServiceBound) {
            try {
                return msHbService.getConnectDeviceMac();
            } catch (RemoteException re) {
                re.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not get devicemac cause HbService not binded.");
        }
        // "N/A" is the fallback when no device MAC can be read.
        return "N/A";
    }

    public static String getControllerVersion() {
        if (msHbService != null && hbServiceBound) {
            try {
                return msHbService.getControllerVersion();
            } catch (RemoteException re) {
                re.printStackTrace();
            }
        } else {
            Log.d(TAG, "getBLEVersion " + " HbService not binded.");
        }
        // The fallback keeps the comma-separated shape of two version numbers.
        return "0.0,0.0";
    }

    /**
     * Uses two sources. If the Hummingbird service is bound, its type is returned, except that 2
     * is reported as 3. Otherwise the ControllerClient binding is checked, and the result is 2
     * when controller 0 or 1 reports connection state 1. Examples: the service returns 2, giving
     * 3; the service is unbound and controller 1 has state 1, giving 2; nothing is bound, giving
     * 0.
     */
    public static int getDeviceType() {
        int devicetype = 0;
        if (msHbService != null && hbServiceBound) {
            try {
                devicetype = msHbService.getDeviceType();
                // Remapping the service's 2 to 3 keeps it distinct from the 2 used below for the
                // ControllerClient case.
                if (devicetype == 2) {
                    devicetype = 3;
                }
            } catch (RemoteException re) {
                re.printStackTrace();
            }
        } else {
            if (ControllerClient.msCVService != null && ControllerClient.msIsBinded) {
                int connectionState0 = ControllerClient.getControllerConnectionState(0);
                int connectionState1 = ControllerClient.getControllerConnectionState(1);
                if (connectionState0 == 1 || connectionState1 == 1) {
                    devicetype = 2;
                }
            }
        }
        return devicetype;
    }

    public static int getTemperature() {
        int temperature = 0;
        if (msHbService != null && hbServiceBound) {
            try {
                temperature = msHbService.getTemperature();
            } catch (RemoteException re) {
                re.printStackTrace();
            }
        }
        return temperature;
    }

    /**
     * Same JSON conversion as getHBSensorState, but for int values, which JSONArray.put never
     * rejects; the result is null only when the service is unbound or the remote call fails.
     */
    public static String getHBKeyEvent() {
        if (msHbService != null && hbServiceBound) {
            try {
                int[] result = msHbService.getHBKeyEvent();
                JSONArray jsonArray = new JSONArray();
                for (int aResult : result) {
                    jsonArray.put(aResult);
                }
                return jsonArray.toString();
            } catch (RemoteException re) {
                re.printStackTrace();
            }
        }
        return null;
    }

    public static int getTriggerKeyEvent() {
        int event = 0;
        if (msHbService != null && hbServiceBound) {
            try {
                event = msHbService.getTriggerKeyEvent();
            } catch (RemoteException re) {
                re.printStackTrace();
            }
        }
        return event;
    }

    public static void setBinPath(String path, boolean isCloud) {
        if (msHbService != null && hbServiceBound) {
            try {
                msHbService.setBinPath(path, isCloud);
            } catch (RemoteException re) {
                re.printStackTrace();
            }
        } else {
            Log.d(TAG, " setBinPath" + " HbService not binded.");
        }
    }

    /**
     * Returns false both when the service is unbound and when the call fails, as well as whatever
     * the service itself returns.
     */
    public static boolean startUpgrade() {
        if (msHbService != null && hbServiceBound) {
            try {
                return msHbService.startUpgrade();
            } catch (RemoteException re) {
                re.printStackTrace();
            }
        } else {
            Log.d(TAG, " startUpgrade" + " HbService not binded.");
        }
        return false;
    }

    public static long getBLEVersion() {
        if (msHbService != null && hbServiceBound) {
            try {
                return msHbService.getBLEVersion();
            } catch (RemoteException re) {
                re.printStackTrace();
            }
        } else {
            Log.d(TAG, "getBLEVersion " + " HbService not binded.");
        }
        return 0;
    }

    public static long getFileVersion() {
        if (msHbService != null && hbServiceBound) {
            try {
                return msHbService.getFileVersion();
            } catch (RemoteException re) {
                re.printStackTrace();
            }
        } else {
            Log.d(TAG, "getFileVersion " + " HbService not binded.");
        }
        return 0;
    }

    public static String getBLEImageType() {
        if (msHbService != null && hbServiceBound) {
            try {
                return msHbService.getBLEImageType();
            } catch (RemoteException re) {
                re.printStackTrace();
            }
        } else {
            Log.d(TAG, " getBLEImageType" + " HbService not binded.");
        }
        return null;
    }

    public static String getFileImageType() {
        if (msHbService != null && hbServiceBound) {
            try {
                return msHbService.getFileImageType();
            } catch (RemoteException re) {
                re.printStackTrace();
            }
        } else {
            Log.d(TAG, " getFileImageType" + " HbService not binded.");
        }
        // The fallback here is "no", whereas getBLEImageType falls back to null.
        return "no";
    }

    public static void setBootReconnect() {
        if (msHbService != null && hbServiceBound) {
            try {
                msHbService.setBootReconnect();
            } catch (RemoteException re) {
                re.printStackTrace();
            }
        }
    }

    public static String getHBServiceVersion() {
        if (msHbService != null && hbServiceBound) {
            try {
                return msHbService.getHBServiceVersion();
            } catch (RemoteException re) {
                re.printStackTrace();
            }
        }
        return null;
    }

    public static int getHBServiceVersionCode() {
        if (msHbService != null && hbServiceBound) {
            try {
                return msHbService.getHBServiceVersionCode();
            } catch (RemoteException re) {
                re.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * The mode is stored before the bound check, so isHbServiceExisted can use it even when
     * forwarding to the service is skipped.
     */
    public static void setPlatformType(int mode) {
        Log.d(TAG, "platformTypeMode = " + mode);
        platformTypeMode = mode;
        if (msHbService != null && hbServiceBound) {
            try {
                msHbService.setPlatformType(platformTypeMode);
            } catch (RemoteException re) {
                re.printStackTrace();
            }
        } else {
            Log.d(TAG, "setPlatformType failed cause HbService not binded.");
        }
    }

    /**
     * Returns whether the service is running right now. If it is not running and platformTypeMode
     * is 0, the method tries to start it, and it reports code 2 only if that attempt fails. Any
     * other mode reports code 0 without trying to start. Reports go to HbStatusCb and, when a
     * non-empty Unity object name is set, to Unity's callbackControllerServiceState. The return
     * value is still false after a successful start attempt, because the check was made before
     * starting.
     */
    public static boolean isHbServiceExisted(Context context) {
        boolean isServiceExisted = isServiceExisted(context, HB_SERVICE_CLASS_NAME, HB_SERVICE_PACKAGE_NAME);
        if (!isServiceExisted) {
            if (platformTypeMode == HB_NOTRUN_NOTPHONE) {
                if (!startControllerService(context)) {
                    HbStatusCb.ServiceStateCallback(HB_NOT_INSTALLED_ON_PHONE);
                    if (HbClientReceiver.unityObjectName != null && !HbClientReceiver.unityObjectName.equals("")) {
                        UnityPlayer.UnitySendMessage(HbClientReceiver.unityObjectName, "callbackControllerServiceState", String.valueOf(HB_NOT_INSTALLED_ON_PHONE));
                    }
                }
            } else {
                HbStatusCb.ServiceStateCallback(HB_NOTRUN_NOTPHONE);
                if (HbClientReceiver.unityObjectName != null && !HbClientReceiver.unityObjectName.equals("")) {
                    UnityPlayer.UnitySendMessage(HbClientReceiver.unityObjectName, "callbackControllerServiceState", String.valueOf(HB_NOTRUN_NOTPHONE));
                }
            }
        }
        return isServiceExisted;
    }

    /**
     * Looks for a running service whose class name and package name both match exactly, and stops
     * at the first match. An empty list returns false straight away.
     */
    public static boolean isServiceExisted(Context context, String className, String servicePackageName) {
        boolean isExisted = false;
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
        if (!(serviceList.size() > 0)) {
            return isExisted;
        }
        for (int i = 0; i < serviceList.size(); i++) {
            ComponentName serviceName = serviceList.get(i).service;
            if (serviceName.getClassName().equals(className)
                    && serviceName.getPackageName().equals(servicePackageName)) {
                isExisted = true;
                Log.d(TAG, "HB Service Class Name=" + serviceName.getClassName());
                Log.d(TAG, "HB Service Package Name=" + serviceName.getPackageName());
                break;
            }
        }
        return isExisted;
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, and that exception
     * is the not-installed result.
     */
    public static boolean isControllerServiceInstalled(Context context) {

        PackageManager pm = context.getPackageManager();
        boolean installed = false;

        try {
            pm.getPackageInfo(HB_SERVICE_PACKAGE_NAME, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Builds a home-category MAIN intent and adds EXTRA_FROM_HOME_KEY set to true. mContext must
     * already be set by bindHbService or startPico2Service.
     */
    public static void startLauncher() {
        Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>Launcher will be launched.");
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        Intent fromHomeKey = new Intent(intent);
        fromHomeKey.putExtra(EXTRA_FROM_HOME_KEY, true);
        mContext.startActivity(fromHomeKey);
    }

    /**
     * Starts the service package's TranslucentActivity rather than the service itself. It returns
     * true only when the package is installed and startActivity throws nothing; that does not
     * confirm the service is running. Any exception is logged and gives false.
     */
    public static boolean startControllerService(Context context) {
        boolean isStarted = false;
        try {
            Log.d(TAG, "start service when it is installed. isControllerServiceInstalled = " + isControllerServiceInstalled(context));
            if (isControllerServiceInstalled(context)) {
                Intent intent = new Intent();
                intent.setClassName(HB_SERVICE_PACKAGE_NAME, "com.quasavex.hummingbirdsvc.TranslucentActivity");
                // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a context
                // that is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                isStarted = true;
            }
        } catch (Exception e) {

            Log.e(TAG, "Exception = " + e.getMessage());
        }
        return isStarted;
    }

    /**
     * Fetches the AudioManager from the first context passed in and caches it for both volume
     * methods. It then raises the music stream by one step and plays the feedback sound.
     */
    public static void turnUpVolume(Context context) {
        if (audioManager == null) {
            Log.d(TAG, " AudioManager is null and init it");
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        if (audioManager != null) {
            Log.d(TAG, " Volume Up ");
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
        } else {
            Log.d(TAG, "  AudioManager is NULL.");
        }
    }

    /**
     * Same as turnUpVolume, but lowers the music stream by one step using the shared cached
     * AudioManager.
     */
    public static void turnDownVolume(Context context) {
        if (audioManager == null) {
            Log.d(TAG, " AudioManager is null and init it");
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        if (audioManager != null) {
            Log.d(TAG, " Volume Down ");
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND);
        } else {
            Log.d(TAG, "  AudioManager is NULL.");
        }
    }
}
