package org.talleto.activity;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A snapshot of what the current thread is working on; any field may be null.
 */
@Getter
@AllArgsConstructor
public class ActivityContext {
    private final String kind;
    private final String group;
    private final String name;
    private final String packageType;
    private final String actor;

    public String getKind(String defaultValue) {
        return kind == null || kind.isEmpty() ? defaultValue : kind;
    }

    public String getPackageType(String defaultValue) {
        return packageType == null || packageType.isEmpty() ? defaultValue : packageType;
    }
}
