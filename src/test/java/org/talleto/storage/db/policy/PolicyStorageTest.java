/*
 * Tests policy persistence through the typed cleanup services for packages, release bundles and
 * builds, and through PackagePolicyStorageService, which takes the policy type and item type as
 * arguments and returns DbPolicy rows. Each typed service accepts and reads only policies of its
 * own kind, and the services reject a policy whose declared or stored kind does not match with
 * IllegalArgumentException. Helpers build fully populated policies and stamp the modification
 * fields that updates require; the table is truncated after each test.
 */
package org.talleto.storage.db.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.talleto.policy.PolicyItemType.BUILD;
import static org.talleto.policy.PolicyItemType.PACKAGE;
import static org.talleto.policy.PolicyItemType.RELEASE_BUNDLE;
import static org.talleto.policy.PolicyType.ARCHIVE;
import static org.talleto.policy.PolicyType.CLEANUP;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.talleto.policy.Policy;
import org.talleto.policy.PolicyConfig;
import org.talleto.policy.PolicyItemType;
import org.talleto.policy.PolicyType;
import org.talleto.policy.cleanup.UpdateAllPoliciesConfig;
import org.talleto.policy.cleanup.builds.BuildCleanupPolicy;
import org.talleto.policy.cleanup.builds.BuildCleanupPolicyConfig;
import org.talleto.policy.cleanup.bundle.BundleCleanupPolicy;
import org.talleto.policy.cleanup.bundle.BundleCleanupPolicyConfig;
import org.talleto.policy.cleanup.packages.PackageCleanupPolicy;
import org.talleto.policy.cleanup.packages.PackageCleanupPolicyConfig;
import org.talleto.storage.db.StorageTestBase;
import org.talleto.storage.db.policy.cleanup.service.build.BuildCleanupPolicyStorageService;
import org.talleto.storage.db.policy.cleanup.service.bundle.BundleCleanupPolicyStorageService;
import org.talleto.storage.db.policy.cleanup.service.packages.PackageCleanupPolicyStorageService;
import org.talleto.storage.db.policy.dao.PolicyDao;
import org.talleto.storage.db.policy.entity.DbPolicy;
import org.talleto.storage.db.policy.retention.service.packages.PackagePolicyStorageService;

class PolicyStorageTest extends StorageTestBase {

    /**
     * Passed to disableAll; the bundle check shows it turns enabled off and sets modified to 3000
     * and the modifier to carol.
     */
    private static final UpdateAllPoliciesConfig DISABLE = new UpdateAllPoliciesConfig(0, 3000, "carol");

    @AfterEach
    void deleteRows() throws SQLException {
        // Clears every policy so later tests can reuse the same keys.
        bean(PolicyDao.class).truncateAll();
    }

    @Test
    void cleanupPolicies() {
        PackageCleanupPolicyStorageService packages = bean(PackageCleanupPolicyStorageService.class);
        assertTrue(packages.insert(pkg("pkg-a", CLEANUP, PACKAGE)));
        assertTrue(packages.insert(pkg("pkg-b", CLEANUP, PACKAGE)));
        // Every field set by the policy helper comes back, and modified stays null until an
        // update.
        PackageCleanupPolicy a = packages.getByKey("pkg-a").orElseThrow();
        assertEquals(List.of(CLEANUP, PACKAGE, "0 5 * * *", "alice", 1000L),
                List.of(a.getType(), a.getItemType(), a.getCronExp(), a.getCreatedBy(), a.getCreated()));
        assertNull(a.getModified());
        // An update must carry modified and modifiedBy, which the modified helper sets.
        assertTrue(packages.update(modified(a, "changed")));
        assertEquals("changed", packages.getByKey("pkg-a").orElseThrow().getDescription());
        // The key filter is a substring match: -b selects only pkg-b.
        assertEquals(List.of("pkg-b"), packages.findByPolicyKeyFilter("-b").stream().map(Policy::getKey).toList());
        assertEquals(2, packages.getTotalCount());
        // disableAll takes the keys and the DISABLE settings and turns both policies off.
        packages.disableAll(List.of("pkg-a", "pkg-b"), DISABLE);
        assertEquals(List.of(false, false), packages.getAll().stream().map(Policy::isEnabled).toList());
        assertTrue(packages.deleteByKey("pkg-b"));
        // Deletion is by key and leaves the other policy in place.
        assertFalse(packages.existsByKey("pkg-b"));
        assertTrue(packages.existsByKey("pkg-a"));

        BundleCleanupPolicyStorageService bundles = bean(BundleCleanupPolicyStorageService.class);
        // Release bundle policies go through the same insert, update, filter, disable and delete
        // cycle.
        assertTrue(bundles.insert(bundle("rb-a", CLEANUP, RELEASE_BUNDLE)));
        assertTrue(bundles.update(modified(bundles.getByKey("rb-a").orElseThrow(), "rb changed")));
        assertEquals(List.of("rb changed"), bundles.findByPolicyKeyFilter("rb").stream()
                .map(Policy::getDescription).toList());
        bundles.disableAll(List.of("rb-a"), DISABLE);
        assertEquals(List.of(false, 3000L, "carol"), List.of(bundles.getAll().get(0).isEnabled(),
                bundles.getAll().get(0).getModified(), bundles.getAll().get(0).getModifiedBy()));
        assertEquals(1, bundles.getTotalCount());
        assertTrue(bundles.existsByKey("rb-a"));
        assertTrue(bundles.deleteByKey("rb-a"));

        // Build policies as well; an empty getAll at the end confirms the delete.
        BuildCleanupPolicyStorageService builds = bean(BuildCleanupPolicyStorageService.class);
        assertTrue(builds.insert(build("build-a", CLEANUP, BUILD)));
        assertTrue(builds.update(modified(builds.getByKey("build-a").orElseThrow(), "build changed")));
        builds.disableAll(List.of("build-a"), DISABLE);
        BuildCleanupPolicy build = builds.getByKey("build-a").orElseThrow();
        assertEquals(List.of("build changed", false), List.of(build.getDescription(), build.isEnabled()));
        assertEquals(1, builds.getTotalCount());
        assertTrue(builds.existsByKey("build-a"));
        assertTrue(builds.deleteByKey("build-a"));
        assertEquals(0, builds.getAll().size());
    }

    @Test
    void genericPolicyStore() {
        PackagePolicyStorageService store = bean(PackagePolicyStorageService.class);
        PackageCleanupPolicy archive = pkg("arch-pkg", ARCHIVE, PACKAGE);
        // The generic store writes the type pairing it is given, here archive packages, archive
        // builds and a cleanup package.
        assertTrue(store.insert(archive, ARCHIVE, PACKAGE));
        assertTrue(store.insert(build("arch-build", ARCHIVE, BUILD), ARCHIVE, BUILD));
        assertTrue(store.insert(pkg("clean-pkg", CLEANUP, PACKAGE), CLEANUP, PACKAGE));
        // The cron change is persisted by the update along with the new description.
        archive.setCronExp("0 0 1 * *");
        assertTrue(store.update(modified(archive, "monthly"), ARCHIVE, PACKAGE));
        assertEquals("0 0 1 * *", store.getByKey("arch-pkg", ARCHIVE, PACKAGE).orElseThrow().cronExp());
        // clean-pkg also contains pkg but is left out, because lookups are limited to the given
        // type and item type.
        assertEquals(List.of("arch-pkg"), keys(store.findByPartialPolicyKey("pkg", ARCHIVE, PACKAGE)));
        // A null key filter matches every key of the listed item types.
        assertEquals(Set.of("arch-pkg", "arch-build"),
                Set.copyOf(keys(store.findByPartialPolicyKeyAndItemTypes(null, ARCHIVE, Set.of(PACKAGE, BUILD)))));
        assertEquals(1, store.getTotalCount(ARCHIVE, BUILD));
        // Disabling the two archive keys leaves the cleanup package enabled.
        store.disableAll(List.of("arch-pkg", "arch-build"), DISABLE);
        assertEquals(List.of(false), store.getAll(ARCHIVE, BUILD).stream().map(DbPolicy::enabled).toList());
        assertTrue(store.getAll(CLEANUP, PACKAGE).get(0).enabled());
        assertTrue(store.deleteByKey("arch-build"));
        assertFalse(store.existsByKey("arch-build"));
    }

    @Test
    void wrongTypesAndInvalidPoliciesAreRejected() {
        // Each rejected call below must leave storage unchanged, as the counts and description
        // checked at the end show.
        PackageCleanupPolicyStorageService packages = bean(PackageCleanupPolicyStorageService.class);
        BuildCleanupPolicyStorageService builds = bean(BuildCleanupPolicyStorageService.class);
        // A typed service refuses a policy of another type or item type, and the generic store
        // refuses a policy whose own type differs from the one passed in.
        assertThrows(IllegalArgumentException.class,
                () -> packages.insert(pkg("p", ARCHIVE, PACKAGE)));
        assertThrows(IllegalArgumentException.class,
                () -> builds.insert(build("b", CLEANUP, PACKAGE)));
        assertThrows(IllegalArgumentException.class, () -> bean(PackagePolicyStorageService.class)
                .insert(pkg("p", CLEANUP, PACKAGE), ARCHIVE, PACKAGE));
        assertTrue(builds.insert(build("b", CLEANUP, BUILD)));
        // A key of another kind is not read as this kind.
        assertThrows(IllegalArgumentException.class, () -> packages.getByKey("b"));
        assertThrows(IllegalArgumentException.class, () -> bean(BundleCleanupPolicyStorageService.class).getByKey("b"));
        // The generic store checks the stored kind as well.
        assertThrows(IllegalArgumentException.class,
                () -> bean(PackagePolicyStorageService.class).getByKey("b", CLEANUP, PACKAGE));
        BuildCleanupPolicy wrongUpdate = modified(builds.getByKey("b").orElseThrow(), "x");
        // Changing the item type on update is refused even for an existing key.
        wrongUpdate.setItemType(RELEASE_BUNDLE);
        assertThrows(IllegalArgumentException.class, () -> builds.update(wrongUpdate));
        // Validation: created must be positive, an update needs its modified time.
        PackageCleanupPolicy unborn = pkg("p", CLEANUP, PACKAGE);
        unborn.setCreated(0);
        assertThrows(IllegalArgumentException.class, () -> packages.insert(unborn));
        // A fresh read has no modified time, so this update is refused.
        assertThrows(IllegalArgumentException.class, () -> builds.update(builds.getByKey("b").orElseThrow()));
        // Nothing from the rejected calls was written: no package policy, one build, and its
        // description is still first.
        assertEquals(List.of(0L, 1L), List.of(packages.getTotalCount(), builds.getTotalCount()));
        assertEquals("first", builds.getByKey("b").orElseThrow().getDescription());
    }

    private static PackageCleanupPolicy pkg(String key, PolicyType type, PolicyItemType itemType) {
        return policy(new PackageCleanupPolicy(), new PackageCleanupPolicyConfig(), key, type, itemType);
    }

    private static BundleCleanupPolicy bundle(String key, PolicyType type, PolicyItemType itemType) {
        return policy(new BundleCleanupPolicy(), new BundleCleanupPolicyConfig(), key, type, itemType);
    }

    private static BuildCleanupPolicy build(String key, PolicyType type, PolicyItemType itemType) {
        return policy(new BuildCleanupPolicy(), new BuildCleanupPolicyConfig(), key, type, itemType);
    }

    /**
     * Fills every field the stores validate or the tests compare: enabled, created 1000 by alice,
     * the cron expression and description first.
     */
    private static <C extends PolicyConfig, P extends Policy<C>> P policy(P policy, C config, String key,
            PolicyType type, PolicyItemType itemType) {
        policy.setConfig(config);
        policy.setKey(key);
        policy.setType(type);
        policy.setItemType(itemType);
        policy.setEnabled(true);
        policy.setCreated(1000);
        policy.setCreatedBy("alice");
        policy.setCronExp("0 5 * * *");
        policy.setDescription("first");
        return policy;
    }

    /**
     * Mutates and returns the same object, so callers see the change on the policy they passed in.
     */
    private static <P extends Policy<?>> P modified(P policy, String description) {
        policy.setDescription(description);
        policy.setModified(2000L);
        policy.setModifiedBy("bob");
        return policy;
    }

    private static List<String> keys(List<DbPolicy> policies) {
        return policies.stream().map(DbPolicy::key).toList();
    }
}
