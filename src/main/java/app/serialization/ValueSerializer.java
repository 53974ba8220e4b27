package app.serialization;

import encoding.JsonEncoder;
import encoding.JsonWriter;

/**
 * Writing side of serialization; supplies the null element it writes for absent values.
 */
public interface ValueSerializer extends JsonWriter, JsonEncoder {

    NullElement getNullValue();
}
