package lib.core.app.stats.analytics;

import android.content.Context;
import android.util.Log;

import analytics.event.UsageEvent;

/**
 * Stand-in for the usage-analytics SDK: no back end exists, so each event is only logged.
 */
public class Analytics {
    private static final String TAG = "Analytics";

    public static void init(Context context) {
        Log.d(TAG, "init " + context.getPackageName());
    }

    public static void track(UsageEvent event) {
        Log.d(TAG, "event " + event);
    }

    public static void onPageResume(UsageEvent event) {
        Log.d(TAG, "page resume " + event);
    }

    public static void onPagePause(UsageEvent event) {
        Log.d(TAG, "page pause " + event);
    }
}
