/*
 * Hands out one wrapper per preferences file name, cached in a static map, and each wrapper opens
 * a private SharedPreferences from the AppHolder application. Reads pass straight through with
 * defaults, and writes go out through apply.
 */
package app.helper;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.collection.SimpleArrayMap;

public final class SharedPrefs {
  private static SimpleArrayMap<String, SharedPrefs> instances = new SimpleArrayMap<>();

  private SharedPreferences preferences;

  private SharedPrefs(String spName) {
    preferences = AppHolder.getApplication().getSharedPreferences(spName, Context.MODE_PRIVATE);
  }

  public static SharedPrefs getDefault() {
    return get("");
  }

  /**
   * Null, empty or whitespace-only names all map to "spUtils", so getDefault and get("  ") share
   * one instance. The lock keeps two threads from creating two wrappers for the same name.
   */
  public static synchronized SharedPrefs get(String spName) {
    if (isBlank(spName)) spName = "spUtils";
    SharedPrefs sharedPrefs = instances.get(spName);
    if (sharedPrefs == null) {
      sharedPrefs = new SharedPrefs(spName);
      instances.put(spName, sharedPrefs);
    }
    return sharedPrefs;
  }

  /**
   * Whitespace follows Character.isWhitespace, so "\t " counts as blank.
   */
  private static boolean isBlank(String str) {
    if (str == null) return true;
    int strLen = str.length();
    for (int i = 0; i < strLen; i++) {
      if ((!Character.isWhitespace(str.charAt(i)))) {
        return false;
      }
    }
    return true;
  }

  public boolean getBoolean(String key, boolean defValue) {

    return preferences.getBoolean(key, defValue);
  }

  public int getInt(String key, int defValue) {
    return preferences.getInt(key, defValue);
  }

  /**
   * A missing key reads as "" rather than null.
   */
  public String getString(String key) {
    return getStringOrDefault(key, "");
  }

  public String getStringOrDefault(String key, String defVal) {
    return preferences.getString(key, defVal);
  }

  /**
   * apply updates memory at once and writes to disk in the background, so a read right afterwards
   * already sees the value.
   */
  public void putInt(String key, int value) {
    preferences.edit().putInt(key, value).apply();
  }

  public void putString(String key, String value) {
    preferences.edit().putString(key, value).apply();
  }

  public void putBoolean(String key, boolean value) {
    preferences.edit().putBoolean(key, value).apply();
  }

  public void remove(final String key) {
    preferences.edit().remove(key).apply();
  }

}
