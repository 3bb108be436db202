package com.quarero.app;

import android.os.Environment;

/**
 * for the storage path.
 */
public class StoragePaths {

  /**
   * APP root path
   */
  public static final String ROOT_PATH = Environment.getExternalStorageDirectory()
      .getAbsolutePath() + "/VENDOR/";

}
