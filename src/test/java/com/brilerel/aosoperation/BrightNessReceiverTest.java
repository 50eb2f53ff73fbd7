/*
 * Robolectric test that BrightNessReceiver watches the system screen-brightness-mode setting,
 * reports a change to the named object, and removes its content observer on stop so later changes
 * send nothing.
 */
package com.brilerel.aosoperation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BrightNessReceiverTest {
    @Test
    public void brightnessModeChangeReachesUnityUntilStopped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.messages.clear();
        BrightNessReceiver.Pvr_StartReceiver(activity, "Game");
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        // The observer's notification is handled only once the main looper is idled, so the
        // message list is read after that.
        ShadowLooper.idleMainLooper();
        assertEquals("[Game.setAutoBrightness(1)]", UnityPlayer.messages.toString());

        BrightNessReceiver.Pvr_StopReceiver(activity);
        assertEquals(0, shadowOf(activity.getContentResolver())
                .getContentObservers(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE)).size());
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
        ShadowLooper.idleMainLooper();
        // Still one message: the change to 0 after stop reached no observer.
        assertEquals(1, UnityPlayer.messages.size());
    }
}
