// Stand-in for the maker's library class org.jfrog.storage.DbType.
package org.jfrog.storage;

public enum DbType {
    DERBY, MYSQL, ORACLE, MSSQL, POSTGRESQL, MARIADB
}
