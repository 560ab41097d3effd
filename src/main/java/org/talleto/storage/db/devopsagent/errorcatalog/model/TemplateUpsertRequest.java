package org.talleto.storage.db.devopsagent.errorcatalog.model;

/**
 * Immutable upsert values: descriptive template fields plus an occurrence-count delta, a latest
 * occurrence time and a current-time value from the caller.
 */
public record TemplateUpsertRequest(String signatureHash,
                                    String severity,
                                    String loggerClass,
                                    String exceptionClass,
                                    String templateMessage,
                                    long occurrenceCountDelta,
                                    long latestOccurrenceAt,
                                    long nowEpochMs) {
}
