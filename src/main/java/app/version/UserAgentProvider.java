/*
 * Builds a user-agent string of name/version tokens. Versions injected as a component set are
 * formatted once at construction, and registry libraries are appended on each call.
 */
package app.version;

import components.Component;
import components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class UserAgentProvider implements UserAgent {
  private final String baseUserAgent;
  private final LibraryRegistry libraryVersions;

  UserAgentProvider(Set<LibraryVersionInfo> versions, LibraryRegistry libraryVersions) {
    this.baseUserAgent = formatVersions(versions);
    this.libraryVersions = libraryVersions;
  }

  public static Component component() {
    return Component.builder(UserAgent.class)
            .add(Dependency.setOf(LibraryVersionInfo.class))
            .factory(c -> {
              Set<LibraryVersionInfo> libraryVersionsInfos = c.setOf(LibraryVersionInfo.class);
              return new UserAgentProvider(libraryVersionsInfos, LibraryRegistry.getInstance());
            }).build();
  }

  /**
   * Joins entries as name/version separated by single spaces in set iteration order, so {a 1, b 2}
   * gives "a/1 b/2"; an empty set gives an empty string.
   */
  private static String formatVersions(Set<? extends LibraryVersionInfo> versions) {
    StringBuilder builder = new StringBuilder();

    Iterator<? extends LibraryVersionInfo> iterator = versions.iterator();
    while (iterator.hasNext()) {
      LibraryVersionInfo version = iterator.next();
      builder.append(version.getLibraryName()).append('/').append(version.getVersion());
      if (iterator.hasNext()) {
        builder.append(' ');
      }
    }

    return builder.toString();
  }

  @Override
  public String getUserAgent() {
    // Registry contents are read on every call, so later additions appear; if the injected set was
    // empty, the result starts with a space.
    Set<LibraryVersionInfo> otherVersions = libraryVersions.getLibraries();
    if (otherVersions.isEmpty()) {
      return baseUserAgent;
    } else {
      return baseUserAgent + " " + formatVersions(otherVersions);
    }
  }
}
