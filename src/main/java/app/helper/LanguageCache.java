/*
 * Caches a language key string read from app resources on first request; loadLanguage rereads it
 * on demand.
 */
package app.helper;

import com.quarero.mkd.R;

public class LanguageCache {

  private static String language;

  public synchronized static String getLanguage() {
    if (language == null) {
      loadLanguage();
    }

    return language;
  }

  public static void loadLanguage() {
    language = AppHolder.getApplication().getString(R.string.key_lang);
  }

}
