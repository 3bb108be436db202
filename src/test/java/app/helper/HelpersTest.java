/*
 * Robolectric unit tests for the app.helper utilities: size-limit settings and size text,
 * recursive cache sizing, value labels, ROM detection from build.prop, and toast helpers. Each
 * test starts with the Robolectric application held by AppHolder and with the stored limit choice
 * removed, so the default limit applies.
 */
package app.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Before
    public void setUp() {
        // The helpers reach their Context through AppHolder, so it must be set before any of them
        // is called.
        AppHolder.setApplication(RuntimeEnvironment.getApplication());
        // storageLimitsAndSizes stores index 9, and without this removal later tests would not see
        // the default index 2.
        SharedPrefs.get("StorageUtil").remove("notify");
    }

    @Test
    public void storageLimitsAndSizes() {
        // The default index 2 gives 5120 MB in bytes, labelled 5GB.
        assertEquals(2, StorageUtil.getSizeLimitIndex());
        assertEquals(5120L * 1024 * 1024, StorageUtil.getSizeLimitBytes());
        assertEquals("5GB", StorageUtil.getSizeLimitLabel());

        // An index of 9 reads back as -1, labelled Close, and with it the cache is never over the
        // limit.
        StorageUtil.setSizeLimitIndex(9);
        assertEquals(-1, StorageUtil.getSizeLimitIndex());
        assertEquals("Close", StorageUtil.getSizeLimitLabel());
        assertFalse(StorageUtil.isCacheOverLimit());

        // Units step by 1024. 1000 bytes is under 1 KB and prints as 0KB, while 1536 / 1024 = 1.5
        // prints with two decimals.
        assertEquals("0KB", StorageUtil.formatSize(1000));
        assertEquals("1.50KB", StorageUtil.formatSize(1536));
        assertEquals("1.50MB", StorageUtil.formatSize(1572864));
        assertEquals("2.00GB", StorageUtil.formatSize(2048L * 1024 * 1024));
    }

    @Test
    public void cacheSizeCountsNestedFiles() throws Exception {
        // Placing the file one level below videoCacheDir checks that the size walk goes into
        // subdirectories.
        File dir = new File(StorageUtil.videoCacheDir, "sub");
        assertTrue(dir.mkdirs() || dir.isDirectory());
        FileOutputStream out = new FileOutputStream(new File(dir, "a.mp4"));
        out.write(new byte[4096]);
        out.close();
        assertEquals(4096, StorageUtil.getCacheSize());
        assertEquals("4.00KB", StorageUtil.getCacheSizeText());
    }

    @Test
    public void valueLabelsAppendKnownLabelsOnly() {
        // The spaces around " On " stay in the result and its label is still found. Unknown values
        // such as 60min, and null, pass through unchanged, in lists too.
        assertEquals(" On  (On)", ValueLabels.appendLabel(" On "));
        assertEquals("5min (5min)", ValueLabels.appendLabel("5min"));
        assertEquals("60min", ValueLabels.appendLabel("60min"));
        assertNull(ValueLabels.appendLabel(null));
        assertEquals(Arrays.asList("off (Off)", "xyz", null), ValueLabels.appendLabels(Arrays.asList("off", "xyz", null)));
    }

    @Test
    public void romWithTheMiuiStorageKeyIsMiuiNotEmui() throws Exception {
        File root = Files.createTempDirectory("system").toFile();
        // Only the MIUI key is written, and isEmui must still come out false.
        Files.write(new File(root, "build.prop").toPath(), "ro.miui.internal.storage=/sdcard\n".getBytes());
        // Points Environment's system root at the temp directory so this build.prop is read.
        // Clearing instance drops any cached detector so it reads the file again.
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_ROOT", root);
        ReflectionHelpers.setStaticField(RomDetector.class, "instance", null);
        assertTrue(RomDetector.isMiui());
        assertFalse(RomDetector.isEmui());
    }

    @Test
    public void toastsShowTextAndSkipEmptyMessages() {
        ToastUtil.showToast("");
        assertEquals(0, ShadowToast.shownToastCount());
        ToastUtil.showToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        ToastUtil.postToastCancelingPrevious("First");
        // postToastCancelingPrevious goes through the main looper, so the looper is idled before
        // the toast is read.
        ShadowLooper.idleMainLooper();
        Toast first = ShadowToast.getLatestToast();
        ToastUtil.postToastCancelingPrevious("Second");
        ShadowLooper.idleMainLooper();
        // Posting the second message cancels the first toast that was shown.
        assertTrue(org.robolectric.Shadows.shadowOf(first).isCancelled());
        assertEquals("Second", ShadowToast.getTextOfLatestToast());
    }
}
