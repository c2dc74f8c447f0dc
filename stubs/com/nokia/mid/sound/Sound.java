/*
 * Stand-in for the Nokia UI API's Sound, the phone's tone player (a device that no registry
 * serves). It keeps the tone data, the gain and whether it plays, and makes no sound.
 */
package com.nokia.mid.sound;

public class Sound {

    private byte[] data;
    private int type;
    private int gain;
    private boolean playing;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        this.type = type;
        playing = false;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    /**
     * The loop count is ignored here, while Nokia's Sound plays the tone that many times, with 0
     * meaning endlessly.
     */
    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    public void resume() {
        playing = true;
    }
}
