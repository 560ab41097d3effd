/*
 * Contract for run-summary settings: an explicit project-key list plus an include-all-projects
 * flag.
 */
package org.talleto.storage.db.policy;

import java.util.List;

public interface PackageRunSummaryConfig {

    List<String> getIncludedProjects();

    Boolean getIncludeAllProjects();
}
