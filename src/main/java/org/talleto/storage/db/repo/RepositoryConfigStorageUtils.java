/*
 * Guards against saving repository configs whose creation or modification timestamp is still 0.
 * Each check collects the keys of every offending config into one comma-separated list and throws
 * an IllegalArgumentException naming them all, so callers learn every bad key at once.
 */
package org.talleto.storage.db.repo;

import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.talleto.storage.db.repo.entity.DbRepositoryConfig;
import org.springframework.util.CollectionUtils;

public class RepositoryConfigStorageUtils {
    /**
     * A null or empty set passes without any check.
     */
    public static void assertNonZeroModificationDates(Set<DbRepositoryConfig> dbRepositoryConfigs) {
        if (CollectionUtils.isEmpty(dbRepositoryConfigs)) {
            return;
        }

        // For example, configs "a" (modified 0), "b" (modified 5) and "c" (modified 0) give "a,c",
        // so the message lists both offenders.
        String repoKeysWithoutModificationDate = dbRepositoryConfigs.stream()
                .filter(config -> config.getModified() == 0L)
                .map(DbRepositoryConfig::getKey)
                .collect(Collectors.joining(","));

        if (StringUtils.isNoneEmpty(repoKeysWithoutModificationDate)) {
            throw new IllegalArgumentException("Can not save repositories without modification dates. Repo keys: " + repoKeysWithoutModificationDate);
        }
    }

    /**
     * This follows the same steps as the modification check, but tests the created value.
     */
    public static void assertNonZeroCreatedDates(Set<DbRepositoryConfig> dbRepositoryConfigs) {
        if (CollectionUtils.isEmpty(dbRepositoryConfigs)) {
            return;
        }

        String repoKeysWithoutCreationDate = dbRepositoryConfigs.stream()
                .filter(config -> config.getCreated() == 0L)
                .map(DbRepositoryConfig::getKey)
                .collect(Collectors.joining(","));

        if (StringUtils.isNoneEmpty(repoKeysWithoutCreationDate)) {
            throw new IllegalArgumentException("Can not save repositories without creation dates. Repo keys: " + repoKeysWithoutCreationDate);
        }
    }

}
