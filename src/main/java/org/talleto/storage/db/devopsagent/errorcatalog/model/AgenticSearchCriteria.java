/*
 * Immutable record of search filters: lists of ids, severities, logger and exception classes,
 * boxed Long range bounds that can be null, and a tsquery string.
 */
package org.talleto.storage.db.devopsagent.errorcatalog.model;

import java.util.List;

public record AgenticSearchCriteria(
    List<Long> ids,
    List<String> severities,
    List<String> loggerClasses,
    List<String> exceptionClasses,
    Long occurrenceCountFrom,
    Long occurrenceCountTo,
    Long firstOccurrenceFrom,
    Long firstOccurrenceTo,
    Long lastOccurrenceFrom,
    Long lastOccurrenceTo,
    String tsqueryString) {
}
