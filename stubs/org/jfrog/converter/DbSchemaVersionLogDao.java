// Stand-in for the maker's library class org.jfrog.converter.DbSchemaVersionLogDao.
package org.jfrog.converter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jfrog.converter.model.ConverterApplyStatus;
import org.jfrog.converter.model.SchemaVersionLog;
import org.jfrog.storage.DbType;
import org.jfrog.storage.JdbcHelper;

/**
 * The converter log, table {@code db_converter_log}: one row per converter run, in run order.
 */
public class DbSchemaVersionLogDao {

    private static final String COLUMNS = "version, status, product_version, server_id";

    private final JdbcHelper jdbcHelper;

    public DbSchemaVersionLogDao(JdbcHelper jdbcHelper, DbType dbType) {
        this.jdbcHelper = jdbcHelper;
    }

    public void insert(SchemaVersionLog row, String error) throws SQLException {
        jdbcHelper.executeUpdate("INSERT INTO db_converter_log (" + COLUMNS + ", created, error) "
                        + "VALUES (?, ?, ?, ?, ?, ?)", row.getVersion(), row.getStatus().name(),
                row.getProductVersion(), row.getServerId(), System.currentTimeMillis(), error);
    }

    /**
     * Every row recorded with the status, in run order.
     */
    public List<SchemaVersionLog> getConvertersWithStatus(ConverterApplyStatus status) throws SQLException {
        return select("SELECT " + COLUMNS + " FROM db_converter_log WHERE status = ? ORDER BY id", status.name());
    }

    /**
     * Those of the versions whose latest row is not final: never run, SUSPENDED or FAILED
     * (COMPLETED and SKIPPED are final).
     */
    public List<String> getVersionsToRun(List<String> versions) throws SQLException {
        List<String> toRun = new ArrayList<>();
        if (versions.isEmpty()) {
            return toRun;
        }
        try (ResultSet rs = jdbcHelper.executeSelect("SELECT name FROM unnest(ARRAY[#]::varchar[]) AS name "
                + "WHERE coalesce((SELECT status FROM db_converter_log WHERE version = name ORDER BY id DESC LIMIT 1), "
                + "'') NOT IN ('COMPLETED', 'SKIPPED')", versions)) {
            while (rs.next()) {
                toRun.add(rs.getString(1));
            }
        }
        return toRun;
    }

    private List<SchemaVersionLog> select(String sql, Object... params) throws SQLException {
        List<SchemaVersionLog> rows = new ArrayList<>();
        try (ResultSet rs = jdbcHelper.executeSelect(sql, params)) {
            while (rs.next()) {
                rows.add(new SchemaVersionLog(rs.getString(1), ConverterApplyStatus.valueOf(rs.getString(2)),
                        rs.getString(3), rs.getString(4)));
            }
        }
        return rows;
    }
}
