/*
 * MediaControls that only track a visibility flag: anchor, enable, player and timed show do
 * nothing. show and hide change the flag only after setAutoHide(true).
 */
package com.quarero.app.common.play;

import android.view.View;
import android.widget.MediaController;

import com.quarero.lib.ijkplayer.MediaControls;

public class PlayerControls implements MediaControls {
    private boolean visible = true;
    private boolean autoHide = false;

    @Override
    public boolean isShowing() {
        return visible;
    }

    @Override
    public void setAnchorView(View view) {

    }

    @Override
    public void setEnabled(boolean enabled) {

    }

    @Override
    public void setPlayer(MediaController.MediaPlayerControl player) {

    }


    /**
     * With autoHide false the flag keeps its initial true, so isShowing always reports visible.
     */
    @Override
    public void show() {
        if (!visible && autoHide) {
            visible = true;
        }
    }

    @Override
    public void hide() {
        if (visible && autoHide) {
            visible = false;
        }
    }

    public void setAutoHide(boolean autoHide) {
        this.autoHide = autoHide;
    }

    @Override
    public void showWithTimeout(int timeout) {

    }

}
