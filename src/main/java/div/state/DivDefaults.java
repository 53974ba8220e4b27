package div.state;

import kotlin.collections.A_2;

/**
 * Holds one shared default ValueNode, so every caller gets the same instance.
 */
public abstract class DivDefaults {
    // Shared default instance built from empty collections.
    private static final ValueNode DEFAULT = new DefaultValueNode(
            A_2.j(),
            A_2.j(),
            A_2.j(),
            A_2.j(),
            A_2.j(),
            false
    );

    /**
     * Returns the same instance on every call, so callers must not treat it as their own copy.
     */
    public static final ValueNode getDefault() {
        return DEFAULT;
    }
}
