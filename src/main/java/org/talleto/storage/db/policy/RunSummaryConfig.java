/*
 * Holds the settings of one scheduled run policy: audit fields, a cron expression, and include and
 * exclude criteria for repos, projects, stages, age, versions, properties, release bundles,
 * builds, package versions and folder paths. Lombok generates getters, setters, a builder whose
 * toBuilder copies an instance for edits, and a package-private constructor taking every field.
 */
package org.talleto.storage.db.policy;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/**
 * Lombok orders constructor parameters by field declaration, so these names must stay in that same
 * order; adding or moving a field without updating this list hands values to the wrong property.
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE, onConstructor = @__(@ConstructorProperties({ "created", "createdBy", "modified", "modifiedBy",
    "cronExp", "description", "skipTrashCan", "durationInMinutes", "packageTypes", "repos", "excludedRepos", "includedPackages",
    "excludedPackages", "includeAllProjects", "includedProjects", "includeAllStages", "includedStages",
    "createdBeforeInMonths", "lastDownloadedBeforeInMonths", "createdBeforeInDays", "lastDownloadedBeforeInDays",
    "keepLastNVersions", "includedProperties", "excludedProperties", "releaseBundles", "excludePromotedEnvironments",
    "buildPatterns", "deleteBuildArtifacts", "includedPackageVersions", "excludedPackageVersions", "includedFolderPaths",
    "excludedFolderPaths"})))
@Getter
@Setter
@Builder(toBuilder = true)
public class RunSummaryConfig implements PackageRunSummaryConfig {

    // Primitive, so a builder that never sets it yields 0, while the boxed modified stays null.
    private long created;
    private String createdBy;
    private Long modified;
    private String modifiedBy;

    private String cronExp;

    private String description;
    // Boxed flags and counts can be null, which stays distinct from false or zero.
    private Boolean skipTrashCan;
    private Integer durationInMinutes;

    // repos criteria
    private List<String> packageTypes;
    private List<String> repos;
    private List<String> excludedRepos;
    private List<String> includedPackages;
    private List<String> excludedPackages;

    // projects criteria
    private Boolean includeAllProjects;
    private List<String> includedProjects;

    // projectStages criteria
    private Boolean includeAllStages;
    private List<String> includedStages;

    // timeCriteria
    private Integer createdBeforeInMonths;
    // Month and day limits are separate fields, and nothing in this class reconciles them.
    private Integer lastDownloadedBeforeInMonths;
    private Integer createdBeforeInDays;
    private Integer lastDownloadedBeforeInDays;

    // versionsToKeepCriteria
    private Integer keepLastNVersions;

    // propertyCriteria
    private Map<String, List<String>> includedProperties;
    private Map<String, List<String>> excludedProperties;

    // release bundles
    private List<String> releaseBundles;
    private List<String> excludePromotedEnvironments;

    // builds criteria
    private List<String> buildPatterns;
    private Boolean deleteBuildArtifacts;

    //package versions criteria
    private List<String> includedPackageVersions;
    private List<String> excludedPackageVersions;

    // folder paths criteria
    private Set<String> includedFolderPaths;
    private Set<String> excludedFolderPaths;
}
