/*
 * Opens the album on one MPEG-TS video made by PlaybackScreens, waits until its row shows a real
 * frame, and saves a screenshot. It then checks the ffmpeg arguments recorded for that file.
 * NATIVE graphics mode gives real pixels, which showsFrame needs to tell a frame from a
 * placeholder.
 */
package com.quarero.app.common.medialist;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.quarero.app.testsupport.AppDriver;
import com.quarero.app.testsupport.Screens;
import com.quarero.mkd.R;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The album shows a frame of each video (FlideLoader runs ffmpeg); an MPEG-TS file, as the
 * Allwinner family records, is read with its format named. LocalAlbumTest sees the MP4 frames.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumThumbnailsTest {
    @Before
    public void album() {
        PlaybackScreens.emptyAlbum();
    }

    @After
    public void close() {
        AppDriver.closeScreens();
    }

    @Test
    public void showsAFrameOfAnMpegTsVideo() throws Exception {
        File ts = PlaybackScreens.video("20240101120300_F.ts", "20240101120300");
        MediaListActivity album = PlaybackScreens.open();
        RecyclerView list = PlaybackScreens.videoList(album);
        // Row 1 is checked because row 0 of the album's lists is the day heading.
        AppDriver.waitFor("the frame", () -> showsFrame(list, 1));
        Screens.save(album, "album_ts_thumbnail");

        // The output is word characters plus .jpg under the cache's flide_cache folder; the folder
        // path is quoted so that its dots match literally.
        String jpg = Pattern.quote(album.getCacheDir() + "/flide_cache/") + "\\w+\\.jpg";
        // -f mpegts comes before -i, so the input's format is named rather than detected. One
        // frame is taken and scaled to 320 wide with the height keeping the aspect, and -y lets it
        // overwrite an earlier frame.
        assertTrue(PlaybackScreens.ffmpegRun(ts.getName()).matches("\\[-f, mpegts, -i, " + Pattern.quote(ts.getPath()) + ", -vframes, 1, -vf, scale=320:-1, " + jpg + ", -y]"));
    }

    /** The row's preview holds a picture of many colours (the test pattern), not a placeholder. */
    private static boolean showsFrame(RecyclerView list, int row) {
        Drawable drawable = ((ImageView) list.getChildAt(row).findViewById(R.id.preview)).getDrawable();
        if (!(drawable instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        Set<Integer> colours = new HashSet<>();
        // Samples every fourth pixel across one row, a third of the way down; more than five
        // distinct colours means a picture, since a flat placeholder gives very few.
        for (int x = 0; x < bitmap.getWidth(); x += 4) {
            colours.add(bitmap.getPixel(x, bitmap.getHeight() / 3));
        }
        return colours.size() > 5;
    }
}
