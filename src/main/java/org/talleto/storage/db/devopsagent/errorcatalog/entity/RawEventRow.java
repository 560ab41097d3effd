/*
 * Immutable value record grouping an id, a template id, an occurrence time and a raw message.
 */
package org.talleto.storage.db.devopsagent.errorcatalog.entity;

public record RawEventRow(long id, long templateId, long occurredAt, String rawMessage) {
}
