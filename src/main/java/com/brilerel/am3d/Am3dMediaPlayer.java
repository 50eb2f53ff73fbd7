/*
 * PlaySound stores the AudioManager and swaps any earlier player for a newly prepared one.
 * setAudioType therefore needs a prior PlaySound to have a manager to talk to. StopSound halts
 * playback but keeps the player, and ReleaseSound frees it.
 */
package com.brilerel.am3d;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * Plays one asset at a time for Am3d, and hands the effect settings to the platform audio, whose
 * engine on the device applies them.
 */
class Am3dMediaPlayer {

    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;

    void PlaySound(Context context, String asset, boolean looping) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Releasing first keeps at most one player alive. If a step below throws, the exception is
        // only logged, and an unprepared player can remain until the next ReleaseSound.
        ReleaseSound();
        try {
            AssetFileDescriptor fd = context.getAssets().openFd(asset);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();
            mediaPlayer.setLooping(looping);
            // prepare() blocks the calling thread until the asset is ready, so start() follows
            // only a finished prepare.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            Log.e("Am3dAudio", "cannot play " + asset, e);
        }
    }

    void StopSound() {
        // The null and isPlaying checks let StopSound run before any PlaySound, or after a
        // release, without touching a missing player.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    void ReleaseSound() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    void setAudioType(int audioEffect, int effectCommand, int effectType) {
        if (audioManager == null) {
            Log.e("Am3dAudio", "setAudioType before PlaySound");
            return;
        }
        // For example, setAudioType(1, 2, 3) sends "am3d_effect=1;am3d_command=2;am3d_type=3;".
        audioManager.setParameters("am3d_effect=" + audioEffect + ";am3d_command=" + effectCommand
                + ";am3d_type=" + effectType + ";");
    }
}
