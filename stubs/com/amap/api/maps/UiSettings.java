package com.amap.api.maps;

/*
 * Stand-in for AMap 3D's UiSettings (AMap SDK, not served by any registry): whether MapView draws
 * its +/- zoom buttons (on by default, as in AMap).
 */
public class UiSettings {
    private final MapView mapView;
    boolean zoomControlsEnabled = true;

    UiSettings(MapView mapView) {
        this.mapView = mapView;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        this.zoomControlsEnabled = enabled;
        mapView.postInvalidate();
    }
}
