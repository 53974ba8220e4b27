package serial;

import descriptors.SerialDescriptor;
import encoding.JsonWriter;

/**
 * Writes one value through a JsonWriter according to getDescriptor().
 */
public interface Serializer {

    SerialDescriptor getDescriptor();

    void serialize(JsonWriter writer, Object value);
}
