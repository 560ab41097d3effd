package org.talleto.storage.event.cursor;

/**
 * How long the next pending event of a federated mirror's cursor has waited (0 and 0 when none waits).
 */
public record RawMirrorLagInfo(String operatorId, long lagMs, long tsNextEvent) {
}
