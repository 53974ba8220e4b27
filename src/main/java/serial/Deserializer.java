package serial;

import descriptors.SerialDescriptor;
import encoding.JsonReader;

/**
 * Reads one value from a JsonReader, shaped by getDescriptor().
 */
public interface Deserializer {

    Object deserialize(JsonReader reader);

    SerialDescriptor getDescriptor();
}
