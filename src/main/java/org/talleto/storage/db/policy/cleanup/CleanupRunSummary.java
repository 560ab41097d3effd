/*
 * Holds the outcome of one cleanup policy run as an immutable record: counters, sizes, timestamps,
 * who triggered it, its run config, and its status and type. Each nested enum pairs a constant
 * with a display name and resolves names back to constants through a static map of lowercased
 * names, so lookups ignore case.
 */
package org.talleto.storage.db.policy.cleanup;

import java.util.HashMap;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * toBuilder = true lets callers copy an existing summary into a builder, change fields such as the
 * status or counters, and build a new record, since record fields cannot be reassigned.
 */
@Builder(toBuilder = true)
public record CleanupRunSummary(String policyKey, int policyRunId, boolean dryRun, long startedDate, long finishedDate, Status status, Type type, boolean tempNodesCleaned, long deletedPackagesCount, long failedPackagesCount, long deletedArtifactsCount, long failedArtifactsCount, long originalBinarySize, long estimatedDeletedBinarySize, String triggeredBy, long totalBinarySize, long rejectedPackagesCount, CleanupRunConfig runConfig) {

    @RequiredArgsConstructor
    public enum Status {
        IN_PROGRESS("inProgress"),
        IN_PROGRESS_WITH_ERRORS("inProgressWithErrors"),
        COMPLETED("completed"),
        COMPLETED_WITH_ERRORS("completedWithErrors"),
        STOPPED("stopped"),
        STOPPING("stopping"),
        FAILED("failed");

        @Getter
        private final String name;

        /**
         * Filled once by the static block below with each display name lowercased, for example
         * "inProgressWithErrors" stored as "inprogresswitherrors".
         */
        private static final Map<String, Status> CODE_TO_ENUM = new HashMap<>();

        static {
            CODE_TO_ENUM.put(IN_PROGRESS.name.toLowerCase(), IN_PROGRESS);
            CODE_TO_ENUM.put(IN_PROGRESS_WITH_ERRORS.name.toLowerCase(), IN_PROGRESS_WITH_ERRORS);
            CODE_TO_ENUM.put(COMPLETED.name.toLowerCase(), COMPLETED);
            CODE_TO_ENUM.put(COMPLETED_WITH_ERRORS.name.toLowerCase(), COMPLETED_WITH_ERRORS);
            CODE_TO_ENUM.put(STOPPED.name.toLowerCase(), STOPPED);
            CODE_TO_ENUM.put(STOPPING.name.toLowerCase(), STOPPING);
            CODE_TO_ENUM.put(FAILED.name.toLowerCase(), FAILED);
        }

        /**
         * Lowercases the input before the lookup, so "COMPLETED" and "completed" both give
         * COMPLETED; an unknown name gives null and a null name throws NullPointerException.
         */
        public static Status fromString(String name) {
            return CODE_TO_ENUM.get(name.toLowerCase());
        }
    }

    @RequiredArgsConstructor
    public enum Type {
        PACKAGE("package"), ARTIFACT("artifact"), BUILD("build"), RELEASE_BUNDLE("releaseBundle");

        @Getter
        private final String name;

        private static final Map<String, Type> CODE_TO_ENUM = new HashMap<>();

        static {
            CODE_TO_ENUM.put(PACKAGE.name.toLowerCase(), PACKAGE);
            CODE_TO_ENUM.put(ARTIFACT.name.toLowerCase(), ARTIFACT);
            CODE_TO_ENUM.put(BUILD.name.toLowerCase(), BUILD);
            CODE_TO_ENUM.put(RELEASE_BUNDLE.name.toLowerCase(), RELEASE_BUNDLE);
        }

        public static Type fromString(String name) {
            return CODE_TO_ENUM.get(name.toLowerCase());
        }

        /**
         * Built from the constant name, not the name field: RELEASE_BUNDLE becomes
         * "release-bundle", while getName gives "releaseBundle".
         */
        public String getNameSnakeCase() {
            return this.toString().toLowerCase().replace("_", "-");
        }
    }
}
