package org.talleto.repo;

import java.util.Arrays;
import java.util.Locale;

/**
 * The kind of a repository, stored in lower case ({@link #typeNameLowercase()}) in the repository configs.
 */
public enum RepoDetailsType {
    LOCAL, REMOTE, RELEASE_BUNDLE;

    private final String typeNameLowercase = name().toLowerCase(Locale.ROOT);

    public String typeNameLowercase() {
        return typeNameLowercase;
    }

    /**
     * @return the type whose {@link #typeNameLowercase()} is the given name, null when there is none
     */
    public static RepoDetailsType byNativeName(String typeNameLowercase) {
        return Arrays.stream(values()).filter(type -> type.typeNameLowercase.equals(typeNameLowercase)).findFirst()
                .orElse(null);
    }
}
