/*
 * Converts Retrofit request and response bodies only when the declared type is String. Strings are
 * sent as text/plain bodies and responses are read back as whole strings. For every other type
 * both methods return null, so Retrofit moves on to its next registered converter factory.
 */
package app.api3;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

public class JsonConverterFactory extends Converter.Factory {

    private static final MediaType mediaType = MediaType.parse("text/plain");

    static MediaType getMediaType() {
        return mediaType;
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        // The match is on String.class exactly, so any other type, including a generic one, falls
        // through to null.
        if (String.class.equals(type)) {
            return new Converter<String, RequestBody>() {
                @Override
                public RequestBody convert(String value) {
                    return RequestBody.create(getMediaType(), value);
                }
            };
        }
        return null;
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        if (String.class.equals(type)) {
            return new Converter<ResponseBody, String>() {
                @Override
                public String convert(ResponseBody value) throws IOException {
                    // string() reads the entire body into memory and closes it, so a very large
                    // response is held whole as one String.
                    return value.string();
                }
            };
        }
        return null;
    }
}
