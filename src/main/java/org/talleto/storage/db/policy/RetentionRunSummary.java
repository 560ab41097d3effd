package org.talleto.storage.db.policy;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

import org.talleto.storage.db.policy.cleanup.CleanupRunSummary;

/**
 * Contain all the data for the summary of archive/restore/cleanup.
 *
 * @param id id of the retention run summary
 * @param policyKey policy key of the retention run summary
 * @param runId ID of the policy run
 * @param dryRun whether the policy run was dry run or not
 * @param startedDate date when the run started
 * @param finishedDate date when the run finished
 * @param retentionType type of policy run (Archive, Restore, Delete (cleanup))
 * @param status status of the policy run
 * @param itemType type of the item that is targeted
 * @param processedItemsCount how many versions processed
 * @param failedItemsCount how many failed
 * @param totalItemsCount total number of versions targeted by run
 * @param rejectedItemsCount total number of rejected versions
 * @param processedPhysicalBinarySize processed physical binary size
 * @param processedVirtualBinarySize processed virtual binary size
 * @param totalBinarySize total binary size
 * @param triggeredBy user who triggered the run
 * @param tempNodesCleaned whether temp nodes were cleaned
 * @param runConfig config values for the scheduled policy
 */
@Builder(toBuilder = true)
public record RetentionRunSummary(
        String id,
        String policyKey,
        int runId,
        boolean dryRun,
        long startedDate,
        long finishedDate,
        RetentionRunSummary.RetentionType retentionType,
        RetentionRunSummary.Status status,
        RetentionRunSummary.ItemType itemType,
        long processedItemsCount,
        long failedItemsCount,
        long totalItemsCount,
        long rejectedItemsCount,
        long processedPhysicalBinarySize,
        long processedVirtualBinarySize,
        long totalBinarySize,
        String triggeredBy,
        boolean tempNodesCleaned,
        PackageRunSummaryConfig runConfig) {


    /**
     * Statuses that count as finished for restore and warm runs. STOPPING, the in-progress states
     * and the warm states are not in it. Set.of makes it immutable.
     */
    public static final Set<Status> FINISHED_RESTORE_WARM_RUN_STATUSES =
            Set.of(Status.COMPLETED, Status.COMPLETED_WITH_ERRORS, Status.STOPPED, Status.FAILED);

    /**
     * Each constant carries a camelCase name. Lookup keys are that name lower-cased, so
     * IN_PROGRESS_WITH_ERRORS is found under "inprogresswitherrors".
     */
    @AllArgsConstructor
    public enum Status {
        NOT_INITIALIZED("notInitialized"),
        IN_PROGRESS("inProgress"),
        IN_PROGRESS_WITH_ERRORS("inProgressWithErrors"),
        COMPLETED("completed"),
        COMPLETED_WITH_ERRORS("completedWithErrors"),
        STOPPED("stopped"),
        STOPPING("stopping"),
        FAILED("failed"),
        PENDING_WARM("pendingWarm"),
        PARTIAL_WARMED("partialWarmed"),
        WARMED("warmed");

        private static final Map<String, Status> CODE_TO_ENUM;

        static {
            // A new constant needs a matching put here, or fromString returns null for it.
            CODE_TO_ENUM = new HashMap<>();
            CODE_TO_ENUM.put(NOT_INITIALIZED.name.toLowerCase(), Status.NOT_INITIALIZED);
            CODE_TO_ENUM.put(IN_PROGRESS.name.toLowerCase(), Status.IN_PROGRESS);
            CODE_TO_ENUM.put(IN_PROGRESS_WITH_ERRORS.name.toLowerCase(), Status.IN_PROGRESS_WITH_ERRORS);
            CODE_TO_ENUM.put(COMPLETED.name.toLowerCase(), Status.COMPLETED);
            CODE_TO_ENUM.put(COMPLETED_WITH_ERRORS.name.toLowerCase(), Status.COMPLETED_WITH_ERRORS);
            CODE_TO_ENUM.put(STOPPED.name.toLowerCase(), Status.STOPPED);
            CODE_TO_ENUM.put(STOPPING.name.toLowerCase(), Status.STOPPING);
            CODE_TO_ENUM.put(FAILED.name.toLowerCase(), Status.FAILED);
            CODE_TO_ENUM.put(PENDING_WARM.name.toLowerCase(), Status.PENDING_WARM);
            CODE_TO_ENUM.put(PARTIAL_WARMED.name.toLowerCase(), Status.PARTIAL_WARMED);
            CODE_TO_ENUM.put(WARMED.name.toLowerCase(), Status.WARMED);
        }

        /**
         * Case-insensitive: "Completed" and "COMPLETED" both give COMPLETED. Keys have no
         * underscores, so "IN_PROGRESS" gives null, not IN_PROGRESS. Unknown names give null, and
         * a null name throws NullPointerException.
         */
        public static Status fromString(String name) {
            return CODE_TO_ENUM.get(name.toLowerCase());
        }

        @Getter
        private final String name;
    }

    /**
     * Names are lower case with underscores, so the constant name itself resolves:
     * "RELEASE_BUNDLE" lower-cases to "release_bundle".
     */
    @AllArgsConstructor
    public enum ItemType {

        PACKAGE("package"),
        RELEASE_BUNDLE("release_bundle"),
        BUILD("build");

        private static final Map<String, ItemType> CODE_TO_ENUM;

        static {
            CODE_TO_ENUM = new HashMap<>();
            CODE_TO_ENUM.put(PACKAGE.name.toLowerCase(), ItemType.PACKAGE);
            CODE_TO_ENUM.put(RELEASE_BUNDLE.name.toLowerCase(), ItemType.RELEASE_BUNDLE);
            CODE_TO_ENUM.put(BUILD.name.toLowerCase(), ItemType.BUILD);
        }

        /**
         * Unknown names give null. A null name throws NullPointerException.
         */
        public static ItemType fromString(String name) {
            return CODE_TO_ENUM.get(name.toLowerCase());
        }

        @Getter
        private final String name;
    }

    @AllArgsConstructor
    public enum RetentionType {
        CLEANUP("cleanup"),
        ARCHIVE("archive"),
        RESTORE("restore");

        private static final Map<String, RetentionType> CODE_TO_ENUM;

        static {
            CODE_TO_ENUM = new HashMap<>();
            CODE_TO_ENUM.put(CLEANUP.name.toLowerCase(), RetentionType.CLEANUP);
            CODE_TO_ENUM.put(ARCHIVE.name.toLowerCase(), RetentionType.ARCHIVE);
            CODE_TO_ENUM.put(RESTORE.name.toLowerCase(), RetentionType.RESTORE);
        }

        /**
         * Case-insensitive; "Archive" gives ARCHIVE. Unknown names give null, and a null name
         * throws NullPointerException.
         */
        public static RetentionType fromString(String name) {
            return CODE_TO_ENUM.get(name.toLowerCase());
        }

        @Getter
        private final String name;
    }

    /**
     * Matches the cleanup type to an ItemType by its name(), ignoring case. A name with no
     * matching ItemType yields null, because fromString returns null rather than throwing.
     */
    public static RetentionRunSummary.ItemType fromCleanupSummaryType(CleanupRunSummary.Type cleanupType) {
        if (cleanupType == null) {
            throw new IllegalArgumentException("Cleanup type cannot be null.");
        }

        try {
            return ItemType.fromString(cleanupType.name());
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid CleanupRunSummary.Type: " + cleanupType, e);
        }
    }

}
