/*
 * Static helpers for a media list: finding where an item's file lives, locally or in a temp
 * folder, removing temp files, formatting durations and sizes for display, parsing timestamps and
 * sending local and media-scanner broadcasts.
 */
package app.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarero.app.common.medialist.beans.MediaItem;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MediaUtils {

  public static HashMap<Integer, Boolean> itemStates = new HashMap<>();

  /**
   * The pattern that parseTime accepts: a four-digit year, month, day, then hours, minutes and
   * seconds.
   */
  @SuppressLint("SimpleDateFormat")
  private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  /**
   * Uses the item's own url when a file exists there; otherwise builds tempPath + time + "_mkd_" +
   * name with no separator added, so tempPath needs its trailing one.
   */
  public static String getMediaPath(String tempPath, MediaItem item) {
    if (isLocalFileExists(item)) {
      return item.url;
    } else {
      return tempPath + item.time + "_mkd_" + item.name;
    }
  }

  /**
   * Deletes only direct children whose names end in ".tmp"; a missing folder does nothing and
   * failed deletes are ignored.
   */
  public static void deleteTempFiles(String tempPath) {
    File file = new File(tempPath);
    if (!file.exists()) return;
    File[] tempFiles = file.listFiles(new FilenameFilter() {
      @Override public boolean accept(File dir, String name) {
        return name.endsWith(".tmp");
      }
    });

    // listFiles gives null when the path is not a readable directory.
    if (tempFiles != null && tempFiles.length != 0) {
      for (File tempFile : tempFiles) {
        tempFile.delete();
      }
    }
  }


  public static void broadcastEnterChecking(Context context) {
    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("MediaUtils.ACTION_ENTER_CHECKING"));
  }

  public static void broadcastExitChecking(Context context) {
    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("MediaUtils.ACTION_EXIT_CHECKING"));
  }

  /**
   * Durations are in milliseconds, and 1 to 999 ms rounds up to "00:01" instead of showing zero.
   * Example: 125000 ms gives 125 s, so min 2 and sec 5 give "02:05". Minutes are not capped, so
   * 6000000 ms gives "100:00".
   */
  public static String formatDuration(long duration) {
    if (duration <= 0) {
      return "";
    }
    if (duration < 1000) {
      return "00:01";
    }
    int durInSeconds = (int) (duration / 1000);

    int min = durInSeconds / 60;
    int sec = durInSeconds % 60;
    StringBuffer sb = new StringBuffer();

    if (min < 10) {
      sb.append("0");
    }
    sb.append(min);
    sb.append(":");
    if (sec < 10) {
      sb.append("0");
    }
    sb.append(sec);

    return sb.toString();
  }

  /**
   * Uses binary units and integer division, so values round down: 1536 bytes gives "1K" and
   * 5000000 gives "4M". Zero or less gives "0KB", while the other labels use a single letter.
   */
  public static String formatFileSize(long size) {
    if (size <= 0) {
      return "0KB";
    }

    if (size < 1024) {
      return size + "B";
    }
    if (size < 1024 * 1024) {
      return (size / 1024) + "K";
    }
    if (size < 1024 * 1024 * 1024) {
      return (size / (1024 * 1024)) + "M";
    }
    return (size / (1024 * 1024 * 1024)) + "G";
  }

  /**
   * Looks for name + ".tmp" directly under tempPath, which is a different name from the finished
   * file that getMediaPath builds.
   */
  public static boolean hasTempFile(MediaItem item, String tempPath) {
    String tempFilePath = tempPath + item.name + ".tmp";
    return new File(tempFilePath).exists();
  }

  /**
   * getMediaPath repeats the local-url check, so the second existence test only matters for the
   * temp-folder path.
   */
  public static boolean hasMediaFile(MediaItem item, String tempPath) {
    if (isLocalFileExists(item)) {
      return true;
    }
    String fileName = getMediaPath(tempPath, item);
    return new File(fileName).exists();
  }

  /**
   * Any exception while building the File, such as a null url, counts as no file.
   */
  private static boolean isLocalFileExists(MediaItem item) {
    try {
      File file = new File(item.url);
      if (file.exists()) {
        return true;
      }
    } catch (Exception ignored) {
    }
    return false;
  }

  /**
   * "#" takes precedence as the separator; "_mkd_", the same separator getMediaPath puts between
   * time and name, is used only when "#" is absent. Null or empty input returns null.
   */
  public static String[] splitMediaName(String mediaName) {
    if (TextUtils.isEmpty(mediaName)) return null;

    if (mediaName.contains("#")) {
      return mediaName.split("#");
    }

    return mediaName.split("_mkd_");
  }

  /**
   * Returns epoch milliseconds, or -1 for empty input or text that does not match the pattern.
   */
  public static long parseTime(String dateTime) {
    if (TextUtils.isEmpty(dateTime)) return -1;
    try {
      return dateFormat.parse(dateTime).getTime();
    } catch (Exception e) {
      e.printStackTrace();
    }

    return -1;
  }

  /**
   * The order comes from MediaItem's own compareTo.
   */
  public static void sortMediaItems(List<MediaItem> mediaItems) {
    Collections.sort(mediaItems);
  }


  /**
   * Asks the system media scanner to index the file with a global broadcast, not the local
   * manager.
   */
  public static void scanFile(Context context, File file) {
    Uri data = Uri.fromFile(file);
    context.sendBroadcast(
            new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data)
    );
  }

  public static void scanPath(Context context, String path) {
    if (TextUtils.isEmpty(path)) return;
    scanFile(context, new File(path));
  }
}
