package com.amap.api.maps.model;

import com.amap.api.maps.MapView;

/*
 * Stand-in for AMap 3D's Marker (AMap SDK, not served by any registry): an icon on the map made
 * from MarkerOptions (copied, as AMap does), with an info window of its title and snippet. As in
 * AMap, showing one marker's info window hides the others'.
 */
public class Marker {
    private final MapView mapView;
    private MarkerOptions options;
    private boolean infoWindowShown;

    public Marker(MapView mapView, MarkerOptions options) {
        this.mapView = mapView;
        this.options = copy(options);
    }

    private static MarkerOptions copy(MarkerOptions o) {
        return new MarkerOptions().icon(o.getIcon()).anchor(o.getAnchorU(), o.getAnchorV())
                .position(o.getPosition()).rotateAngle(o.getRotateAngle())
                .title(o.getTitle()).snippet(o.getSnippet());
    }

    public void setMarkerOptions(MarkerOptions options) {
        this.options = copy(options);
        mapView.postInvalidate();
    }

    public MarkerOptions getOptions() {
        return options;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public float getRotateAngle() {
        return options.getRotateAngle();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void showInfoWindow() {
        for (Marker other : mapView.getMap().getMapScreenMarkers()) {
            other.infoWindowShown = false;
        }
        infoWindowShown = true;
        mapView.postInvalidate();
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        mapView.postInvalidate();
    }
}
