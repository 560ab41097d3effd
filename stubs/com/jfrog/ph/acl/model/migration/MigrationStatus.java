// Stand-in for the maker's library class com.jfrog.ph.acl.model.migration.MigrationStatus.
package com.jfrog.ph.acl.model.migration;

/**
 * The state of a repository migration; stored by its name.
 */
public enum MigrationStatus {
    SCHEDULED, RUNNING, COMPLETED, FAILED;

    /**
     * @return the status of the stored name, null for null
     */
    public static MigrationStatus fromString(String name) {
        return name == null ? null : valueOf(name);
    }
}
