/*
 * Keeps the camera as a Web Mercator centre in 0..1 units plus a zoom, with the world 256·2^zoom
 * px wide, and toScreen and fromScreen convert through that and the bearing. fit picks the zoom at
 * which the bounds fill the padded view: bounds spanning 1/64 of the world in 512 px give 32768
 * px, and log2(32768/256) is 7.
 */
package com.amap.api.maps;

import android.graphics.PointF;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.CustomMapStyleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for AMap 3D's AMap controller (AMap SDK, not served by any registry; no tiles, which
 * come from AMap's servers): it keeps the markers, lines, camera (Web Mercator centre, zoom,
 * bearing), map type, custom style and click listeners that the page sets, and MapView draws them.
 */
public class AMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    static final float MIN_ZOOM = 3f;
    static final float MAX_ZOOM = 19f;
    private static final int TILE_SIZE = 256;

    private final MapView mapView;
    private final UiSettings uiSettings;
    private final List<Marker> markers = new ArrayList<>();
    final List<Polyline> polylines = new ArrayList<>();
    private int mapType = 1;
    private CustomMapStyleOptions customMapStyle;
    OnMarkerClickListener markerClickListener;
    OnMapClickListener mapClickListener;

    // Camera: AMap starts over Beijing at zoom level 10, looking north.
    private double centerX = mercatorX(116.397128);
    private double centerY = mercatorY(39.916527);
    private float zoom = 10f;
    private float bearing;
    private CameraUpdate pendingFit;

    AMap(MapView mapView) {
        this.mapView = mapView;
        this.uiSettings = new UiSettings(mapView);
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
        mapView.postInvalidate();
    }

    public int getMapType() {
        return mapType;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * The style is only stored, and nothing here or in MapView draws with it, whereas AMap applies
     * it to the map.
     */
    public void setCustomMapStyle(CustomMapStyleOptions options) {
        this.customMapStyle = options;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(mapView, options);
        markers.add(marker);
        mapView.postInvalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        mapView.postInvalidate();
        return polyline;
    }

    /**
     * Returns a copy of every added marker, on screen or not; AMap's own method gives only the
     * markers in the visible area.
     */
    public List<Marker> getMapScreenMarkers() {
        return new ArrayList<>(markers);
    }

    /**
     * A bounds update waits for the map's first layout when the map has no size yet.
     */
    public void moveCamera(CameraUpdate update) {
        if (update.bearing != null) {
            bearing = update.bearing;
        }
        if (update.bounds != null) {
            if (mapView.getWidth() > 0 && mapView.getHeight() > 0) {
                fit(update.bounds, update.padding, mapView.getWidth(), mapView.getHeight());
            } else {
                pendingFit = update;
            }
        }
        mapView.postInvalidate();
    }

    /**
     * The stand-in has no camera animation: the change is applied at once.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(new LatLng(latitudeOf(centerY), longitudeOf(centerX)), zoom, 0f, bearing);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        this.mapClickListener = listener;
    }

    void onSizeChanged(int w, int h) {
        if (pendingFit != null && w > 0 && h > 0) {
            fit(pendingFit.bounds, pendingFit.padding, w, h);
            pendingFit = null;
        }
    }

    void zoomBy(float delta) {
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom + delta));
        mapView.postInvalidate();
    }

    private void fit(LatLngBounds bounds, int padding, int w, int h) {
        double left = mercatorX(bounds.southwest.longitude);
        double right = mercatorX(bounds.northeast.longitude);
        double top = mercatorY(bounds.northeast.latitude);
        double bottom = mercatorY(bounds.southwest.latitude);
        centerX = (left + right) / 2;
        centerY = (top + bottom) / 2;
        double availW = Math.max(1, w - 2 * padding);
        double availH = Math.max(1, h - 2 * padding);
        double worldPx = Math.min(right > left ? availW / (right - left) : Double.MAX_VALUE,
                bottom > top ? availH / (bottom - top) : Double.MAX_VALUE);
        float z = (float) (Math.log(worldPx / TILE_SIZE) / Math.log(2));
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z));
    }

    private double worldSize() {
        return TILE_SIZE * Math.pow(2, zoom);
    }

    /**
     * Screen position of a point: map px from the centre, turned so that the bearing points up.
     */
    PointF toScreen(LatLng point, int w, int h) {
        double dx = (mercatorX(point.longitude) - centerX) * worldSize();
        double dy = (mercatorY(point.latitude) - centerY) * worldSize();
        double a = Math.toRadians(-bearing);
        return new PointF((float) (w / 2.0 + dx * Math.cos(a) - dy * Math.sin(a)),
                (float) (h / 2.0 + dx * Math.sin(a) + dy * Math.cos(a)));
    }

    LatLng fromScreen(float x, float y, int w, int h) {
        double sx = x - w / 2.0;
        double sy = y - h / 2.0;
        double a = Math.toRadians(bearing);
        double dx = sx * Math.cos(a) - sy * Math.sin(a);
        double dy = sx * Math.sin(a) + sy * Math.cos(a);
        return new LatLng(latitudeOf(centerY + dy / worldSize()), longitudeOf(centerX + dx / worldSize()));
    }

    private static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    private static double mercatorY(double latitude) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    private static double longitudeOf(double x) {
        return x * 360.0 - 180.0;
    }

    private static double latitudeOf(double y) {
        return 90.0 - 360.0 * Math.atan(Math.exp((y - 0.5) * 2 * Math.PI)) / Math.PI;
    }
}
