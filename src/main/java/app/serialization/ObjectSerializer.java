package app.serialization;

import encoding.JsonDecoder;
import encoding.JsonReader;

/**
 * Reading side of serialization: exposes the serializable annotation and the null element it
 * produces.
 */
public interface ObjectSerializer extends JsonReader, JsonDecoder {

    Serializable2 getSerializableAnnotation();
    NullElement getNullValue();
}
