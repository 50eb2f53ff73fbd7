/*
 * Robolectric test that the manifest declares VrListener for the VR listener service action,
 * guarded by the bind permission, and that a change of the current VR activity is logged under the
 * tag AvrAPI with the flattened component name.
 */
package com.aw.vrsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.service.vr.VrListenerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VrListenerTest {
    @Test
    public void declaredAndLogsCurrentVrActivity() {
        // Resolves every service answering the VrListenerService interface action; only the first
        // match is checked, so the assertions hold only while VrListener is that first entry.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentServices(new Intent(VrListenerService.SERVICE_INTERFACE), 0);
        assertEquals(VrListener.class.getName(), found.get(0).serviceInfo.name);
        assertEquals("android.permission.BIND_VR_LISTENER_SERVICE", found.get(0).serviceInfo.permission);

        VrListener listener = Robolectric.buildService(VrListener.class).create().get();
        listener.onCurrentVrActivityChanged(new ComponentName("com.game", "com.game.Main"));
        // The log text must contain the full package/class form of the component, not the
        // shortened one.
        assertTrue(ShadowLog.getLogsForTag("AvrAPI").get(0).msg.contains("com.game/com.game.Main"));
    }
}
