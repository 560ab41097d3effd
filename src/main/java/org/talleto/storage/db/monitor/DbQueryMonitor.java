package org.talleto.storage.db.monitor;

public interface DbQueryMonitor {
    /**
     * @param query         the query string
     * @param args          the query parameterizing arguments, or null
     * @param runtimeNanos  time spent executing the query
     * @param e             the triggered exception, or null
     */
    void queryFinished(String query, Object[] args, long runtimeNanos, Exception e);
}
