package org.talleto.storage.db.init.migration.service;

import java.util.List;

import org.talleto.storage.db.init.migration.model.MigrationInfoBlob;
import org.talleto.storage.db.init.migration.model.MigrationStatus;

/**
 * Stores the status of data migrations, one entry per identifier.
 */
public interface MigrationStatusStorageService {

    /**
     * The unfinished migrations among the identifiers.
     */
    List<MigrationStatus> findAllUnfinishedIn(List<String> identifiers);

    /**
     * Inserts the migration without its info blob.
     */
    void insertMigration(MigrationStatus migrationStatus);

    void insertMigrationWithInfoBlob(MigrationStatus migrationStatus);

    /**
     * The migration without its info blob, or null when no server has started it yet.
     */
    MigrationStatus findMigrationById(String identifier);

    /**
     * The migration with its info blob read as the given type, or null when absent.
     */
    MigrationStatus findMigrationByIdWithInfoBlob(String identifier, Class<? extends MigrationInfoBlob> blobType);

    /**
     * Marks the migration finished now.
     */
    void migrationDone(String identifier);

    void delete(String identifier);
}
