/*
 * The ImageView is measured as usual first, and then only the height is replaced by width divided
 * by the ratio. The parent's width therefore wins, and the height is not limited to what the
 * parent offered.
 */
package com.quarero.lib.views.aspectration;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose height follows its width by the ratio set (width / height, e.g. 16:9 for
 * videos, 4:3 for photos). Until a ratio is set it measures as a plain ImageView.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * Zero or negative means no ratio, and onMeasure then leaves the measured size alone.
     */
    private float aspectRatio = 0f;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(float aspectRatio) {
        // A layout pass is requested only when the value really changes.
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (aspectRatio > 0) {
            int width = getMeasuredWidth();
            // Width 1080 with ratio 16/9 gives 1080 / 1.777… = 607.5, which rounds to 608.
            setMeasuredDimension(width, Math.round(width / aspectRatio));
        }
    }
}
