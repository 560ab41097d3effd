package org.talleto.storage.db.util;

import java.util.Set;
import java.util.regex.Pattern;

import org.talleto.activity.CurrentActivity;
import org.talleto.common.ConstantValues;

/**
 * The universal row limit on select results. It applies to every query when {@code universalQueryLimit} is set, and
 * otherwise to the queries of activity groups on the OOM blacklist, which are limited to the exceeding-rows threshold.
 */
public final class UniversalLimitHandlerUtility {

    private static volatile Set<Pattern> oomBlacklist = Set.of();

    private UniversalLimitHandlerUtility() {
    }

    /**
     * @return the row limit for the current query, 0 when none applies
     */
    public static int getConfiguredLimit() {
        int limit = ConstantValues.universalQueryLimit.getInt();
        if (limit > 0) {
            return limit;
        }
        String group = CurrentActivity.GROUP.get();
        if (group != null && oomBlacklist.stream().anyMatch(pattern -> pattern.matcher(group).matches())) {
            return (int) Math.min(Integer.MAX_VALUE, ConstantValues.queryMonitorExceedingRowsThreshold.getLong());
        }
        return 0;
    }

    /**
     * @return true to refuse a result past the limit, false to cut it at the limit
     */
    public static boolean isToBlock() {
        return ConstantValues.universalQueryLimitBlock.getBoolean();
    }

    public static void setOomBlacklist(Set<String> regexes) {
        oomBlacklist = regexes.stream().map(Pattern::compile).collect(java.util.stream.Collectors.toUnmodifiableSet());
    }
}
