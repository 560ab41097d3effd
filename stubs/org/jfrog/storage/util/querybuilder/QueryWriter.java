// Stand-in for the maker's library class org.jfrog.storage.util.querybuilder.QueryWriter.
package org.jfrog.storage.util.querybuilder;

import java.util.ArrayList;
import java.util.List;

import org.jfrog.storage.DbType;

/**
 * Writes one SELECT statement. Each method sets its clause on this writer and returns it, so the result of a chain
 * may be dropped and {@link #build()} called later. {@link #build()} emits the clauses in SQL order, whatever order
 * they were set in; a null or blank clause is left out. Limit and offset are written as literal numbers:
 * {@code LIMIT n OFFSET m} on PostgreSQL, MySQL and MariaDB, {@code OFFSET m ROWS FETCH NEXT n ROWS ONLY} on the
 * others.
 */
public class QueryWriter {

    private final DbType dbType;
    private final List<String> columns = new ArrayList<>();
    private final List<String> joins = new ArrayList<>();
    private boolean distinct;
    private String from;
    private String where;
    private String groupBy;
    private String orderBy;
    private Long limit;
    private Long offset;

    public QueryWriter(DbType dbType) {
        this.dbType = dbType;
    }

    /**
     * Sets the select list (one or more comma-separated columns or expressions).
     */
    public QueryWriter select(String columns) {
        this.columns.clear();
        this.columns.add(columns);
        return this;
    }

    public QueryWriter distinct() {
        this.distinct = true;
        return this;
    }

    /**
     * Selects the column with the literal appended to it, in place of the column when it is already selected.
     */
    public QueryWriter concat(String literal, String column) {
        String quoted = "'" + literal.replace("'", "''") + "'";
        String expression = switch (dbType) {
            case MYSQL, MARIADB, MSSQL -> "CONCAT(" + column + ", " + quoted + ")";
            default -> column + " || " + quoted;
        };
        int index = columns.indexOf(column);
        if (index >= 0) {
            columns.set(index, expression);
        } else {
            columns.add(expression);
        }
        return this;
    }

    /**
     * Sets the FROM clause: a table (with an optional alias) or a parenthesised subquery, taken as given.
     */
    public QueryWriter from(String from) {
        this.from = from;
        return this;
    }

    public QueryWriter innerJoin(String table, String onCondition) {
        joins.add("INNER JOIN " + table.trim() + " ON " + onCondition.trim());
        return this;
    }

    public QueryWriter where(String condition) {
        this.where = condition;
        return this;
    }

    public QueryWriter groupBy(String columns) {
        this.groupBy = columns;
        return this;
    }

    public QueryWriter orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public QueryWriter limit(long limit) {
        this.limit = limit;
        return this;
    }

    public QueryWriter offset(long offset) {
        this.offset = offset;
        return this;
    }

    public String build() {
        StringBuilder sql = new StringBuilder("SELECT ");
        if (distinct) {
            sql.append("DISTINCT ");
        }
        sql.append(columns.isEmpty() ? "*" : String.join(", ", columns.stream().map(String::trim).toList()));
        append(sql, "FROM", from);
        joins.forEach(join -> sql.append(' ').append(join));
        append(sql, "WHERE", where);
        append(sql, "GROUP BY", groupBy);
        append(sql, "ORDER BY", orderBy);
        switch (dbType) {
            case POSTGRESQL, MYSQL, MARIADB -> {
                if (limit != null) {
                    sql.append(" LIMIT ").append(limit);
                }
                if (offset != null) {
                    sql.append(" OFFSET ").append(offset);
                }
            }
            default -> {
                if (offset != null || limit != null) {
                    sql.append(" OFFSET ").append(offset == null ? 0 : offset).append(" ROWS");
                }
                if (limit != null) {
                    sql.append(" FETCH NEXT ").append(limit).append(" ROWS ONLY");
                }
            }
        }
        return sql.toString();
    }

    private static void append(StringBuilder sql, String keyword, String clause) {
        if (clause != null && !clause.isBlank()) {
            sql.append(' ').append(keyword).append(' ').append(clause.trim());
        }
    }
}
