/*
 * Read-only view of an error count and the time of the first error.
 */
package org.talleto.storage.db.event.error.model;

public interface ErrorStatistics {
    int getErrorCount();
    long getFirstErrorTime();
}
