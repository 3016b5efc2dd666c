/*
 * Reports the feature as off, because isFeatureEnabled returns a constant false.
 */
package app.util;

public class FeatureFlags {
  public static boolean isFeatureEnabled() {
    return false;
  }
}
