/*
 * Draws a speed gauge made of a dial bitmap, a grey 270° track arc, a coloured arc sweeping up to
 * the speed, and a pointer bitmap rotated by the same angle. setTargetSpeed clamps the value to
 * 0–240. It then moves the shown speed toward it one unit every 50 ms through a handler message
 * loop, redrawing only when the whole-number value changes. onSizeChanged scales the arcs and
 * strokes to the view and sets the target back to 0.
 */
package com.quarero.app.common.medialist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.quarero.mkd.R;

public class SpeedDashboard extends View {
    private Handler handler;
    private RectF arcRect;
    private Rect dashRect;
    private Bitmap pointerBitmap, dashBitmap;
    private Paint bitmapPaint, speedArcPaint, trackPaint;
    private TextPaint textPaint;
    /**
     * currentSpeed is the value drawn and starts at -1, below any clamped target. animatedSpeed
     * moves two units per step toward the same target.
     */
    private int currentSpeed = -1, animatedSpeed = -1, targetSpeed;
    private float pointerDegree;
    /**
     * lastSpeedText holds the value last drawn, null before the first redraw.
     */
    private String speedText = "0", lastSpeedText = null;

    public SpeedDashboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(attrs, 0);
    }

    /**
     * Initialize paints, bitmaps and UI components.
     *
     * @param attrs The attribute set.
     * @param defStyle The default style; not used.
     */
    private void initPaints(AttributeSet attrs, int defStyle) {
        // Message 1 runs one animation step; the handler uses the looper of the thread that builds
        // the view.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 1) {
                    updatePointer();
                }
                return true;
            }
        });
        dashRect = new Rect();
        arcRect = new RectF();
        dashBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.db_speed_bg);
        pointerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.db_speed_pointer);
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        trackPaint = new Paint();
        trackPaint.setAntiAlias(true);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(Color.parseColor("#545450"));
        trackPaint.setStrokeWidth(9);
        speedArcPaint = new Paint();
        speedArcPaint.setAntiAlias(true);
        speedArcPaint.setStyle(Paint.Style.STROKE);
        speedArcPaint.setColor(Color.parseColor("#76D3FD"));
        speedArcPaint.setStrokeWidth(8);
        textPaint = new TextPaint();
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(30);
        textPaint.setColor(0xFFFFFFFF);
    }

    /**
     * Update pointer position.
     */
    private void updatePointer() {
        // One step per call: currentSpeed moves one unit toward the target and another step is
        // queued 50 ms later, so 50 to 60 takes 10 steps, about 500 ms. At the target no step is
        // queued and the chain stops.
        if (targetSpeed > currentSpeed) {
            currentSpeed += 1;
            currentSpeed = Math.min(currentSpeed, targetSpeed);
            animatedSpeed += 2;
            animatedSpeed = Math.min(animatedSpeed, targetSpeed);
            handler.sendEmptyMessageDelayed(1, 50);
        } else if (targetSpeed < currentSpeed) {
            currentSpeed -= 1;
            currentSpeed = Math.max(currentSpeed, targetSpeed);
            animatedSpeed -= 2;
            animatedSpeed = Math.max(animatedSpeed, targetSpeed);
            handler.sendEmptyMessageDelayed(1, 50);
        }
        speedText = String.valueOf(currentSpeed);
        textPaint.measureText(speedText);

        // 斜率1.125
        pointerDegree = currentSpeed * 1.125f;
        Log.d("Vkrun", "pointerDegree:" + pointerDegree + "currentSpeed:" + currentSpeed + ", targetSpeed:" + targetSpeed);
        // Skips the redraw when the whole-number speed is unchanged.
        if (speedText.equals(lastSpeedText))
            return;

        lastSpeedText = speedText;
        invalidate();
    }

    /**
     * Set target speed.
     *
     * @param speed Target speed.
     */
    public void setTargetSpeed(float speed) {
        // Out-of-range values are clamped and the fraction is dropped: 250 becomes 240, -5 becomes
        // 0, and 49.7 becomes 49.
        if (speed < 0) {
            speed = 0;
        } else if (speed > 240) {
            speed = 240;
        }
        targetSpeed = (int) speed;
        // Only rises of more than 50 jump straight to the target. A fall always animates, so 200
        // to 0 takes 200 steps, about 10 s.
        if ((targetSpeed - currentSpeed) > 50) {
            currentSpeed = targetSpeed;
            animatedSpeed = targetSpeed;
        }
        // The step already queued is dropped, so only one chain of steps runs at a time.
        handler.removeMessages(1);
        updatePointer();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(dashBitmap, null, dashRect, bitmapPaint);
        // The track spans 270° from 135°, and 1.125° per unit maps 240 to 270°, so full speed
        // fills the track; a speed of 80 gives 90°.
        canvas.drawArc(arcRect, 135, 270, false, trackPaint);
        canvas.drawArc(arcRect, 135, pointerDegree, false, speedArcPaint);
        canvas.save();
        // save and restore keep the rotation from affecting later drawing.
        canvas.rotate(pointerDegree, dashRect.centerX(), dashRect.centerY());
        canvas.drawBitmap(pointerBitmap, null, dashRect, bitmapPaint);
        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        dashRect.set(0, 0, w, h);
        textPaint.setTextSize(h / 5f);
        trackPaint.setStrokeWidth(h / 50f);
        speedArcPaint.setStrokeWidth(h / 50f);
        // The arc is inset by 0.20318 of the width and height on every side, while stroke widths
        // and text size follow the height.
        arcRect.set(0.20318f * w, 0.20318f * h, w - 0.20318f * w, h - 0.20318f * h);
        setTargetSpeed(0);
    }
}
