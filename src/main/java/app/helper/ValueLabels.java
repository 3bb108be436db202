/*
 * Maps raw setting values to localized labels, built once in a static block from string resources,
 * and appends them to values. The lookup trims and lowercases, so "ON " finds the "on" label while
 * the original text is kept.
 */
package app.helper;

import com.blankj.utilcode.util.Utils;
import com.quarero.mkd.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ValueLabels {

  private final static HashMap<String, String> labels = new HashMap<>();

  static {
    labels.put("on", Utils.getApp().getString(R.string.open));
    labels.put("off", Utils.getApp().getString(R.string.shut));
    labels.put("low", Utils.getApp().getString(R.string.low));
    labels.put("med", Utils.getApp().getString(R.string.middle));
    labels.put("middle", Utils.getApp().getString(R.string.middle));
    labels.put("high", Utils.getApp().getString(R.string.high));

    // Adds keys "1min" to "59min" and "1hour" to "59hour"; each label is the number followed by
    // the localized unit.
    for (int i = 1; i < 60; i++) {
      labels.put(i + "min", i + Utils.getApp().getString(R.string.min));
    }

    for (int i = 1; i < 60; i++) {
      labels.put(i + "hour", i + Utils.getApp().getString(R.string.hour));
    }

    labels.put("accplug", Utils.getApp().getString(R.string.on_board_start));
    labels.put("always", Utils.getApp().getString(R.string.always));
    labels.put("none", Utils.getApp().getString(R.string.no));
    labels.put("normal", Utils.getApp().getString(R.string.normal_connect));
  }

  public static String appendLabel(String value) {
    if (value == null) {
      return null;
    }
    // Example: "5min" returns "5min (5" plus the localized minute text and ")"; an unknown value
    // comes back unchanged.
    String label = labels.get(value.trim().toLowerCase());
    if (label == null) {
      return value;
    } else {
      return value + " (" + label + ")";
    }
  }

  /**
   * A null list gives an empty list, and null elements stay null.
   */
  public static List<String> appendLabels(List<String> origins) {
    List<String> result = new ArrayList<>();

    if (origins != null) {
      for (String origin : origins) {
        result.add(appendLabel(origin));
      }
    }

    return result;
  }
}
