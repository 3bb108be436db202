/*
 * A null bounds or bearing means that part of the camera is left unchanged.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLngBounds;

/*
 * Stand-in for AMap 3D's CameraUpdate (AMap SDK, not served by any registry): one change of the
 * map's camera, made by CameraUpdateFactory and applied by AMap.moveCamera/animateCamera.
 */
public final class CameraUpdate {
    final LatLngBounds bounds;
    final int padding;
    final Float bearing;

    CameraUpdate(LatLngBounds bounds, int padding, Float bearing) {
        this.bounds = bounds;
        this.padding = padding;
        this.bearing = bearing;
    }
}
