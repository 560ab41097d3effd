package org.talleto.storage.db.devopsagent.requestlog.model;

import java.util.List;

/**
 * Service result for a listing call: rows + keyset pagination signals.
 *
 * <p>Service implementations return an empty list rather than null when no
 * rows match. {@code hasMore=true} implies {@code nextCursor != null} and
 * {@code rows.size()==limit}.
 */
public record SearchResult<T>(List<T> rows, boolean hasMore, Cursor nextCursor) {
}
