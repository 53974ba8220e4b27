package serial;

import kotlinx.serialization.modules.SerializersModule;

/**
 * Exposes the SerializersModule backing an implementation.
 */
public interface NodeProvider {

    SerializersModule getNode();
}
