/*
 * Picks the ALTER TABLE statement that adds a nullable varchar(64) repo column to node_events,
 * according to the database type fixed at construction. Any type outside the five handled ones
 * makes the query lookup throw IllegalArgumentException, so the caller cannot add the column.
 */
package org.talleto.storage.db.event.dao.eventTableRepoKeyMigration.query;

import org.jfrog.storage.DbType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddColumnHandler {
    private static final Logger log = LoggerFactory.getLogger(AddColumnHandler.class);

    private final DbType dbType;
    // Constants for different database types
    private static final String ADD_COLUMN_DERBY =  "ALTER TABLE node_events ADD COLUMN repo varchar(64) " +
            "DEFAULT NULL";
    private static final String ADD_COLUMN_POSTGRES = "ALTER TABLE node_events ADD COLUMN repo varchar(64) " +
            "DEFAULT NULL";
    /**
     * Shared by MariaDB and MySQL; ALGORITHM=INPLACE, LOCK=NONE asks the engine to add the column
     * while writes to node_events keep running.
     */
    private static final String ADD_COLUMN_MARIA = "ALTER TABLE node_events ADD COLUMN repo varchar(64) " +
            "DEFAULT NULL, ALGORITHM=INPLACE, LOCK=NONE";

    /**
     * MSSQL and Oracle syntax takes ADD without the COLUMN keyword.
     */
    private static final String ADD_COLUMN_MSSQL = "ALTER TABLE node_events ADD repo varchar(64) " +
            "DEFAULT NULL";
    private static final String ADD_COLUMN_ORACLE =  "ALTER TABLE node_events ADD repo varchar(64) " +
            "DEFAULT NULL";

    public AddColumnHandler(DbType dbType) {
        this.dbType = dbType;
    }

    /**
     * The returned statement has no format placeholders and is ready to run as is.
     */
    public String getQueryByDBType() {
        String sqlQuery;
        switch (dbType) {
            case DERBY:
                sqlQuery = ADD_COLUMN_DERBY;
                break;
            case POSTGRESQL:
                sqlQuery = ADD_COLUMN_POSTGRES;
                break;
            case ORACLE:
                sqlQuery = ADD_COLUMN_ORACLE;
                break;
            case MARIADB:
            case MYSQL:
                sqlQuery = ADD_COLUMN_MARIA;
                break;
            case MSSQL:
                sqlQuery = ADD_COLUMN_MSSQL;
                break;
            default:
                log.info("Data base is not supported: ", this, dbType);
                throw new IllegalArgumentException();
        }
        return sqlQuery;
    }
}
