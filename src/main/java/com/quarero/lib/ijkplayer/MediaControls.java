/*
 * Contract for a playback control panel bound to a player and an anchor view, shown or hidden.
 */
package com.quarero.lib.ijkplayer;

import android.view.View;
import android.widget.MediaController;

public interface MediaControls {
    void hide();

    boolean isShowing();

    void setPlayer(MediaController.MediaPlayerControl player);

    void show();

    void showWithTimeout(int timeout);

    void setAnchorView(View view);

    void setEnabled(boolean enabled);
}
