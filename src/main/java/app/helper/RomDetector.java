/*
 * Detects MIUI, EMUI or Flyme by reading the system root's build.prop once into a lazily created
 * singleton, and reads two vendor settings from Settings.System. Each flag is set when any of its
 * known property keys is present; Flyme can also match on the build display id. Only the MIUI and
 * EMUI flags have getters.
 */
package app.helper;

import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class RomDetector {


  private boolean miui, emui, flyme;
  private static RomDetector instance;

  private RomDetector() {

    Properties properties = new Properties();

    try {
      File file = new File(Environment.getRootDirectory(), "build.prop");
      FileInputStream fileInputStream = new FileInputStream(file);
      try {
        properties.load(fileInputStream);
      } finally {
        fileInputStream.close();
      }
      miui = properties.containsKey("ro.miui.ui.version.code") || properties.containsKey("ro.miui.ui.version.name") || properties.containsKey("ro.miui.internal.storage");
      emui = properties.containsKey("ro.build.version.emui") || properties.containsKey("ro.build.hw_emui_api_level");
      flyme = properties.containsKey("persist.sys.use.flyme.icon") || properties.containsKey("ro.meizu.setupwizard.flyme") || properties.containsKey("ro.flyme.published");

      // Fallback for builds that lack the Flyme keys but include "Flyme" in their display id.
      if (!flyme && properties.containsKey("ro.build.display.id")) {
        String display = properties.getProperty("ro.build.display.id");
        if (!TextUtils.isEmpty(display)) {
          if (display.contains("Flyme")) {
            flyme = true;
          }
        }
      }

    } catch (IOException e) {
      // On a read failure all three flags keep their default false.
      e.printStackTrace();
      miui = false;
    }

  }

  /**
   * Both settings readers return -1 when the key is absent.
   */
  public static int getSmartNetworkSwitching() {
    return Settings.System.getInt(AppHolder.getApplication().getContentResolver(), "smart_network_switching", -1);
  }

  public static boolean isEmui() {
    ensureInstance();
    return instance.emui;
  }

  /**
   * Builds the detector on first use, so the file is read once per process.
   */
  private static void ensureInstance() {
    if (instance == null)
      instance = new RomDetector();
  }

  public static int getDataAndWifiRoaming() {
    return Settings.System.getInt(AppHolder.getApplication().getContentResolver(), "data_and_wifi_roam", -1);
  }

  public static boolean isMiui() {
    ensureInstance();
    return instance.miui;
  }
}
