package org.talleto.storage.db.devopsagent.requestlog.model;

import java.util.List;

import lombok.Builder;

/**
 * Service-layer input for a listing call.
 *
 * <p>Time bounds are epoch milliseconds; {@code repoNames} values are
 * matched against the repo key. {@code rawSearchText} carries the original
 * search string next to {@code searchQuery}.
 */
@Builder
public record SearchCriteria(
        Long timeFrom,
        Long timeTo,
        long minDurationMs,
        List<String> repoNames,
        String searchQuery,
        String rawSearchText,
        int limit,
        int offset,
        Cursor cursor) {
}
