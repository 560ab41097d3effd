package org.talleto.storage.event;

/**
 * The replication queue of one federated cursor: its pending events per event type code (1 to 4), the time of its
 * next pending event and how long that event has waited (both 0 when none waits).
 */
public record EventsTypesStatusInfo(String operatorId, String status, long type1, long type2, long type3, long type4,
                                    long lagMs, long tsNextEvent) {
}
