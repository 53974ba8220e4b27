/*
 * Decoder contract joining the kotlinx Decoder and CompositeDecoder, plus access to a Json
 * instance and the JsonElement used for null.
 */
package app.serialization;

import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonElement;

public interface ObjectSerializer extends Decoder, CompositeDecoder {

    Json getSerializableAnnotation();
    JsonElement getNullValue();
}
