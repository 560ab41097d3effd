// Stand-in for the maker's library class org.jfrog.storage.QueryControls.
package org.jfrog.storage;

import lombok.Builder;
import lombok.Getter;

/**
 * Per-statement JDBC settings. 0/false means "not set".
 */
@Builder
@Getter
public class QueryControls {
    /** Statement query timeout in seconds. */
    private final int queryTimeout;
    /** Connection network timeout in milliseconds. */
    private final int networkTimeout;
    /** Run with TRANSACTION_READ_UNCOMMITTED. */
    private final boolean allowDirtyReads;
    /** Statement fetch size. */
    private final int fetchSize;
}
