package div.state;

import kotlin.collections.MapsKt;
import kotlinx.serialization.modules.SerialModuleImpl;
import kotlinx.serialization.modules.SerializersModule;

/**
 * Holds one shared default SerializersModule, so every caller gets the same instance.
 */
public abstract class DivDefaults {
    // Shared default instance built from empty collections.
    private static final SerializersModule DEFAULT = new SerialModuleImpl(
            MapsKt.emptyMap(),
            MapsKt.emptyMap(),
            MapsKt.emptyMap(),
            MapsKt.emptyMap(),
            MapsKt.emptyMap(),
            false
    );

    /**
     * Returns the same instance on every call, so callers must not treat it as their own copy.
     */
    public static final SerializersModule getDefault() {
        return DEFAULT;
    }
}
