/*
 * Tests the service for transparent repository configurations, which live in their own table
 * beside the active configs. It covers basic CRUD through the service and the DAO, the case rules
 * on keys, loading of unknown package types, the in-memory transparency cache, and moving
 * repositories between the active and transparent tables. Configs are built as RepoConfig objects
 * and mapped to database rows with RepositoryConfigMapperImpl, and the after-each hook empties
 * both tables.
 */
package org.talleto.storage.db.repo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.RepoConfig;
import org.talleto.repo.RepoDetailsType;
import org.talleto.storage.db.StorageTestBase;
import org.talleto.storage.db.repo.dao.TransparentRepositoryConfigDao;
import org.talleto.storage.db.repo.entity.DbRepoKeyConfigBlob;
import org.talleto.storage.db.repo.entity.DbRepositoryConfig;
import org.talleto.storage.db.repo.service.RepositoryConfigStorageService;
import org.talleto.storage.db.repo.service.TransparentRepositoryConfigService;
import org.talleto.storage.db.repo.service.mapper.RepositoryConfigMapperImpl;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;

class TransparentRepositoryConfigTest extends StorageTestBase {

    @AfterEach
    void deleteRows() throws Exception {
        // Both tables are emptied because the transition test writes to the active table too.
        bean(ArtifactoryJdbcHelper.class).executeUpdate("DELETE FROM transparent_repo_config");
        bean(RepositoryConfigStorageService.class).deleteAll();
    }

    /**
     * A local generic config whose modification date equals its creation date; a creation of 0
     * lets upsertRepoConfig stamp both dates, as the test below checks.
     */
    static RepoConfig repoConfig(String key, long creation) {
        RepoConfig config = new RepoConfig();
        config.setKey(key);
        config.setRepoType(RepoDetailsType.LOCAL);
        config.setPackageType(RepoType.Generic);
        config.setCreation(creation);
        config.setModification(creation);
        return config;
    }

    static DbRepositoryConfig config(String key) {
        // Goes through the real mapper, so the stored type and package type come out as local and
        // generic, as asserted below.
        return new RepositoryConfigMapperImpl().repositoryConfigToDbRepositoryConfig(repoConfig(key, 1000));
    }

    @Test
    void storesTransparentConfigs() {
        TransparentRepositoryConfigService service = bean(TransparentRepositoryConfigService.class);
        service.insert(config("Libs"));
        // A second insert of the same key neither throws nor adds a row: getAll later finds two
        // configs, Libs and up.
        service.insert(config("Libs"));
        RepoConfig up = repoConfig("up", 0);
        // With creation 0 the upsert stamps a creation date on the passed object and sets
        // modification to the same value; a null config is ignored.
        service.upsertRepoConfig(up);
        service.upsertRepoConfig(null);
        assertTrue(up.getCreation() > 0 && up.getModification() == up.getCreation());
        up.setModification(up.getCreation() + 5);
        // The row now exists, so this upsert updates it and the read below sees creation + 5.
        service.upsertRepoConfig(up);
        DbRepositoryConfig libs = config("Libs");
        libs.setModified(7000);
        service.update(libs);

        assertEquals(up.getCreation() + 5, service.findByKey("up").orElseThrow().getModified());
        assertEquals(List.of("local", "generic", 1000L, 7000L), List.of(service.findByKey("Libs").orElseThrow().getType(),
                service.findByKey("Libs").orElseThrow().getPackageType(), service.findByKey("Libs").orElseThrow().getCreated(),
                service.findByKey("Libs").orElseThrow().getModified()));
        assertEquals(2, service.getAll().size());
        // existsByKey matches case exactly, while existsByKeyIgnoreCase and findAllKeysLowerCase
        // don't.
        assertFalse(service.existsByKey("libs"));
        assertTrue(service.existsByKey("Libs") && service.existsByKeyIgnoreCase("LIBS"));
        assertEquals(Set.of("libs", "up"), service.findAllKeysLowerCase());
        RepoConfig read = service.getTransparentRepoConfigByKey("Libs").orElseThrow();
        assertEquals(List.of("Libs", RepoDetailsType.LOCAL, RepoType.Generic, 1000L, 7000L),
                List.of(read.getKey(), read.getRepoType(), read.getPackageType(), read.getCreation(), read.getModification()));
        assertEquals(Set.of("Libs", "up"), service.getAllTransparentRepoConfigs().stream().map(RepoConfig::getKey)
                .collect(Collectors.toSet()));

        // Keys already transparent in another case are not inserted again.
        service.bulkInsert(List.of(config("LIBS"), config("b1"), config("b2")));
        assertEquals(Set.of("libs", "up", "b1", "b2"), service.findAllKeysLowerCase());
        // Duplicate and unknown keys in the list still give each stored config once.
        assertEquals(Set.of("b1", "b2"), service.findByKeys(List.of("b1", "b2", "b1", "x")).stream()
                .map(DbRepositoryConfig::getKey).collect(Collectors.toSet()));
        service.bulkDelete(List.of("b1", "b2"));
        // delete returns the number of rows removed, so a repeated delete gives 0.
        assertEquals(1, service.delete("Libs"));
        assertEquals(0, service.delete("Libs"));
        assertEquals(Set.of("up"), service.findAllKeysLowerCase());
    }

    @Test
    void unknownPackageTypeLoadsAsGenericOrIsSkipped() {
        TransparentRepositoryConfigService service = bean(TransparentRepositoryConfigService.class);
        DbRepositoryConfig rolledBack = config("rolledBack");
        rolledBack.setPackageType("conan");
        // Changes both the package type column and the type name in the blob, so the row carries a
        // package type the loader treats as unknown.
        rolledBack.setRepositoryInfoBlob(new String(rolledBack.getRepositoryInfoBlob(), UTF_8)
                .replace("\"Generic\"", "\"Conan\"").getBytes(UTF_8));
        service.insert(rolledBack);
        // By default the unknown type loads as Generic; with the skip property on, the row is left
        // out, so the only row gives an empty list.
        assertEquals(RepoType.Generic, service.getTransparentRepoConfigByKey("rolledBack").orElseThrow().getPackageType());
        System.setProperty(ConstantValues.repoConfigSkipUnknownPackageType.getPropertyName(), "true");
        try {
            assertTrue(service.getAllTransparentRepoConfigs().isEmpty());
        } finally {
            System.clearProperty(ConstantValues.repoConfigSkipUnknownPackageType.getPropertyName());
        }
    }

    @Test
    void cacheAnswersAnyCaseAndIsLoadedAtStart() throws Exception {
        TransparentRepositoryConfigDao dao = bean(TransparentRepositoryConfigDao.class);
        dao.insert(config("MixedCase"));
        TransparentRepositoryConfigService service = bean(TransparentRepositoryConfigService.class);
        // The transparency check ignores case, and a blank key answers false.
        assertTrue(service.isRepoTransparent("MixedCase") && service.isRepoTransparent("mixedcase"));
        assertFalse(service.isRepoTransparent("other") || service.isRepoTransparent(" "));
        // Deleting through the service also removes the key from the cache.
        service.delete("MixedCase");
        assertFalse(service.isRepoTransparent("MixedCase"));

        dao.insert(config("AtStart"));
        // After restart the cache is filled from the table. A delete through the DAO bypasses the
        // cache until reloadAllFromDb reads the table again.
        restart();
        service = bean(TransparentRepositoryConfigService.class);
        // Loaded at start: the cache still answers after the row is gone behind its back.
        bean(TransparentRepositoryConfigDao.class).delete("AtStart");
        assertTrue(service.isRepoTransparent("atstart"));
        service.reloadAllFromDb();
        assertFalse(service.isRepoTransparent("atstart"));
    }

    @Test
    void movesReposBetweenActiveAndTransparentInOneTransaction() {
        RepositoryConfigStorageService active = bean(RepositoryConfigStorageService.class);
        TransparentRepositoryConfigService service = bean(TransparentRepositoryConfigService.class);
        active.insertRepositoryConfig(config("mv"), false);
        // Duplicate keys and keys with no active config don't fail the move, and absent never
        // appears in the transparent table.
        service.transitionReposToTransparent(List.of("mv", "mv", "absent"));
        assertFalse(active.exists("mv"));
        assertTrue(service.existsByKey("mv") && service.isRepoTransparent("mv"));
        assertFalse(service.existsByKey("absent"));

        // Moving back restores the active row and removes both the transparent row and the cache
        // entry.
        service.transitionReposToActive(List.of("mv"));
        assertTrue(active.exists("mv"));
        assertFalse(service.existsByKey("mv") || service.isRepoTransparent("mv"));

        // Run inside the caller's transaction and rolled back, the move is undone on both sides:
        // mv stays active and isn't transparent.
        new TransactionTemplate(bean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
            service.transitionReposToTransparent(List.of("mv"));
            status.setRollbackOnly();
        });
        assertTrue(active.exists("mv"));
        assertFalse(service.existsByKey("mv"));
    }

    @Test
    void streamsTheInventory() throws Exception {
        TransparentRepositoryConfigService service = bean(TransparentRepositoryConfigService.class);
        service.bulkInsert(List.of(config("s1"), config("s2")));
        // Try-with-resources closes the stream once it is read; each row carries key, type,
        // package type and blob.
        try (Stream<DbRepoKeyConfigBlob> rows = bean(TransparentRepositoryConfigDao.class).streamKeyAndConfigBlob()) {
            List<DbRepoKeyConfigBlob> all = rows.toList();
            assertEquals(Set.of(new DbRepoKeyConfigBlob("s1", "local", "generic", config("s1").getRepositoryInfoBlob()),
                    new DbRepoKeyConfigBlob("s2", "local", "generic", config("s2").getRepositoryInfoBlob())), Set.copyOf(all));
        }
        // The blob read back through the service equals the bytes the mapper produced.
        assertArrayEquals(config("s1").getRepositoryInfoBlob(), service.findByKey("s1").orElseThrow().getRepositoryInfoBlob());
    }
}
