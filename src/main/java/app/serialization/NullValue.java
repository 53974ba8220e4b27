/*
 * A single shared serial element whose text is always "null". The private constructor passes null
 * to the superclass, and serialization goes through NullValueSerializer.
 */
package app.serialization;

import serial.Codec;
import serial.UseSerializer;

@UseSerializer(with = NullValueSerializer.class)
public final class NullValue extends SerialElement {
    public static final NullValue INSTANCE = new NullValue();
    private static final String text = "null";

    private NullValue() {
        super(null);
    }

    @Override
    public final String getText() {
        return text;
    }

    public final Codec serializer() {
        return NullValueSerializer.INSTANCE;
    }
}
