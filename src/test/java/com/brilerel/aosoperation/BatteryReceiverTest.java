package com.brilerel.aosoperation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BatteryReceiverTest {
    @Test
    public void startSendsBatteryPercentageToUnityObject() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.messages.clear();
        BatteryReceiver.Pvr_StartReceiver(activity, "Game");
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(UnityPlayer.messages.toString(), UnityPlayer.messages.contains("Game.setBattery(90)"));
        BatteryReceiver.Pvr_StopReceiver(activity);
    }
}
