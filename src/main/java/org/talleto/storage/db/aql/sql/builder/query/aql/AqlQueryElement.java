package org.talleto.storage.db.aql.sql.builder.query.aql;

/**
 * One entry in a query's element list. Operators such as 'and' return true from isOperator.
 */
public interface AqlQueryElement {

    boolean isOperator();

    /**
     * @return The native aql representation of the element;
     */
    String toNative();

}
