// Stand-in for the maker's library class org.jfrog.storage.SqlDaoHelper.
package org.jfrog.storage;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;

import com.google.common.collect.Iterables;

/**
 * Row-level SQL over one table through a {@link JdbcHelper}: the given queries (with the helper's {@code ?} and
 * {@code #} markers) and the simple ones it writes itself from column names. Rows are mapped with the row mapper;
 * statements that take many rows or values are cut into batches of the batch size.
 */
public class SqlDaoHelper<T> {

    /** Maps the current row of a result set. */
    @FunctionalInterface
    public interface RowMapper<T> {
        T map(ResultSet resultSet) throws SQLException;
    }

    private final JdbcHelper jdbcHelper;
    private final String table;
    private final RowMapper<T> rowMapper;
    private final int batchSize;

    /**
     * @param dbType the database type; the SQL written here is the same on every type
     */
    public SqlDaoHelper(JdbcHelper jdbcHelper, DbType dbType, String table, RowMapper<T> rowMapper, int batchSize) {
        this.jdbcHelper = jdbcHelper;
        this.table = table;
        this.rowMapper = rowMapper;
        this.batchSize = batchSize;
    }

    /**
     * The caller closes the result set.
     */
    public ResultSet executeSelect(String query, Object... params) throws SQLException {
        return jdbcHelper.executeSelect(query, params);
    }

    /**
     * @return the first column of the first row, 0 when there is no row
     */
    public int executeCount(String query, Object... params) throws SQLException {
        return jdbcHelper.executeSelectCount(query, params);
    }

    public int executeUpdate(String query, Object... params) throws SQLException {
        return jdbcHelper.executeUpdate(query, params);
    }

    public List<T> findAllByQuery(String query, Object... params) throws SQLException {
        List<T> results = new ArrayList<>();
        try (ResultSet rs = jdbcHelper.executeSelect(query, params)) {
            while (rs.next()) {
                results.add(rowMapper.map(rs));
            }
        }
        return results;
    }

    /**
     * @return the first row the query returns, mapped
     */
    public Optional<T> findFirstByQuery(String query, Object... params) throws SQLException {
        try (ResultSet rs = jdbcHelper.executeSelect(query, params)) {
            return rs.next() ? Optional.of(rowMapper.map(rs)) : Optional.empty();
        }
    }

    public List<T> findAllByProperty(String column, Object value) throws SQLException {
        return findAllByQuery("SELECT * FROM " + table + " WHERE " + column + " = ?", value);
    }

    public Optional<T> findFirstByProperty(String column, Object value) throws SQLException {
        return findFirstByQuery("SELECT * FROM " + table + " WHERE " + column + " = ?", value);
    }

    public List<T> getAll() throws SQLException {
        return findAllByQuery("SELECT * FROM " + table);
    }

    public int deleteAll() throws SQLException {
        return jdbcHelper.executeUpdate("DELETE FROM " + table);
    }

    public int deleteByProperty(String column, Object value) throws SQLException {
        return jdbcHelper.executeUpdate("DELETE FROM " + table + " WHERE " + column + " = ?", value);
    }

    /**
     * Deletes the rows where every column of the pairs equals its value.
     */
    public int deleteByProperties(List<? extends Pair<String, ?>> columnsAndValues) throws SQLException {
        List<String> columns = columnsAndValues.stream().map(Pair::getLeft).toList();
        Object[] values = columnsAndValues.stream().map(Pair::getRight).toArray();
        return jdbcHelper.executeUpdate("DELETE FROM " + table + " WHERE " + equalities(columns, " AND "), values);
    }

    /**
     * {@code UPDATE table SET setColumns = setValues WHERE whereColumns = whereValues}, the values in column order.
     */
    public int updateByProperties(List<String> whereColumns, Stream<?> whereValues, List<String> setColumns,
            Stream<?> setValues) throws SQLException {
        List<Object> params = new ArrayList<>(setValues.collect(Collectors.toList()));
        params.addAll(whereValues.collect(Collectors.toList()));
        String query = "UPDATE " + table + " SET " + equalities(setColumns, ", ") + " WHERE "
                + equalities(whereColumns, " AND ");
        return jdbcHelper.executeUpdate(query, params.toArray());
    }

    /**
     * Inserts the items with multi-row INSERTs of at most batch-size rows each.
     *
     * @param tableAndColumns {@code table (column1, ..., columnN)}
     * @param columnCount     the number of columns, and of values each item gives
     * @param values          the values of one item, in column order
     * @return the number of rows inserted
     */
    @SafeVarargs
    public final int paginationCreate(String tableAndColumns, int columnCount,
            Function<? super T, ? extends Stream<?>> values, T... items) throws SQLException {
        String row = "(" + String.join(",", Collections.nCopies(columnCount, "?")) + ")";
        int inserted = 0;
        for (List<T> batch : Iterables.partition(List.of(items), batchSize)) {
            List<Object> params = new ArrayList<>(batch.size() * columnCount);
            for (T item : batch) {
                params.addAll(values.apply(item).collect(Collectors.toList()));
            }
            inserted += jdbcHelper.executeUpdate("INSERT INTO " + tableAndColumns + " VALUES "
                    + String.join(",", Collections.nCopies(batch.size(), row)), params.toArray());
        }
        return inserted;
    }

    /**
     * {@code SELECT selectColumns FROM table WHERE equalColumns = equalValues AND inColumn IN (inValues)}, run once
     * per batch of at most batch-size values of {@code inValues}; an empty {@code inValues} gives an empty list.
     */
    public List<T> findByMultiColumnAndInClauseWithPagination(String selectColumns, String table,
            List<String> equalColumns, List<?> equalValues, String inColumn, Collection<?> inValues)
            throws SQLException {
        StringBuilder query = new StringBuilder("SELECT ").append(selectColumns).append(" FROM ").append(table)
                .append(" WHERE ");
        if (!equalColumns.isEmpty()) {
            query.append(equalities(equalColumns, " AND ")).append(" AND ");
        }
        query.append(inColumn).append(" IN (#)");
        List<T> results = new ArrayList<>();
        for (List<?> batch : Iterables.partition(inValues, batchSize)) {
            List<Object> params = new ArrayList<>(equalValues);
            params.add(batch);
            results.addAll(findAllByQuery(query.toString(), params.toArray()));
        }
        return results;
    }

    private static String equalities(List<String> columns, String separator) {
        return columns.stream().map(column -> column + " = ?").collect(Collectors.joining(separator));
    }
}
