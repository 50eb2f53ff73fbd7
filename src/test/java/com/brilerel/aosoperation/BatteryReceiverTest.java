/*
 * Robolectric tests for BatteryReceiver, whose static start and stop register and unregister a
 * receiver that forwards battery state to a named object through UnityPlayer's recorded messages.
 * Each test builds a fresh activity and empties the message list, then sends broadcasts and idles
 * the main looper so the receiver has run before any assertion.
 */
package com.brilerel.aosoperation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BatteryReceiverTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.messages.clear();
    }

    /**
     * Sends ACTION_BATTERY_CHANGED with level and scale extras, then runs the main looper so the
     * receiver has handled it before returning.
     */
    private void battery(int level, int scale) {
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", scale));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Counts the application's registrations whose receiver is a BatteryReceiver, which shows that
     * a second start adds none and that stop removes the one there is.
     */
    private long batteryReceivers() {
        return shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver instanceof BatteryReceiver).count();
    }

    @Test
    public void startSendsPercentageAndLowBatteryToUnityObject() {
        BatteryReceiver.Pvr_StartReceiver(activity, "Game");
        // Level 45 of scale 50 is reported as 90 percent.
        battery(45, 50);
        shadowOf((BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 12);
        // The low-battery message carries the BatteryManager capacity property, 12, not a value
        // derived from the last broadcast.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        ShadowLooper.idleMainLooper();
        assertEquals("[Game.setBattery(90), Game.setBatteryLow(12)]", UnityPlayer.messages.toString());
        BatteryReceiver.Pvr_StopReceiver(activity);
    }

    @Test
    public void secondStartOnlyChangesObjectAndStopUnregisters() {
        BatteryReceiver.Pvr_StartReceiver(activity, "");
        // With an empty object name, level 1 of scale 2 yields N/A in a message with an empty
        // target; after the restart, 3 of 4 yields 75 for Other.
        battery(1, 2);
        BatteryReceiver.Pvr_StartReceiver(activity, "Other");
        battery(3, 4);
        assertEquals("[.setBattery(N/A), Other.setBattery(75)]", UnityPlayer.messages.toString());
        assertEquals(1, batteryReceivers());

        BatteryReceiver.Pvr_StopReceiver(activity);
        // After stop this broadcast adds no message, so the count stays at the two from before.
        battery(1, 1);
        assertEquals(2, UnityPlayer.messages.size());
        assertEquals(0, batteryReceivers());
    }
}
