/*
 * Sets the LogUtils file directory to ROOT_PATH followed directly by "log". ROOT_PATH must
 * therefore end in a separator for this to be a subfolder.
 */
package com.quarero.app.common;

import android.content.Context;

import com.blankj.utilcode.util.LogUtils;
import com.quarero.app.StoragePaths;

/**
 * Keeps the app's log files with its other files, under the app root, where App's logging
 * setup writes them.
 */
public class CommonLogger {

    public static void init(Context context) {
        LogUtils.getConfig().setDir(StoragePaths.ROOT_PATH + "log");
    }
}
