package org.talleto.storage.db.devopsagent.errorcatalog.model;

/**
 * Immutable insert values for a raw event; unlike RawEventRow, it carries no id.
 */
public record RawEventInsertRequest(long templateId, long occurredAt, String rawMessage) {
}
