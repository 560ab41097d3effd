/*
 * Tests the repository configuration storage service. It covers single and bulk writes with their
 * date checks, lookups by key and type, root folder creation for new repositories, the three-step
 * bulk flush, and the search for repositories whose root folder is missing. Root folder behaviour
 * depends on two system properties. Tests set them, and the after-each hook clears them along with
 * all configs and system-created nodes. Root folders are checked through NodesDao, since the
 * service creates them as nodes.
 */
package org.talleto.storage.db.repo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.talleto.common.ConstantValues;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.StorageTestBase;
import org.talleto.storage.db.fs.dao.NodesDao;
import org.talleto.storage.db.fs.entity.NodePath;
import org.talleto.storage.db.repo.entity.DbRepositoryConfig;
import org.talleto.storage.db.repo.service.RepositoryConfigStorageService;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;

class RepositoryConfigStorageTest extends StorageTestBase {

    @AfterEach
    void deleteRows() throws Exception {
        System.clearProperty(ConstantValues.repoRootAtomicCreation.getPropertyName());
        System.clearProperty(ConstantValues.repositoryDbResultValidInterval.getPropertyName());
        bean(RepositoryConfigStorageService.class).deleteAll();
        // Removes node rows created by 'system', so root folders made in one test aren't found by
        // the next.
        bean(ArtifactoryJdbcHelper.class).executeUpdate("DELETE FROM nodes WHERE created_by = 'system'");
    }

    /**
     * Every config gets package type generic, created date 1000 and a small JSON blob holding the
     * key; only the type and modified date vary.
     */
    static DbRepositoryConfig config(String key, String type, long modified) {
        return new DbRepositoryConfig(key, type, "generic", 0, 1000, modified, ("{\"key\":\"" + key + "\"}").getBytes());
    }

    @Test
    void storesFindsUpdatesAndDeletesConfigs() {
        RepositoryConfigStorageService service = bean(RepositoryConfigStorageService.class);
        service.insertRepositoryConfig(config("libs", "local", 2000), false);
        service.bulkInsertRepositoryConfigs(Set.of(config("rem", "remote", 2000), config("other", "local", 2000)), Set.of());
        // Reading back checks each column, including that the blob bytes come back unchanged.
        DbRepositoryConfig libs = service.findRepositoryByKey("libs");
        assertEquals(List.of("libs", "local", "generic", 1000L, 2000L), List.of(libs.getKey(), libs.getType(),
                libs.getPackageType(), libs.getCreated(), libs.getModified()));
        assertArrayEquals("{\"key\":\"libs\"}".getBytes(), libs.getRepositoryInfoBlob());
        assertNull(service.findRepositoryByKey("missing"));
        // Keys with no stored config are dropped rather than failing, and an empty key set yields
        // an empty result.
        assertEquals(Set.of("libs", "rem"), keys(service.findRepositoryConfigsByKeys(Set.of("libs", "rem", "x"))));
        assertTrue(service.findRepositoryConfigsByKeys(Set.of()).isEmpty());
        assertEquals(Set.of("rem"), keys(service.findRepositoriesByDetailsType("remote")));
        assertEquals(3, service.getAllRepositories().size());
        assertEquals(Set.of("libs", "rem", "other"), service.getAllRepoKeys());
        assertEquals(Set.of("libs"), service.findKeysFromSet(Set.of("libs", "x")));
        assertTrue(service.findKeysFromSet(Set.of()).isEmpty());
        // Basic configs carry type and modified date but not the created date, which reads as 0.
        DbRepositoryConfig basic = service.getAllBasicRepoConfigs().stream().filter(c -> c.getKey().equals("rem"))
                .findFirst().orElseThrow();
        assertEquals(List.of("remote", 2000L, 0L), List.of(basic.getType(), basic.getModified(), basic.getCreated()));

        DbRepositoryConfig changed = config("libs", "local", 3000);
        changed.setCreated(5);
        changed.setRevision(7);
        // The update writes modified date and revision but not the created date: the 5 set here is
        // ignored and 1000 stays.
        service.updateRepositoryConfig(changed, false);
        service.bulkUpdateRepositoryConfigs(Set.of(config("rem", "remote", 4000)), Set.of());
        libs = service.findRepositoryByKey("libs");
        assertEquals(List.of(1000L, 3000L, 7L), List.of(libs.getCreated(), libs.getModified(), libs.getRevision()));
        assertEquals(4000L, service.findRepositoryByKey("rem").getModified());

        service.delete("libs");
        // Deleting a key that is already gone doesn't throw.
        service.delete("libs");
        service.bulkDeleteRepositoryConfigs(Set.of("rem"));
        assertFalse(service.exists("libs"));
        assertTrue(service.exists("other"));
        assertEquals(1, service.countAll());
    }

    @Test
    void writesRequireDates() {
        RepositoryConfigStorageService service = bean(RepositoryConfigStorageService.class);
        DbRepositoryConfig noCreated = config("a", "local", 2000);
        noCreated.setCreated(0);
        // Bulk insert rejects the whole set before writing any row. Its message lists only a,
        // whose created date is 0; b's zero modified date isn't named there.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> service.bulkInsertRepositoryConfigs(Set.of(noCreated, config("b", "local", 0)), Set.of()));
        assertTrue(e.getMessage().endsWith("Repo keys: a"), e.getMessage());
        // Single update and single insert both reject a zero modified date.
        assertThrows(IllegalArgumentException.class, () -> service.updateRepositoryConfig(config("b", "local", 0), false));
        assertThrows(IllegalArgumentException.class, () -> service.insertRepositoryConfig(config("b", "local", 0), false));
        assertEquals(0, service.countAll());
    }

    @Test
    void createsRootFoldersWhenAtomicCreationIsOn() {
        RepositoryConfigStorageService service = bean(RepositoryConfigStorageService.class);
        NodesDao nodes = bean(NodesDao.class);
        // Inserted before the property is set, so no root folder is made for off.
        service.insertRepositoryConfig(config("off", "local", 2000), false);
        System.setProperty(ConstantValues.repoRootAtomicCreation.getPropertyName(), "true");
        service.insertRepositoryConfig(config("plain", "local", 2000), false);
        // With atomic creation on, a false flag creates the key's own root and a true flag creates
        // key plus -cache instead, as rem shows with rem-cache but no rem.
        service.insertRepositoryConfig(config("rem", "remote", 2000), true);
        // Bulk insert creates the root for the key listed in its second set.
        service.bulkInsertRepositoryConfigs(Set.of(config("bulk", "local", 2000)), Set.of("bulk"));
        // An update with a true flag adds plain-cache next to the plain root made on insert.
        service.updateRepositoryConfig(config("plain", "local", 3000), true);
        assertEquals(Set.of("plain", "rem-cache", "bulk", "plain-cache"), Set.of("off", "plain", "rem", "rem-cache",
                "bulk", "plain-cache").stream().filter(key -> exists(nodes, key)).collect(Collectors.toSet()));
    }

    @Test
    void flushesInThreeStepsEachCommittingAlone() {
        RepositoryConfigStorageService service = bean(RepositoryConfigStorageService.class);
        service.bulkInsertRepositoryConfigs(Set.of(config("upd", "local", 2000), config("del", "local", 2000)), Set.of());
        // The three sets are applied as inserts, updates and deletes: new appears, upd takes
        // modified 5000 and del is gone.
        service.flushBulkChanges(Set.of(config("new", "local", 2000)), Set.of(config("upd", "local", 5000)),
                Set.of("del"), Set.of(), Set.of());
        assertEquals(Set.of("new", "upd"), service.getAllRepoKeys());
        assertEquals(5000L, service.findRepositoryByKey("upd").getModified());

        // A failing update leaves the insert before it committed and the delete after it not run.
        assertThrows(IllegalArgumentException.class, () -> service.flushBulkChanges(Set.of(config("more", "local", 2000)),
                Set.of(config("upd", "local", 0)), Set.of("new"), Set.of(), Set.of()));
        assertEquals(Set.of("new", "upd", "more"), service.getAllRepoKeys());

        TransactionTemplate tx = new TransactionTemplate(bean(PlatformTransactionManager.class));
        // Called inside a transaction the caller opened, the flush throws StorageException and new
        // is not deleted.
        assertThrows(StorageException.class, () -> tx.executeWithoutResult(status ->
                service.flushBulkChanges(Set.of(), Set.of(), Set.of("new"), Set.of(), Set.of())));
        assertTrue(service.exists("new"));
    }

    @Test
    void findsAndCreatesMissingRootFolders() {
        RepositoryConfigStorageService service = bean(RepositoryConfigStorageService.class);
        long now = System.currentTimeMillis();
        service.bulkInsertRepositoryConfigs(Set.of(config("old", "local", 5000), config("loc", "local", now),
                config("rem", "remote", now)), Set.of());
        // An expired window reads every repository, a valid one only those changed lately.
        System.setProperty(ConstantValues.repositoryDbResultValidInterval.getPropertyName(), "-1");
        // old, modified at 5000 ms, lies far outside a 60-second window; a remote repository
        // reports its missing root as key plus -cache.
        assertEquals(Set.of("old", "loc", "rem-cache"), service.findAllMissingRepoRootPaths());
        System.setProperty(ConstantValues.repositoryDbResultValidInterval.getPropertyName(), "60000");
        assertEquals(Set.of("loc", "rem-cache"), service.findAllMissingRepoRootPaths());

        // Creates the three missing roots and returns the count; a second call finds none left.
        assertEquals(3, service.createMissingRepoRootFolders());
        assertTrue(exists(bean(NodesDao.class), "rem-cache"));
        assertEquals(0, service.createMissingRepoRootFolders());
        System.setProperty(ConstantValues.repositoryDbResultValidInterval.getPropertyName(), "-1");
        assertTrue(service.findAllMissingRepoRootPaths().isEmpty());
    }

    private static boolean exists(NodesDao nodes, String repo) {
        try {
            // Wraps the checked failure so the check can run inside stream lambdas.
            return nodes.exists(new NodePath(repo, "", "", false));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Set<String> keys(Collection<DbRepositoryConfig> configs) {
        return configs.stream().map(DbRepositoryConfig::getKey).collect(Collectors.toSet());
    }
}
