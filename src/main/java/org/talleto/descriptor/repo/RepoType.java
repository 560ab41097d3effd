package org.talleto.descriptor.repo;

import java.util.Arrays;

/**
 * The package type of a repository; {@link #getType()} is the value stored in the repository configs.
 */
public enum RepoType {
    Generic("generic"),
    ReleaseBundles("releaseBundles");

    private final String type;

    RepoType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * @return the package type whose {@link #getType()} equals the given one ignoring case, null when there is none
     */
    public static RepoType fromType(String type) {
        return Arrays.stream(values()).filter(repoType -> repoType.type.equalsIgnoreCase(type)).findFirst()
                .orElse(null);
    }
}
