/*
 * Supplies per-database SQL that builds the composite (repo, event_id) index
 * node_events_repo_event_id, plus, for Oracle only, a probe query and keyword for building it
 * online. The caller runs the probe first; if its cnt column is above zero it appends a space and
 * ONLINE to the Oracle CREATE INDEX. For every other type both Oracle-specific methods return
 * empty strings, so the index statement runs unchanged. Unsupported types make the index lookup
 * throw IllegalArgumentException.
 */
package org.talleto.storage.db.event.dao.eventTableRepoKeyMigration.query;

import org.jfrog.storage.DbType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddIndexOnRepoAndEventHandler {
    private static final Logger log = LoggerFactory.getLogger(AddIndexOnRepoAndEventHandler.class);

    private final DbType dbType;
    // Constants for different database types
    private static final String ADD_INDEX_DERBY =  "CREATE INDEX node_events_repo_event_id on node_events (repo,event_id)";
    /**
     * CONCURRENTLY builds the index without blocking writes, and IF NOT EXISTS makes a repeated
     * run a no-op; PostgreSQL refuses CONCURRENTLY inside a transaction block.
     */
    private static final String ADD_INDEX_POSTGRES =  "CREATE INDEX CONCURRENTLY IF NOT EXISTS node_events_repo_event_id ON node_events (repo, event_id)";
    private static final String ADD_INDEX_MARIA = "ALTER TABLE node_events ADD INDEX node_events_repo_event_id (repo,event_id), ALGORITHM=INPLACE, LOCK=NONE";
    /**
     * MSSQL decides online mode on the server itself: WITH (ONLINE = ON) only when the edition
     * string contains Enterprise, otherwise a plain CREATE INDEX.
     */
    private static final String ADD_INDEX_MSSQL = "IF CONVERT(VARCHAR, (SELECT SERVERPROPERTY ('edition'))) like '%Enterprise%'\n" +
            "    CREATE INDEX node_events_repo_event_id ON node_events(repo, event_id) WITH (ONLINE = ON)\n" +
            "ELSE\n" +
            "    CREATE INDEX node_events_repo_event_id ON node_events(repo, event_id);\n";
    private static final String ADD_INDEX_ORACLE =  "CREATE INDEX node_events_repo_event_id ON node_events (repo, event_id)";
    /**
     * Counts version banner rows mentioning enterprise into a column named cnt, the name the
     * caller reads; zero means the index is built without ONLINE.
     */
    private static final String ONLINE_INDEX_CHECK_ORACLE = "SELECT COUNT(*) AS cnt FROM (SELECT BANNER FROM v$version WHERE LOWER(BANNER) LIKE '%enterprise%')";
    private static final String ONLINE_INDEX_ORACLE = "ONLINE";

    public AddIndexOnRepoAndEventHandler(DbType dbType) {
        this.dbType = dbType;
    }

    public String getQueryAddIndexByDBType() {
        String sqlQuery;
        switch (dbType) {
            case DERBY:
                sqlQuery = ADD_INDEX_DERBY;
                break;
            case POSTGRESQL:
                sqlQuery = ADD_INDEX_POSTGRES;
                break;
            case ORACLE:
                sqlQuery = ADD_INDEX_ORACLE;
                break;
            case MARIADB:
            case MYSQL:
                sqlQuery = ADD_INDEX_MARIA;
                break;
            case MSSQL:
                sqlQuery = ADD_INDEX_MSSQL;
                break;
            default:
                log.info("Data base is not supported: ", this, dbType);
                throw new IllegalArgumentException();
        }
        return sqlQuery;
    }

    /**
     * An empty result tells the caller to skip the probe entirely.
     */
    public String getQueryCheckOnlineIndexSupportedByDBType() {
        String sqlQuery="";
        switch (dbType) {
            case ORACLE:
        sqlQuery = ONLINE_INDEX_CHECK_ORACLE;
        break;
        }
        return sqlQuery;
    }


    /**
     * Returned without a leading space; the caller adds one before appending it to the index
     * statement.
     */
    public String getQueryOnlineIndexCmdByDBType() {
        String sqlQuery="";
        switch (dbType) {
            case ORACLE:
                sqlQuery = ONLINE_INDEX_ORACLE;
                break;
        }
        return sqlQuery;
    }
}
