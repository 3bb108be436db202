/*
 * Switches an activity's system UI between two flag sets and reports screen orientation. The
 * static isLandscape answer is computed once, cached for the process, and computed again only
 * through resetLandscapeCache. The instance methods instead read the activity's current
 * configuration. toggleFullscreen applies the fullscreen flags in landscape and the normal flags
 * otherwise.
 */
package app.helper;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class FullscreenHelper {

    private Activity activity;
    private int fullscreenFlags;
    private int normalFlags;
    /**
     * Null until first computed; it is read and written only inside the synchronized static
     * methods, under the class lock.
     */
    private static Boolean landscapeCache;

    private FullscreenHelper(Activity activity, int fullscreenFlags, int normalFlags) {
        this.activity = activity;
        this.fullscreenFlags = fullscreenFlags;
        this.normalFlags = normalFlags;
    }

    public static synchronized boolean isLandscape() {
        if (landscapeCache == null) {
            try {
                Application application = AppHolder.getApplication();
                WindowManager wm = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics metrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(metrics);
                // Equal width and height count as landscape, so a 1080x1080 display gives true.
                landscapeCache = metrics.widthPixels >= metrics.heightPixels;
            } catch (Exception e) {
                // Used when the display lookup throws; falls back to the orientation in the
                // application's configuration.
                Application application = AppHolder.getApplication();
                Configuration configuration = application.getResources().getConfiguration();
                landscapeCache = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
            }
        }
        return landscapeCache;
    }

    public static synchronized boolean isPortrait() {
        return !isLandscape();
    }

    public static FullscreenHelper createDefault(Activity activity) {
        // Normal flags of 0 clear every system UI flag, which brings the bars back.
        return new FullscreenHelper(activity,
                View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,

                0);
    }

    public static FullscreenHelper create(Activity activity, int fullscreenFlags, int normalFlags) {
        return new FullscreenHelper(activity, fullscreenFlags, normalFlags);
    }

    public static synchronized void resetLandscapeCache() {
        landscapeCache = null;
        // Computes the value again at once, so the next isLandscape call is served from the cache.
        isLandscape();
    }

    public void toggleFullscreen() {
        if (isCurrentlyLandscape()) {
            enterFullscreen();
        } else {
            exitFullscreen();
        }
    }

    public void enterFullscreen() {
        Window window = activity.getWindow();
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(fullscreenFlags);
    }

    /**
     * Unlike the cached static answer, this reads the activity's live configuration, so it follows
     * rotation without a reset; only ORIENTATION_LANDSCAPE counts as landscape here.
     */
    public boolean isCurrentlyLandscape() {
        Configuration configuration = activity.getResources().getConfiguration();
        return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public void exitFullscreen() {
        Window window = activity.getWindow();
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(normalFlags);
    }
}
