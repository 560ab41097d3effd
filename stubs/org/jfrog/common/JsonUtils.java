// Stand-in for the maker's library class org.jfrog.common.JsonUtils.
package org.jfrog.common;

import java.io.IOException;
import java.io.UncheckedIOException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * JSON conversion through a shared Jackson ObjectMapper. Failures are thrown as {@link UncheckedIOException}.
 */
public final class JsonUtils {

    private static final JsonUtils INSTANCE = new JsonUtils();

    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    private JsonUtils() {
    }

    public static JsonUtils getInstance() {
        return INSTANCE;
    }

    public <T> T readValue(String json, Class<T> valueType) {
        try {
            return mapper.readValue(json, valueType);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException("Failed to read JSON as " + valueType.getName(), e);
        }
    }

    public <T> T readValue(byte[] json, Class<T> valueType) {
        try {
            return mapper.readValue(json, valueType);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read JSON as " + valueType.getName(), e);
        }
    }

    public byte[] valueToByteArray(Object value) {
        try {
            return mapper.writeValueAsBytes(value);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException("Failed to write value as JSON", e);
        }
    }

    public String valueToString(Object value) {
        try {
            return mapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException("Failed to write value as JSON", e);
        }
    }

    public <T> T readValue(String json, TypeReference<T> valueType) {
        try {
            return mapper.readValue(json, valueType);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException("Failed to read JSON as " + valueType.getType(), e);
        }
    }
}
