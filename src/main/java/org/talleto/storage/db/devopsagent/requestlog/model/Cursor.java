package org.talleto.storage.db.devopsagent.requestlog.model;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Opaque keyset cursor for listing-endpoint pagination.
 *
 * <p>Wire format: {@code Base64Url-without-padding(jsonMapper.writeValueAsBytes(record))}.
 * The codec uses Jackson 2's {@link ObjectMapper}.
 */
public record Cursor(long requestTime, long id) {

    /**
     * The JSON keys are the component names t and i, so renaming either makes tokens already
     * handed out fail to decode.
     */
    private record EncodedCursor(long t, long i) {}

    /** Jackson 2 mapper shared across all static codec calls on this JVM. */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Encode this cursor to its opaque wire form.
     */
    public String encode() {
        try {
            byte[] jsonBytes = MAPPER.writeValueAsBytes(new EncodedCursor(requestTime, id));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(jsonBytes);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to encode cursor", e);
        }
    }

    /**
     * Decode a wire-form cursor token back to a {@link Cursor}.
     */
    public static Cursor decode(String encoded) {
        if (encoded == null || encoded.isBlank()) {
            throw new IllegalArgumentException("'cursor' is malformed");
        }
        try {
            // URL-safe alphabet without padding, matching encode(); US-ASCII suffices because
            // every valid token is plain ASCII.
            byte[] jsonBytes = Base64.getUrlDecoder()
                .decode(encoded.getBytes(StandardCharsets.US_ASCII));
            EncodedCursor parsed = MAPPER.readValue(jsonBytes, EncodedCursor.class);
            if (parsed == null) {
                throw new IllegalArgumentException("'cursor' is malformed");
            }
            return new Cursor(parsed.t(), parsed.i());
        } catch (Exception e) {
            // Bad Base64, bad JSON and the null result above all end here with one message and no
            // cause attached, so callers cannot tell them apart.
            throw new IllegalArgumentException("'cursor' is malformed");
        }
    }
}
