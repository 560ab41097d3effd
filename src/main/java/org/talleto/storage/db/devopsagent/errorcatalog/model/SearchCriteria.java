package org.talleto.storage.db.devopsagent.errorcatalog.model;

/**
 * Free-text search + filters for error-catalog list endpoints.
 */
public record SearchCriteria(String searchText,
                             String severityFilter,
                             String loggerClassEq) {
}
