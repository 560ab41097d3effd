/*
 * Tests run summaries of retention policies in two stores: CleanupRunSummaryService, which writes
 * a cleanup-table row and, for package and build runs, a mirrored retention row, and
 * PolicyRunSummaryService, which writes retention rows of any retention type directly. The tests
 * cover inserts and updates, mirrored values, lookups by policy key and run id, paged and filtered
 * run lists with their counts, runs finished in a range, internal-cleanup candidates, running runs
 * and the latest run per policy. Helpers derive counts and sizes from the run id so expected
 * numbers can be worked out; both tables are emptied after each test.
 */
package org.talleto.storage.db.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.talleto.policy.PolicyType.ARCHIVE;
import static org.talleto.policy.PolicyType.CLEANUP;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.talleto.storage.db.StorageTestBase;
import org.talleto.storage.db.policy.RetentionRunSummary.ItemType;
import org.talleto.storage.db.policy.RetentionRunSummary.RetentionType;
import org.talleto.storage.db.policy.cleanup.CleanupPolicyRun;
import org.talleto.storage.db.policy.cleanup.CleanupPolicyRunRequest;
import org.talleto.storage.db.policy.cleanup.CleanupPolicyViewRun;
import org.talleto.storage.db.policy.cleanup.CleanupRunConfig;
import org.talleto.storage.db.policy.cleanup.CleanupRunPolicyKeyAndRunId;
import org.talleto.storage.db.policy.cleanup.CleanupRunSummary;
import org.talleto.storage.db.policy.cleanup.CleanupRunSummary.Type;
import org.talleto.storage.db.policy.cleanup.dao.CleanupPolicyViewDao;
import org.talleto.storage.db.policy.cleanup.dao.CleanupRunSummaryDao;
import org.talleto.storage.db.policy.cleanup.service.CleanupRunSummaryService;
import org.talleto.storage.db.policy.dao.RetentionRunSummaryDao;
import org.talleto.storage.db.policy.service.PolicyRunSummaryService;

class RunSummaryTest extends StorageTestBase {

    /**
     * Sets every filter so the round trip and each mirrored config field can be checked.
     */
    private static final CleanupRunConfig CONFIG = CleanupRunConfig.builder().created(1).createdBy("alice")
            .repos(List.of("libs")).includeAllStages(false).includedStages(List.of("PROD"))
            .includedPackageVersions(List.of("1.*")).excludedPackageVersions(List.of("2.*"))
            .includedFolderPaths(Set.of("a/b")).excludedFolderPaths(Set.of("c")).build();
    private static final Set<String> PACKAGE_AND_BUILD = Set.of("package", "build");
    /**
     * Base listing request: package and build runs, first page of 10, run id ascending; tests vary
     * it with toBuilder, and pages start at 1.
     */
    private static final CleanupPolicyRunRequest RUNS = CleanupPolicyRunRequest.builder().itemTypes(PACKAGE_AND_BUILD)
            .page(1L).pageSize(10L).sortBy("runId").sortOrder("asc").build();

    @AfterEach
    void deleteRows() throws SQLException {
        // Both tables are cleared because cleanup inserts also write retention rows.
        bean(CleanupRunSummaryDao.class).deleteAll();
        bean(RetentionRunSummaryDao.class).deleteAll();
    }

    @Test
    void cleanupRunSummaries() {
        CleanupRunSummaryService service = bean(CleanupRunSummaryService.class);
        // Runs: p1 run 1 package done 1000-2000, p1 run 2 package in progress from 3000, p2 run 3
        // build done 1500-2500, p3 run 4 artifact done 1000-2000.
        service.insert(cleanup("p1", 1, Type.PACKAGE, CleanupRunSummary.Status.COMPLETED, 1000, 2000));
        service.insert(cleanup("p1", 2, Type.PACKAGE, CleanupRunSummary.Status.IN_PROGRESS, 3000, 0));
        service.insert(cleanup("p2", 3, Type.BUILD, CleanupRunSummary.Status.COMPLETED, 1500, 2500));
        service.insert(cleanup("p3", 4, Type.ARTIFACT, CleanupRunSummary.Status.COMPLETED, 1000, 2000));
        CleanupRunPolicyKeyAndRunId second = new CleanupRunPolicyKeyAndRunId("p1", 2);
        CleanupRunSummary running = service.getRun(second).orElseThrow();
        // The stored run config reads back equal to the one inserted.
        assertEquals(CONFIG, running.runConfig());
        assertEquals(1, service.update(running.toBuilder().status(CleanupRunSummary.Status.COMPLETED)
                .finishedDate(4000).deletedPackagesCount(7).build()));
        assertEquals(List.of(CleanupRunSummary.Status.COMPLETED, 4000L),
                List.of(service.getRun(second).orElseThrow().status(), service.getRun(second).orElseThrow().finishedDate()));
        // The mirrored retention row follows the update: totalItemsCount is deleted plus failed
        // packages, 7 + 1 = 8, and the finished date is 4000.
        RetentionRunSummary mirrored = service.getPolicyRun(second).orElseThrow();
        assertEquals(List.of(RetentionType.CLEANUP, RetentionRunSummary.Status.COMPLETED, ItemType.PACKAGE, 8L, 4000L),
                List.of(mirrored.retentionType(), mirrored.status(), mirrored.itemType(), mirrored.totalItemsCount(),
                        mirrored.finishedDate()));
        // The cleanup config is converted into a RunSummaryConfig carrying the same stage, version
        // and folder filters.
        RunSummaryConfig mirroredConfig = (RunSummaryConfig) mirrored.runConfig();
        assertEquals(List.of(false, List.of("PROD"), List.of("1.*"), List.of("2.*"), Set.of("a/b"), Set.of("c")),
                List.of(mirroredConfig.getIncludeAllStages(), mirroredConfig.getIncludedStages(),
                        mirroredConfig.getIncludedPackageVersions(), mirroredConfig.getExcludedPackageVersions(),
                        mirroredConfig.getIncludedFolderPaths(), mirroredConfig.getExcludedFolderPaths()));
        // An artifact run is recorded in the cleanup table only.
        CleanupRunPolicyKeyAndRunId artifact = new CleanupRunPolicyKeyAndRunId("p3", 4);
        // The update still reports one changed row for the cleanup table.
        assertEquals(1, service.update(service.getRun(artifact).orElseThrow().toBuilder().finishedDate(2100).build()));
        assertTrue(service.getPolicyRun(artifact).isEmpty());
        // getRuns answers every requested id, with an empty Optional for a run that does not
        // exist; sorting by run id puts 4 before 9.
        assertEquals(List.of(true, false), service.getRuns(Set.of(artifact, new CleanupRunPolicyKeyAndRunId("p3", 9)))
                .entrySet().stream().sorted((a, b) -> a.getKey().policyRunId() - b.getKey().policyRunId())
                .map(entry -> entry.getValue().isPresent()).toList());

        // Paging covers package and build runs only, so run 4 is never listed: page 1 of size 2
        // holds runs 1 and 2, page 2 holds run 3.
        assertEquals(List.of(1, 2), runIds(service.getPolicyRuns(RUNS.toBuilder().pageSize(2L).build())));
        assertEquals(List.of(3), runIds(service.getPolicyRuns(RUNS.toBuilder().pageSize(2L).page(2L).build())));
        // Counts use the same item type filter; the policy key argument narrows to p1's two runs.
        assertEquals(3, service.getPolicyRunsCount(PACKAGE_AND_BUILD, null, null, null, null, null, null));
        assertEquals(2, service.getPolicyRunsCount(PACKAGE_AND_BUILD, null, null, "p1", null, null, null));
        // A start with no end.
        assertEquals(List.of(2, 3), runIds(service.getPolicyRuns(RUNS.toBuilder().from(1500L).build())));
        // Runs starting at or after 1500 are 2 and 3; an upper bound of 3000 leaves one of them.
        assertEquals(2, service.getPolicyRunsCount(PACKAGE_AND_BUILD, 1500L, null, null, null, null, null));
        assertEquals(1, service.getPolicyRunsCount(PACKAGE_AND_BUILD, 1500L, 3000L, null, null, null, null));

        // Finished between 1000 and 3000: run 1 at 2000 and run 3 at 2500; run 2 finished at 4000
        // and run 4 is an artifact run.
        assertEquals(Set.of(1, 3), Set.copyOf(map(service.getFinishedRunSummaries(PACKAGE_AND_BUILD, 1000, 3000),
                CleanupRunSummary::policyRunId)));
        // Internal cleanup candidates ignore item type, so artifact run 4 is included; run 2,
        // which finished after 3000, is not.
        assertEquals(Set.of(1, 3, 4), Set.copyOf(map(service.getRunsForInternalCleanup(3000),
                CleanupRunPolicyKeyAndRunId::policyRunId)));
        // Marking a run as cleaned drops it from later candidate lists.
        service.markAsCleanedInternally("p1", 1);
        assertEquals(Set.of(3, 4), Set.copyOf(map(service.getRunsForInternalCleanup(3000),
                CleanupRunPolicyKeyAndRunId::policyRunId)));
        // Only this run in IN_PROGRESS_WITH_ERRORS counts as running; run 2 was completed by the
        // earlier update.
        service.insert(cleanup("p2", 5, Type.BUILD, CleanupRunSummary.Status.IN_PROGRESS_WITH_ERRORS, 5000, 0));
        assertEquals(List.of(5), map(service.getRunningPolicies(), CleanupRunSummary::policyRunId));
    }

    @Test
    void retentionRunSummaries() {
        PolicyRunSummaryService service = bean(PolicyRunSummaryService.class);
        // insert returns the generated row id; the next two inserts receive the two following ids.
        int archived = service.insert(retention("a1", 10, RetentionType.ARCHIVE, RetentionRunSummary.Status.COMPLETED,
                ItemType.PACKAGE, 1000, 2000, RunSummaryConfig.builder().repos(List.of("libs")).build()));
        int restored = service.insert(retention("r1", 11, RetentionType.RESTORE, RetentionRunSummary.Status.STOPPED,
                ItemType.PACKAGE, 1500, 2500, RestoreRunSummaryConfig.builder().restoreToOriginal(true)
                        .manifestPaths(List.of("m/1.json")).includedProjects(List.of("proj")).build()));
        int running = service.insert(retention("a2", 12, RetentionType.ARCHIVE, RetentionRunSummary.Status.IN_PROGRESS,
                ItemType.BUILD, 3000, 0, null));
        assertEquals(Set.of(archived + 1, archived + 2), Set.of(restored, running));
        // A restore run's config reads back as RestoreRunSummaryConfig with its own fields.
        RestoreRunSummaryConfig restoreConfig = (RestoreRunSummaryConfig) service.getRunById(restored).orElseThrow()
                .runConfig();
        assertEquals(List.of(true, List.of("m/1.json"), List.of("proj")), List.of(restoreConfig.getRestoreToOriginal(),
                restoreConfig.getManifestPaths(), restoreConfig.getIncludedProjects()));
        RetentionRunSummary run = service.getRun(new CleanupRunPolicyKeyAndRunId("a2", 12)).orElseThrow();
        assertEquals(1, service.update(run.toBuilder().processedItemsCount(5).build()));
        assertEquals(5, service.getRunById(running).orElseThrow().processedItemsCount());
        // updateById changes the run id itself, 12 to 13, while the generated id stays the same,
        // as the reads through running show.
        assertEquals(1, service.updateById(run.toBuilder().runId(13).processedItemsCount(6).build()));
        assertEquals(List.of(13, 6L), List.of(service.getRunById(running).orElseThrow().runId(),
                service.getRunById(running).orElseThrow().processedItemsCount()));

        // Only archive rows are listed, so restore r1 drops out; in these results runId is the
        // generated row id and policyTaskId the policy run id.
        CleanupPolicyRunRequest archives = RUNS.toBuilder().policyType(ARCHIVE).build();
        List<CleanupPolicyRun> runs = List.copyOf(service.getPolicyRuns(archives));
        assertEquals(List.of(List.of(archived, 10), List.of(running, 13)),
                map(runs, r -> List.of(r.runId(), r.policyTaskId())));
        assertEquals(2, service.getPolicyRunsCount(PACKAGE_AND_BUILD, null, null, null, null, null, null, ARCHIVE));
        // From 2000 on only a2, started at 3000, remains.
        assertEquals(1, service.getPolicyRunsCount(PACKAGE_AND_BUILD, 2000L, null, null, null, null, null, ARCHIVE));
        assertEquals(List.of(13), map(service.getPolicyRuns(archives.toBuilder().from(2000L).build()),
                CleanupPolicyRun::policyTaskId));
        // Finished archive package runs in 0-5000: a1 only, as a2 is a build run still in
        // progress.
        assertEquals(List.of("a1"), map(service.getFinishedRunSummaries(Set.of("package"), 0, 5000, ARCHIVE),
                RetentionRunSummary::policyKey));
        assertEquals(List.of("a2"), map(service.getRunningPolicies(ARCHIVE), RetentionRunSummary::policyKey));
        // Running lists are per retention type; no cleanup run exists here.
        assertTrue(service.getRunningPolicies(CLEANUP).isEmpty());
        assertEquals(List.of("a2"), map(service.getRuns(Set.of(new CleanupRunPolicyKeyAndRunId("a2", 13),
                new CleanupRunPolicyKeyAndRunId("a1", 10))), RetentionRunSummary::policyKey));
        // a1 is the only archive candidate up to 3000; after marking it none remain.
        assertEquals(List.of("a1"), map(service.getRunsForInternalCleanup(3000, ARCHIVE),
                CleanupRunPolicyKeyAndRunId::policyKey));
        service.markAsCleanedInternally("a1", 10, RetentionType.ARCHIVE);
        assertTrue(service.getRunsForInternalCleanup(3000, ARCHIVE).isEmpty());
        // Consumption runs span retention types, archive a1 and restore r1, leaving out the
        // in-progress a2; the single-instant range 1500-1500 matches r1, which started then, but
        // not a1, which ran 1000-2000.
        assertEquals(List.of("a1", "r1"), map(service.getConsumptionRunsForDateRange(0, 5000),
                RetentionRunSummary::policyKey));
        assertEquals(List.of("r1"), map(service.getConsumptionRunsForDateRange(1500, 1500),
                RetentionRunSummary::policyKey));
    }

    @Test
    void latestRunPerPolicy() throws SQLException {
        CleanupRunSummaryService service = bean(CleanupRunSummaryService.class);
        // Latest runs to be found: p1 run 2 failed from 3000 and p2 run 3 from 1500; p3 is not
        // asked for.
        service.insert(cleanup("p1", 1, Type.PACKAGE, CleanupRunSummary.Status.COMPLETED, 1000, 2000));
        service.insert(cleanup("p1", 2, Type.PACKAGE, CleanupRunSummary.Status.FAILED, 3000, 4000));
        service.insert(cleanup("p2", 3, Type.BUILD, CleanupRunSummary.Status.COMPLETED, 1500, 2500));
        service.insert(cleanup("p3", 4, Type.BUILD, CleanupRunSummary.Status.COMPLETED, 1500, 2500));
        // Run ids shared with the latest runs: an older run of p2 and the latest of p4, which is not asked for.
        service.insert(cleanup("p2", 2, Type.BUILD, CleanupRunSummary.Status.COMPLETED, 500, 600));
        service.insert(cleanup("p4", 3, Type.PACKAGE, CleanupRunSummary.Status.COMPLETED, 500, 600));
        List<CleanupPolicyViewRun> latest = bean(CleanupPolicyViewDao.class).getPolices(List.of("p1", "p2", "none"));
        // Total items follow the helper, deleted equals the run id plus one failed: 2 + 1 = 3 for
        // p1 run 2, 3 + 1 = 4 for p2 run 3.
        assertEquals(Set.of(List.of("p1", 2, "package", "failed", 3000L, 3L), List.of("p2", 3, "build", "completed", 1500L, 4L)),
                Set.copyOf(map(latest, r -> List.of(r.policyKey(), r.runId(), r.type(), r.status(), r.startTime(), r.totalItems()))));
        // The retention view reads the mirrored rows of the same cleanup runs.
        List<CleanupPolicyViewRun> retention = bean(RetentionRunSummaryDao.class).getPolices(List.of("p1", "p2"),
                RetentionType.CLEANUP);
        // Only package runs report their total items.
        assertEquals(Set.of(List.of("p1", "package", "failed", 3L), List.of("p2", "build", "completed", 0L)),
                Set.copyOf(map(retention, r -> List.of(r.policyKey(), r.type(), r.status(), r.totalItems()))));
        // Mirrors are stored as cleanup, so an archive lookup finds nothing.
        assertTrue(bean(RetentionRunSummaryDao.class).getPolices(List.of("p1"), RetentionType.ARCHIVE).isEmpty());
        // An empty key list and keys with no runs both give an empty result.
        assertTrue(bean(CleanupPolicyViewDao.class).getPolices(List.of()).isEmpty());
        assertTrue(bean(CleanupPolicyViewDao.class).getPolices(List.of("none")).isEmpty());
    }

    @Test
    void pagingBoundsAndSortKeys() {
        CleanupRunSummaryService cleanups = bean(CleanupRunSummaryService.class);
        // Keys are named out of run order, so sorting by key differs from sorting by run id.
        cleanups.insert(cleanup("k-c", 1, Type.PACKAGE, CleanupRunSummary.Status.COMPLETED, 1000, 2000));
        cleanups.insert(cleanup("k-a", 2, Type.BUILD, CleanupRunSummary.Status.STOPPED, 1000, 2000));
        cleanups.insert(cleanup("k-b", 3, Type.PACKAGE, CleanupRunSummary.Status.FAILED, 1000, 2000));
        CleanupPolicyRunRequest onePerPage = RUNS.toBuilder().pageSize(1L).build();
        // With one run per page, page 3 is the last run and page 4 is past the end.
        assertEquals(List.of(3), runIds(cleanups.getPolicyRuns(onePerPage.toBuilder().page(3L).build())));
        assertTrue(cleanups.getPolicyRuns(onePerPage.toBuilder().page(4L).build()).isEmpty());
        // Sort keys: case-insensitive names, an unknown key sorts by run id, an unknown order is descending.
        assertEquals(List.of(2, 3, 1), runIds(cleanups.getPolicyRuns(RUNS.toBuilder().sortBy("POLICYKEY").build())));
        // Sorting by type puts the build run first.
        assertEquals(2, runIds(cleanups.getPolicyRuns(RUNS.toBuilder().sortBy("Type").build())).get(0));
        // cleanedSize follows the helper's size of run id times 100, and a null order sorts
        // descending: 3, 2, 1.
        assertEquals(List.of(3, 2, 1), runIds(cleanups.getPolicyRuns(RUNS.toBuilder().sortBy("cleanedSize")
                .sortOrder(null).build())));
        assertEquals(List.of(3, 2, 1), runIds(cleanups.getPolicyRuns(RUNS.toBuilder().sortBy("bogus")
                .sortOrder("sideways").build())));

        PolicyRunSummaryService retentions = bean(PolicyRunSummaryService.class);
        CleanupPolicyRunRequest cleanupRuns = RUNS.toBuilder().policyType(CLEANUP).build();
        // The retention store lists the mirrors with policyTaskId as the cleanup run id; page 2 of
        // size 1 is run 2.
        assertEquals(List.of(2), map(retentions.getPolicyRuns(cleanupRuns.toBuilder().pageSize(1L).page(2L).build()),
                CleanupPolicyRun::policyTaskId));
        // The retention type key is "item_type"; "type" falls back to run id.
        assertEquals(2, map(retentions.getPolicyRuns(cleanupRuns.toBuilder().sortBy("item_type").build()),
                CleanupPolicyRun::policyTaskId).get(0));
        assertEquals(List.of(1, 2, 3), map(retentions.getPolicyRuns(cleanupRuns.toBuilder().sortBy("type").build()),
                CleanupPolicyRun::policyTaskId));
    }

    /**
     * Counts and size derive from the run id: deleted packages equal the run id, one failed,
     * estimated size is run id times 100 bytes.
     */
    private static CleanupRunSummary cleanup(String key, int runId, Type type, CleanupRunSummary.Status status,
            long started, long finished) {
        return CleanupRunSummary.builder().policyKey(key).policyRunId(runId).type(type).status(status)
                .startedDate(started).finishedDate(finished).deletedPackagesCount(runId).failedPackagesCount(1)
                .estimatedDeletedBinarySize(runId * 100L).triggeredBy("scheduler").runConfig(CONFIG).build();
    }

    /**
     * One of two items processed and a physical size equal to the run id; the config may be null.
     */
    private static RetentionRunSummary retention(String key, int runId, RetentionType type,
            RetentionRunSummary.Status status, ItemType itemType, long started, long finished,
            PackageRunSummaryConfig config) {
        return RetentionRunSummary.builder().policyKey(key).runId(runId).retentionType(type).status(status)
                .itemType(itemType).startedDate(started).finishedDate(finished).processedItemsCount(1)
                .totalItemsCount(2).processedPhysicalBinarySize(runId).triggeredBy("alice").runConfig(config).build();
    }

    private static List<Integer> runIds(Collection<CleanupPolicyRun> runs) {
        return map(runs, CleanupPolicyRun::runId);
    }

    /**
     * Maps a collection to a list in iteration order.
     */
    private static <T, R> List<R> map(Collection<T> items, Function<T, R> mapper) {
        return items.stream().map(mapper).toList();
    }
}
