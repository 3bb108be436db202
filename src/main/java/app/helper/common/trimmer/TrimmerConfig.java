/*
 * Holds a TrimmerView's limits and pixel sizes. configure turns seconds into milliseconds and
 * turns dp sizes into pixels using the display density. It must run before the view is
 * constructed, because the constructor reads barHeight and handleWidth.
 */
package app.helper.common.trimmer;

import android.content.Context;

/**
 * Settings of a TrimmerView; configure fills them before the view is built.
 */
public class TrimmerConfig {
    long maxDurationMs;
    int thumbnailCount;
    boolean autoPlay;
    int barHeight;
    int handleWidth;

    /**
     * @param maxSeconds     longest clip that can be chosen, in seconds
     * @param thumbnailCount frames shown along the range bar
     * @param autoPlay       the preview starts playing the chosen range as soon as a video loads
     */
    public void configure(Context context, int maxSeconds, int thumbnailCount, boolean autoPlay) {
        float density = context.getResources().getDisplayMetrics().density;
        this.maxDurationMs = maxSeconds * 1000L;
        // A count of zero or below becomes 1, so the thumbnail array and each slot's share of the
        // bar are never empty.
        this.thumbnailCount = Math.max(1, thumbnailCount);
        this.autoPlay = autoPlay;
        this.barHeight = Math.round(56 * density);
        this.handleWidth = Math.round(12 * density);
    }
}
