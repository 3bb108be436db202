/*
 * ACTION_MOVE keeps the finger's offset in scrollOffset, which onDraw splits into whole-item
 * shifts plus a remainder. ACTION_UP turns the drag, or a tap's distance from the middle, into a
 * step count for step(), which clamps or wraps the position and then notifies. Rows past the ends
 * of a non-cyclic wheel get -1 from positionAt and are skipped when drawing.
 */
package com.aigestudio.wheelpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/*
 * Replacement for AigeStudio's WheelPicker (cn.aigestudio.wheelpicker, not served by any
 * registry): a vertical wheel of items drawn with toString(), the selected one in the middle.
 * Dragging scrolls it and settles on the nearest item; a tap above or below the middle steps one
 * item up or down. A change made by the user is reported to the OnItemSelectedListener. Usable in
 * XML layouts. Only the members the project calls.
 */
public class WheelPicker extends View {
    private static final int VISIBLE_ITEMS = 5;

    public interface OnItemSelectedListener {
        void onItemSelected(WheelPicker picker, Object data, int position);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private List data = new ArrayList();
    private boolean cyclic;
    private int currentPosition;
    private OnItemSelectedListener listener;

    private float downY;
    private float scrollOffset;
    private boolean dragging;

    public WheelPicker(Context context) {
        this(context, null);
    }

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public void setData(List data) {
        this.data = data == null ? new ArrayList() : data;
        currentPosition = clamp(currentPosition);
        requestLayout();
        invalidate();
    }

    public List getData() {
        return data;
    }

    /**
     * Positions outside the data are brought to the nearest end. With animated the change is also
     * reported to the listener, as the end of a scroll would be; there is no scroll animation.
     */
    public void setSelectedItemPosition(int position, boolean animated) {
        int old = currentPosition;
        currentPosition = clamp(position);
        scrollOffset = 0;
        invalidate();
        if (animated && old != currentPosition) {
            notifySelected();
        }
    }

    public int getCurrentItemPosition() {
        return currentPosition;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    private int clamp(int position) {
        if (data.isEmpty()) {
            return 0;
        }
        return Math.max(0, Math.min(data.size() - 1, position));
    }

    private int itemHeight() {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return (int) Math.ceil((fm.descent - fm.ascent) * 1.8f);
    }

    /**
     * The item that lies index steps from the selected one, or -1 where a non-cyclic wheel ends.
     */
    private int positionAt(int index) {
        int size = data.size();
        if (size == 0) {
            return -1;
        }
        if (cyclic) {
            return ((index % size) + size) % size;
        }
        return index >= 0 && index < size ? index : -1;
    }

    /**
     * Moves the selection by steps items (cyclic wheels wrap, others stop at the ends) and tells
     * the listener when the position changed.
     */
    private void step(int steps) {
        int target = cyclic ? positionAt(currentPosition + steps) : clamp(currentPosition + steps);
        if (target >= 0 && target != currentPosition) {
            currentPosition = target;
            notifySelected();
        }
        invalidate();
    }

    private void notifySelected() {
        if (listener != null && !data.isEmpty()) {
            listener.onItemSelected(this, data.get(currentPosition), currentPosition);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float widest = 0;
        for (Object item : data) {
            widest = Math.max(widest, paint.measureText(String.valueOf(item)));
        }
        int w = (int) Math.ceil(widest) + getPaddingLeft() + getPaddingRight();
        int h = itemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int itemHeight = itemHeight();
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        Paint.FontMetrics fm = paint.getFontMetrics();
        float baseline = -(fm.ascent + fm.descent) / 2f;
        // Whole items already scrolled past move the centre item; the rest is drawn as an offset.
        int shift = Math.round(scrollOffset / itemHeight);
        float offset = scrollOffset - shift * itemHeight;
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int position = positionAt(currentPosition - shift + i);
            if (position < 0) {
                continue;
            }
            float y = centerY + i * itemHeight + offset;
            boolean selected = i == 0;
            paint.setColor(selected ? Color.BLACK : Color.GRAY);
            paint.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            canvas.drawText(String.valueOf(data.get(position)), centerX, y + baseline, paint);
        }
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, paint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || data.isEmpty()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                dragging = false;
                scrollOffset = 0;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollOffset = event.getY() - downY;
                if (Math.abs(scrollOffset) > touchSlop) {
                    dragging = true;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                int itemHeight = itemHeight();
                int steps;
                if (dragging) {
                    // Dragging down brings earlier items into the middle.
                    steps = -Math.round(scrollOffset / itemHeight);
                } else {
                    // A tap on a row above or below the middle selects that row.
                    steps = Math.round((event.getY() - getHeight() / 2f) / itemHeight);
                }
                scrollOffset = 0;
                step(steps);
                return true;
            case MotionEvent.ACTION_CANCEL:
                scrollOffset = 0;
                invalidate();
                return true;
            default:
                return true;
        }
    }
}
