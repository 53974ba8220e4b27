/*
 * Joins Serializer and Deserializer into one type sharing one descriptor.
 */
package serial;

import kotlinx.serialization.descriptors.SerialDescriptor;

public interface Codec extends Serializer, Deserializer {

    @Override
    SerialDescriptor getDescriptor();
}
