/*
 * Renders a complex property criterion as an EXISTS or NOT EXISTS correlated sub-select on the
 * properties table. toSql maps the comparator, and createWhere builds the shared head that joins
 * the sub-select to the outer row and binds the property key. The equals or like helpers then
 * finish it with the bound value. Both variables become bound parameters, appended to params in
 * the same order as their ? markers, key first.
 */
package org.talleto.storage.db.aql.sql.builder.query.aql;

import jakarta.annotation.Nonnull;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.talleto.aql.AqlException;
import org.talleto.aql.model.AqlComparatorEnum;
import org.talleto.aql.model.AqlDomainEnum;
import org.talleto.aql.model.AqlVariable;
import org.talleto.storage.db.aql.sql.builder.query.sql.SqlTable;
import org.talleto.storage.db.aql.sql.builder.query.sql.type.AqlTableGraph;

public class ComplexPropertyCriterionExists extends ComplexPropertyCriterion {


    public ComplexPropertyCriterionExists(List<AqlDomainEnum> subDomains, AqlVariable variable1, SqlTable table1, String comparatorName, AqlVariable variable2, SqlTable table2, boolean mspOperator) {
        super(subDomains, variable1, table1, comparatorName, variable2, table2, mspOperator);
    }

    @Override
    public String toSql(List<Object> params) throws AqlException {

        AqlVariable value1 = getVariable1();
        AqlVariable value2 = getVariable2();

        SqlTable table1 = getTable1();
        AqlComparatorEnum comparatorEnum = AqlComparatorEnum.value(getComparatorName());

        return createSqlComplexPropertyCriteria(comparatorEnum, value1, table1, value2, params);
    }

    private String createSqlComplexPropertyCriteria(AqlComparatorEnum comparatorEnum, AqlVariable value1,
                                                    SqlTable table1, AqlVariable value2, List<Object> params) {
        // Only these five comparators are handled; any other falls through to the
        // IllegalStateException. notEquals and notMatches mean that no property with that key has
        // a matching value, not that one with another value exists.
        switch (comparatorEnum) {
            case equals:
                return createWhereForEqualsCriteria(value1, table1, value2, params, "exists ");
            case notEquals:
                return createWhereForEqualsCriteria(value1, table1, value2, params, "not exists ");
            case matches:
                return createWhereForLikeCriteria(value1, table1, value2, params, "exists ", false);
            case matchesIgnoreCase:
                return createWhereForLikeCriteria(value1, table1, value2, params, "exists ", true);
            case notMatches:
                return createWhereForLikeCriteria(value1, table1, value2, params, "not exists ", false);
        }
        throw new IllegalStateException("Should not reach to the point of code");
    }

    @Nonnull
    private String createWhereForEqualsCriteria(AqlVariable value1, SqlTable table1, AqlVariable value2, List<Object> params, String condition) {
        StringBuilder where = createWhere(table1, condition, false);
        Object param1 = resolveParam(value1);
        Object param2 = resolveParam(value2);
        // The key is added before the value because createWhere emits the prop_key marker ahead of
        // the value marker.
        params.add(param1);
        params.add(param2);
        where.append(" = ").append("?")
                .append(" ))");
        return where.toString();
    }

    @Nonnull
    private String createWhereForLikeCriteria(AqlVariable value1, SqlTable table1, AqlVariable value2, List<Object> params, String condition, boolean caseInsensitive) {
        // With caseInsensitive the prop_value column is wrapped in LOWER and param2 is bound
        // lower-cased.
        StringBuilder where = createWhere(table1, condition, caseInsensitive);
        Object param1 = resolveParam(value1);
        String param2 = resolveParamForSqlLikeQuery(value2);
        params.add(param1);
        params.add(caseInsensitive ? StringUtils.lowerCase(param2) : param2);
        where.append(" like ").append("?").append(generateEscapingCriteria(param2)).append(" ))");
        return where.toString();
    }

    private StringBuilder createWhere(SqlTable table, String condition, boolean caseInsensitive) {
        String tableName = table.getTableName();
        String fieldName = AqlTableGraph.getFromFieldToProperties(table.getTable()).name();
        String subSelectAlias = getSubSelectAlias();
        // The sub-select alias is the table alias plus "sub"; for example, an alias a gives
        // "asub.". This keeps its columns apart from the outer query's columns.
        String shortAlias = getTable1().getTable().alias + "sub.";
        // Yields " ( exists ( select 1 from <table> asub where asub.<field> = <outer alias><field>
        // and asub.prop_key = ? and asub.prop_value", with that column in LOWER() when
        // caseInsensitive is set. The string is left open for the comparison.
        final StringBuilder where = new StringBuilder(" ( ");
        where.append(condition).append("( ").append("select 1").append(" from ").append(tableName).append(" ")
                .append(getTable1().getTable().alias).append("sub").append(" where ")
                .append(fieldToSql(shortAlias, fieldName))
                .append(" = ").append(subSelectAlias).append(fieldName).append(" and ")
                .append(fieldToSql(shortAlias, "prop_key")).append(" = ").append("?").append(" and ");
        if(caseInsensitive){
            where.append("LOWER(").append(fieldToSql(shortAlias, "prop_value"))
                    .append(")");
        } else {
            where.append(fieldToSql(shortAlias, "prop_value"));
        }
        return where;
    }

    @Nonnull
    private String getSubSelectAlias() {
        // With one sub-domain, its link table gives the outer alias; with more, the second-to-last
        // one does, for example index 1 of three. An empty sub-domain list fails in get.
        String subSelectAlias = getSubDomains().size() == 1 ?
                AqlTableGraph.getLinkTable(getTable1().getTable(), getSubDomains().get(getSubDomains().size() - 1)).getAlias() :
                AqlTableGraph.getLinkTable(getTable1().getTable(), getSubDomains().get(getSubDomains().size() - 2)).getAlias();
        return subSelectAlias;
    }
}
