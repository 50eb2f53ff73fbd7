/*
 * Static entry points that route audio effect switches and sound playback to one shared
 * Am3dMediaPlayer. Each open/close pair sends the same two codes through setAudioType and differs
 * only in the last argument: 0 opens and 1 closes.
 */
package com.brilerel.am3d;

import android.content.Context;
import android.util.Log;

public class Am3d {
    /**
     * One player instance is shared by every static method, so StopSound and ReleaseSound act on
     * whatever PlaySound last started.
     */
    private static Am3dMediaPlayer player = new Am3dMediaPlayer();

    public static void Pvr_CloseEffects() {
        applyAudioType(0x4001, 0, 1);
    }

    public static void Pvr_CloseRoomcharacteristics() {
        applyAudioType(0x6, 0xd, 1);
    }

    public static void Pvr_EnableReverb() {
        applyAudioType(0x6, 0x3, 1);
    }

    public static void Pvr_EnableSurround() {
        applyAudioType(0x6, 0x0, 1);
    }

    public static void Pvr_OpenEffects() {
        applyAudioType(0x4001, 0, 0);
    }

    public static void Pvr_OpenRoomcharacteristics() {
        applyAudioType(0x6, 0xd, 0);
    }

    public static void Pvr_ReleaseAudio() {
        player.ReleaseSound();
    }

    /**
     * Only types 1, 2 and 3 send anything, with last arguments 1, 3 and 5. For example, type 2
     * calls setAudioType(0x6, 0x2, 3). Any other type is ignored.
     */
    public static void Pvr_SetSurroundroomType(int type) {
        if (type == 1)
            applyAudioType(0x6, 0x2, 1);
        else if (type == 2)
            applyAudioType(0x6, 0x2, 3);
        else if (type == 3)
            applyAudioType(0x6, 0x2, 5);
    }

    public static void Pvr_StartAudioEffect(Context context, String effect, boolean looping) {
        Log.i("Am3dAudio", "===startAudioEffect===" + effect);
        player.PlaySound(context, effect, looping);
    }

    public static void Pvr_StopAudioEffect() {
        player.StopSound();
    }

    private static void applyAudioType(int audioEffect, int effectCommand, int effectType) {
        player.setAudioType(audioEffect, effectCommand, effectType);
    }
}
