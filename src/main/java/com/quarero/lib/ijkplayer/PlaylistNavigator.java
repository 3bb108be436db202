/*
 * Callback pair for stepping backward or forward through a playlist.
 */
package com.quarero.lib.ijkplayer;

public interface PlaylistNavigator {
    void playPrevious();

    void playNext();
}
