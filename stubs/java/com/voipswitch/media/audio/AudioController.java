package com.voipswitch.media.audio;

import android.content.Context;
import android.media.AudioManager;

/**
 * Stand-in for the outside audio library (a device, not rebuilt here): it only switches the
 * AudioManager into communication mode on start and back to normal on stop.
 */
public class AudioController {

    private final AudioManager audioManager;

    public AudioController(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void start() {
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    public void stop() {
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }
}
