package com.amap.api.maps.model;

import android.graphics.Bitmap;

/*
 * Stand-in for AMap 3D's BitmapDescriptor (AMap SDK, not served by any registry): the image of a
 * marker, made by BitmapDescriptorFactory.
 */
public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
