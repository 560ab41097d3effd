/*
 * Non-operator element rendering as "]}"; TopLevelOrToUnion closes prefixed sub-queries with it.
 */
package org.talleto.storage.db.aql.sql.builder.query.aql;

public class CloseParenthesisAqlElement implements AqlQueryElement{
    @Override
    public boolean isOperator() {
        return false;
    }

    @Override
    public String toNative() {
        return "]}";
    }
}
