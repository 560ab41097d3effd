package org.talleto.storage.db.devopsagent.requestlog.service;

/**
 * Non-generic flush contract on the bounded capture queue, implemented by
 * {@link AbstractRequestLogServiceImpl}, so callers can flush and check the
 * feature flag without naming the inbound/outbound row generics.
 */
public interface RequestLogFlushable {

    /** Drain the bounded queue and insert the resulting rows in batches. */
    void flush();

    /**
     * Read live from the flag supplier; false makes enqueue drop rows silently.
     */
    boolean isFeatureEnabled();
}
