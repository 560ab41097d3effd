/*
 * Contract used by the monitoring proxy: shouldMonitor gates the report at close,
 * onQueryFetchCompleted receives rows and duration, and the defaults supply context and clock.
 */
package org.talleto.storage.db.monitor;

public interface ResultSetSizeMonitor {
    boolean shouldMonitor(String query, boolean isStreaming, String hint);
    default DbQueryContext createContext(String query, boolean isStreaming, String hint) {
        return new DbQueryContext(query, isStreaming, hint);
    }
    default long getNanoTime() {
        return System.nanoTime();
    }

    void onQueryFetchCompleted(DbQueryContext queryContext, long rowsCount, long fetchDurationNanos);
}
