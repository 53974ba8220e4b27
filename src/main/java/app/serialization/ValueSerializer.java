/*
 * Encoder contract joining the kotlinx Encoder and CompositeEncoder, plus access to the
 * JsonElement used for null.
 */
package app.serialization;

import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.json.JsonElement;

public interface ValueSerializer extends Encoder, CompositeEncoder {

    JsonElement getNullValue();
}
