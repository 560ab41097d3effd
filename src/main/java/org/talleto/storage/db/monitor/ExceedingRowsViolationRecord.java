/*
 * Immutable record of one query that returned too many rows, with its node, row count, activity
 * fields, hint and streaming flag. Lombok generates the builder, and Jackson builds records
 * through it when reading JSON.
 */
package org.talleto.storage.db.monitor;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;

@Builder
@JsonDeserialize(builder = ExceedingRowsViolationRecord.ExceedingRowsViolationRecordBuilder.class)
public record ExceedingRowsViolationRecord(long timestamp,
                                           String nodeId,
                                           String query,
                                           long rowsCount,
                                           String actionName,
                                           String actionKind,
                                           String actionGroup,
                                           String actionPackage,
                                           String actionActor,
                                           String hint,
                                           boolean streaming) {

    /**
     * The empty prefix makes Jackson call builder methods named exactly as the record components,
     * such as rowsCount, which Lombok fills into this otherwise empty class.
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class ExceedingRowsViolationRecordBuilder {
    }
}
