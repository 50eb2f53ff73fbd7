/*
 * Static entry point that binds to the controller AIDL service and wraps its calls, plus helpers
 * for media volume and for starting the home launcher. bindControllerService starts an
 * asynchronous bind with the shared serviceConnection. ControllerServiceConnection later fills
 * msCVService and msIsBinded. Each service wrapper checks both fields; when either is missing, or
 * the remote call throws RemoteException, the call is skipped and value-returning wrappers give a
 * default instead of the service's answer. unityObjectName and bindCallback are shared state that
 * ControllerServiceConnection and ControllerServiceCallback read to pass service events on to a
 * Unity object and to a Java listener.
 */
package com.quasavex.picovrlib.cvcontrollerclient;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.RemoteException;
import android.util.Log;

import com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService;

import java.util.List;

public class ControllerClient {
	public static final String TAG = "ControllerClient";
	/**
	 * Set to true only by ControllerServiceConnection.onServiceConnected and back to false by
	 * unbindControllerService or onServiceDisconnected; every wrapper requires it together with a
	 * non-null msCVService.
	 */
	public static boolean msIsBinded = false;
	/**
	 * Last context given to bind or unbind; startLauncher uses it, so one of those must have run
	 * first.
	 */
	public static Context mContext;
	/**
	 * Remote proxy created in onServiceConnected; null before the first connection and after a
	 * disconnect.
	 */
	public static CVControllerAIDLService msCVService;
	/**
	 * Name of the Unity object that receives UnitySendMessage calls; the callbacks send nothing
	 * while it is null or empty.
	 */
	static String unityObjectName = "";
	/**
	 * Single optional listener for bind, unbind and connect-state events; null means nobody is
	 * notified.
	 */
	static BindControllerCallback bindCallback = null;

	/**
	 * Intent action used to find the service; bindControllerService pairs it with
	 * CONTROLLER_SERVICE_PACKAGE_NAME.
	 */
	public final static String ACTION_CONTROLLER_SERVICE = "com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService";
	/**
	 * Extra key set to true on the intent built by startLauncher.
	 */
	public final static String EXTRA_FROM_HOME_KEY = "android.intent.extra.FROM_HOME_KEY";
	public final static String ACION_CONTROLLER_SERVICE_BINDED = "com.quasavex.picovrlib.broadcast.controller.service.binded";
	public final static String ACION_CONTROLLER_SERVICE_UNBINDED = "com.quasavex.picovrlib.broadcast.controller.service.unbinded";
	/**
	 * This class name and the package below are matched against running services by
	 * isControllerServiceExisted.
	 */
	public final static String CONTROLLER_SERVICE_CLASS_NAME = "com.quasavex.picovrlib.cvcontrollerlib.CVControllerService";
	public final static String CONTROLLER_SERVICE_PACKAGE_NAME = "com.quasavex.picovrlib.cvcontroller";

	/**
	 * Replaces any earlier listener, since only one is kept; passing null stops further
	 * notifications.
	 */
	public static void registerBindCallback(BindControllerCallback callback) {
		bindCallback = callback;
		Log.i(TAG, "register bind callback");
	}

	/**
	 * Returns as soon as the bind request is queued, so wrappers called right after it still take
	 * the not-bound branch until onServiceConnected runs.
	 */
	public static void bindControllerService(Context context) {
		mContext = context;
		Intent intent = new Intent(ACTION_CONTROLLER_SERVICE);
		// Limiting the intent to one package makes it explicit, which Android requires for
		// bindService on current platform levels.
		intent.setPackage(CONTROLLER_SERVICE_PACKAGE_NAME);
		// BIND_AUTO_CREATE lets the system create the service if it is not running.
		context.bindService(intent, serviceConnection,
				context.BIND_AUTO_CREATE);
		Log.d(TAG, "Bind CVControllerAIDLService.");
	}

	/**
	 * Uses the same static serviceConnection that was given to bindService, which unbindService
	 * needs.
	 */
	public static void unbindControllerService(Context context) {
		mContext = context;
		// msIsBinded is set only by the connection callback, so after the service has dropped on
		// its own the unbind call is skipped here.
		if (msIsBinded) {
			context.unbindService(serviceConnection);
			// msCVService is left as it is; clearing the flag alone is enough to send every
			// wrapper to its not-bound branch.
			msIsBinded = false;
			Log.d(TAG, "Bind CVControllerAIDLService.");
		} else {
			Log.d(TAG, "CVControllerAIDLService "
					+ "already unbinded.");
		}
	}

	/**
	 * Passes pairState through unchanged and returns nothing to the caller; a RemoteException is
	 * only printed.
	 */
	public static void enterPairMode(int pairState) {
		if (null != msCVService && msIsBinded) {
			try {
				Log.d(TAG, "call client enterPairMode("+pairState+")");
				msCVService.enterPairMode(pairState);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			Log.d(TAG, "Can not enterPairMode "
					+ "cause CvService not binded.");
		}
	}

	/**
	 * Returns -1 both when the service is not bound and when the remote call fails, so callers
	 * cannot tell these two cases apart.
	 */
	public static int getControllerConnectionState(int controllerNum) {
		int connectionState = -1;
		if (null != msCVService && msIsBinded) {
			try {
				connectionState = msCVService
						.getControllerConnectionState(controllerNum);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			Log.d(TAG, "Can not get " + "connectstate cause CvService not binded.");
		}
		return connectionState;
	}
	
	/**
	 * Returns the value of the service's getMainControllerSerialNum, or -1 when unbound or on
	 * RemoteException.
	 */
	public static int getMainControllerIndex() {
		int mainControllerIndex = -1;
		if (null != msCVService && msIsBinded) {
			try {
				mainControllerIndex = msCVService.getMainControllerSerialNum();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			Log.d(TAG, "Can not getMainControllerIndex"
					+ " cause CvService not binded.");
		}
		return mainControllerIndex;
	}
	
	/**
	 * Searches the running services reported by ActivityManager for a component whose class and
	 * package both match; returns false on an empty list or when nothing matches.
	 */
	public static boolean isServiceExisted(Context context, String className, String packageName) {  
        boolean isExisted = false;  
        ActivityManager activityManager =  
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);  

        List<ActivityManager.RunningServiceInfo> serviceList = activityManager  
                .getRunningServices(Integer.MAX_VALUE);   
        if (!(serviceList.size() > 0)) {  
            return false;  
        }  
        for (int i = 0; i < serviceList.size(); i++) {  
			ComponentName componentName = serviceList.get(i).service;

            // Both names must match exactly; the loop stops at the first hit and logs its names.
            if (componentName.getClassName().equals(className) && componentName  
                    .getPackageName().equals(packageName)) {  
                isExisted = true;
				Log.d("ControllerClient",
						"Controller Service Class Name="
								+ componentName.getClassName());
				Log.d("ControllerClient",
						"Controller Service Package Name="
								+ componentName.getPackageName());
                break;  
            }  
        }  
        return isExisted;  
    }  

	/**
	 * Checks for the CVControllerService component, which is a different class name from the one
	 * in ACTION_CONTROLLER_SERVICE.
	 */
	public static boolean isControllerServiceExisted(Context context) {  
        return isServiceExisted(context, CONTROLLER_SERVICE_CLASS_NAME,CONTROLLER_SERVICE_PACKAGE_NAME);  
    }
	
	/**
	 * Only sends the query; the method returns nothing to its caller.
	 */
	public static void getControllerVersionAndSN(int pairState) {
		if (null != msCVService && msIsBinded) {
			try {
				Log.d(TAG, "call client getControllerVersionAndSN");
				msCVService.queryControllerVersionSN(pairState);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			Log.d(TAG, "Can not getControllerVersionAndSN "
					+ "cause CvService not binded.");
		}
	}
	
	public static void getControllerSnCode(int pairState) {
		if (null != msCVService && msIsBinded) {
			try {
				Log.d(TAG, "call client getControllerSnCode("+pairState+")");
				msCVService.getControllerSn(pairState);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			Log.d(TAG, "Can not resetHeadSensorForController "
					+ "cause CvService not binded.");
		}
	}
	
	/**
	 * Takes no controller argument and only sends the query to the service.
	 */
	public static void getControllerUniqueID() {
		if (null != msCVService && msIsBinded) {
			try {
				Log.d(TAG, "call client getControllerUniqueID");
				msCVService.queryUniqueIdentifier();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			Log.d(TAG, "Can not getControllerUniqueID "
					+ "cause CvService not binded.");
		}
	}
	
	public static void getDeviceVersion(int pairState) {
		if (null != msCVService && msIsBinded) {
			try {
				Log.d(TAG, "call client getDeviceVersion("+pairState+")");
				msCVService.getDeviceVersion(pairState);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			Log.d(TAG, "Can not getDeviceVersion "
					+ "cause CvService not binded.");
		}
	}
	
	public static void setStationRestart() {
		if (null != msCVService && msIsBinded) {
			try {
				Log.d(TAG, "call client setStationRestart");
				msCVService.setStationRestart();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			Log.d(TAG, "Can not setStationRestart "
					+ "cause CvService not binded.");
		}
	}
	
	public static void startStationOtaUpdate() {
		if (null != msCVService && msIsBinded) {
			try {
				Log.d(TAG, "call client startStationOtaUpdate");
				msCVService.startStationOtaUpdate();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			Log.d(TAG, "Can not startStationOtaUpdate "
					+ "cause CvService not binded.");
		}
	}
	
	/**
	 * -1 means no progress could be read: either the service is unbound or the call failed.
	 */
	public static int getStationOtaUpdateProgress() {
		int progress = -1;
		if (null != msCVService && msIsBinded) {
			try {
				Log.d(TAG, "call client getStationOtaUpdateProgress");
				progress = msCVService.getStationOtaUpdateProgress();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			Log.d(TAG, "Can not getStationOtaUpdateProgress"
					+ " cause CvService not binded.");
		}
		return progress;
	}
	
	public static int getControllerOtaUpdateProgress() {
		int progress = -1;
		if (null != msCVService && msIsBinded) {
			try {
				Log.d(TAG, "call client getControllerOtaUpdateProgress");
				progress = msCVService.getControllerOtaUpdateProgress();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			Log.d(TAG, "Can not getControllerOtaUpdateProgress"
					+ " cause CvService not binded.");
		}
		return progress;
	}
	
	/**
	 * Unlike most wrappers it logs nothing before the call when it succeeds.
	 */
	public static void setMainController(int serialNum) {
		if (null != msCVService && msIsBinded) {
			try {
				msCVService.setMainControllerSerialNum(serialNum);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			Log.d(TAG, "Can not setMainController "
					+ "cause CvService not binded.");
		}
	}
	
	public static void setControllerUnbind(int pairState) {
		if (null != msCVService && msIsBinded) {
			try {
				Log.d(TAG, "call client setControllerUnbind("+pairState+")");
				msCVService.setControllerUnbind(pairState);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			Log.d(TAG, "Can not setControllerUnbind "
					+ "cause CvService not binded.");
		}
	}

	public static void setControllerShutdown(int pairState) {
		if (null != msCVService && msIsBinded) {
			try {
				Log.d(TAG, "call client setControllerShutdown("+pairState+")");
				msCVService.setControllerShutdown(pairState);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			Log.d(TAG, "Can not setControllerShutdown "
					+ "cause CvService not binded.");
		}
	}

	public static void interruptStationPairMode() {
		if (null != msCVService && msIsBinded) {
			try {
				Log.d(TAG, "call client interruptStationPairMode");
				msCVService.interruptPairMode();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			Log.d(TAG, "Can not interruptStationPairMode "
					+ "cause CvService not binded.");
		}
	}

	/**
	 * code and threadQty go to the service unchanged; stopControllerThread uses the same pair of
	 * arguments.
	 */
	public static void startControllerThread(int code, int threadQty) {
		if (null != msCVService && msIsBinded) {
			try {
				Log.d(TAG, "call client startControllerThread("+code+","+threadQty+")");
				msCVService.startCVControllerThread(code, threadQty);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			Log.d(TAG, "Can not startControllerThread "
					+ "cause CvService not binded.");
		}
	}
	
	public static void stopControllerThread(int code, int threadQty) {
		if (null != msCVService && msIsBinded) {
			try {
				Log.d(TAG, "call client stopControllerThread("+code+","+threadQty+")");
				msCVService.stopCVControllerThread(code, threadQty);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			Log.d(TAG, "Can not stopControllerThread "
					+ "cause CvService not binded.");
		}
	}
	
	/**
	 * Returns -1 when unbound or when the call fails, otherwise the service's value unchanged.
	 */
	public static int getStationPairState() {
		int pairState = -1;
		if (null != msCVService && msIsBinded) {
			try {
				Log.d(TAG, "call client getStationPairState");
				pairState = msCVService.getStationPairState();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			Log.d(TAG, "Can not getStationPairState " + "cause CvService not binded.");
		}
		return pairState;
	}

	/**
	 * On success the service's array is returned as it is; otherwise the result is a fresh array
	 * of three zeros, so changing it affects nothing shared.
	 */
	public static float[] getControllerAcceleration(int controllerNum) {
		if (null != msCVService && msIsBinded) {
			try {
				return msCVService.getControllerAcceleration(controllerNum);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			Log.d(TAG, "Can not get "
					+ "acc cause CvService not binded.");
		}
		return new float[] { 0, 0, 0 };
	}

	/**
	 * Same default as the acceleration getter: a new three-element zero array when unbound or on
	 * failure.
	 */
	public static float[] getControllerAngularVelocity(int controllerNum) {
		if (null != msCVService && msIsBinded) {
			try {
				return msCVService.getControllerAngularVelocity(controllerNum);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			Log.d(TAG, "Can not get "
					+ "gyro cause CvService not binded.");
		}
		return new float[] { 0, 0, 0 };
	}

	/**
	 * The default has nine zeros and is replaced by whatever the service returns; unlike most
	 * wrappers, the unbound case writes no log.
	 */
	public static int[] getControllerKeyEvent(int controllerNum) {
		int[] keyEvent = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		if (null != msCVService && msIsBinded) {
			try {
				keyEvent = msCVService.getControllerKeyEvent(controllerNum);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} 
		return keyEvent;
	}

	/**
	 * The default here is 0, not the -1 used by the other int getters.
	 */
	public static int getControllerAbility(int controllerIndex) {
		int dofAbility = 0;
		if (null != msCVService && msIsBinded) {
			try {
				dofAbility = msCVService
						.GetControllerDofAbilityState(controllerIndex);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			Log.d(TAG, "Can not getcontrollerdofability "
					+ "cause CvService not binded.");
		}
		return dofAbility;
	}

	public static void resetControllerSensorState(int controllerNum) {
		if (null != msCVService && msIsBinded) {
			try {
				msCVService.resetControllerSensor(controllerNum);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			Log.d(TAG, "Can not reset "
					+ "cause CvService not binded.");
		}
	}

	public static void resetHeadSensorForController() {
		if (null != msCVService && msIsBinded) {
			try {
				msCVService.resetHeadSensorForController();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			Log.d(TAG, "Can not resetHeadSensorForController "
					+ "cause CvService not binded.");
		}
	}

	/**
	 * Default is a seven-element zero array, returned without logging when unbound.
	 */
	public static float[] getControllerSensorState(int controllerNum) {
		float[] sensorState = new float[] { 0, 0, 0, 0, 0, 0, 0 };
		if (null != msCVService && msIsBinded) {
			try {
				sensorState = msCVService.getControllerSensorState(controllerNum);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return sensorState;
	}
	
	/**
	 * Sends the caller's vectors to the service's getControllerSensorData and returns its answer,
	 * falling back to seven zeros.
	 */
	public static float[] getControllerSensorState(int controllerNum,
			float[] vectors) {
		float[] sensorData = new float[] { 0, 0, 0, 0, 0, 0, 0 };
		if (null != msCVService && msIsBinded) {
			try {
				sensorData = msCVService.getControllerSensorData(controllerNum,
						vectors);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return sensorData;
	}

	public static void vibrateControllerStrength(int vibratorIndex,
			int vibratorNum) {
		if (null != msCVService && msIsBinded) {
			try {
				msCVService.vibrateControllerStrength(vibratorIndex,
						vibratorNum);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			Log.d(TAG, "Can not vibrateControllerStrength "
					+ "cause CvService not binded.");
		}
	}
	
	public static void startControllerOtaUpdate(int controllerIndex,int mode) {
		if (null != msCVService && msIsBinded) {
			try {
				Log.d(TAG, "call client startControllerOtaUpdate("+controllerIndex+","+mode+")");
				msCVService.startControllerOtaUpdate(controllerIndex, mode);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			Log.d(TAG, "Can not startControllerOtaUpdate "
					+ "cause CvService not binded.");
		}
	}
	
	/**
	 * Gets the AudioManager on first use and caches it, so later calls ignore their context
	 * argument; raises STREAM_MUSIC by one step and plays the feedback sound.
	 */
	public static void turnUpVolume(Context context) {
		if (null == audioManager) {
			Log.d(TAG, " AudioManager is null and init it");
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		}
		// Guards against getSystemService returning null, in which case only a log line is
		// written.
		if (null != audioManager) {
			Log.d(TAG, " Volume Up ");
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE,
					AudioManager.FLAG_PLAY_SOUND);
		} else {
			Log.d(TAG, "  AudioManager is NULL.");
		}
		return;
	}
	
	/**
	 * Cache shared by turnUpVolume and turnDownVolume; as a static field it is ready before either
	 * method runs.
	 */
	private static AudioManager audioManager;

	/**
	 * Same lazy lookup as turnUpVolume, but lowers the music stream by one step.
	 */
	public static void turnDownVolume(Context context) {
		if (null == audioManager) {
			Log.d(TAG, " AudioManager is null and init it");
			audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
		}
		if (null != audioManager) {
			Log.d(TAG, " Volume Down ");
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_LOWER,
					AudioManager.FLAG_PLAY_SOUND);
		} else {
			Log.d(TAG, "  AudioManager is NULL.");
		}
		return;
	}

	/**
	 * Starts the home-category activity through mContext, which must already have been set by
	 * bindControllerService or unbindControllerService.
	 */
	public static void startLauncher() {
		Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>Launcher will be launched.");
		final Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_HOME);
		// FLAG_ACTIVITY_NEW_TASK is needed when the context is not an Activity;
		// RESET_TASK_IF_NEEDED lets an existing home task be brought forward.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// The extra is put on a copy, so the base intent is left without it.
		Intent entryIntent = new Intent(intent);
		entryIntent.putExtra(EXTRA_FROM_HOME_KEY, true);
		mContext.startActivity(entryIntent);
	}

	/**
	 * One instance serves both bindService and unbindService, because the system matches an unbind
	 * by this object.
	 */
	private static ServiceConnection serviceConnection = new ControllerServiceConnection();

	/**
	 * Pass the Unity object's name; an empty string stops all Unity messages from the callbacks.
	 */
	public static void setGameObjectCallback(String callback) {
		unityObjectName = callback;
		Log.d(TAG, "unityObjectName = " + unityObjectName);
	}
	
}
