/*
 * Handles the bind result for the remote HummingBird AIDL service. On connect it stores the
 * interface and the bound flag in HbClientActivity's static fields, announces the binding, and may
 * start auto-connect; on disconnect it clears them and announces the unbinding. Announcements go
 * out as a broadcast, which HbClientReceiver turns into a Unity message, and through the Java
 * bindCallback.
 */
package com.quasavex.picovrlib.hummingbirdclient;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService;

final class HbServiceConnection implements ServiceConnection {
    @Override
    public final void onServiceConnected(
            ComponentName name, IBinder service) {
        Log.i("HbClientActivity", "ServiceConnection Connected ");
        HbClientActivity.msHbService = HummingBirdAIDLService.Stub.asInterface(service);
        HbClientActivity.hbServiceBound = true;

		// If bindFinished is already set, the config and tracking values saved by UnityClient are
		// pushed to the new service; otherwise HbClientActivity.notifyBindState(true) is called
		// instead.
		if(HbClientActivity.bindFinished){
			try{
                HbClientActivity.msHbService.setPlatformAbility(UnityClient.myconfigfile, UnityClient.mysysproc);
            }catch(RemoteException e)
            {
                e.printStackTrace();
            }
        } else{
            HbClientActivity.notifyBindState(true);
        }

        Intent intent = new Intent(HbClientReceiver.ACION_BLE_HBSERVICE_BINDED);
        intent.putExtra("bindState", "1");
        // With mContext null no broadcast is sent, so Unity never hears of the binding.
        if (HbClientActivity.mContext != null)
            HbClientActivity.mContext.sendBroadcast(intent);

        if (HbClientActivity.bindCallback != null) {
            HbClientActivity.bindCallback.bindSuccess();
        }

        // Auto-connect is started with 5000 only in platformTypeMode 0 while the service reports
        // STATE_DISCONNECTED. A Unity object name takes priority; without one, a Java bindCallback
        // gets the mPrivateUnityObjectName name, which HbClientReceiver.notifyUnityConnectState
        // routes to HbStatusCb.
        if (HbClientReceiver.unityObjectName != null
                && !HbClientReceiver.unityObjectName.equals("")) {
            try {
                if (HbClientActivity.platformTypeMode == 0
                        && HbClientActivity.msHbService.getConnectionState() == HbStatusCb.STATE_DISCONNECTED)
                    HbClientActivity.autoConnectHbController(5000,
                            HbClientReceiver.unityObjectName);
            } catch (RemoteException e) {
                Log.e("HbClientActivity", "RemoteException:" + e.getMessage());
            }
        } else if (HbClientActivity.bindCallback != null) {
            try {
                if (HbClientActivity.platformTypeMode == 0
                        && HbClientActivity.msHbService.getConnectionState() == HbStatusCb.STATE_DISCONNECTED)
                    HbClientActivity.autoConnectHbController(5000,
                            "mPrivateUnityObjectName");
            } catch (RemoteException e) {
                Log.e("HbClientActivity", "RemoteException:" + e.getMessage());
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        Log.i("HbClientActivity", "ServiceConnection Disconnected ");
       
        // Cleared before the broadcast and unbindSuccess, so code reached from them finds no
        // service.
        HbClientActivity.msHbService = null;
        HbClientActivity.hbServiceBound = false;

        Intent intent = new Intent(HbClientReceiver.ACION_BLE_HBSERVICE_UNBINDED);
        intent.putExtra("bindState", "0");
        if (HbClientActivity.mContext != null)
            HbClientActivity.mContext.sendBroadcast(intent);

        if (HbClientActivity.bindCallback != null) {
            HbClientActivity.bindCallback.unbindSuccess();
        }
    }
}
