/*
 * Robolectric test that LarkConnectService, once a device broadcast gives it an address, connects
 * a Bluetooth socket off the main thread, then closes the socket and sets the field to null when
 * the service is destroyed.
 */
package com.brilerel.link.spp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LarkConnectServiceTest {

    @Test
    public void connectsToWingDeviceOverSppAndClosesWhenStopped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<LarkConnectService> controller =
                Robolectric.buildService(LarkConnectService.class).create().startCommand(0, 1);
        app.sendBroadcast(new Intent("com.quasavex.picovrlib.ble.wing.device")
                .putExtra("DeviceMacAddr", "00:11:22:33:44:55"));
        ShadowLooper.idleMainLooper();

        BluetoothSocket socket = controller.get().socket;
        // The connection is made off the main thread, so the test polls up to 200 times at 10 ms
        // intervals, about two seconds, before asserting.
        for (int i = 0; i < 200 && !socket.isConnected(); i++) {
            Thread.sleep(10);
        }
        assertTrue(socket.isConnected());

        // destroy must close the socket and then clear the field, as the two checks that follow
        // show.
        controller.destroy();
        assertFalse(socket.isConnected());
        assertNull(controller.get().socket);
    }
}
