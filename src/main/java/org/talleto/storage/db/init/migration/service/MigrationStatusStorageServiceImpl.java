/*
 * Stores migration status records through the DAO, converting between the model and row forms with
 * a generated mapper, and turning each SQLException into a StorageException that names the
 * migration. The info blob travels as bytes inside the row. The plain insert clears it, while
 * insertMigrationWithInfoBlob keeps it. Reads leave it out unless the caller names a blob type,
 * which the translator uses to parse the stored bytes.
 */
package org.talleto.storage.db.init.migration.service;

import java.sql.SQLException;
import java.util.List;

import org.mapstruct.factory.Mappers;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.init.migration.dao.MigrationStatusDao;
import org.talleto.storage.db.init.migration.entity.DbMigrationStatus;
import org.talleto.storage.db.init.migration.model.MigrationInfoBlob;
import org.talleto.storage.db.init.migration.model.MigrationStatus;
import org.talleto.storage.db.init.migration.service.mapper.MigrationInfoBlobTranslator;
import org.talleto.storage.db.init.migration.service.mapper.MigrationStatusMapper;
import org.jfrog.common.ClockUtils;
import org.springframework.stereotype.Service;

@Service
public class MigrationStatusStorageServiceImpl implements MigrationStatusStorageService {

    /**
     * Both converters are fetched once per service instance from the MapStruct factory; the
     * translator parses the stored blob bytes into whatever class the caller names, which the row
     * mapper alone does not do.
     */
    private final MigrationStatusMapper mapper = Mappers.getMapper(MigrationStatusMapper.class);
    private final MigrationInfoBlobTranslator translator = Mappers.getMapper(MigrationInfoBlobTranslator.class);
    private final MigrationStatusDao migrationStatusDao;

    public MigrationStatusStorageServiceImpl(MigrationStatusDao migrationStatusDao) {
        this.migrationStatusDao = migrationStatusDao;
    }

    @Override
    public List<MigrationStatus> findAllUnfinishedIn(List<String> identifiers) {
        try {
            return migrationStatusDao.findAllUnfinishedIn(identifiers).stream()
                    .map(mapper::dbMigrationStatusToMigrationStatus).toList();
        } catch (SQLException e) {
            throw new StorageException("Could not read migrations " + identifiers, e);
        }
    }

    @Override
    public void insertMigration(MigrationStatus migrationStatus) {
        DbMigrationStatus row = mapper.migrationStatusToDbMigrationStatus(migrationStatus);
        // The mapper fills the blob column from the model, so clearing it here is what makes this
        // insert store no blob, unlike insertMigrationWithInfoBlob.
        row.setMigrationInfoBlob(null);
        insert(row);
    }

    @Override
    public void insertMigrationWithInfoBlob(MigrationStatus migrationStatus) {
        insert(mapper.migrationStatusToDbMigrationStatus(migrationStatus));
    }

    @Override
    public MigrationStatus findMigrationById(String identifier) {
        return mapper.dbMigrationStatusToMigrationStatus(find(identifier));
    }

    @Override
    public MigrationStatus findMigrationByIdWithInfoBlob(String identifier,
            Class<? extends MigrationInfoBlob> blobType) {
        DbMigrationStatus row = find(identifier);
        MigrationStatus migrationStatus = mapper.dbMigrationStatusToMigrationStatus(row);
        // The check covers an identifier with no row; otherwise the blob is parsed from the raw
        // row, and a null blob column leaves the model's blob null because the translator returns
        // null for null bytes.
        if (migrationStatus != null) {
            migrationStatus.setMigrationInfoBlob(translator.byteArrayToInfoBlobModel(row.getMigrationInfoBlob(),
                    blobType));
        }
        return migrationStatus;
    }

    @Override
    public void migrationDone(String identifier) {
        try {
            // The finish time is the clock's epoch milliseconds at this call.
            migrationStatusDao.updateFinished(identifier, ClockUtils.epochMillis());
        } catch (SQLException e) {
            throw new StorageException("Could not mark migration " + identifier + " done", e);
        }
    }

    @Override
    public void delete(String identifier) {
        try {
            migrationStatusDao.delete(identifier);
        } catch (SQLException e) {
            throw new StorageException("Could not delete migration " + identifier, e);
        }
    }

    private DbMigrationStatus find(String identifier) {
        try {
            return migrationStatusDao.findById(identifier);
        } catch (SQLException e) {
            throw new StorageException("Could not read migration " + identifier, e);
        }
    }

    private void insert(DbMigrationStatus row) {
        try {
            migrationStatusDao.insert(row);
        } catch (SQLException e) {
            throw new StorageException("Could not insert migration " + row.getIdentifier(), e);
        }
    }
}
