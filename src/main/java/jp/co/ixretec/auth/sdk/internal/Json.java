package jp.co.ixretec.auth.sdk.internal;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.jspecify.annotations.Nullable;

/**
 * JSON text to and from plain values: Map, List, String, Number, Boolean and null.
 */
public final class Json {

    /**
     * Text after the first value, such as "{} x", fails here instead of being ignored.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

    private Json() {
    }

    public static String write(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Cannot write as JSON", e);
        }
    }

    /**
     * @throws IllegalArgumentException when the text is not JSON
     */
    public static @Nullable Object parse(String text) {
        try {
            // Objects come back as Map and arrays as List. The text "null" gives null.
            return MAPPER.readValue(text, Object.class);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Not valid JSON", e);
        }
    }
}
