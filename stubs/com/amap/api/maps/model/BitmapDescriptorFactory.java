package com.amap.api.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/*
 * Stand-in for AMap 3D's BitmapDescriptorFactory (AMap SDK, not served by any registry). As in
 * AMap, resources are read with the context the map was made with: MapView hands it over through
 * init.
 */
public final class BitmapDescriptorFactory {
    private static Context context;

    private BitmapDescriptorFactory() {
    }

    public static void init(Context appContext) {
        context = appContext.getApplicationContext() != null ? appContext.getApplicationContext() : appContext;
    }

    /**
     * Decodes a raster drawable; like AMap's, it gives null when no bitmap can be made from it.
     */
    public static BitmapDescriptor fromResource(int resId) {
        if (context == null) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        return bitmap == null ? null : new BitmapDescriptor(bitmap);
    }
}
