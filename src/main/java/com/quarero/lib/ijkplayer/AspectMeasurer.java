/*
 * Sizes a video surface inside its parent from Android measure specs, the video's pixel size, its
 * sample aspect ratio, its rotation and a numeric aspect mode. Callers set state through the
 * setters, call measure with the parent's width and height specs, then read getMeasuredWidth and
 * getMeasuredHeight. The stored result changes only when measure runs again. The aspect mode takes
 * effect only when it is 3 or when both specs are AT_MOST, and the sample ratio only in the second
 * case.
 */
package com.quarero.lib.ijkplayer;

import android.view.View;

import java.lang.ref.WeakReference;

public final class AspectMeasurer {
    /**
     * Aspect mode: 0 fits inside, 1 fills, 3 passes the specs through, 4 and 5 fit a forced 16:9
     * or 4:3, and other values cap at the video's own size.
     */
    private int aspectMode = 0;
    private int videoWidth;
    private int videoHeight;
    /**
     * Rotation in degrees; only 90 and 270 have an effect, swapping the specs and inverting the
     * forced ratios.
     */
    private int videoRotation;
    private int measuredWidth;
    private int measuredHeight;
    /**
     * Sample aspect ratio terms; they are ignored unless both are positive, so leaving them at 0
     * keeps the plain pixel ratio.
     */
    private int sarNum;
    private int sarDen;

    public AspectMeasurer(View containerView) {
        new WeakReference<>(containerView);
    }

    public void measure(int reqWidth, int reqHeight) {
        // For a quarter-turn the parent's specs are swapped, so the layout is solved, and stored,
        // in the video's unrotated frame.
        if (videoRotation == 90 || videoRotation == 270) {
            int tmp = reqWidth;
            reqWidth = reqHeight;
            reqHeight = tmp;
        }

        // Fallback for an unknown video size: getDefaultSize gives the spec size for AT_MOST and
        // EXACTLY and the video dimension for UNSPECIFIED.
        int width = View.getDefaultSize(videoWidth, reqWidth);
        int height = View.getDefaultSize(videoHeight, reqHeight);
        // Mode 3 keeps the incoming measure specs unchanged
        if (aspectMode == 3) {
            // The results here are packed MeasureSpec ints, swapped if rotated, not pixel sizes,
            // so readers of the getters must decode them.
            this.measuredWidth = reqWidth;
            this.measuredHeight = reqHeight;
            return;
        }
        if (videoWidth > 0 && videoHeight > 0) {
            int widthSpecMode = View.MeasureSpec.getMode(reqWidth);
            int widthSpecSize = View.MeasureSpec.getSize(reqWidth);
            int heightSpecMode = View.MeasureSpec.getMode(reqHeight);
            int heightSpecSize = View.MeasureSpec.getSize(reqHeight);
            if (widthSpecMode == View.MeasureSpec.AT_MOST && heightSpecMode == View.MeasureSpec.AT_MOST) {
                final float specAspectRatio = (float) widthSpecSize / (float) heightSpecSize;
                float displayAspectRatio;
                switch (aspectMode) {
                    case 4: // 16:9
                        displayAspectRatio = (videoRotation == 90 || videoRotation == 270) ? (9.0f / 16.0f) : (16.0f / 9.0f);
                        break;
                    case 5: // 4:3
                        displayAspectRatio = (videoRotation == 90 || videoRotation == 270) ? (3.0f / 4.0f) : (4.0f / 3.0f);
                        break;
                    default:
                        displayAspectRatio = (float) videoWidth / (float) videoHeight;
                        if (sarNum > 0 && sarDen > 0)
                            displayAspectRatio = displayAspectRatio * sarNum / sarDen;
                        break;
                }
                // Example, mode 0, AT_MOST 1920x1080 (ratio 1.78), video 640x480 (1.33):
                // shouldBeWider is false, so height is 1080 and width is 1080 * 1.33 = 1440.
                boolean shouldBeWider = displayAspectRatio > specAspectRatio;
                switch (aspectMode) {
                    case 0:
                    case 4:
                    case 5:
                        // fit inside the parent
                        if (shouldBeWider) {
                            width = widthSpecSize;
                            height = (int) (width / displayAspectRatio);
                        } else {
                            height = heightSpecSize;
                            width = (int) (height * displayAspectRatio);
                        }
                        break;
                    case 1:
                        // fill the parent
                        if (shouldBeWider) {
                            // Fill covers both axes and overflows one: in the same example, width
                            // is 1920 and height is 1920 / 1.33 = 1440.
                            height = heightSpecSize;
                            width = (int) (height * displayAspectRatio);
                        } else {
                            width = widthSpecSize;
                            height = (int) (width / displayAspectRatio);
                        }
                        break;
                    default:
                        if (shouldBeWider) {
                            // too wide, fit to video width
                            width = Math.min(videoWidth, widthSpecSize);
                            height = (int) (width / displayAspectRatio);
                        } else {
                            // too high, fit to video height
                            height = Math.min(videoHeight, heightSpecSize);
                            width = (int) (height * displayAspectRatio);
                        }
                        break;
                }
            } else if (widthSpecMode == View.MeasureSpec.EXACTLY && heightSpecMode == View.MeasureSpec.EXACTLY) {
                // Both sides fixed: the raw video ratio, without the aspect mode or sample ratio,
                // shrinks whichever side overshoots.
                width = widthSpecSize;
                height = heightSpecSize;

                // Cross-multiplying compares the ratios in integers: for 1920x1080 and 640x480,
                // 691200 < 921600, so width becomes 1080 * 640 / 480 = 1440.
                if (videoWidth * height < width * videoHeight) {
                    width = height * videoWidth / videoHeight;
                } else if (videoWidth * height > width * videoHeight) {
                    height = width * videoHeight / videoWidth;
                }
            } else if (widthSpecMode == View.MeasureSpec.EXACTLY) {
                // Only width fixed: height follows the video ratio and is clipped to an AT_MOST
                // bound without adjusting width.
                width = widthSpecSize;
                height = width * videoHeight / videoWidth;
                if (heightSpecMode == View.MeasureSpec.AT_MOST && height > heightSpecSize) {
                    height = heightSpecSize;
                }
            } else if (heightSpecMode == View.MeasureSpec.EXACTLY) {
                height = heightSpecSize;
                width = height * videoWidth / videoHeight;
                if (widthSpecMode == View.MeasureSpec.AT_MOST && width > widthSpecSize) {
                    width = widthSpecSize;
                }
            } else {
                // No side fixed: start at the video's pixel size, then scale down to an AT_MOST
                // height, then to an AT_MOST width, keeping the ratio each time.
                width = videoWidth;
                height = videoHeight;

                if (heightSpecMode == View.MeasureSpec.AT_MOST && height > heightSpecSize) {
                    height = heightSpecSize;
                    width = height * videoWidth / videoHeight;
                }

                if (widthSpecMode == View.MeasureSpec.AT_MOST && width > widthSpecSize) {
                    width = widthSpecSize;
                    height = width * videoHeight / videoWidth;
                }
            }
        }
        this.measuredWidth = width;
        this.measuredHeight = height;
    }

    public int getMeasuredHeight() {
        return measuredHeight;
    }

    public int getMeasuredWidth() {
        return measuredWidth;
    }

    public void setAspectMode(int aspectMode) {
        this.aspectMode = aspectMode;
    }

    public void setVideoRotation(int videoRotation) {
        this.videoRotation = videoRotation;
    }

    public void setSampleAspectRatio(int videoSarNum, int videoSarDen) {
        this.sarNum = videoSarNum;
        this.sarDen = videoSarDen;
    }

    public void setVideoSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }
}
