/*
 * Holds the outcome of processing one package, release bundle version or build number in a cleanup
 * run, and turns it into rows of display strings. Numeric status codes map to fixed texts through
 * a separate switch for each kind of item. A skipped status (1), and a partial delete (11) for
 * builds, also look up private enums keyed by the message field. For release bundles and builds,
 * the message is a pipe-delimited record: its first part is the enum key and the later parts carry
 * the creation time, creator and counts. Dates are epoch milliseconds formatted in the default
 * time zone.
 */
package org.talleto.storage.db.policy.cleanup;

import java.text.DecimalFormat;

import lombok.Builder;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.talleto.policy.NodeMetadata;
import org.talleto.repo.RepoDetailsType;
import org.jfrog.common.FileUtils;

@Builder(toBuilder = true)
public record CleanedPackage(String packageName, String packageVersion, String repo, long binLength, int status,
                             String repoType, String message, String nodePath, String nodeName,
                             NodeMetadata nodeMetadata) {
    /**
     * Bytes per mebibyte (1024 × 1024 = 1,048,576); the row builders divide binLength by it, so
     * 1,572,864 bytes shows as 1.5.
     */
    public static final long MB = 1024L * 1024L;
    /**
     * Fallback texts used when a message key is absent or unknown, or when a pipe-delimited record
     * has the wrong number of parts.
     */
    private static final String DEFAULT_SKIPPED_MESSAGE = "Unable to delete the package. For more details see artifactory-service.log";
    private static final String DEFAULT_RELEASE_BUNDLE_SKIPPED_MESSAGE = "Unable to delete the release bundle version. For more details see artifactory-service.log";
    private static final String DEFAULT_BUILD_SKIPPED_MESSAGE = "Unable to delete the build number. For more details see artifactory-service.log";
    private static final String DEFAULT_BUILD_PARTIALLY_DELETED_MESSAGE = "Build was partially deleted";

    /**
     * Shorthand for local-repository packages: repoType becomes the LOCAL constant's text, and
     * message, path, name and metadata stay null, so getPackagePath yields just the repo and every
     * metadata date formats as empty.
     */
    public CleanedPackage(String packageName, String packageVersion, String repo, long binLength, int status) {
        this(packageName, packageVersion, repo, binLength, status, RepoDetailsType.LOCAL.toString(), null, null, null, null);
    }

    /**
     * Same as the five-argument form but keeps a message, which feeds both toPackageKey and the
     * skipped-status lookup.
     */
    public CleanedPackage(String packageName, String packageVersion, String repo, long binLength, int status, String message) {
        this(packageName, packageVersion, repo, binLength, status, RepoDetailsType.LOCAL.toString(), message, null, null, null);
    }

    /**
     * Joins name, version, repo and message with '|', using an empty message when it is null, e.g.
     * "pkg|1.0|libs|"; two packages that differ only in message get different keys.
     */
    public String toPackageKey() {
        return packageName + "|"
                + packageVersion + "|"
                + repo + "|"
                + (message != null ? message : "");
    }

    /**
     * Builds the key from a CleanedNode's fields in the same order and with the same null rule, so
     * a node and a package with equal name, version, repo and message produce equal keys.
     */
    public static String toPackageKey(CleanedNode node) {
        return node.packageName() + "|"
                + node.packageVersion() + "|"
                + node.repo() + "|"
                + (node.message() != null ? node.message() : "");
    }

    /**
     * Joins repo, node path and node name with '/', skipping null parts; for repo "libs", path
     * "org/a" and name "a.jar" this gives "libs/org/a/a.jar".
     */
    public String getPackagePath() {
        StringBuilder path = new StringBuilder();
        if (repo != null) {
            path.append(repo);
        }
        // A blank path or "." stands for the repository root and adds no segment, so path "." with
        // name "a.jar" gives "libs/a.jar".
        if (StringUtils.isNotBlank(nodePath) && !".".equals(nodePath)) {
            path.append("/").append(nodePath);
        }
        // The name is appended with a leading '/' even when repo is null, giving "/a.jar" in that
        // case.
        if (nodeName != null) {
            path.append("/").append(nodeName);
        }
        return path.toString();
    }

    /**
     * Null when no metadata is attached; formatDate then turns null into an empty string, and the
     * two getters below behave the same way.
     */
    public Long getCreatedDate() {
        return nodeMetadata != null ? nodeMetadata.created() : null;
    }

    public Long getModifiedDate() {
        return nodeMetadata != null ? nodeMetadata.modified() : null;
    }

    public Long getLastDownloadedDate() {
        return nodeMetadata != null ? nodeMetadata.lastDownloaded() : null;
    }

    /**
     * Returns seven positional values: name, version, size in MB, repo, repo type, the status
     * label from DeleteArtifactStatus, and the package status text.
     */
    public String[] getData() {
        // "#.##" keeps at most two decimals and drops trailing zeros, so 1,048,576 bytes formats
        // as "1" and 1,100,000 bytes (about 1.049 MB) as "1.05".
        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        return new String[]{
                packageName(),
                packageVersion(),
                String.valueOf(decimalFormat.format((double) binLength / MB)),
                repo(),
                repoType(),
                DeleteArtifactStatus.getByCode(status()),
                updateMessage(status())
        };
    }

    /**
     * Extends the getData values with the package path and the created, modified and
     * last-downloaded dates, eleven values in all.
     */
    public String[] getDataWithMetadata() {
        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        return new String[]{
                packageName(),
                packageVersion(),
                String.valueOf(decimalFormat.format((double) binLength / MB)),
                repo(),
                repoType(),
                DeleteArtifactStatus.getByCode(status()),
                updateMessage(status()),
                getPackagePath(),
                formatDate(getCreatedDate()),
                formatDate(getModifiedDate()),
                formatDate(getLastDownloadedDate())
        };
    }

    /**
     * Same as getDataWithMetadata without the last-downloaded date, giving ten values.
     */
    public String[] getRestoreDataWithMetadata() {
        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        return new String[]{
                packageName(),
                packageVersion(),
                String.valueOf(decimalFormat.format((double) binLength / MB)),
                repo(),
                repoType(),
                DeleteArtifactStatus.getByCode(status()),
                updateMessage(status()),
                getPackagePath(),
                formatDate(getCreatedDate()),
                formatDate(getModifiedDate())
        };
    }

    /**
     * Null and 0 both mean no date and give an empty string; other values are epoch milliseconds
     * printed in the default time zone without an offset.
     */
    private String formatDate(Long timestamp) {
        if (timestamp == null || timestamp == 0) {
            return "";
        }
        return DateFormatUtils.format(timestamp, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Maps a status code to package text; only code 1 depends on the message field, and codes
     * outside 0 to 10 give an empty string.
     */
    String updateMessage(int status) {
        return switch (status) {
            case 0 -> "Package was successfully deleted";
            case 1 -> updateSkippedMessage();
            case 2 -> "Package delete failed. For more details see artifactory-service.log";
            case 3 -> "Package was not found";
            case 4 -> "Package was successfully archived";
            case 5 -> "Dry run successfully processed the package";
            case 6 -> "Dry run failed to process the package";
            case 7 -> "Package restore has not been initialized";
            case 8 -> "Package is pending warm";
            case 9 -> "Package was warmed";
            case 10 -> "Package was successfully restored";
            default -> "";
        };
    }


    /**
     * For packages the whole message, not one pipe-delimited part of it, is used as the enum key.
     */
    String updateSkippedMessage() {
        return PackageSkippedMessages.getMessage(message);
    }

    /**
     * Skipped reasons for release bundle versions, looked up by the first part of a four-part
     * message.
     */
    private enum ReleaseBundleSkippedMessages {
        DISTRIBUTION_UNAVAILABLE("Distribution service is unavailable."),
        DISTRIBUTION_UNKNOWN_ERROR("Unable to validate distribution status due to unknown reason. For more details see artifactory-service.log"),
        VERSION_ALREADY_DISTRIBUTED("Release bundle version is already distributed to one or more edge nodes.");


        private final String message;

        ReleaseBundleSkippedMessages(String message) {
            this.message = message;
        }

        /**
         * An unknown key makes valueOf throw IllegalArgumentException, which is caught and turned
         * into the default text; the other lookup enums below follow the same pattern.
         */
        public static String getMessage(String key) {
            try {
                return valueOf(key).message;
            } catch (IllegalArgumentException e) {
                return DEFAULT_RELEASE_BUNDLE_SKIPPED_MESSAGE;
            }
        }

    }

    private enum BuildSkippedMessages {
        ASSOCIATED_TO_RELEASE_BUNDLE("Deletion of build number was skipped due to an associated release bundle. Set a release bundle retention policy first.");

        private final String message;

        BuildSkippedMessages(String message) {
            this.message = message;
        }

        public static String getMessage(String key) {
            try {
                return valueOf(key).message;
            } catch (IllegalArgumentException e) {
                return DEFAULT_BUILD_SKIPPED_MESSAGE;
            }
        }

    }

    /**
     * Reasons for status 11 on builds; FAILURE_ARTIFACTS has two placeholders that are filled with
     * the deleted and total counts.
     */
    private enum BuildPartiallyDeletedMessages {
        FAILURE_ARTIFACTS("Build artifacts were partially deleted. %s of %s artifacts deleted successfully. Please check the remaining artifacts."),
        FAILURE_BUILD_INFO("Unable to delete the build number whereas all the artifacts are deleted. For more details see artifactory-service.log");

        private final String message;

        BuildPartiallyDeletedMessages(String message) {
            this.message = message;
        }

        /**
         * Arguments arrive as total then deleted but are formatted as deleted then total, so total
         * "10" and deleted "7" yield "7 of 10 artifacts deleted successfully"; for
         * FAILURE_BUILD_INFO, which has no placeholders, String.format ignores both arguments.
         */
        public static String getMessage(String key, String total, String deleted) {
            try {
                return String.format(valueOf(key).message, deleted, total);
            } catch (IllegalArgumentException e) {
                return DEFAULT_BUILD_PARTIALLY_DELETED_MESSAGE;
            }
        }

    }

    /**
     * Skipped reasons for packages, keyed by the full message value.
     */
    private enum PackageSkippedMessages {
        MEMBER_UNAVAILABLE("One or more federation members are unavailable."),
        MEMBER_DISABLED("One or more federation members are disabled."),
        API_ERROR("Unable to validate item across all federation members."),
        API_NOT_SUPPORTED("Item was not found in one or more federation members, can also be due to an unsupported version or invalid refPath."),
        FEDERATION_UNKNOWN_ERROR("Unable to validate item across all federation member due to unknown reason. For more details see artifactory-service.log"),
        RESTORE_PACKAGE_ALREADY_EXISTS("Package restoration was skipped as the package is already available in the active instance.");

        private final String message;

        PackageSkippedMessages(String message) {
            this.message = message;
        }


        public static String getMessage(String messageKey) {
            // Checked first because Enum.valueOf throws NullPointerException, not
            // IllegalArgumentException, on a null name, so the catch below would not handle it.
            if (messageKey == null) {
                return DEFAULT_SKIPPED_MESSAGE;
            }
            try {
                return valueOf(messageKey).message;
            } catch (IllegalArgumentException e) {
                return DEFAULT_SKIPPED_MESSAGE;
            }
        }
    }


    /**
     * Expects the message as key|created|createdBy|promotedTo; any other shape leaves the three
     * fields empty, and the row's last value comes from updateReleaseBundleMessage.
     */
    public String[] getReleaseBundleData() {
        String created = "";
        String createdBy = "";
        String promotedTo = "";
        if (message != null) {
            // split drops trailing empty parts, so "KEY|123|user|" yields three parts, fails the
            // length check and leaves every field empty.
            String[] messageValues = message.split("\\|");
            if (messageValues.length == 4) {
                created = messageValues[1];
                createdBy = messageValues[2];
                promotedTo = messageValues[3];
            }
        }
        return new String[]{
                packageName(),
                packageVersion(),
                dateToString(created),
                createdBy,
                promotedTo,
                DeleteArtifactStatus.getByCode(status()),
                updateReleaseBundleMessage(status())
        };
    }

    /**
     * Expects the message as key|created|createdBy|total|deleted|associated, six parts; part 4 is
     * not read here and is used only by updateBuildPartiallyDeletedMessage.
     */
    public String[] getBuildData() {
        String created = "";
        String createdBy = "";
        String totalArtifactsCount = "";
        String associatedRBv2List = "";
        if (message != null) {
            String[] messageValues = message.split("\\|");
            if (messageValues.length == 6) {
                created = messageValues[1];
                createdBy = messageValues[2];
                totalArtifactsCount = messageValues[3];
                associatedRBv2List = messageValues[5];
            }
        }
        return new String[]{
                packageName(),
                packageVersion(),
                dateToString(created),
                createdBy,
                totalArtifactsCount,
                FileUtils.bytesToDisplaySize(binLength()),
                associatedRBv2List,
                DeleteArtifactStatus.getByCode(status()),
                updateBuildMessage(status())
        };
    }

    /**
     * Release bundle texts cover only codes 0, 1, 2, 5 and 6; any other code gives an empty
     * string.
     */
    String updateReleaseBundleMessage(int status) {
        return switch (status) {
            case 0 -> "Release bundle version was successfully deleted";
            case 1 -> updateReleaseBundleSkippedMessage();
            case 2 -> "Release bundle version delete failed. For more details see artifactory-service.log";
            case 5 -> "Dry run successfully processed the release bundle version";
            case 6 -> "Dry run failed to process the release bundle version";
            default -> "";
        };
    }

    /**
     * Build texts add code 11, the partial-delete case, to the release bundle codes; other codes
     * give an empty string.
     */
    String updateBuildMessage(int status) {
        return switch (status) {
            case 0 -> "Build number was successfully deleted";
            case 1 -> updateBuildSkippedMessage();
            case 2 -> "Build number delete failed. For more details see artifactory-service.log";
            case 5 -> "Dry run successfully processed the build number";
            case 6 -> "Dry run failed to process the build number";
            case 11 -> updateBuildPartiallyDeletedMessage();
            default -> "";
        };
    }

    /**
     * Only a four-part message supplies a key; null or any other part count falls back to the
     * default text.
     */
    String updateReleaseBundleSkippedMessage() {
        if (message == null) {
            return DEFAULT_RELEASE_BUNDLE_SKIPPED_MESSAGE;
        }
        String[] messageValues = message.split("\\|");
        if (messageValues.length == 4) {
            return ReleaseBundleSkippedMessages.getMessage(messageValues[0]);
        }
        return DEFAULT_RELEASE_BUNDLE_SKIPPED_MESSAGE;
    }

    /**
     * isBlank also covers the empty string, which would otherwise split into one part and reach
     * the same default anyway.
     */
    String updateBuildSkippedMessage() {
        if (StringUtils.isBlank(message)) {
            return DEFAULT_BUILD_SKIPPED_MESSAGE;
        }
        String[] messageValues = message.split("\\|");
        if (messageValues.length == 6) {
            return BuildSkippedMessages.getMessage(messageValues[0]);
        }
        return DEFAULT_BUILD_SKIPPED_MESSAGE;
    }

    /**
     * For "FAILURE_ARTIFACTS|123|user|10|7|rb" this passes total "10" and deleted "7" and returns
     * the filled template; any part count other than six returns the generic partial-delete text.
     */
    String updateBuildPartiallyDeletedMessage() {
        if (StringUtils.isBlank(message)) {
            return DEFAULT_BUILD_PARTIALLY_DELETED_MESSAGE;
        }
        String[] messageValues = message.split("\\|");
        if (messageValues.length == 6) {
            return BuildPartiallyDeletedMessages.getMessage(messageValues[0], messageValues[3], messageValues[4]);
        }
        return DEFAULT_BUILD_PARTIALLY_DELETED_MESSAGE;
    }

    /**
     * Parses epoch milliseconds and prints them with the zone offset; an empty or non-numeric
     * value makes parseLong throw NumberFormatException, which yields an empty string.
     */
    private String dateToString(String date) {
        try {
            return DateFormatUtils.format(Long.parseLong(date), "yyyy-MM-dd HH:mm:ss Z");
        } catch (NumberFormatException e) {
            return "";
        }
    }

}
