/*
 * Robolectric tests for the static SysActivity system helper: music-stream volume, screen
 * brightness with its VR settings key, brightness levels held by one of two device managers,
 * proximity state, a one-shot head 6DoF reset flag read from a property file, reboot and serial
 * number. The Java system property GetIntConfig.33 acts as the viewer flag that moves several
 * calls onto a second path; viewer() sets it and tearDown clears it so no test carries the setting
 * into the next.
 */
package com.brilerel.aosoperation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SysActivityTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        System.clearProperty("GetIntConfig.33");
    }

    /**
     * Sets the viewer flag to 1 or 0; with 1 the brightness, manager and proximity calls take
     * their viewer path.
     */
    private static void viewer(boolean on) {
        System.setProperty("GetIntConfig.33", on ? "1" : "0");
    }

    @Test
    public void volumeGetMaxChangeUpAndDownOnMusicStream() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Volume is set to 4 before init, so the first read shows that init took the current level
        // from the platform music stream.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        SysActivity.Pvr_InitAudioDevice(activity);
        assertEquals(4, SysActivity.Pvr_GetAudionumber());
        int max = SysActivity.Pvr_GetMaxAudionumber();
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), max);

        // Out-of-range requests are clamped: max + 5 reads back as max, and -3 reads back as 0.
        SysActivity.Pvr_ChangeAudio(max + 5);
        assertEquals(max, SysActivity.Pvr_GetAudionumber());
        SysActivity.Pvr_ChangeAudio(-3);
        assertEquals(0, SysActivity.Pvr_GetAudionumber());
        SysActivity.Pvr_ChangeAudio(2);
        // Up and down each move one step: 2 becomes 3, then 2 again.
        SysActivity.Pvr_UpAudio();
        assertEquals(3, SysActivity.Pvr_GetAudionumber());
        SysActivity.Pvr_DownAudio();
        assertEquals(2, SysActivity.Pvr_GetAudionumber());
    }

    @Test
    public void screenBrightnessIsClampedAndVrKeyWrittenOnlyForViewer() {
        // 300 is clamped to 255; without the viewer flag the VR brightness key stays unset and
        // reads as the default -1.
        SysActivity.Pvr_SetScreen_Brightness(300, activity);
        assertEquals(255, SysActivity.Pvr_GetScreen_Brightness(activity));
        assertEquals(-1, Settings.System.getInt(activity.getContentResolver(), SysActivity.SCREEN_BRIGHTNESS_FOR_VR, -1));

        viewer(true);
        // -5 is clamped to 0, and with the viewer flag the clamped value is also written under the
        // VR key.
        SysActivity.Pvr_SetScreen_Brightness(-5, activity);
        assertEquals(0, SysActivity.Pvr_GetScreen_Brightness(activity));
        assertEquals(0, Settings.System.getInt(activity.getContentResolver(), SysActivity.SCREEN_BRIGHTNESS_FOR_VR, -1));
        SysActivity.Pvr_SetScreen_Brightness(100, activity);
        assertEquals(100, Settings.System.getInt(activity.getContentResolver(), SysActivity.SCREEN_BRIGHTNESS_FOR_VR, -1));

        // without the right to write settings it only opens the screen that grants it
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        // The earlier 100 is still in place after this request for 50.
        SysActivity.Pvr_SetScreen_Brightness(50, activity);
        assertEquals(100, SysActivity.Pvr_GetScreen_Brightness(activity));
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void brightnessLevelsGoThroughViewerManagerOrPvrManager() {
        // Before Pvr_InitAudioDevice no manager exists: only an error is logged.
        ReflectionHelpers.setStaticField(SysActivity.class, "pvrManager", null);
        // The getter and the setter each log one error, giving the count of 2.
        assertNull(SysActivity.getScreenBrightnessLevel());
        SysActivity.setScreenBrightnessLevel(1, 2);
        assertEquals(2, ShadowLog.getLogsForTag("SysActivity").stream().filter(l -> l.type == android.util.Log.ERROR).count());

        SysActivity.Pvr_InitAudioDevice(activity);
        // Without the viewer flag the levels are handed to PvrManager.
        SysActivity.setScreenBrightnessLevel(3, 4);
        assertArrayEquals(new int[] {3, 4}, com.pvr.PvrManager.getInstance(activity).getScreenbBrightnessLevel());

        viewer(true);
        // Running init again after the flag is set switches to ViewerManager: 5 and 6 land there
        // while PvrManager keeps the earlier 3 and 4.
        SysActivity.Pvr_InitAudioDevice(activity);
        SysActivity.setScreenBrightnessLevel(5, 6);
        assertArrayEquals(new int[] {5, 6}, SysActivity.getScreenBrightnessLevel());
        assertArrayEquals(new int[] {5, 6}, com.quasavex.ViewerManager.getInstance(activity).getScreenBrightnessLevel());
        assertArrayEquals(new int[] {3, 4}, com.pvr.PvrManager.getInstance(activity).getScreenbBrightnessLevel());
    }

    @Test
    public void proximityFromBroadcastsForViewerAndResetOnUnregister() {
        viewer(true);
        // With the viewer flag, proximity comes from broadcasts: near gives state 0 and far gives
        // state 1, each read after the looper has run the receiver.
        SysActivity.initPsensor(activity);
        activity.sendBroadcast(new Intent("com.softwinner.vr.action.psensor_near"));
        ShadowLooper.idleMainLooper();
        assertEquals(0, SysActivity.getPsensorState());
        activity.sendBroadcast(new Intent("com.softwinner.vr.action.psensor_far"));
        ShadowLooper.idleMainLooper();
        assertEquals(1, SysActivity.getPsensorState());
        SysActivity.unregisterListener();
        assertEquals(-1, SysActivity.getPsensorState());
    }

    @Test
    public void proximityFromSensorOtherwise() {
        SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(manager);
        // Without the viewer flag, initPsensor registers mSensorListener on the proximity sensor,
        // so the sensor has to be added to the manager before init.
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadow.addSensor(proximity);
        SysActivity.initPsensor(activity);
        assertTrue(shadow.hasListener(SysActivity.mSensorListener));
        // A reading of 0.5 gives state 0, the same value a near broadcast gives.
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {0.5f}).build());
        assertEquals(0, SysActivity.getPsensorState());
        SysActivity.unregisterListener();
        assertFalse(shadow.hasListener(SysActivity.mSensorListener));
    }

    @Test
    public void head6dofResetIsReportedOnce() throws Exception {
        // GETPROP_FILE from the test environment holds the property lines; with the reset key set
        // to TRUE the first check returns true and the second false, so the flag is consumed once
        // it has been read.
        File props = new File(System.getenv("GETPROP_FILE"));
        props.getParentFile().mkdirs();
        Files.write(props.toPath(), "pvr.global_tracking.6dof.reset=TRUE\n".getBytes());
        try {
            assertTrue(SysActivity.isHead6dofReset(activity));
            assertFalse(SysActivity.isHead6dofReset(activity));
        } finally {
            props.delete();
        }
        // With the file deleted the check stays false.
        assertFalse(SysActivity.isHead6dofReset(activity));
    }

    @Test
    public void rebootReachesPowerManagerAndSerialIsTheDevices() {
        SysActivity.Pvr_Reboot(activity);
        assertTrue(shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).getTimesRebooted() == 1);
        // Build.SERIAL is replaced by reflection so getDeviceSN can be compared with a known
        // value.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SN1234");
        assertEquals("SN1234", SysActivity.getDeviceSN());
    }
}
