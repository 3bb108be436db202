/*
 * Holds one private static switch, false at start, read through isEnabled.
 */
package app.helper;

public class FeatureFlags {
    private static boolean enabled = false;

    public static boolean isEnabled() {
        return enabled;
    }

}
