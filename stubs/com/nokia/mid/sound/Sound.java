/*
 * Stand-in for Nokia's com.nokia.mid.sound.Sound, which no package registry serves. A tone plays
 * through MIDP's Manager.playTone; a tune for the phone's speaker (type 1) is only held, since the
 * emulator has no such speaker.
 */
package com.nokia.mid.sound;

import javax.microedition.media.Manager;

public class Sound {
    private final int freq;
    private final long duration;
    private final byte[] data;
    private boolean playing;

    public Sound(int freq, long duration) {
        this.freq = freq;
        this.duration = duration;
        this.data = null;
    }

    public Sound(byte[] data, int type) {
        this.freq = 0;
        this.duration = 0L;
        this.data = data;
    }

    public void play(int loops) {
        this.playing = true;
        if (this.data == null) {
            try {
                Manager.playTone(this.freq, (int) this.duration, 100);
            } catch (Exception e) {
                this.playing = false;
            }
        }
    }

    public void stop() {
        this.playing = false;
    }
}
