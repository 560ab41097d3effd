package org.talleto.policy;

import java.util.Arrays;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The kind of item a policy acts on. The code is the name stored with the policy.
 */
@Getter
@RequiredArgsConstructor
public enum PolicyItemType {
    PACKAGE("package"),
    RELEASE_BUNDLE("release_bundle"),
    BUILD("build");

    private final String code;

    /**
     * @return the item type with this code, null when there is none
     */
    public static PolicyItemType lookup(String code) {
        return Arrays.stream(values()).filter(type -> type.code.equals(code)).findFirst().orElse(null);
    }
}
