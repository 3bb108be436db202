package com.amap.api.maps.model;

/*
 * Stand-in for AMap 3D's CameraPosition (AMap SDK, not served by any registry): where the map
 * looks (centre, zoom level, tilt, bearing in degrees).
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }
}
