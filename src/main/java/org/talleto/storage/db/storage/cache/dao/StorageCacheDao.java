/*
 * Stores and reads cache entries in the storage_cache table, keyed by an entity type plus an
 * entity key, each with a string value and a calculation timestamp. The SQL strings are built once
 * with the table name, and each public method runs one of them through the inherited JDBC helper,
 * wrapping any SQLException in a StorageException. Read methods turn rows into entities through
 * mapToEntity, so the columns selected in the queries must match those it reads. Deletes can
 * target one key, a key set, a whole type, or entries older than a timestamp.
 */
package org.talleto.storage.db.storage.cache.dao;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.talleto.storage.StorageException;
import org.talleto.storage.db.storage.cache.entity.StorageDbCacheEntity;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.storage.db.util.BaseDao;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
public class StorageCacheDao extends BaseDao {

    /**
     * Public, so other code can name the same table that every query below is formatted with.
     */
    public static final String TABLE_NAME = "storage_cache";

    private static final String UPDATE_QUERY = """
            UPDATE %s SET cache_value = ?, calculation_timestamp = ?
            WHERE entity_type = ? AND entity_key = ?""".formatted(TABLE_NAME);

    private static final String INSERT_QUERY = """
            INSERT INTO %s (entity_type, entity_key, cache_value, calculation_timestamp)
            VALUES (?, ?, ?, ?)""".formatted(TABLE_NAME);

    private static final String SELECT_BY_TYPE_AND_KEY_QUERY = """
            SELECT id, entity_type, entity_key, cache_value, calculation_timestamp
            FROM %s
            WHERE entity_type = ? AND entity_key = ?""".formatted(TABLE_NAME);

    private static final String SELECT_BY_TYPE_QUERY = """
            SELECT id, entity_type, entity_key, cache_value, calculation_timestamp
            FROM %s
            WHERE entity_type = ?""".formatted(TABLE_NAME);

    private static final String DELETE_BY_TYPE_AND_KEY_QUERY = """
            DELETE FROM %s
            WHERE entity_type = ? AND entity_key = ?""".formatted(TABLE_NAME);

    private static final String DELETE_BY_TYPE_AND_TIMESTAMP = """
            DELETE FROM %s
            WHERE entity_type = ? AND calculation_timestamp < ?""".formatted(TABLE_NAME);

    private static final String DELETE_BY_TYPE_QUERY = """
            DELETE FROM %s
            WHERE entity_type = ?""".formatted(TABLE_NAME);

    /**
     * The # in the IN list takes the whole key set as one argument rather than one ? per key;
     * delete(String, Set) passes the set there.
     */
    private static final String DELETE_BY_TYPE_AND_KEYS_QUERY = """
            DELETE FROM %s
            WHERE entity_type = ? AND entity_key IN (#)""".formatted(TABLE_NAME);

    /**
     * Counts rows across all entity types; size uses it when the type is null.
     */
    private static final String SIZE_QUERY = """
            SELECT count(id)
            FROM %s""".formatted(TABLE_NAME);

    private static final String SIZE_BY_TYPE_QUERY = """
            SELECT count(id)
            FROM %s
            WHERE entity_type = ?""".formatted(TABLE_NAME);


    public StorageCacheDao(ArtifactoryJdbcHelper jdbcHelper) {
        super(jdbcHelper);
    }

    /**
     * Rewrites value and timestamp of the row matching the entity's type and key, and returns the
     * count the helper reports; the entity's id is not used.
     */
    public int update(final StorageDbCacheEntity entity) {
        try {
            return jdbcHelper.executeUpdate(UPDATE_QUERY, entity.value(), entity.calculationTimestamp(), entity.type(), entity.key());
        } catch (SQLException e) {
            throw new StorageException("Failed to update cache entry", e);
        }
    }

    /**
     * Inserts with no existence check and does not write the id; arguments are ordered type, key,
     * value, timestamp to match the INSERT column list, unlike update.
     */
    public void save(final StorageDbCacheEntity entity) {
        try {
            jdbcHelper.executeUpdate(INSERT_QUERY, entity.type(), entity.key(), entity.value(), entity.calculationTimestamp());
        } catch (SQLException e) {
            throw new StorageException("Failed to save cache entry", e);
        }
    }

    @Nullable
    public StorageDbCacheEntity getByTypeAndKey(@NonNull final String entityType, @NonNull final String entityKey) throws StorageException {
        try (ResultSet resultSet = jdbcHelper.executeSelect(SELECT_BY_TYPE_AND_KEY_QUERY, entityType, entityKey)) {
            if (resultSet.next()) {
                return mapToEntity(resultSet);
            }
            return null;
        } catch (SQLException e) {
            throw new StorageException("Failed to retrieve cache entry", e);
        }
    }

    @Nonnull
    public List<StorageDbCacheEntity> getByType(@NonNull final String entityType) throws StorageException {
        try (ResultSet resultSet = jdbcHelper.executeSelect(SELECT_BY_TYPE_QUERY, entityType)) {
            return mapToEntityList(resultSet);
        } catch (SQLException e) {
            throw new StorageException("Failed to retrieve all cache entries", e);
        }
    }

    /**
     * A null key widens the delete to every entry of the type; a non-null key removes only that
     * entry.
     */
    public int delete(@NonNull final String entityType, @Nullable final String entityKey) throws StorageException {
        try {
            return entityKey == null
                    ? jdbcHelper.executeUpdate(DELETE_BY_TYPE_QUERY, entityType)
                    : jdbcHelper.executeUpdate(DELETE_BY_TYPE_AND_KEY_QUERY, entityType, entityKey);
        } catch (SQLException e) {
            throw new StorageException("Failed to delete cache entry", e);
        }
    }

    /**
     * Removes entries of the type whose timestamp is strictly below since; with since 1000 a row
     * stamped 999 is deleted and one stamped 1000 is kept.
     */
    public int delete(@NonNull final String entityType, final long since) throws StorageException {
        try {
            int deleted = jdbcHelper.executeUpdate(DELETE_BY_TYPE_AND_TIMESTAMP, entityType, since);
            log.trace("Deleted {} cache entries of type '{}' older than {}", deleted, entityType, since);
            return deleted;
        } catch (SQLException e) {
            throw new StorageException("Failed to delete cache entry", e);
        }
    }

    public int delete(@NonNull String entityType, @NonNull Set<String> keys) throws StorageException {
        // Returning early avoids running the statement with an empty IN list and reports 0
        // deleted.
        if (keys.isEmpty()) {
            log.trace("No keys provided for deletion, skipping delete operation");
            return 0;
        }
        try {
            int deleted = jdbcHelper.executeUpdate(DELETE_BY_TYPE_AND_KEYS_QUERY, entityType, keys);
            log.trace("Deleted {} cache entries of type '{}' for {} keys", deleted, entityType, keys.size());
            return deleted;
        } catch (SQLException e) {
            throw new StorageException("Failed to delete cache entries by keys", e);
        }
    }

    public int size(@Nullable final String entityType) throws StorageException {
        try {
            // The result set is declared before the resource block so that whichever query runs,
            // the one try below closes it.
            ResultSet resultSet = entityType == null
                    ? jdbcHelper.executeSelect(SIZE_QUERY)
                    : jdbcHelper.executeSelect(SIZE_BY_TYPE_QUERY, entityType);
            try (resultSet) {
                // A count query yields a single row; the 0 fallback only covers a result set with
                // no rows.
                if (resultSet.next()) {
                    return resultSet.getInt(1);
                }
                return 0;
            }
        } catch (SQLException e) {
            throw new StorageException("Failed to count cache entries", e);
        }
    }

    /**
     * Column labels must match the select queries; getLong gives 0 for SQL NULL, so a missing
     * timestamp reads as 0.
     */
    private StorageDbCacheEntity mapToEntity(ResultSet resultSet) throws SQLException {
        return StorageDbCacheEntity.builder()
                .id(resultSet.getLong("id"))
                .type(resultSet.getString("entity_type"))
                .key(resultSet.getString("entity_key"))
                .value(resultSet.getString("cache_value"))
                .calculationTimestamp(resultSet.getLong("calculation_timestamp"))
                .build();
    }

    private List<StorageDbCacheEntity> mapToEntityList(ResultSet resultSet) throws SQLException {
        List<StorageDbCacheEntity> entities = new ArrayList<>();
        // Maps each row as the cursor advances; closing the result set is left to the caller.
        while (resultSet.next()) {
            entities.add(mapToEntity(resultSet));
        }
        return entities;
    }
}
