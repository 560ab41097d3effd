/*
 * Keeps each `matches` criterion on the nodes name and follows it with an and operator and a
 * matchesIgnoreCase copy whose pattern is lower-cased, so both must hold. Other elements keep
 * their order, and a query without such a criterion is left untouched.
 */
package org.talleto.storage.db.aql.service.optimizer;

import java.util.ArrayList;
import java.util.List;

import org.talleto.aql.model.AqlComparatorEnum;
import org.talleto.aql.model.AqlOperatorEnum;
import org.talleto.aql.model.AqlValue;
import org.talleto.aql.model.AqlVariableTypeEnum;
import org.talleto.aql.result.rows.AqlRowResult;
import org.talleto.storage.db.aql.sql.builder.query.aql.AqlQuery;
import org.talleto.storage.db.aql.sql.builder.query.aql.AqlQueryElement;
import org.talleto.storage.db.aql.sql.builder.query.aql.OperatorQueryElement;
import org.talleto.storage.db.aql.sql.builder.query.aql.SimpleCriterion;
import org.talleto.storage.db.aql.sql.model.SqlTableEnum;

/**
* When running matches name, add a criterion that also matches the lower case name.
*/
public class LowerNodeNameOptimizer extends OptimizationStrategy {

    @Override
    public <T extends AqlRowResult> void optimize(AqlQuery<T> aqlQuery, final String transformation) {
        if (shouldOptimize(aqlQuery)) {
            // A fresh list is filled and then swapped in with setAqlElements, so the list being
            // iterated is never changed while the loop inserts extra elements.
            List<AqlQueryElement> optimizedElements = new ArrayList<>();
            for (AqlQueryElement element : aqlQuery.getAqlElements()) {
                if (element instanceof SimpleCriterion criterion) {
                    if (isNodeNameMatchCriterion(criterion)) {
                        optimizedElements.add(criterion); // Keep the original criterion
                        optimizedElements.add(new OperatorQueryElement(AqlOperatorEnum.and)); // Add the 'and' operator
                        // Example: name matches "Foo" becomes name matches "Foo" and name
                        // matchesIgnoreCase "foo". Each rewrite grows the element list by two.
                        optimizedElements.add(createLowerCaseCriterion(criterion)); // Add the lowercase criterion
                    } else {
                        optimizedElements.add(element);
                    }
                } else {
                    optimizedElements.add(element);
                }
            }
            aqlQuery.setAqlElements(optimizedElements);
        }
    }

    private <T extends AqlRowResult> boolean shouldOptimize(AqlQuery<T> aqlQuery) {
        // Only tests whether a rewrite is needed, so optimize leaves the element list alone when
        // nothing would change.
        return aqlQuery.getAqlElements().stream()
                .filter(SimpleCriterion.class::isInstance)
                .map(SimpleCriterion.class::cast)
                .anyMatch(this::isNodeNameMatchCriterion);
    }

    private boolean isNodeNameMatchCriterion(SimpleCriterion criterion) {
        // All three conditions are required: the comparator signature is matches, the left
        // variable renders natively as "name", and the left table is nodes.
        return AqlComparatorEnum.matches.signature.equals(criterion.getComparatorName()) &&
                "name".equals(criterion.getVariable1().toNative()) &&
                SqlTableEnum.nodes.equals(criterion.getTable1().getTable());
    }

    private SimpleCriterion createLowerCaseCriterion(SimpleCriterion criterion) {
        // Copies the sub-domains, the left variable, both tables and the msp flag. Only the
        // comparator and the right value change; the value becomes a string made from variable2's
        // native text, lower-cased with the default locale.
        return new SimpleCriterion(
                criterion.getSubDomains(),
                criterion.getVariable1(),
                criterion.getTable1(),
                AqlComparatorEnum.matchesIgnoreCase.signature,
                new AqlValue(AqlVariableTypeEnum.string, criterion.getVariable2().toNative().toLowerCase()),
                criterion.getTable2(),
                criterion.isMspOperator()
        );
    }
}
