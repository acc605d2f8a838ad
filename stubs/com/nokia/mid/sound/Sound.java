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

    public void play(int loops) throws Exception {
        if (this.data == null) {
            Manager.playTone(this.freq, (int) this.duration, 100);
        }
    }

    /**
     * A tone stops by itself, and the held tune never plays.
     */
    public void stop() {
    }
}
