/*
 * The measure specs are rewritten before FrameLayout measures the children: the loose dimension
 * becomes an EXACTLY spec derived from the exact one. When both specs are exact, or neither is,
 * they pass through unchanged and no ratio is applied.
 */
package com.quarero.lib.views.aspectration;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that keeps a 16:9 frame: with an exact width (portrait, MATCH_PARENT x
 * WRAP_CONTENT) the height follows the width, with an exact height (landscape, WRAP_CONTENT x
 * MATCH_PARENT) the width follows the height, never past the space offered.
 */
public class AspectRatioLayout extends FrameLayout {
    private static final float ASPECT_RATIO = 16f / 9f;

    public AspectRatioLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
            // Width 1080 exact gives round(1080 / 1.777…) = 608. If the height is AT_MOST 500 it
            // is capped to 500 and the ratio gives way. UNSPECIFIED applies no cap.
            int h = Math.round(width / ASPECT_RATIO);
            if (heightMode == MeasureSpec.AT_MOST) h = Math.min(h, height);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        } else if (heightMode == MeasureSpec.EXACTLY && widthMode != MeasureSpec.EXACTLY) {
            // Height 1080 exact gives round(1080 * 1.777…) = 1920, capped by an AT_MOST width.
            int w = Math.round(height * ASPECT_RATIO);
            if (widthMode == MeasureSpec.AT_MOST) w = Math.min(w, width);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
