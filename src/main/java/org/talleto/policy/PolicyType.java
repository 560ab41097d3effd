package org.talleto.policy;

import java.util.Arrays;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * What a policy does. The code is the name stored with the policy and with its runs.
 */
@Getter
@RequiredArgsConstructor
public enum PolicyType {
    CLEANUP("cleanup"),
    ARCHIVE("archive");

    private final String code;

    /**
     * @return the type with this code, null when there is none
     */
    public static PolicyType findByCode(String code) {
        return Arrays.stream(values()).filter(type -> type.code.equals(code)).findFirst().orElse(null);
    }
}
