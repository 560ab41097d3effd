/*
 * Immutable record holding the settings of one cleanup run: audit and schedule data, repository,
 * package, project, stage, folder and property filters, age thresholds in months or days, and
 * version retention.
 */
package org.talleto.storage.db.policy.cleanup;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Builder;

/**
 * Only created is a primitive, so a builder that never sets any other component leaves it null
 * rather than 0 or false, and toBuilder copies the rest when one value changes.
 */
@Builder(toBuilder = true)
public record CleanupRunConfig(
    long created,
    String createdBy,
    Long modified,
    String modifiedBy,
    String cronExp,
    String description,
    Boolean skipTrashCan,
    Integer durationInMinutes,
    List<String> packageTypes,
    List<String> repos,
    List<String> excludedRepos,
    List<String> includedPackages,
    List<String> excludedPackages,
    Boolean includeAllProjects,
    List<String> includedProjects,
    Integer createdBeforeInMonths,
    Integer lastDownloadedBeforeInMonths,
    Integer createdBeforeInDays,
    Integer lastDownloadedBeforeInDays,
    Integer keepLastNVersions,
    Map<String, List<String>> includedProperties,
    Map<String, List<String>> excludedProperties,
    List<String> releaseBundles,
    List<String> excludePromotedEnvironments,
    List<String> buildPatterns,
    Boolean deleteBuildArtifacts,
    List<String> includedPackageVersions,
    List<String> excludedPackageVersions,
    Boolean includeAllStages,
    List<String> includedStages,
    Set<String> includedFolderPaths,
    Set<String> excludedFolderPaths
) {
}
