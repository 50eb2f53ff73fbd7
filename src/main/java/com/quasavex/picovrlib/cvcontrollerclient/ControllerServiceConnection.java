/*
 * Handles the bind lifecycle for ControllerClient. On connect it stores the AIDL proxy and sets
 * the bound flag, then registers a new ControllerServiceCallback and tells the Java listener and
 * the Unity object, which gets "1". On disconnect it clears both fields, then tells them again,
 * with "0" for Unity.
 */
package com.quasavex.picovrlib.cvcontrollerclient;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService;
import com.unity3d.player.UnityPlayer;

final class ControllerServiceConnection implements ServiceConnection {

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		Log.i(ControllerClient.TAG, "scv ServiceConnection Connected ");

		// asInterface wraps the binder as a CVControllerAIDLService proxy, which every
		// ControllerClient wrapper then uses.
		ControllerClient.msCVService = CVControllerAIDLService.Stub
				.asInterface(binder);
		// The shared state is set before the listener and Unity are told, so they can call
		// ControllerClient wrappers at once.
		ControllerClient.msIsBinded = true;
		try {
			// A failed registration is only printed; binding is still reported as successful.
			ControllerClient.msCVService
					.registerCallback(new ControllerServiceCallback(this));
		} catch (RemoteException e) {

			e.printStackTrace();
		}
		if(ControllerClient.bindCallback != null){
			ControllerClient.bindCallback.bindSuccess();
		}
		if (ControllerClient.unityObjectName != null && !ControllerClient.unityObjectName.equals("")) {
			UnityPlayer.UnitySendMessage(ControllerClient.unityObjectName,
					"setControllerServiceBindState", "1");
		} else {
			Log.d(ControllerClient.TAG, "bind unityObjectName == null");
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		Log.i(ControllerClient.TAG, "scv ServiceConnection Disconnected ");
		// The system calls this when the service's connection is lost, not after our own
		// unbindService; clearing both fields sends every wrapper to its not-bound branch.
		ControllerClient.msCVService = null;
		ControllerClient.msIsBinded = false;
		if(ControllerClient.bindCallback != null){
			ControllerClient.bindCallback.unbindSuccess();
		}
		if (ControllerClient.unityObjectName != null && !ControllerClient.unityObjectName.equals("")) {
			UnityPlayer.UnitySendMessage(ControllerClient.unityObjectName,
					"setControllerServiceBindState", "0");
		} else {
			Log.d(ControllerClient.TAG, "unbind unityObjectName == null");
		}
	}
}
