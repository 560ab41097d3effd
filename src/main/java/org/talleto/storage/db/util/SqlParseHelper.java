package org.talleto.storage.db.util;

import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the statement type and the table names of an SQL statement, for query metrics.
 */
public final class SqlParseHelper {

    private static final Pattern COMMENTS = Pattern.compile("--[^\\n]*|/\\*.*?\\*/", Pattern.DOTALL);
    private static final Pattern TABLE_AFTER_KEYWORD = Pattern.compile(
            "\\b(?:FROM|JOIN|INTO|UPDATE|TABLE)\\s+([A-Za-z_][\\w.$]*)", Pattern.CASE_INSENSITIVE);
    private static final Set<String> NOT_TABLES = Set.of("select", "only", "lateral", "unnest", "if", "exists");

    private SqlParseHelper() {
    }

    public static String removeSqlCommentsAndNormalizeSpaces(String sql) {
        return COMMENTS.matcher(sql).replaceAll(" ").replaceAll("\\s+", " ").trim();
    }

    /**
     * @return the first word of the statement in upper case (SELECT, INSERT, UPDATE, DELETE...), empty when none
     */
    public static String getSqlStatementType(String normalizedSql) {
        String first = normalizedSql.split("[\\s(]", 2)[0];
        return first.toUpperCase(Locale.ROOT);
    }

    /**
     * @return the lower-case names of the tables that the statement reads or writes
     */
    public static Set<String> extractTableNames(String normalizedSql, String type) {
        Set<String> tables = new TreeSet<>();
        Matcher matcher = TABLE_AFTER_KEYWORD.matcher(normalizedSql);
        while (matcher.find()) {
            String table = matcher.group(1).toLowerCase(Locale.ROOT);
            if (!NOT_TABLES.contains(table)) {
                tables.add(table);
            }
        }
        return tables;
    }
}
