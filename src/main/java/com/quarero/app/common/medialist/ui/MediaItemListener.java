/*
 * Callbacks for a media item's state: its current state, and a change with the previous state.
 */
package com.quarero.app.common.medialist.ui;

import com.quarero.app.common.medialist.beans.MediaItem;

public interface MediaItemListener {

    public abstract void onItemState(MediaItem item, int state);

    public abstract void onItemStateChanged(MediaItem item, int oldState);
}
