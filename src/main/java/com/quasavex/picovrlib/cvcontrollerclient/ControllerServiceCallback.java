/*
 * Receives events from the controller service through AIDL and passes each one on to the Unity
 * object named in ControllerClient.unityObjectName, using UnitySendMessage with the values joined
 * into a comma-separated string. Each handler sends nothing and logs instead when that name is
 * null or empty. Connect-status events also go to ControllerClient.bindCallback, and the handler
 * asks the service again for the controller's DOF ability so that Unity gets a second message with
 * it. Incoming remote calls run on binder threads rather than the main thread.
 */
package com.quasavex.picovrlib.cvcontrollerclient;

import android.os.RemoteException;
import android.util.Log;

import com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback;
import com.unity3d.player.UnityPlayer;

final class ControllerServiceCallback extends
ICVAIDLServiceCallback.Stub {
/**
 * The connection argument is not stored; onServiceConnected registers a new instance on every
 * connect.
 */
ControllerServiceCallback(ControllerServiceConnection connection) {
}

@Override
public final void feedbackConnectStatus(int controller,
		int status) {
		// Only the Unity messages depend on the object name; the Java listener further down is
		// notified either way.
		if (ControllerClient.unityObjectName != null && !ControllerClient.unityObjectName.equals("")) {
			Log.i(ControllerClient.TAG, "feedbackConnectStatus  controller= "
					+ controller
					+ " status = "
					+ status);
			// Payload is controller then status, e.g. controller 1 with status 2 becomes "1,2".
			UnityPlayer.UnitySendMessage(ControllerClient.unityObjectName,
					"setControllerStateChanged", controller + ","
							+ status);

			// Stays 0 when the service is unbound or the nested remote call throws, and that 0 is
			// still sent to Unity.
			int ability = 0;
				if (null != ControllerClient.msCVService
						&& ControllerClient.msIsBinded) {
					try {
						ability = ControllerClient.msCVService
								.GetControllerDofAbilityState(controller);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				} else {
					Log.d(ControllerClient.TAG,
							"Can not getcontrollerdofability cause CvService "
									+ "not binded.");
				}
			// Three fields in the order controller, ability, status: controller 1, ability 3,
			// status 2 gives "1,3,2".
			UnityPlayer.UnitySendMessage(
					ControllerClient.unityObjectName,
					"setControllerAbility",
					controller + "" + "," + ability
					+ "," + status);
		}
		// Runs even when no Unity object is set, so Java-only users still see connect changes.
		if(ControllerClient.bindCallback != null){
			ControllerClient.bindCallback.controllerConnectStateChanged(controller, status);
		}

}

@Override
public final void feedbackMainControllerSerialNumChanged(
		int serialNum) {

		if (ControllerClient.unityObjectName != null && !ControllerClient.unityObjectName.equals("")) {
			Log.i(ControllerClient.TAG,
					"feedbackMainControllerSerialNumChanged  controller= "
							+ serialNum);
			// Sends the new serial number as a decimal string, e.g. 2 becomes "2".
			UnityPlayer
					.UnitySendMessage(
							ControllerClient.unityObjectName,
							"changeMainControllerCallback",
							serialNum + "");
		} else {
			Log.d(ControllerClient.TAG,
					"feedbackMainControllerSerialNumChanged unityObjectName == null");
		}

}

@Override
public final void feedbackControllerUnbind(int statusCode) {

		if (ControllerClient.unityObjectName != null && !ControllerClient.unityObjectName.equals("")) {
			Log.i(ControllerClient.TAG, "feedbackControllerUnbind");
			// The status code is the only payload, sent as a decimal string.
			UnityPlayer.UnitySendMessage(ControllerClient.unityObjectName,
					"controllerUnbindCallback", statusCode + "");
		} else {
			Log.d(ControllerClient.TAG,
					"feedbackControllerUnbind unityObjectName == null");
		}

}

@Override
public final void feedbackControllerCombinedKeyUnbind(
		int statusCode) {

		if (ControllerClient.unityObjectName != null && !ControllerClient.unityObjectName.equals("")) {
			Log.i(ControllerClient.TAG, "feedbackControllerCombinedKeyUnbind");
			// The same single-number payload, sent to a separate Unity method.
			UnityPlayer.UnitySendMessage(ControllerClient.unityObjectName,
					"controllerCombinedKeyUnbindCallback", statusCode
							+ "");
		} else {
			Log.d(ControllerClient.TAG,
					"feedbackControllerCombinedKeyUnbind "
							+ "unityObjectName == null");
		}

}

@Override
public final void feedbackControllerStatus(int statusCode) {

		if (ControllerClient.unityObjectName != null && !ControllerClient.unityObjectName.equals("")) {
			Log.i(ControllerClient.TAG, "feedbackControllerStatus");
			// The station status code goes to Unity unchanged, in decimal form.
			UnityPlayer.UnitySendMessage(ControllerClient.unityObjectName,
					"controllerStationStatusCallback", statusCode + "");
		} else {
			Log.d(ControllerClient.TAG,
					"feedbackControllerStatus unityObjectName == null");
		}

}

@Override
public final void feedbackControllerControllerSn(int pairState,
		String sn) {

		if (ControllerClient.unityObjectName != null && !ControllerClient.unityObjectName.equals("")) {
			Log.i(ControllerClient.TAG, "feedbackControllerControllerSn");
			// pairState and the serial string are joined with a comma; a comma inside sn would
			// make the split on the Unity side ambiguous.
			UnityPlayer.UnitySendMessage(ControllerClient.unityObjectName,
					"controllerSnCodeCallback", pairState + ","
							+ sn);
		} else {
			Log.d(ControllerClient.TAG,
					"feedbackControllerControllerSn unityObjectName == null");
		}

}

@Override
public final void feedbackControllerUniqueIdentifier(String key) {

		if (ControllerClient.unityObjectName != null && !ControllerClient.unityObjectName.equals("")) {
			Log.i(ControllerClient.TAG,
					"feedbackControllerUniqueIdentifier");
			// Concatenating with "" turns a null key into the text "null" instead of failing.
			UnityPlayer.UnitySendMessage(ControllerClient.unityObjectName,
					"controllerUniqueIDCallback", "" + key);
		} else {
			Log.d(ControllerClient.TAG,
					"feedbackControllerUniqueIdentifier "
							+ "unityObjectName == null");
		}

}

@Override
public final void feedbackControllerDeviceVersion(int pairState,
		String version) {

		if (ControllerClient.unityObjectName != null && !ControllerClient.unityObjectName.equals("")) {
			Log.i(ControllerClient.TAG,
					"feedbackControllerDeviceVersion");
			// Same "pairState,value" form as the serial-number callback.
			UnityPlayer.UnitySendMessage(ControllerClient.unityObjectName,
					"controllerDeviceVersionCallback", pairState + ","
							+ version);
		} else {
			Log.d(ControllerClient.TAG,
					"feedbackControllerDeviceVersion "
							+ "unityObjectName == null");
		}

}

@Override
public final void feedbackControllerOTAStatusCode(int pairState,
		int statusCode) {

		if (ControllerClient.unityObjectName != null && !ControllerClient.unityObjectName.equals("")) {
			Log.i(ControllerClient.TAG,
					"feedbackControllerOTAStatusCode");
			// Payload is pairState and statusCode, e.g. 0 and 5 give "0,5".
			UnityPlayer.UnitySendMessage(ControllerClient.unityObjectName,
					"controllerOTAStartCodeCallback", pairState + ","
							+ statusCode);
		} else {
			Log.d(ControllerClient.TAG,
					"feedbackControllerOTAStatusCode "
							+ "unityObjectName == null");
		}

}

@Override
public final void feedbackControllerThreadStarted() {

		if (ControllerClient.unityObjectName != null && !ControllerClient.unityObjectName.equals("")) {
			Log.i(ControllerClient.TAG,
					"feedbackControllerThreadStarted");
			// The event has no data, so an empty string is sent.
			UnityPlayer.UnitySendMessage(ControllerClient.unityObjectName,
					"controllerThreadStartedCallback", "");
		} else {
			Log.d(ControllerClient.TAG,
					"feedbackControllerThreadStarted "
							+ "unityObjectName == null");
		}

}

@Override
public final void feedbackControllerBusyStatus(int statusCode) {

		if (ControllerClient.unityObjectName != null && !ControllerClient.unityObjectName.equals("")) {
			Log.i(ControllerClient.TAG,
					"feedbackControllerBusyStatus");
			// The busy status code is sent as a decimal string.
			UnityPlayer.UnitySendMessage(ControllerClient.unityObjectName,
					"controllerStationBusyCallback", statusCode + "");
		} else {
			Log.d(ControllerClient.TAG,
					"feedbackControllerBusyStatus "
							+ "unityObjectName == null");
		}

}

@Override
public final void feedbackDeviceInfo(String device, String dns,
		int pairState) {


}

@Override
public final void feedbackControllerDeviceVersionSN(int statusCode,
		String sn) {

		if (ControllerClient.unityObjectName != null && !ControllerClient.unityObjectName.equals("")) {
			Log.i(ControllerClient.TAG,
					"feedbackControllerDeviceVersionSN");
			// Payload is "statusCode,sn", built the same way as the other two-value callbacks.
			UnityPlayer
					.UnitySendMessage(
							ControllerClient.unityObjectName,
							"controllerDeviceVersionAndSNCallback",
							statusCode + "," + sn);
		} else {
			Log.d(ControllerClient.TAG,
					"feedbackControllerDeviceVersionSN "
							+ "unityObjectName == null");
		}

}
}
