/*
 * Runs gotoSleep on the service when a GO_TO_SLEEP message arrives. It holds the service weakly so
 * that queued messages do not keep it alive, and once the service is collected, messages are
 * dropped.
 */
package com.quasavex.hummingbirdsvc;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

final class SleepHandler extends Handler {

	private final WeakReference serviceRef;  
	
	public SleepHandler(AutoConnectService service) { 
		this.serviceRef = new WeakReference(service);  
	}  
	
	@Override  
	public final void handleMessage(Message msg) {
		 AutoConnectService service = (AutoConnectService)serviceRef.get();
		 if (service != null) {
		     switch (msg.what) {  
		         case AutoConnectService.GO_TO_SLEEP:
		        	 service.gotoSleep();
		             break;  
		         default:
		        	 break;
		     }  
		 }  
	}
}
