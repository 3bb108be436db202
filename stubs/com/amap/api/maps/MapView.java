/*
 * getMap creates the AMap lazily, and onSizeChanged forwards the new size so that a bounds fit
 * waiting for layout can run. onDraw projects lines and markers through AMap.toScreen. A tap is
 * checked against the zoom buttons first, then against the markers from the last added backwards
 * so the topmost wins, and only then passed to the map listener through fromScreen.
 */
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;

import java.util.List;

/*
 * Stand-in for AMap 3D's MapView (AMap SDK, not served by any registry; a renderer): a View for
 * XML layouts that draws its AMap's lines, markers and open info window over a plain background
 * (no map tiles, which come from AMap's servers), with +/- zoom buttons while the UiSettings allow
 * them. A tap on a marker goes to the marker click listener (by default it opens the marker's info
 * window); a tap elsewhere goes to the map click listener with the point tapped.
 */
public class MapView extends FrameLayout {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final int touchSlop;
    private AMap map;
    private float downX;
    private float downY;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        density = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        BitmapDescriptorFactory.init(context);
    }

    public AMap getMap() {
        if (map == null) {
            map = new AMap(this);
        }
        return map;
    }

    /**
     * The stand-in keeps no saved state: the page sets its markers and lines again.
     */
    public void onCreate(Bundle savedInstanceState) {
        getMap();
    }

    /**
     * Draws again; nothing runs in the background of this stand-in (no tile loading, no camera
     * animation), so onPause has nothing to stop.
     */
    public void onResume() {
        invalidate();
    }

    public void onPause() {
    }

    /**
     * Drops the map with its markers and lines.
     */
    public void onDestroy() {
        map = null;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (map != null) {
            map.onSizeChanged(w, h);
        }
    }

    private RectF zoomButton(boolean zoomIn) {
        float size = 40 * density;
        float margin = 12 * density;
        float bottom = getHeight() - margin - (zoomIn ? size : 0);
        return new RectF(getWidth() - margin - size, bottom - size, getWidth() - margin, bottom);
    }

    private RectF iconRect(MarkerOptions o, PointF p) {
        Bitmap icon = o.getIcon() == null ? null : o.getIcon().getBitmap();
        float w = icon == null ? 16 * density : icon.getWidth();
        float h = icon == null ? 16 * density : icon.getHeight();
        float left = p.x - o.getAnchorU() * w;
        float top = p.y - o.getAnchorV() * h;
        return new RectF(left, top, left + w, top + h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        canvas.drawColor(map != null && map.getMapType() != 1 ? 0xFF2E3B2F : 0xFFF2EFE9);
        if (map == null) {
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        for (Polyline line : map.polylines) {
            List<LatLng> points = line.getPoints();
            Path path = new Path();
            for (int i = 0; i < points.size(); i++) {
                PointF p = map.toScreen(points.get(i), w, h);
                if (i == 0) {
                    path.moveTo(p.x, p.y);
                } else {
                    path.lineTo(p.x, p.y);
                }
            }
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        Marker open = null;
        for (Marker marker : map.getMapScreenMarkers()) {
            MarkerOptions o = marker.getOptions();
            if (o.getPosition() == null) {
                continue;
            }
            PointF p = map.toScreen(o.getPosition(), w, h);
            RectF r = iconRect(o, p);
            canvas.save();
            // AMap turns a marker counter-clockwise by its rotate angle, about its anchor.
            canvas.rotate(-o.getRotateAngle(), p.x, p.y);
            Bitmap icon = o.getIcon() == null ? null : o.getIcon().getBitmap();
            if (icon != null) {
                canvas.drawBitmap(icon, null, r, paint);
            } else {
                paint.setColor(0xFF1E88E5);
                canvas.drawCircle(r.centerX(), r.centerY(), r.width() / 2, paint);
            }
            canvas.restore();
            if (marker.isInfoWindowShown()) {
                open = marker;
            }
        }
        if (open != null) {
            drawInfoWindow(canvas, open, w, h);
        }
        if (map.getUiSettings().zoomControlsEnabled) {
            paint.setTextSize(24 * density);
            paint.setTextAlign(Paint.Align.CENTER);
            String[] labels = {"+", "\u2212"};
            for (int i = 0; i < 2; i++) {
                RectF b = zoomButton(i == 0);
                paint.setColor(Color.WHITE);
                canvas.drawRect(b, paint);
                paint.setColor(Color.DKGRAY);
                canvas.drawText(labels[i], b.centerX(), b.centerY() + 8 * density, paint);
            }
        }
    }

    private void drawInfoWindow(Canvas canvas, Marker marker, int w, int h) {
        MarkerOptions o = marker.getOptions();
        RectF icon = iconRect(o, map.toScreen(o.getPosition(), w, h));
        String text = (o.getTitle() == null ? "" : o.getTitle())
                + (o.getSnippet() == null ? "" : "\n" + o.getSnippet());
        String[] lines = text.split("\n");
        paint.setTextSize(13 * density);
        paint.setTextAlign(Paint.Align.LEFT);
        float lineHeight = paint.getFontSpacing();
        float pad = 8 * density;
        float boxW = 0;
        for (String line : lines) {
            boxW = Math.max(boxW, paint.measureText(line));
        }
        boxW += 2 * pad;
        float boxH = lines.length * lineHeight + 2 * pad;
        RectF box = new RectF(icon.centerX() - boxW / 2, icon.top - boxH, icon.centerX() + boxW / 2, icon.top);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(box, 4 * density, 4 * density, paint);
        paint.setColor(Color.BLACK);
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], box.left + pad, box.top + pad + (i + 1) * lineHeight - paint.descent(), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (map == null) {
            return false;
        }
        // Only taps are handled: a drag or pinch neither pans nor zooms this map, unlike AMap's
        // MapView, which moves the camera with such gestures.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(event.getX() - downX) <= touchSlop && Math.abs(event.getY() - downY) <= touchSlop) {
                    onTap(event.getX(), event.getY());
                }
                return true;
            default:
                return true;
        }
    }

    private void onTap(float x, float y) {
        int w = getWidth();
        int h = getHeight();
        if (map.getUiSettings().zoomControlsEnabled) {
            if (zoomButton(true).contains(x, y)) {
                map.zoomBy(1);
                return;
            }
            if (zoomButton(false).contains(x, y)) {
                map.zoomBy(-1);
                return;
            }
        }
        List<Marker> markers = map.getMapScreenMarkers();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            MarkerOptions o = marker.getOptions();
            if (o.getPosition() != null && iconRect(o, map.toScreen(o.getPosition(), w, h)).contains(x, y)) {
                if (map.markerClickListener == null || !map.markerClickListener.onMarkerClick(marker)) {
                    marker.showInfoWindow();
                }
                return;
            }
        }
        if (map.mapClickListener != null) {
            map.mapClickListener.onMapClick(map.fromScreen(x, y, w, h));
        }
    }
}
