package serial;

import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;

/**
 * Reads one value from a Decoder, shaped by getDescriptor().
 */
public interface Deserializer {

    Object deserialize(Decoder reader);

    SerialDescriptor getDescriptor();
}
