/*
 * Non-operator query element whose native AQL form is a single "[".
 */
package org.talleto.storage.db.aql.sql.builder.query.aql;

public class OpenParenthesisAqlElement implements AqlQueryElement{
    @Override
    public boolean isOperator() {
        return false;
    }

    @Override
    public String toNative() {
        return "[";
    }
}
