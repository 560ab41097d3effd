package org.talleto.storage.db.devopsagent.errorcatalog.entity;

/**
 * Immutable record of one template row: hash and text fields, first and last occurrence times, an
 * occurrence count, and created and updated times.
 */
public record TemplateRow(long id, String signatureHash, String severity, String loggerClass,
                          String exceptionClass, String templateMessage, long firstOccurrenceAt,
                          long lastOccurrenceAt, long occurrenceCount, long createdAt, long updatedAt) {
}
