package org.talleto.storage.db.policy;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.extern.jackson.Jacksonized;

/**
 * Data class holding configuration parameters for restore run summary.
 *
 * @param restoreToOriginal        flag to enable/disable restore to the original destination
 * @param fallbackDestinationPath  fallback destination path when restoring to the original destination
 * @param newDestinationPath       specify path if restore to a different new destination
 * @param manifestPaths            paths mapping to restore manifests
 * @param includedProjects         list of project keys to include
 */
@Getter
@Setter
@Builder(toBuilder = true)
@Jacksonized
public class RestoreRunSummaryConfig implements PackageRunSummaryConfig {
    Boolean restoreToOriginal;
    String fallbackDestinationPath;
    String newDestinationPath;
    List<String> manifestPaths;
    List<String> includedProjects;

    /**
     * Fixed to false and has no backing field, so the builder cannot set it. Only includedProjects
     * selects projects for a restore.
     */
    @Override
    public Boolean getIncludeAllProjects() {
        return false;
    }

    /**
     * Returns the held list itself, which is null if the builder never set it.
     */
    @Override
    public List<String> getIncludedProjects() {
        return includedProjects;
    }
}
