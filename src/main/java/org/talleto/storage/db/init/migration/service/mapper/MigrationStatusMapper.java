package org.talleto.storage.db.init.migration.service.mapper;

import org.talleto.storage.db.init.migration.entity.DbMigrationStatus;
import org.talleto.storage.db.init.migration.model.MigrationStatus;

/**
 * Maps a migration status between its model and its row form (implemented by MigrationStatusMapperImpl).
 */
public interface MigrationStatusMapper {

    DbMigrationStatus migrationStatusToDbMigrationStatus(MigrationStatus migrationStatus);

    MigrationStatus dbMigrationStatusToMigrationStatus(DbMigrationStatus dbMigrationStatus);
}
