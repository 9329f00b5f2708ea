// Stand-in for the phone's Nokia UI API (com.nokia.mid.sound.Sound), which no registry serves.
// The phone's speaker is a device: this stand-in is silent and only keeps the state that the
// game reads, 1 (stopped) until play() and after stop(), 0 (playing) in between.
package com.nokia.mid.sound;

public class Sound {

    private int state = 1;

    public Sound(byte[] data, int type) {
    }

    public void setGain(int gain) {
    }

    public int getState() {
        return state;
    }

    public void play(int loop) {
        state = 0;
    }

    public void stop() {
        state = 1;
    }
}
