/*
 * Builds components that add LibraryVersionInfo entries to a set, either from fixed strings or
 * with the version derived from the Android Context.
 */
package app.version;

import components.Component;
import components.Dependency;

import android.content.Context;

public abstract class LibraryVersions {

  public static Component libraryVersion(String name, String version) {
    return Component
            .intoSet(LibraryVersionInfo.create(name, version), LibraryVersionInfo.class);
  }

  /**
   * Context is declared as a required dependency, and the provider extracts the version from it
   * only when the factory runs.
   */
  public static Component contextVersion(String name, ContextValueProvider ctxValueProvider) {
    return Component
            .intoSetBuilder(LibraryVersionInfo.class)
            .add(Dependency.required(Context.class))
            .factory((c) -> LibraryVersionInfo.create(name, ctxValueProvider.extract(c.get(Context.class))))
            .build();
  }


  public interface ContextValueProvider {
    String extract(Object ctx);
  }

}
