/*
 * A TextView that always reports focus, so focus-dependent behaviour such as marquee scrolling
 * runs while unfocused.
 */
package com.quarero.lib.ijkplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TitleTextView extends TextView {

    public TitleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isFocused() {
        return true;
    }
}
