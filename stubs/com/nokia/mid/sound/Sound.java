// Stand-in for the phone's Nokia UI API (served by no registry): the sound player is a device, so it plays nothing here.
package com.nokia.mid.sound;

public class Sound {
    public Sound(byte[] data, int type) {
    }

    public void play(int loops) {
    }

    public void stop() {
    }
}
