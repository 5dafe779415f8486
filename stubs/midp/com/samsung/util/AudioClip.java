/*
 * Stand-in for the phone maker's sound API (com.samsung.util.AudioClip), which no registry serves.
 * It holds only what SoundPlayer calls. Making sound is the phone's part: this one plays nothing.
 */
package com.samsung.util;

import java.io.IOException;
import java.io.InputStream;

public class AudioClip {

    /**
     * Opens the named clip resource; a missing one throws, as on the phone.
     */
    public AudioClip(int type, String name) throws IOException {
        InputStream stream = AudioClip.class.getResourceAsStream(name);
        if (stream == null) {
            throw new IOException(name);
        }
        stream.close();
    }

    public void play(int loop, int volume) {
    }

    public void stop() {
    }
}
