/*
 * Resolves an AQL function table to the SQL table and column that its aggregate applies to.
 * Callers look up a constant with getExtensionFor, then read getTable for the alias and
 * getTableField for the column, as the count mapper does when it builds alias.field.
 */
package org.talleto.storage.db.aql.sql.model;

import org.talleto.aql.model.AqlFunctionTableEnum;
import org.talleto.aql.model.AqlTableFieldsEnum;

/**
 * Table extensions for implementation of function aggregations in Aql Sql extensions.
 *
 *  Supported Aql functions:
 *  {@code function := functiontable .function_field}
 *  {@code functiontable := artifact}
 *  {@code function_field := node_id}
 */
public enum AqlFunctionTableExtensionEnum {
    NODES_NODE_ID(AqlFunctionTableEnum.ARTIFACT_NODE_ID, SqlTableEnum.nodes, AqlTableFieldsEnum.node_id);

    private final AqlFunctionTableEnum functionTableEnum;
    private final SqlTableEnum table;
    private final AqlTableFieldsEnum tableField;

    AqlFunctionTableExtensionEnum(AqlFunctionTableEnum functionTableEnum,
                                  SqlTableEnum table, AqlTableFieldsEnum tableField) {
        this.functionTableEnum = functionTableEnum;
        this.table = table;
        this.tableField = tableField;
    }

    /**
     * Matches by identity over values() and returns null when nothing matches, which here is every
     * function table except ARTIFACT_NODE_ID.
     */
    public static AqlFunctionTableExtensionEnum getExtensionFor(AqlFunctionTableEnum functionTable) {
        for (AqlFunctionTableExtensionEnum functionTableExtensions : values()) {
            if (functionTableExtensions.functionTableEnum == functionTable) {
                return functionTableExtensions;
            }
        }
        return null;
    }

    public SqlTableEnum getTable() {
        return table;
    }

    public AqlTableFieldsEnum getTableField() {
        return tableField;
    }
}
