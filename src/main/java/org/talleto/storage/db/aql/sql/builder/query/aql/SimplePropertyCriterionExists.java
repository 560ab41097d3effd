/*
 * Renders a simple property criterion as an EXISTS or NOT EXISTS correlated sub-select on the
 * properties table. The left variable becomes a column of the sub-select rather than a bound
 * value. Equality binds the resolved right value, or emits a null check when that value is null.
 * Matching binds a like pattern, lower-cased for matchesIgnoreCase. Both sub-select builders join
 * the properties row to the outer row through the alias from getSubSelectAlias.
 */
package org.talleto.storage.db.aql.sql.builder.query.aql;

import jakarta.annotation.Nonnull;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.talleto.aql.AqlException;
import org.talleto.aql.model.AqlComparatorEnum;
import org.talleto.aql.model.AqlDomainEnum;
import org.talleto.aql.model.AqlField;
import org.talleto.aql.model.AqlVariable;
import org.talleto.storage.db.aql.sql.builder.query.sql.AqlToSqlQueryBuilderException;
import org.talleto.storage.db.aql.sql.builder.query.sql.SqlTable;
import org.talleto.storage.db.aql.sql.builder.query.sql.type.AqlTableGraph;

public class SimplePropertyCriterionExists extends SimplePropertyCriterion {


    public SimplePropertyCriterionExists(List<AqlDomainEnum> subDomains, AqlVariable variable1, SqlTable table1, String comparatorName, AqlVariable variable2, SqlTable table2, boolean mspOperator) {
        super(subDomains, variable1, table1, comparatorName, variable2, table2, mspOperator);
    }

    @Override
    public String toSql(List<Object> params) throws AqlException {

        AqlVariable variable1 = getVariable1();
        AqlVariable variable2 = getVariable2();
        AqlComparatorEnum comparatorEnum = AqlComparatorEnum.value(getComparatorName());

        return createSqlPropertyCriteria(comparatorEnum, variable1, variable2, params);
    }

    public String createSqlPropertyCriteria(AqlComparatorEnum comparatorEnum, AqlVariable variable1,
                                            AqlVariable variable2, List<Object> params) {
        // Five comparators are handled, and any other reaches the IllegalStateException.
        // notMatches has no case-insensitive form.
        switch (comparatorEnum) {
            case equals:
                return createWhereEqualsCriteria(variable1, variable2, params, "exists ").toString();
            case notEquals:
                return createWhereEqualsCriteria(variable1, variable2, params, "not exists ").toString();
            case matches:
                return generatePropertyMatchQuery(variable1, variable2, params, false);
            case matchesIgnoreCase:
                return generatePropertyMatchQuery(variable1, variable2, params, true);
            case notMatches:
                return generatePropertyNotMatchQuery(variable1, variable2, params);
        }

        throw new IllegalStateException("Should not reach to the point of code");
    }

    String generatePropertyNotMatchQuery(AqlVariable variable1, AqlVariable variable2, List<Object> params) {
        String param = resolveParamForSqlLikeQuery(variable2);
        params.add(param);
        // The right side must be a plain value; a field there raises
        // AqlToSqlQueryBuilderException, and the same holds for matches.
        if (variable2 instanceof AqlField) {
            throw new AqlToSqlQueryBuilderException(
                    "Illegal syntax the 'not match' operator is allowed only with 'value' in right side of the criteria.");
        }
        // Never lower-cased: the pattern is bound as resolved and the column is compared without
        // LOWER().
        return createWhereMatchCriteria(variable1, param, "not exists ", false).toString();
    }

    String generatePropertyMatchQuery(AqlVariable variable1, AqlVariable variable2, List<Object> params, boolean isCaseInsensitive) {
        String param = resolveParamForSqlLikeQuery(variable2);
        // Example: a pattern Foo is bound as foo when isCaseInsensitive is true.
        params.add(isCaseInsensitive ? StringUtils.lowerCase(param) : param);
        if (variable2 instanceof AqlField) {
            throw new AqlToSqlQueryBuilderException(
                    "Illegal syntax the 'match' operator is allowed only with 'value' in right side of the criteria.");
        }
        return createWhereMatchCriteria(variable1, param, "exists ", isCaseInsensitive).toString();
    }

    private StringBuilder createWhereMatchCriteria(AqlVariable variable, String param, String condition, boolean caseInsensitive) {
        String tableName = getTable1().getTableName();
        String fieldName = AqlTableGraph.getFromFieldToProperties(getTable1().getTable()).name();
        String subSelectAlias = getSubSelectAlias();
        String shortAlias = getTable1().getTable().alias + "sub.";

        // Shape: " ( exists ( select 1 from <table> asub where asub.<field> = <outer alias><field>
        // and <column> like ?<escape> ))". Unlike the complex form, there is no prop_key marker.
        StringBuilder where = new StringBuilder(" ( ");
        where.append(condition).append("( ").append("select 1").append(" from ").append(tableName).append(" ")

                .append(getTable1().getTable().alias).append("sub").append(" where ")
                .append(fieldToSql(shortAlias, fieldName))
                .append(" = ").append(subSelectAlias).append(fieldName).append(" and ");
        // The column is lowered here; the pattern was bound lower-cased.
        if (caseInsensitive) {
            where.append("LOWER(").append(fieldToSql(shortAlias, variable)).append(")");
        } else {
            where.append(fieldToSql(shortAlias, variable));
        }
        where.append(" like ").append("?").append(generateEscapingCriteria(param)).append(" ))");
        return where;
    }

    private StringBuilder createWhereEqualsCriteria(AqlVariable variable1, AqlVariable variable2, List<Object> params, String condition) {
        String tableName = getTable1().getTableName();
        String fieldName = AqlTableGraph.getFromFieldToProperties(getTable1().getTable()).name();
        String subSelectAlias = getSubSelectAlias();
        String shortAlias = getTable1().getTable().alias + "sub.";
        // Resolved before any SQL is appended, so the null branch below can be chosen.
        Object param = resolveParam(variable2);
        StringBuilder where = new StringBuilder(" ( ");
        where.append(condition).append("( ").append("select 1").append(" from ").append(tableName).append(" ")

                .append(getTable1().getTable().alias).append("sub").append(" where ")
                .append(fieldToSql(shortAlias, fieldName))
                .append(" = ").append(subSelectAlias).append(fieldName).append(" and ");
        // A null value binds nothing and renders isNullSql instead, so the ? count still matches
        // params. In that case variable1 must be an AqlField, or the cast fails.
        if(param != null) {
            params.add(param);
            where.append(fieldToSql(shortAlias, variable1)).append(" = ").append("?")
                    .append(" ))");
        } else {
            where.append(isNullSql((AqlField)variable1))
                    .append(" ))");
        }

        return where;
    }

    @Nonnull
    private String getSubSelectAlias() {
        // Computed on every call but used only when there is one sub-domain. With more, the
        // second-to-last sub-domain's link table gives the alias, and an empty list fails in get.
        String propsTableForSelect = AqlTableGraph.getLinkTable(getTable1().getTable(), getSubDomains().get(getSubDomains().size() - 1)).getAlias();
        String subSelectAlias = getSubDomains().size() == 1 ?
                propsTableForSelect :
                AqlTableGraph.getLinkTable(getTable1().getTable(), getSubDomains().get(getSubDomains().size() - 2)).getAlias();
        return subSelectAlias;
    }
}
