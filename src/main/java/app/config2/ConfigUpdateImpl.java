/*
 * Immutable value holding the set of keys changed by a config update, with equality, hashing and
 * text output all based only on that set. Equality accepts any ConfigUpdate and compares through
 * getUpdatedKeys, so different implementations with equal key sets are equal.
 */
package app.config2;

import java.util.Set;

final class ConfigUpdateImpl extends ConfigUpdate {

    private final Set<String> updatedKeys;

    ConfigUpdateImpl(Set<String> updatedKeys) {
        // The null check at construction lets equals, hashCode and toString use the set without
        // further checks.
        if (updatedKeys == null) {
            throw new NullPointerException("Null updatedKeys");
        }

        this.updatedKeys = updatedKeys;
    }

    @Override
    public Set<String> getUpdatedKeys() {
        return updatedKeys;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else {
            if (o instanceof ConfigUpdate) {
                ConfigUpdate that = (ConfigUpdate) o;
                return this.updatedKeys.equals(that.getUpdatedKeys());
            } else {
                return false;
            }
        }
    }

    @Override
    public int hashCode() {
        int h = 1;
        // For a set whose hash is s, the result is 1000003 ^ s. It depends only on the set, which
        // keeps it consistent with equals.
        h *= 1000003;
        h ^= this.updatedKeys.hashCode();
        return h;
    }

    @Override
    public String toString() {
        return "ConfigUpdate{updatedKeys=" + this.updatedKeys + "}";
    }
}
