/*
 * Maps an AQL function field to the function that renders an AqlSqlFunction as a SQL aggregate
 * string. A caller first finds the constant with getExtensionFor and then calls
 * toCanonicalSqlForm, which hands the work to the stored mapper. The count mapper asks
 * AqlFunctionTableExtensionEnum for the table and column, then builds the column reference from
 * them.
 */
package org.talleto.storage.db.aql.sql.model;

import java.util.function.Function;

import org.talleto.aql.model.AqlFunctionFieldEnum;
import org.talleto.aql.model.AqlSqlFunction;

public enum AqlFunctionFieldExtensionEnum {
    COUNT(AqlFunctionFieldEnum.COUNT, AqlFunctionFieldExtensionEnum::countMapper);

    private final AqlFunctionFieldEnum aqlFunctionFieldEnum;
    private final Function<AqlSqlFunction, String> canonicalFormMapper;

    AqlFunctionFieldExtensionEnum(AqlFunctionFieldEnum aqlFunctionFieldEnum,
                                  Function<AqlSqlFunction, String> canonicalFormMapper) {
        this.aqlFunctionFieldEnum = aqlFunctionFieldEnum;
        this.canonicalFormMapper = canonicalFormMapper;
    }

    /**
     * Scans values() comparing by identity and returns null when no constant matches, so callers
     * must check the result before calling toCanonicalSqlForm.
     */
    public static AqlFunctionFieldExtensionEnum getExtensionFor(AqlFunctionFieldEnum field) {
        for (AqlFunctionFieldExtensionEnum fieldExtensionEnum : values()) {
            if (fieldExtensionEnum.aqlFunctionFieldEnum == field) {
                return fieldExtensionEnum;
            }
        }
        return null;
    }

    public String toCanonicalSqlForm(AqlSqlFunction aqlSqlFunction) {
        return canonicalFormMapper.apply(aqlSqlFunction);
    }

    /**
     * The table lookup returns null for an unmapped function table, and the next statement then
     * throws NullPointerException. For ARTIFACT_NODE_ID this gives count(<nodes alias>.<node_id
     * string form>), with distinct added inside the parentheses when distinct() is true.
     */
    private static String countMapper(AqlSqlFunction aqlSqlFunction) {
        AqlFunctionTableExtensionEnum functionTableExtensionEnum =
                AqlFunctionTableExtensionEnum.getExtensionFor(aqlSqlFunction.functionTableEnum());

        String columnTableString = functionTableExtensionEnum.getTable().alias +
                "." + functionTableExtensionEnum.getTableField();

        if (aqlSqlFunction.distinct()) {
            return String.format("count(distinct %s)", columnTableString);
        }
        return String.format("count(%s)", columnTableString);
    }
}
