/*
 * Draws a view, an activity's window or a dialog's window into an ARGB bitmap and writes it as a
 * PNG under target/screens. The Activity and Dialog overloads pass their decor view to the View
 * overload.
 */
package com.quarero.app.testsupport;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Saves what a screen shows as target/screens/NAME.png (Robolectric's native graphics draw it). */
public final class Screens {
    private Screens() {
    }

    public static File save(Activity activity, String name) {
        return save(activity.getWindow().getDecorView(), name);
    }

    public static File save(Dialog dialog, String name) {
        return save(dialog.getWindow().getDecorView(), name);
    }

    public static File save(View view, String name) {
        // A view not yet laid out reports 0, so a 720×1280 portrait size is used instead of
        // creating an empty bitmap.
        int width = view.getWidth() > 0 ? view.getWidth() : 720;
        int height = view.getHeight() > 0 ? view.getHeight() : 1280;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The name becomes the file name, so saving the same name again overwrites the earlier
        // picture.
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return file;
    }
}
