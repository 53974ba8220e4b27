package serial;

import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Encoder;

/**
 * Writes one value through an Encoder according to getDescriptor().
 */
public interface Serializer {

    SerialDescriptor getDescriptor();

    void serialize(Encoder writer, Object value);
}
