/*
 * Robolectric tests for the static Am3d audio helper: one drives a MediaPlayer through start, stop
 * and release, the other reads back the three audio parameters each effect call leaves on the
 * platform AudioManager. setUp records every MediaPlayer that Robolectric creates, so a test can
 * inspect the latest one, and gives every data source a fixed duration so playback can start.
 */
package com.brilerel.am3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Am3dTest {
    private Context context;
    private final List<MediaPlayer> players = new ArrayList<>();
    private AudioManager audio;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Every player created anywhere is appended here; tests take the last element as the one
        // Am3d made most recently.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Any data source, including the asset Am3d opens, gets a 1000 ms duration and no
        // preparation delay, so the player is prepared without advancing the clock.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Test
    public void startPlaysNamedAssetLoopingAsAskedThenStopAndReleaseFreeIt() {
        Am3d.Pvr_StartAudioEffect(context, "beep.wav", true);
        MediaPlayer player = players.get(players.size() - 1);
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());

        Am3d.Pvr_StopAudioEffect();
        // After stop the player is still allocated in STOPPED; only release moves it to END.
        assertEquals(State.STOPPED, shadowOf(player).getState());
        Am3d.Pvr_ReleaseAudio();
        assertEquals(State.END, shadowOf(player).getState());

        // The looping flag follows the third argument: true in the first start, false here.
        Am3d.Pvr_StartAudioEffect(context, "beep.wav", false);
        assertFalse(players.get(players.size() - 1).isLooping());
    }

    /**
     * Joins the values of the three keys read back from the shadow AudioManager, separated by
     * spaces, so one string comparison checks a whole effect call.
     */
    private String effect() {
        return shadowOf(audio).getParameter("am3d_effect") + " " + shadowOf(audio).getParameter("am3d_command")
                + " " + shadowOf(audio).getParameter("am3d_type");
    }

    @Test
    public void eachEffectCallHandsItsThreeValuesToPlatformAudio() {
        Am3d.Pvr_StartAudioEffect(context, "beep.wav", false);
        Am3d.Pvr_OpenEffects();
        // An open and its matching close differ only in the third value, 0 for open and 1 for
        // close.
        assertEquals("16385 0 0", effect());
        Am3d.Pvr_CloseEffects();
        assertEquals("16385 0 1", effect());
        Am3d.Pvr_OpenRoomcharacteristics();
        assertEquals("6 13 0", effect());
        Am3d.Pvr_CloseRoomcharacteristics();
        assertEquals("6 13 1", effect());
        Am3d.Pvr_EnableReverb();
        assertEquals("6 3 1", effect());
        Am3d.Pvr_EnableSurround();
        assertEquals("6 0 1", effect());
        // Room types 1, 2 and 3 give third values 1, 3 and 5; type 4 gives the same 5 as type 3.
        Am3d.Pvr_SetSurroundroomType(1);
        assertEquals("6 2 1", effect());
        Am3d.Pvr_SetSurroundroomType(2);
        assertEquals("6 2 3", effect());
        Am3d.Pvr_SetSurroundroomType(3);
        assertEquals("6 2 5", effect());
        Am3d.Pvr_SetSurroundroomType(4);
        assertEquals("6 2 5", effect());
    }
}
