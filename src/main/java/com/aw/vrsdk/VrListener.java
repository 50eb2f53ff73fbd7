/*
 * Logs each change of the foreground VR activity under the AvrAPI tag, then passes the call on to
 * the base VrListenerService.
 */
package com.aw.vrsdk;

import android.content.ComponentName;
import android.service.vr.VrListenerService;
import android.util.Log;

public class VrListener extends VrListenerService {

    @Override
    public void onCurrentVrActivityChanged(ComponentName component) {
        Log.d("AvrAPI", "onCurrentVrActivityChanged:" + component.flattenToString());
        super.onCurrentVrActivityChanged(component);
    }
}
