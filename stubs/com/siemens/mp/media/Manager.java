// Stand-in for the phone maker's media API (com.siemens.mp.media), which no registry serves.
// Only what GameCanvas calls: createPlayer hands the named JAR resource on to MIDP's
// javax.microedition.media.Manager, which MicroEmulator plays MIDI through.
package com.siemens.mp.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.MediaException;

public final class Manager {

    public static Player createPlayer(String locator) throws IOException, MediaException {
        final InputStream stream = Manager.class.getResourceAsStream(locator);
        if (stream == null) {
            throw new IOException(locator);
        }
        return new Player(javax.microedition.media.Manager.createPlayer(stream, "audio/midi"));
    }
}
