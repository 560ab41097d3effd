package org.talleto.concurrent;

/**
 * Lock categories of the cluster locks that are not bound to a repository path.
 */
public enum NonStandardLockCategory {
    CLUSTER_SINGLETON("cluster_singleton");

    private final String name;

    NonStandardLockCategory(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
