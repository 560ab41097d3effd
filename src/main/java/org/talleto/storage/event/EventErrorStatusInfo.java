package org.talleto.storage.event;

import lombok.Value;

/**
 * The sum of the error counts of one cursor (its operation key).
 */
@Value
public class EventErrorStatusInfo {
    String cursor;
    long errorSum;
}
