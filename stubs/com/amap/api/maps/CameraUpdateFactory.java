/*
 * Each factory method sets one field and leaves the others null, so only that change applies.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLngBounds;

/*
 * Stand-in for AMap 3D's CameraUpdateFactory (AMap SDK, not served by any registry).
 */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /**
     * Centres the bounds and zooms so that they fit the map less padding px on each side.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds, padding, null);
    }

    /**
     * Turns the map so that this compass direction (degrees clockwise from north) points up.
     */
    public static CameraUpdate changeBearing(float bearing) {
        return new CameraUpdate(null, 0, bearing);
    }
}
