/*
 * Provides a single lazily created registry holding a set of library versions, read through a
 * package-private getter.
 */
package app.version;

import j$.util.DesugarCollections;

import java.util.HashSet;
import java.util.Set;

public class LibraryRegistry {
  private static volatile LibraryRegistry instance;

  public static LibraryRegistry getInstance() {
    // Double-checked locking: the volatile field makes the published instance visible to other
    // threads.
    if (instance == null) {
      synchronized (LibraryRegistry.class) {
        if (instance == null) {
          instance = new LibraryRegistry();
        }
      }
    }

    return instance;
  }

  private final Set<LibraryVersionInfo> libraries = new HashSet<>();

  LibraryRegistry() {}

  Set<LibraryVersionInfo> getLibraries() {
    synchronized (libraries) {
      return DesugarCollections.unmodifiableSet(libraries);
    }
  }
}
