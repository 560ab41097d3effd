/*
 * Non-operator query element whose toNative returns an empty string.
 */
package org.talleto.storage.db.aql.sql.builder.query.aql;

public class ResultFilterAqlElement implements AqlQueryElement{
    @Override
    public boolean isOperator() {
        return false;
    }

    @Override
    public String toNative() {
        return "";
    }
}
