/*
 * Converts migration info blobs to JSON bytes and back with one shared Jackson mapper, passing
 * null through in both directions and wrapping Jackson's IOException in an UncheckedIOException.
 */
package org.talleto.storage.db.init.migration.service.mapper;

import java.io.IOException;
import java.io.UncheckedIOException;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.talleto.storage.db.init.migration.model.MigrationInfoBlob;

/**
 * Translates a migration info blob to and from its stored JSON bytes.
 */
public class MigrationInfoBlobTranslator {

    /**
     * One mapper serves every instance; Jackson's ObjectMapper may be shared across threads once
     * configured, and it is never reconfigured here.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public byte[] infoBlobModelToByteArray(MigrationInfoBlob migrationInfoBlob) {
        if (migrationInfoBlob == null) {
            return null;
        }
        try {
            return MAPPER.writeValueAsBytes(migrationInfoBlob);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write migration info blob", e);
        }
    }

    /**
     * Bytes that do not parse as the given type surface as an UncheckedIOException that names that
     * type.
     */
    public <T extends MigrationInfoBlob> T byteArrayToInfoBlobModel(byte[] bytes, Class<T> type) {
        if (bytes == null) {
            return null;
        }
        try {
            return MAPPER.readValue(bytes, type);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read migration info blob as " + type.getSimpleName(), e);
        }
    }
}
