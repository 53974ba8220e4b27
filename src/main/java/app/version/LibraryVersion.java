/*
 * Immutable name and version pair that rejects nulls at construction and compares by value with
 * any LibraryVersionInfo through its getters.
 */
package app.version;

final class LibraryVersion extends LibraryVersionInfo {
  private final String libraryName;
  private final String version;

  LibraryVersion(String libraryName, String version) {
    if (libraryName == null) {
      throw new NullPointerException("Null libraryName");
    }
    this.libraryName = libraryName;
    if (version == null) {
      throw new NullPointerException("Null version");
    }
    this.version = version;
  }

  @Override
  public String getLibraryName() {
    return libraryName;
  }

  @Override
  public String getVersion() {
    return version;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Equality accepts any LibraryVersionInfo and compares both getters, so an instance of another
    // subclass can be equal to this one.
    if (o instanceof LibraryVersionInfo) {
      LibraryVersionInfo that = (LibraryVersionInfo) o;
      return this.libraryName.equals(that.getLibraryName())
              && this.version.equals(that.getVersion());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiply-then-XOR with 1000003 mixes both field hashes, so equal LibraryVersion pairs hash
    // alike and swapping name and version usually changes the hash.
    int h = 1;
    h *= 1000003;
    h ^= libraryName.hashCode();
    h *= 1000003;
    h ^= version.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return "LibraryVersion{" + "libraryName=" + libraryName + ", " + "version=" + version + "}";
  }

}
