/*
 * Supplies per-database UPDATE templates that set repo to the part of path before its first slash,
 * for at most one batch of rows whose repo is still null. The %s placeholder is the batch size,
 * filled by String.format in the caller. Because each statement only touches null rows, running it
 * repeatedly advances through the table until it updates zero rows. Example: path
 * libs-release/org/a.jar gives repo libs-release.
 */
package org.talleto.storage.db.event.dao.eventTableRepoKeyMigration.query;

import org.jfrog.storage.DbType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateRepoColumnHandler {
    private static final Logger log = LoggerFactory.getLogger(UpdateRepoColumnHandler.class);

    private DbType dbType;
    // Constants for different database types
    private static final String UPDATE_REPO_DERBY =  "UPDATE node_events SET repo = substr(path, 1, LOCATE(\'/\', path) - 1) " +
            "where event_id in (select EVENT_ID from node_events where repo is null fetch first %s rows only)";
    /**
     * substr starting at 0 returns one character fewer than the length, so for libs-release/x
     * POSITION is 13 and the result is characters 1 to 12, libs-release, matching the other
     * dialects.
     */
    private static final String UPDATE_REPO_POSTGRES =  "UPDATE node_events SET repo = substr(path, 0, POSITION('/' IN path)) where " +
            "event_id in (select event_id from node_events where repo is null LIMIT %s)";
    /**
     * MariaDB and MySQL accept LIMIT directly on a single-table UPDATE, so no subquery is needed.
     */
    private static final String UPDATE_REPO_MARIA =  "UPDATE node_events SET repo = SUBSTRING(path, 1, INSTR(path, '/') - 1) where " +
            "repo is null limit %s";
    private static final String UPDATE_REPO_MSSQL =  "UPDATE node_events SET repo = SUBSTRING(path, 1, CHARINDEX('/', path) - 1) where " +
            "event_id in (select top %s event_id from node_events where repo is null)";
    /**
     * Oracle caps the batch through ROWNUM in the WHERE clause.
     */
    private static final String UPDATE_REPO_ORACLE =  "UPDATE node_events SET repo = SUBSTR(path, 1, INSTR(path, '/') - 1) where repo is null and ROWNUM <=%s";

    public UpdateRepoColumnHandler(DbType dbType) {
        this.dbType = dbType;
    }

    public String getQueryByDBType() {
        String sqlQuery;
        switch (dbType) {
            case DERBY:
                sqlQuery = UPDATE_REPO_DERBY;
                break;
            case POSTGRESQL:
                sqlQuery = UPDATE_REPO_POSTGRES;
                break;
            case ORACLE:
                sqlQuery = UPDATE_REPO_ORACLE;
                break;
            case MARIADB:
            case MYSQL:
                sqlQuery = UPDATE_REPO_MARIA;
                break;
            case MSSQL:
                sqlQuery = UPDATE_REPO_MSSQL;
                break;
            default:
                log.info("Data base is not supported: ", this, dbType);
                throw new IllegalArgumentException();
        }
        return sqlQuery;
    }
}
