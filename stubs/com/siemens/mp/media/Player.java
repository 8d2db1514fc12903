// Stand-in for the phone maker's media player (com.siemens.mp.media.Player), which no registry
// serves. Only the members GameCanvas calls, each handed on to a MIDP player.
package com.siemens.mp.media;

import javax.microedition.media.MediaException;

public final class Player {

    private final javax.microedition.media.Player player;

    Player(javax.microedition.media.Player player) {
        this.player = player;
    }

    public void start() throws MediaException {
        player.start();
    }

    public void stop() throws MediaException {
        player.stop();
    }

    public void close() {
        player.close();
    }

    public long setMediaTime(long now) throws MediaException {
        return player.setMediaTime(now);
    }
}
