/*
 * Converts migration status records between the domain model and the persistence entity, copying
 * fields one by one and returning null for null input. Going to the entity, the info blob is
 * turned into bytes by the translator. Going back to the model, only the identifier and the two
 * timestamps are copied.
 */
package org.talleto.storage.db.init.migration.service.mapper;

import org.talleto.storage.db.init.migration.entity.DbMigrationStatus;
import org.talleto.storage.db.init.migration.model.MigrationStatus;
import org.mapstruct.factory.Mappers;

public class MigrationStatusMapperImpl implements MigrationStatusMapper {

    /**
     * Translator obtained from MapStruct's mapper factory when this mapper is created; only the
     * model-to-entity direction calls it.
     */
    private final MigrationInfoBlobTranslator migrationInfoBlobTranslator = Mappers.getMapper(MigrationInfoBlobTranslator.class);

    @Override
    public DbMigrationStatus migrationStatusToDbMigrationStatus(MigrationStatus migrationStatus) {
        if (migrationStatus == null) {
            return null;
        }

        DbMigrationStatus dbMigrationStatus = new DbMigrationStatus();

        dbMigrationStatus.setMigrationInfoBlob(migrationInfoBlobTranslator.infoBlobModelToByteArray(migrationStatus.getMigrationInfoBlob()));
        dbMigrationStatus.setIdentifier(migrationStatus.getIdentifier());
        dbMigrationStatus.setStarted(migrationStatus.getStarted());
        dbMigrationStatus.setFinished(migrationStatus.getFinished());

        return dbMigrationStatus;
    }

    @Override
    public MigrationStatus dbMigrationStatusToMigrationStatus(DbMigrationStatus dbMigrationStatus) {
        // Null in gives null out, so callers must handle a null result rather than expect an empty
        // model.
        if (dbMigrationStatus == null) {
            return null;
        }

        MigrationStatus migrationStatus = new MigrationStatus();

        migrationStatus.setIdentifier(dbMigrationStatus.getIdentifier());
        migrationStatus.setStarted(dbMigrationStatus.getStarted());
        migrationStatus.setFinished(dbMigrationStatus.getFinished());

        return migrationStatus;
    }
}
