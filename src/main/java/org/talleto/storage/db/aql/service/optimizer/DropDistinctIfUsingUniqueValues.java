/*
 * Clears the DISTINCT flag of an AQL query when its rows are already unique. The query must be on
 * the items domain, and every criterion must compare the nodes table with itself. The result
 * fields must also include id, or all of repo, name and path. optimize changes the query in place
 * and ignores the transformation string.
 */
package org.talleto.storage.db.aql.service.optimizer;

import java.util.HashSet;
import java.util.List;

import org.talleto.aql.model.AqlDomainEnum;
import org.talleto.aql.result.rows.AqlRowResult;
import org.talleto.storage.db.aql.sql.builder.query.aql.AqlQuery;
import org.talleto.storage.db.aql.sql.builder.query.aql.Criterion;
import org.talleto.storage.db.aql.sql.model.SqlTableEnum;

public class DropDistinctIfUsingUniqueValues extends OptimizationStrategy {

    /**
     * All three must be returned together; any two of them alone do not count as unique.
     */
    private static final List<String> NODES_UNIQUE_FIELDS = List.of("repo", "name", "path");

    private static final String NODE_ID = "id";

    // Check if all criteria are related to 'nodes' table.
    private static <T extends AqlRowResult> boolean isSingleDomainQuery(final AqlQuery<T> aqlQuery, final SqlTableEnum table) {
        // Elements that are not Criterion, such as operators, are ignored. A query with no
        // criteria passes, because noneMatch on an empty stream is true.
        return aqlQuery.getAqlElements().stream()
                .filter(Criterion.class::isInstance)
                .map(Criterion.class::cast)
                .noneMatch(criterion -> !table.equals(criterion.getTable1().getTable()) || !table.equals(criterion.getTable2().getTable()));
    }

    private <T extends AqlRowResult> boolean isItemsDomain(final AqlQuery<T> aqlQuery){
        return AqlDomainEnum.items.equals(aqlQuery.getDomain());
    }

    private <T extends AqlRowResult> boolean isIncludeUniqueValues(final AqlQuery<T> aqlQuery) {
        final List<String> includeElements = aqlQuery.getResultFields().stream()
                .map(domainSensitiveField -> domainSensitiveField.getField().getSignature()).toList();
        return includeElements.contains(NODE_ID) || new HashSet<>(includeElements).containsAll(NODES_UNIQUE_FIELDS);
    }

    private <T extends AqlRowResult> boolean shouldOptimize(final AqlQuery<T> aqlQuery) {
        return isItemsDomain(aqlQuery) && isSingleDomainQuery(aqlQuery, SqlTableEnum.nodes) && isIncludeUniqueValues(aqlQuery);
    }

    @Override
    public <T extends AqlRowResult> void optimize(final AqlQuery<T> aqlQuery, final String transformation) {
        if (shouldOptimize(aqlQuery)) {
            aqlQuery.setDistinct(false);
        }
    }
}
