/*
 * Static helpers for stream volume, screen brightness and brightness levels, reboot, shutdown and
 * sleep, proximity state and the device serial, all sharing static fields. Pvr_InitAudioDevice
 * must run first: it sets the AudioManager that the volume methods use without a null check, and
 * the one vendor manager the brightness-level methods need. initPsensor starts proximity tracking
 * and unregisterListener stops it. getPsensorState reads whichever value the active branch fills.
 */
package com.brilerel.aosoperation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.util.Log;

import com.quasavex.ViewerManager;
import com.brilerel.vrlib.QuasavexSDK;
import com.pvr.PvrManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

/**
 * Static helpers. Many branch on QuasavexSDK.GetIntConfig(33) == 1: ViewerManager and broadcasts
 * when it is 1, PvrManager and the proximity sensor otherwise.
 */
public class SysActivity {

	/**
	 * Extra settings key, written with the same value as the standard brightness whenever config
	 * 33 is 1.
	 */
	public static final String SCREEN_BRIGHTNESS_FOR_VR = "screen_brightness_for_vr";

	/**
	 * Assigned only in Pvr_InitAudioDevice. Calling a volume method before that throws
	 * NullPointerException.
	 */
	private static AudioManager audioManager = null;
	/**
	 * Pvr_InitAudioDevice sets only one of these two managers, depending on config 33. The other
	 * stays null and the brightness-level methods log an error for it.
	 */
	private static PvrManager pvrManager = null;
	private static ViewerManager viewerManager = null;
	private static SensorManager sensorManager;
	private static PSensorReceiver pSensorReceiver;
	/**
	 * Saved by initPsensor so that unregisterListener can unregister the receiver from the same
	 * context.
	 */
	private static Context context = null;
	/**
	 * Written by PSensorReceiver. It stays -1 until the first far or near broadcast and goes back
	 * to -1 in unregisterListener.
	 */
	public static int pSensorstate = -1;
	private static Sensor proximitySensor = null;
    /**
     * Package-private so that ProximitySensorListener can write it. It stays -1 until the first
     * event and keeps its last value after unregistering.
     */
    static int proximityValue = -1;

	/**
	 * Clamps the request to 0..max before setting it. With a maximum of 15, a request of 20 sets
	 * 15, -3 sets 0 and 7 sets 7.
	 */
	public static void Pvr_ChangeAudio(int volume) {
		int maxVol = Pvr_GetMaxAudionumber();
		if(volume < 0){
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,0,AudioManager.FLAG_PLAY_SOUND);
		}else if(volume >= maxVol){
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,maxVol,AudioManager.FLAG_PLAY_SOUND);
		}else{
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,volume,AudioManager.FLAG_PLAY_SOUND);
		}
	}

	public static void Pvr_DownAudio() {
		// Lowers the music stream by one step. Pvr_UpAudio raises it the same way.
		audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_LOWER,AudioManager.FLAG_PLAY_SOUND);
	}

	public static int Pvr_GetAudionumber() {
		return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	public static int Pvr_GetMaxAudionumber() {
		return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Returns 0 when the brightness setting is not found, after printing the stack trace.
	 */
	public static int Pvr_GetScreen_Brightness(Context context) {
		Log.i("SysActivity", "============get current birghtness==========");
		int nowBrightnessValue = 0;
		try {
			nowBrightnessValue = android.provider.Settings.System.getInt(
					context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
		} catch (SettingNotFoundException e) {
			e.printStackTrace();
		}
		return nowBrightnessValue;
	}

	public static void Pvr_InitAudioDevice(Context context) {
		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		// Config 33 is read again on each call, so the manager set here only matches later
		// brightness-level calls while the config keeps the same value.
		if (QuasavexSDK.GetIntConfig(33) == 1) {
			viewerManager = ViewerManager.getInstance(context);
		} else {
			pvrManager = PvrManager.getInstance(context);
		}
	}

	/**
	 * Any exception, such as a missing reboot permission, is swallowed, so a failed reboot returns
	 * normally.
	 */
	public static void Pvr_Reboot(Activity activity) {
		try {
			PowerManager powerManager = (PowerManager)activity.getSystemService(Context.POWER_SERVICE);
			powerManager.reboot("");
		} catch (Exception e) {
			
		}
	}
	
	public static void Pvr_SetScreen_Brightness(int value, Context context) {
		
		// On API 23+ without write permission this only opens the settings screen and returns
		// without writing.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
		    if (!android.provider.Settings.System.canWrite(context)) {
		          Intent intent_permission = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
		          intent_permission.setData(Uri.parse("package:" + context.getPackageName()));
		          intent_permission.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		          context.startActivity(intent_permission);
		          return;
	        }
	    }
		
		Log.i("SysActivity", "============set screen birghtness========== " + value);
		// Clamps to 0..255 before writing: 300 writes 255 and -5 writes 0. When config 33 is 1,
		// the VR key gets the same clamped value.
		if (value >= 0 && value <= 255) {
			android.provider.Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, value);
			if (QuasavexSDK.GetIntConfig(33) == 1) {
				Settings.System.putInt(context.getContentResolver(), SCREEN_BRIGHTNESS_FOR_VR, value);
			}
		} else if (value < 0) {
			android.provider.Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
			if (QuasavexSDK.GetIntConfig(33) == 1) {
				Settings.System.putInt(context.getContentResolver(), SCREEN_BRIGHTNESS_FOR_VR, 0);
			}
		} else if (value > 255) {
			android.provider.Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
			if (QuasavexSDK.GetIntConfig(33) == 1) {
				Settings.System.putInt(context.getContentResolver(), SCREEN_BRIGHTNESS_FOR_VR, 255);
			}
		}
	}

    /**
     * Gets the power-service binder through the hidden ServiceManager class by reflection, wraps
     * it with IPowerManager.Stub.asInterface, then invokes shutdown. All exceptions are swallowed,
     * so failure is silent.
     */
    public static void Pvr_ShutDown() {
        try {  
            Class<?> ServiceManager = Class  
                    .forName("android.os.ServiceManager");  
  
            Method getService = ServiceManager.getMethod("getService",  
                    String.class);  
  
            Object oRemoteService = getService.invoke(null,  
                    Context.POWER_SERVICE);  
  
            Class<?> cStub = Class  
                    .forName("android.os.IPowerManager$Stub");  
  
            Method asInterface = cStub.getMethod("asInterface",  
                    android.os.IBinder.class);  
  
            Object oIPowerManager = asInterface.invoke(null, oRemoteService);                  

            // The shutdown signature differs by API level: above 23 it takes (boolean, String,
            // boolean), otherwise (boolean, boolean).
            if (Build.VERSION.SDK_INT > 23)
            {
                Method shutdown = oIPowerManager.getClass().getMethod("shutdown", boolean.class, String.class, boolean.class);
                shutdown.invoke(oIPowerManager, false, "", true);
            }
            else{
                Method shutdown = oIPowerManager.getClass().getMethod("shutdown",  
                    boolean.class, boolean.class);
                shutdown.invoke(oIPowerManager, false, true);
            }
        } catch (Exception e) {} 
    }

    /**
     * Uses the same reflection chain as Pvr_ShutDown, then invokes goToSleep. Failures are
     * swallowed.
     */
    public static void Pvr_Sleep() {
        try {    
            Class<?> serviceManagerClass = Class  
                    .forName("android.os.ServiceManager");  
  
            Method getServiceMethod = serviceManagerClass.getMethod("getService",  
                    String.class);  
  
            Object oRemoteService = getServiceMethod.invoke(null,  
                    Context.POWER_SERVICE);  
  
            Class<?> stubClass = Class  
                    .forName("android.os.IPowerManager$Stub");  
  
            Method asInterfaceMethod = stubClass.getMethod("asInterface",  
                    android.os.IBinder.class);  
  
            Object oIPowerManager = asInterfaceMethod.invoke(null, oRemoteService); 

            Method goToSleep = oIPowerManager.getClass().getMethod("goToSleep",  
                    long.class, int.class, int.class);  
  
            // The current uptime is passed as the event time, because goToSleep takes an
            // uptimeMillis-based timestamp.
            goToSleep.invoke(oIPowerManager, SystemClock.uptimeMillis(), 0, 0);
        } catch (Exception e) {}
    }

	public static void Pvr_UpAudio() {
		audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_RAISE,AudioManager.FLAG_PLAY_SOUND);
	}

	/**
	 * Runs getprop and keeps only the first line of output. It returns null when the command
	 * throws IOException or prints nothing.
	 */
	private static String readSixDofResetProp() {
		Process process = null;
		BufferedReader reader = null;
		String sixDofResetStatus = null;
		try {
			process = Runtime.getRuntime().exec("getprop pvr.global_tracking.6dof.reset");
			reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			sixDofResetStatus = reader.readLine();
			reader.close();
			process.destroy();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (sixDofResetStatus != null && !sixDofResetStatus.isEmpty()) {
			return sixDofResetStatus;
		} else {
			return null;
		}
	}

	public static String getDeviceSN() {
		return Build.SERIAL;
	}

	/**
	 * With config 33 equal to 1 the result is the broadcast state (1 far, 0 near, -1 unknown).
	 * Otherwise it is the truncated sensor reading, which is -1 before the first event.
	 */
	public static int getPsensorState(){
		Log.i("SysActivity","getPsensorState get iLogicFlow = " + QuasavexSDK.GetIntConfig(33));
		if (QuasavexSDK.GetIntConfig(33) == 1) {
			return pSensorstate;
		} else {
			return proximityValue;
		}
	}

	/**
	 * Read screen brightness
	 * @return int[] brightness levels, or null if no manager is available
	 */
	public static int[] getScreenBrightnessLevel() {
		Log.i("SysActivity", "============get current birghtnesslevel==========");
		int[] brightnessLevel = null;
		// The result stays null when the manager for the current branch was never created, for
		// example if Pvr_InitAudioDevice was skipped.
		if (QuasavexSDK.GetIntConfig(33) == 1) {
			if (viewerManager != null) {
				brightnessLevel = viewerManager.getScreenBrightnessLevel();
			} else {
				Log.e("SysActivity", "getScreenBrightnessLevel, ViewerManager is null.");
			}
		} else {
			if (pvrManager != null) {
				brightnessLevel = pvrManager.getScreenbBrightnessLevel();
			} else {
				Log.e("SysActivity", "getScreenBrightnessLevel, PvrManager is null.");
			}
		}
		return brightnessLevel;
	}

	/**
	 * With config 33 equal to 1, this saves the context and registers the single PSensorReceiver
	 * for the far and near actions. Otherwise it lazily gets the SensorManager and the default
	 * proximity sensor and registers mSensorListener at UI rate.
	 */
	public static void initPsensor(Activity nContext){
		Log.i("SysActivity","initPsensor get iLogicFlow = " + QuasavexSDK.GetIntConfig(33));
		if (QuasavexSDK.GetIntConfig(33) == 1) {
			context = nContext;
			if (pSensorReceiver == null) {
				pSensorReceiver = new PSensorReceiver();
			}
			IntentFilter filter=new IntentFilter();     
			filter.addAction( "com.softwinner.vr.action.psensor_far" );   
			filter.addAction( "com.softwinner.vr.action.psensor_near");   
			Log.i("SysActivity","initPsensor===");
			// A registration failure is logged and not rethrown, so callers are not told about it.
			try{
			  context.registerReceiver(pSensorReceiver, filter);
			}catch(Exception e) {
			  Log.e("SysActivity", "error: " ,e);
			}
		} else {
            if (sensorManager == null) {
                sensorManager = (SensorManager) nContext.getSystemService(Context.SENSOR_SERVICE);
            }
            if (proximitySensor == null) {
                proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            }
            sensorManager.registerListener(mSensorListener, proximitySensor, SensorManager.SENSOR_DELAY_UI);
		}
	}
    
     /**
      * Returns true only when the property reads "true" in any letter case, so "TRUE" gives true
      * and null or "false" gives false. It still returns true when PvrManager cannot be obtained
      * and the property is left set.
      */
     public static boolean isHead6dofReset(Context nContext) {
        boolean ret = false;
        String status = readSixDofResetProp();
        if ("true".equalsIgnoreCase(status)) {
            ret = true;
            PvrManager pvr =PvrManager.getInstance(nContext);

            if (pvr != null) {
                // clear the 6dof reset property
                pvr.setSystemFeatures(100, "pvr.global_tracking.6dof.reset,false");
            } else {
                Log.e("SysActivity", "PvrManager getInstance fail");
            }
        }
        return ret;
    }

    /**
     * Both levels are passed through unchanged to the manager that matches config 33. If that
     * manager is null, only a log line is written.
     */
    public static void setScreenBrightnessLevel(int global, int vr) {
        Log.i("SysActivity", "============set current birghtnesslevel========== " + global + "," + vr);
        if (QuasavexSDK.GetIntConfig(33) == 1) {
            if (viewerManager != null) {
                viewerManager.setCurrentScreenBrightnessLevel(global, vr);
            } else {
                Log.e("SysActivity", "setScreenBrightnessLevel, ViewerManager is null.");
            }
        } else {
            if (pvrManager != null) {
                pvrManager.setCurrentScreenBrightnessLevel(global, vr);
            } else {
                Log.e("SysActivity", "setScreenBrightnessLevel, PvrManager is null.");
            }
        }
    }

    /**
     * The same instance must be used to register and to unregister, because SensorManager removes
     * listeners by identity.
     */
    public static SensorEventListener mSensorListener = new ProximitySensorListener();

	public static void unregisterListener(){
		Log.i("SysActivity","unregisterListener get iLogicFlow = " + QuasavexSDK.GetIntConfig(33));
		if (QuasavexSDK.GetIntConfig(33) == 1) {
			// Both checks are needed: context is set only by initPsensor, and unregistering a
			// receiver that is not registered throws, which the catch logs.
			if(pSensorReceiver != null && context != null){
				try{
				   Log.i("SysActivity","nunregisterListener==111=");
				   context.unregisterReceiver(pSensorReceiver);
				}catch(Exception e){
				   Log.i("SysActivity","nunregisterListener==222=");
				   Log.e("SysActivity", "error: " ,e);
				}
			}
			// Reset even when unregistering failed or was skipped, so getPsensorState reports
			// unknown afterward.
			pSensorstate = -1;
		} else {
            if (sensorManager != null) {
                // Removes this listener from every sensor it was registered for. proximityValue
                // keeps its last reading.
                sensorManager.unregisterListener(mSensorListener);
            }
		}
	}
}
