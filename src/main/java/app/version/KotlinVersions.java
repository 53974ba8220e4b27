/*
 * Returns the Kotlin runtime version string, or null when Kotlin classes cannot be loaded.
 */
package app.version;

import kotlin.KotlinVersion;

public abstract class KotlinVersions {

  public static String getKotlinVersion() {
    try {
      KotlinVersion version = KotlinVersion.CURRENT;
      return version.toString();
    } catch (NoClassDefFoundError e) {
      return null;
    }
  }

}
