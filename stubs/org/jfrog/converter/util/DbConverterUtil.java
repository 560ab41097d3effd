// Stand-in for the maker's library class org.jfrog.converter.util.DbConverterUtil.
package org.jfrog.converter.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jfrog.converter.DbConverterExecutionException;
import org.jfrog.converter.DbConverterResult;
import org.jfrog.converter.DbDetails;
import org.jfrog.converter.DbSchemaVersionLogDao;
import org.jfrog.converter.DbVersion;
import org.jfrog.converter.model.ChangeLogContext;
import org.jfrog.converter.model.ConverterApplyStatus;
import org.jfrog.converter.model.SchemaVersionLog;

import lombok.extern.slf4j.Slf4j;

/**
 * Runs converters and records each run in the converter log. A version whose latest log row is COMPLETED or SKIPPED
 * is not run again; SUSPENDED and FAILED ones are.
 */
@Slf4j
public final class DbConverterUtil {

    private DbConverterUtil() {
    }

    public static List<DbVersion> calculateAndExecute(DbDetails dbDetails, DbVersion[] alreadyApplied,
            DbVersion[] versions, String productVersion, String serverId)
            throws DbConverterExecutionException, SQLException {
        List<DbVersion> toRun = calculateDbVersionsForExecution(dbDetails, serverId, alreadyApplied, versions);
        executeConverters(dbDetails, toRun, productVersion, serverId);
        return toRun;
    }

    /**
     * The versions, in the given order, less the already applied ones and those recorded with a final status.
     */
    public static List<DbVersion> calculateDbVersionsForExecution(DbDetails dbDetails, String serverId,
            DbVersion[] alreadyApplied, DbVersion[] versions) throws DbConverterExecutionException, SQLException {
        Set<String> applied = Arrays.stream(alreadyApplied).map(DbVersion::version).collect(Collectors.toSet());
        List<DbVersion> candidates = Arrays.stream(versions)
                .filter(version -> !applied.contains(version.version()))
                .toList();
        Set<String> toRun = Set.copyOf(new DbSchemaVersionLogDao(dbDetails.getJdbcHelper(), dbDetails.getDbType())
                .getVersionsToRun(candidates.stream().map(DbVersion::version).toList()));
        return candidates.stream().filter(version -> toRun.contains(version.version())).toList();
    }

    /**
     * Runs each converter on a connection of its own (auto-commit, closed afterwards) and records its status. A
     * FAILED converter stops the run with its cause.
     */
    public static void executeConverters(DbDetails dbDetails, List<DbVersion> versions, String productVersion,
            String serverId) throws DbConverterExecutionException, SQLException {
        DbSchemaVersionLogDao logDao = new DbSchemaVersionLogDao(dbDetails.getJdbcHelper(), dbDetails.getDbType());
        for (DbVersion version : versions) {
            DbConverterResult result;
            try (Connection connection = dbDetails.getJdbcHelper().getDataSource().getConnection()) {
                connection.setAutoCommit(true);
                result = version.converter().convert(new ChangeLogContext(connection, dbDetails.getDbType(), version));
            } catch (RuntimeException e) {
                result = new DbConverterResult();
                result.setStatus(ConverterApplyStatus.FAILED);
                result.setException(e);
            }
            Exception error = result.getException();
            logDao.insert(new SchemaVersionLog(version.version(), result.getStatus(), productVersion, serverId),
                    error == null ? null : error.getMessage());
            if (result.getStatus() == ConverterApplyStatus.FAILED) {
                log.error("Converter {} failed: {}", version.version(), error == null ? "" : error.getMessage());
                throw new DbConverterExecutionException("Converter " + version.version() + " failed", error);
            }
        }
    }
}
