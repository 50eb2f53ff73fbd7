/*
 * Callbacks for controller bind and unbind results and for changes in each controller's connection
 * state.
 */
package com.quasavex.picovrlib.cvcontrollerclient;

public interface BindControllerCallback {
	
	void bindSuccess();
	
	void unbindSuccess();
	
	void controllerConnectStateChanged(int controller, int status);
}
