/*
 * Draws a compass dial from four bitmaps and animates its rotation toward the angle given to
 * setAngle. setAngle fixes targetAngle and starts a chain of handler messages. Each message runs
 * animateAngle, which moves currentAngle and redraws. onDraw then rotates the mask and
 * direction-letter layers by -currentAngle. onSizeChanged sets the drawing bounds and sends the
 * dial back to 0.
 */
package com.quarero.app.common.medialist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.quarero.mkd.R;

public class CompressDashboard extends View {

    private Bitmap bgBitmap;
    private Bitmap lineBitmap;
    private Bitmap maskBitmap;
    private Bitmap eswnBitmap;

    private Rect rect;
    private RectF rectF;
    private Paint paint;
    private PorterDuffXfermode xfermode;

    private int targetAngle;
    private int currentAngle;

    private Handler handler;

    public CompressDashboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // The Handler is bound to the constructing thread's looper, and message 1 is the only step
        // message. Steps therefore run on that thread and may touch the view.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                if (message.what == 1) {
                    animateAngle();
                }
                return true;
            }
        });

        rect = new Rect();
        rectF = new RectF();

        bgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.db_compass_bg);
        lineBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.db_compass_line);
        maskBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.db_compass_line_mask);
        eswnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.db_compass_line_eswn);

        // DST_OUT erases the layer's existing pixels wherever the mask is opaque, which cuts the
        // rotating mask shape out of the line bitmap.
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);

        paint = new Paint();
        paint.setAntiAlias(true);
    }

    // Steps the current angle 5 degrees towards the target every 50 ms
    private void animateAngle() {
        if (targetAngle > currentAngle) {
            currentAngle += 5;
            currentAngle = Math.min(currentAngle, targetAngle);
            // Each step waits 50 ms, so a full half turn of 180 degrees takes 36 steps, about 1.8
            // seconds.
            handler.sendEmptyMessageDelayed(1, 50);
        } else if (targetAngle < currentAngle) {
            currentAngle -= 5;
            currentAngle = Math.max(currentAngle, targetAngle);
            handler.sendEmptyMessageDelayed(1, 50);
        }
        Log.d("CompassView", "currentAngle:" + currentAngle + ", targetAngle:" + targetAngle);
        invalidate();
    }

    public void setAngle(float angle) {
        // Java's % keeps the sign, so 370.7 becomes 10 while -90 stays -90 and is then clamped to
        // 0.
        targetAngle = ((int) (angle)) % 360;
        if (targetAngle < 0) {
            targetAngle = 0;
        } else if (targetAngle > 360) {
            targetAngle = 360;
        }

        // Take the shorter way round the dial. The dial looks the same at any multiple of 360, so
        // the current angle is first brought back into 0..359, which keeps the difference within
        // one turn after the dial has gone round several times.
        currentAngle = (currentAngle % 360 + 360) % 360;
        // Example: current 10 and target 350 differ by 340, so the target becomes -10 and the dial
        // steps 10, 5, 0, -5, -10. The next setAngle folds -10 back to 350.
        if (targetAngle - currentAngle > 180) {
            targetAngle -= 360;
        } else if (targetAngle - currentAngle < -180) {
            currentAngle -= 360;
        }
        // The step already queued is dropped, so only one chain of steps runs at a time.
        handler.removeMessages(1);
        animateAngle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The background is drawn before the layer is opened, so the DST_OUT erase cannot reach
        // it.
        canvas.drawBitmap(bgBitmap, null, rect, paint);

        // An offscreen layer confines the erase to the line bitmap. restore later composites the
        // result over the background.
        canvas.saveLayer(rectF, paint, Canvas.ALL_SAVE_FLAG);

        canvas.drawBitmap(lineBitmap, null, rect, paint);

        // The rotation applies only to later draws, so the line stays fixed while the mask and the
        // direction letters turn.
        canvas.rotate(-currentAngle, rect.centerX(), rect.centerY());
        paint.setXfermode(xfermode);
        canvas.drawBitmap(maskBitmap, null, rect, paint);
        // The xfermode is cleared so the direction letters are drawn normally, not erased.
        paint.setXfermode(null);

        canvas.drawBitmap(eswnBitmap, null, rect, paint);

        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Every bitmap is drawn into this rect, so each one is stretched to the full view size.
        rect.set(0, 0, w, h);
        rectF.set(0, 0, w, h);
        // The reset animates from wherever the dial is rather than jumping. For example, from 200
        // the dial becomes -160 and steps up to 0.
        setAngle(0);
    }
}
